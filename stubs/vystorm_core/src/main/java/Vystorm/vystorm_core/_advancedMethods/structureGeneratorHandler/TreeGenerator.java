// Stand-in for vystorm_core (replacement written from CustomTrees' calls): builds one tree into a StructureAccess.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Leaves;

/**
 * A trunk of the species' logs under a crown of its leaves. A base is the north-west trunk column
 * at the sapling's level. A build that lacks room for its trunk writes nothing and returns false.
 */
public final class TreeGenerator {
    static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /** Leaves further from wood would decay, so they are left out. */
    private static final int MAX_LEAF_DISTANCE = 6;

    private final StructureAccess access;
    private final Random random;
    private final TreeSpecies species;
    private final double heightScale;
    private final double crownScale;
    private final TreeGrowthProfile.CrownForm form;

    TreeGenerator(StructureAccess access, Random random, TreeSpecies species, TreeGrowthProfile profile) {
        this.access = access;
        this.random = random;
        this.species = species;
        heightScale = profile == null ? 1 : profile.heightScale();
        crownScale = profile == null ? 1 : profile.crownScale();
        TreeGrowthProfile.CrownForm chosen = profile == null ? null : profile.crownForm();
        TreeGrowthProfile.CrownForm[] forms = TreeGrowthProfile.CrownForm.values();
        form = chosen == TreeGrowthProfile.CrownForm.RANDOM ? forms[1 + random.nextInt(forms.length - 1)] : chosen;
    }

    static int bonus(TreeSpecies species, int width) {
        return species.shape.bonus * Math.max(1, width);
    }

    public boolean buildNormal(StructurePos base) {
        return build(base, 1, species.minHeight, species.maxHeight + bonus(species, 1),
                species.shape.radius + random.nextDouble());
    }

    /** A 2x2 grows 10 higher than the species' 1x1 range. */
    public boolean buildMedium(StructurePos base) {
        return build(base, 2, species.minHeight + 10, species.maxHeight + 10 + bonus(species, 2),
                species.shape.radius * 2 + 1 + random.nextDouble() * 2);
    }

    public boolean buildGiant(StructurePos base, int minHeight, int maxHeight, int canopyRadius) {
        return build(base, 3, minHeight, maxHeight + bonus(species, 3), canopyRadius);
    }

    public boolean buildColossal(StructurePos base, int minHeight, int maxHeight, int canopyRadius) {
        return build(base, 5, minHeight, maxHeight + bonus(species, 5), canopyRadius);
    }

    /** A shrub is a bush around its members; a hedge is a leaf wall along them. Both stay within 5 above. */
    public boolean buildConnectedPlant(List<StructurePos> members, boolean hedge) {
        Sketch sketch = new Sketch(access);
        for (StructurePos m : members) sketch.log(m.x(), m.y(), m.z(), species.log, Axis.Y);
        if (sketch.blocks.isEmpty()) return false;
        int height = 1 + random.nextInt(2) + (hedge ? 1 : 0);
        Set<StructurePos> own = new HashSet<>(members);
        if (hedge) {
            for (StructurePos m : members) {
                for (int dy = 1; dy <= height; dy++) sketch.leaf(m.x(), m.y() + dy, m.z(), species.leaves);
                for (int[] f : FACES) {
                    if (f[1] != 0 || own.contains(m.add(f[0], 0, f[2]))) continue;
                    for (int dy = 0; dy < height; dy++) {
                        if (dy > 0 || random.nextFloat() < 0.85f) sketch.leaf(m.x() + f[0], m.y() + dy, m.z() + f[2], species.leaves);
                    }
                }
            }
        } else {
            double cx = members.stream().mapToInt(StructurePos::x).average().orElse(0) + 0.5;
            double cz = members.stream().mapToInt(StructurePos::z).average().orElse(0) + 0.5;
            double radius = (1.2 + members.size() * 0.5) * crownScale;
            int y0 = members.getFirst().y();
            for (int dy = 0; dy <= height; dy++) {
                disc(sketch, cx, y0 + dy, cz, radius * (1 - 0.5 * dy / (height + 1.0)));
            }
        }
        sketch.write();
        return true;
    }

    private boolean build(StructurePos base, int width, int minHeight, int maxHeight, double radius) {
        double heightFactor = heightScale * (form == null ? 1 : form.height);
        int height = minHeight + random.nextInt(Math.max(1, maxHeight - minHeight + 1));
        height = Math.max(4, Math.min(maxHeight, (int) Math.round(height * heightFactor)));
        int least = Math.min(height, Math.max(4, (int) Math.round(minHeight * Math.min(1, heightFactor))));
        Sketch sketch = new Sketch(access);
        int room = 0;
        while (room < height && columnsFree(sketch, base, width, room)) room++;
        if (room < least) return false;
        height = room;

        TreeSpecies.Shape shape = species.shape;
        int top = base.y() + height - 1;
        double depth = Math.max(0.1, Math.min(0.9, shape.depth + (form == null ? 0 : form.depth)));
        int bottom = Math.max(base.y() + 1, top - Math.max(1, (int) Math.round(height * depth)));
        int trunkTop = Math.max(base.y(), shape == TreeSpecies.Shape.CONE || shape == TreeSpecies.Shape.FLAT ? top - 1 : top - 2);
        for (int y = base.y(); y <= trunkTop; y++) {
            for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < width; dz++) sketch.log(base.x() + dx, y, base.z() + dz, species.log, Axis.Y);
        }
        double crown = radius * crownScale * (form == null ? 1 : form.radius);
        double cx = base.x() + width / 2.0;
        double cz = base.z() + width / 2.0;
        // A windswept crown leans to one side, the more the higher.
        double angle = random.nextDouble() * 2 * Math.PI;
        double lean = form == TreeGrowthProfile.CrownForm.WINDSWEPT ? crown * 0.5 : 0;
        double leanX = Math.cos(angle) * lean;
        double leanZ = Math.sin(angle) * lean;
        // Wide crowns need branches, or their outer leaves would be too far from wood.
        if (crown > 3.5) {
            int count = Math.max(3, (int) Math.round(crown * 0.8));
            for (int y = bottom; y <= top - 2; y += 3) {
                double t = t(y, bottom, top);
                double reach = layer(shape, crown, t, 0) - 2.5;
                if (reach < 1) continue;
                double turn = random.nextDouble() * 2 * Math.PI;
                for (int i = 0; i < count; i++) {
                    double a = turn + i * 2 * Math.PI / count + (random.nextDouble() - 0.5) * 0.6;
                    branch(sketch, cx, y, cz, cx + leanX * t + Math.cos(a) * reach,
                            Math.min(top - 1, y + (int) (reach / 3)), cz + leanZ * t + Math.sin(a) * reach);
                }
            }
        }
        for (int y = bottom; y <= top; y++) {
            double t = t(y, bottom, top);
            disc(sketch, cx + leanX * t, y, cz + leanZ * t, layer(shape, crown, t, y - bottom));
        }
        sketch.write();
        return true;
    }

    private static boolean columnsFree(Sketch sketch, StructurePos base, int width, int level) {
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < width; dz++) if (!sketch.free(base.x() + dx, base.y() + level, base.z() + dz)) return false;
        }
        return true;
    }

    private static double t(int y, int bottom, int top) {
        return top == bottom ? 1 : (y - bottom) / (double) (top - bottom);
    }

    /** Radius of the crown layer at height share t (0 bottom, 1 top); row counts layers from the bottom. */
    private static double layer(TreeSpecies.Shape shape, double radius, double t, int row) {
        return switch (shape) {
            case CONE -> (radius * (1 - t) + 0.5) * (row % 2 == 1 ? 0.65 : 1);
            case FLAT -> t < 0.5 ? radius : radius - 1.5;
            case DOME -> Math.max(0.8, radius * Math.sqrt(1 - t * t));
            default -> radius * Math.sqrt(1 - Math.pow((2 * t - 1) * 0.9, 2));
        };
    }

    private void disc(Sketch sketch, double cx, int y, double cz, double radius) {
        for (int x = (int) Math.floor(cx - radius); x <= (int) Math.floor(cx + radius); x++) {
            for (int z = (int) Math.floor(cz - radius); z <= (int) Math.floor(cz + radius); z++) {
                double d = Math.hypot(x + 0.5 - cx, z + 0.5 - cz);
                // The outer ring is ragged.
                if (d <= radius && !(radius >= 2 && d > radius - 1 && random.nextFloat() < 0.25f)) {
                    sketch.leaf(x, y, z, species.leaves);
                }
            }
        }
    }

    private void branch(Sketch sketch, double x0, int y0, double z0, double x1, int y1, double z1) {
        double dx = x1 - x0;
        double dz = z1 - z0;
        int dy = y1 - y0;
        int steps = (int) Math.ceil(Math.max(Math.abs(dy), Math.max(Math.abs(dx), Math.abs(dz))));
        Axis axis = Math.abs(dy) >= Math.max(Math.abs(dx), Math.abs(dz)) ? Axis.Y : Math.abs(dx) >= Math.abs(dz) ? Axis.X : Axis.Z;
        for (int i = 1; i <= steps; i++) {
            double f = i / (double) steps;
            sketch.log((int) Math.floor(x0 + dx * f), y0 + (int) Math.round(dy * f), (int) Math.floor(z0 + dz * f), species.log, axis);
        }
    }

    static boolean leaves(Material material) {
        return material.name().endsWith("_LEAVES");
    }

    /**
     * Blocks planned for one write. Logs win over leaves; leaves are written non-persistent with
     * their distance to wood, counting the already written blocks kept in context.
     */
    static final class Sketch {
        private final StructureAccess access;
        final Map<StructurePos, Material> blocks = new LinkedHashMap<>();
        final Map<StructurePos, Material> context = new HashMap<>();
        private final Map<StructurePos, Axis> axes = new HashMap<>();

        Sketch(StructureAccess access) {
            this.access = access;
        }

        /** Air, plants, snow, leaves and saplings make room for a tree. */
        boolean free(int x, int y, int z) {
            if (!access.contains(x, y, z)) return false;
            Material m = access.getType(x, y, z);
            return m.isAir() || m == Material.VINE || m == Material.SHORT_GRASS || m == Material.TALL_GRASS
                    || m == Material.FERN || m == Material.LARGE_FERN || m == Material.SNOW || leaves(m)
                    || TreeSpecies.fromSapling(m) != null;
        }

        void log(int x, int y, int z, Material log, Axis axis) {
            StructurePos p = new StructurePos(x, y, z);
            Material planned = blocks.get(p);
            if (planned != null ? !leaves(planned) : !free(x, y, z)) return;
            context.remove(p);
            blocks.put(p, log);
            axes.put(p, axis);
        }

        void leaf(int x, int y, int z, Material leaves) {
            StructurePos p = new StructurePos(x, y, z);
            if (!blocks.containsKey(p) && !context.containsKey(p) && free(x, y, z)) blocks.put(p, leaves);
        }

        void write() {
            Map<StructurePos, Integer> distances = distances();
            for (Map.Entry<StructurePos, Material> e : blocks.entrySet()) {
                if (leaves(e.getValue())) continue;
                StructurePos p = e.getKey();
                BlockData data = e.getValue().createBlockData();
                if (axes.get(p) != Axis.Y && data instanceof Orientable orientable) {
                    orientable.setAxis(axes.get(p));
                    access.setBlockData(p.x(), p.y(), p.z(), data);
                } else {
                    access.setType(p.x(), p.y(), p.z(), e.getValue());
                }
            }
            writeLeaves(blocks, distances);
            writeLeaves(context, distances);
        }

        private void writeLeaves(Map<StructurePos, Material> from, Map<StructurePos, Integer> distances) {
            for (Map.Entry<StructurePos, Material> e : from.entrySet()) {
                Integer distance = distances.get(e.getKey());
                if (distance == null || !leaves(e.getValue())) continue;
                StructurePos p = e.getKey();
                BlockData data = e.getValue().createBlockData();
                if (data instanceof Leaves leaves) {
                    leaves.setPersistent(false);
                    leaves.setDistance(distance);
                    access.setBlockData(p.x(), p.y(), p.z(), data);
                } else {
                    access.setType(p.x(), p.y(), p.z(), e.getValue());
                }
            }
        }

        private Material at(StructurePos p) {
            Material planned = blocks.get(p);
            return planned != null ? planned : context.get(p);
        }

        /** Breadth-first from the leaves touching wood; leaves out of reach get no entry. */
        private Map<StructurePos, Integer> distances() {
            Map<StructurePos, Integer> distances = new HashMap<>();
            ArrayDeque<StructurePos> pending = new ArrayDeque<>();
            for (Map<StructurePos, Material> from : List.of(blocks, context)) {
                for (Map.Entry<StructurePos, Material> e : from.entrySet()) {
                    if (!leaves(e.getValue())) continue;
                    for (int[] f : FACES) {
                        Material next = at(e.getKey().add(f[0], f[1], f[2]));
                        if (next != null && !leaves(next)) {
                            distances.put(e.getKey(), 1);
                            pending.add(e.getKey());
                            break;
                        }
                    }
                }
            }
            while (!pending.isEmpty()) {
                StructurePos p = pending.removeFirst();
                int next = distances.get(p) + 1;
                if (next > MAX_LEAF_DISTANCE) continue;
                for (int[] f : FACES) {
                    StructurePos n = p.add(f[0], f[1], f[2]);
                    Material m = at(n);
                    if (m == null || !leaves(m) || distances.getOrDefault(n, Integer.MAX_VALUE) <= next) continue;
                    distances.put(n, next);
                    pending.addLast(n);
                }
            }
            return distances;
        }
    }
}
