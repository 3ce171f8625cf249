// Stand-in for vystorm_core (replacement written from CustomTrees' calls): plans world trees as block maps.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;

/**
 * A tapering trunk over the 10x10 formation with roots below, branches rising from its upper part
 * and leaf clusters along them. Pure computation, safe off the main thread.
 */
public final class WorldTreePlan {
    private WorldTreePlan() {
    }

    public static boolean supports(Material plant) {
        return TreeSpecies.fromSapling(plant) != null || FungusPlan.supports(plant);
    }

    /** How far roots reach below the formation. */
    public static int depth(Material plant, int height, int radius) {
        return FungusPlan.supports(plant) ? Math.max(2, height / 16) : Math.max(4, height / 12 + radius / 8);
    }

    /** Horizontal reach from the formation's centre that no planned block exceeds. */
    public static int footprint(Material plant, int height, int radius) {
        return radius + 8;
    }

    static Map<StructurePos, Material> plan(Material sapling, StructurePos origin, long seed, int height, int radius) {
        TreeSpecies species = TreeSpecies.fromSapling(sapling);
        if (species == null) throw new IllegalArgumentException("No world tree grows from " + sapling);
        Random random = new Random(seed);
        int depth = depth(sapling, height, radius);
        int y0 = origin.y();
        Voxels v = new Voxels(origin.x() + 5, origin.z() + 5, footprint(sapling, height, radius), y0 - depth,
                y0 + height - 1);
        int trunkTop = y0 + (int) (height * 0.88);
        int crownFrom = y0 + (int) (height * 0.4);
        for (int y = y0; y <= trunkTop; y++) {
            double t = (y - y0) / (double) (trunkTop - y0);
            v.disc(v.cx, y, v.cz, 5.2 - 3.2 * t + Math.max(0, 3 - (y - y0)) * 0.7, species.log);
        }
        for (int k = 1; k <= depth; k++) v.disc(v.cx, y0 - k, v.cz, 4.5 * (1 - k / (depth + 1.0)) + 0.5, species.log);
        int roots = 6 + random.nextInt(4);
        for (int i = 0; i < roots; i++) {
            double a = (i + random.nextDouble() * 0.5) * 2 * Math.PI / roots;
            double reach = 4 + radius * 0.3 * (0.7 + 0.3 * random.nextDouble());
            v.line(v.cx, y0, v.cz, v.cx + Math.cos(a) * reach, y0 - depth * (0.5 + 0.5 * random.nextDouble()),
                    v.cz + Math.sin(a) * reach, 1, species.log);
        }
        double cluster = Math.max(2.5, Math.min(5, radius / 8.0));
        int count = 10 + radius / 3;
        double turn = random.nextDouble() * 2 * Math.PI;
        double[][] tips = new double[count * 2][];
        for (int i = 0; i < count; i++) {
            double u = (i + random.nextDouble()) / count;
            int y = crownFrom + (int) ((trunkTop - crownFrom) * u);
            double a = turn + i * Math.PI * (3 - Math.sqrt(5));
            double length = (radius - cluster) * (1 - 0.55 * u) * (0.8 + 0.2 * random.nextDouble());
            double rise = length * (0.35 + 0.3 * random.nextDouble());
            double ex = v.cx + Math.cos(a) * length;
            double ez = v.cz + Math.sin(a) * length;
            v.line(v.cx, y, v.cz, ex, y + rise, ez, radius >= 24 ? 1.2 : 0.6, species.log);
            tips[i * 2] = new double[] {ex, y + rise, ez, cluster};
            tips[i * 2 + 1] = new double[] {v.cx + (ex - v.cx) * 0.6, y + rise * 0.6, v.cz + (ez - v.cz) * 0.6, cluster * 0.8};
        }
        v.ball(v.cx, trunkTop + 1, v.cz, Math.max(cluster, radius * 0.3), species.leaves, random);
        for (double[] tip : tips) v.ball(tip[0], tip[1], tip[2], tip[3], species.leaves, random);
        return v.blocks;
    }

    /** Block map clipped to a square reach around a centre and a height range; wood overwrites, leaves do not. */
    static final class Voxels {
        final Map<StructurePos, Material> blocks = new LinkedHashMap<>();
        final double cx;
        final double cz;
        private final int reach;
        private final int minY;
        private final int maxY;

        Voxels(double cx, double cz, int reach, int minY, int maxY) {
            this.cx = cx;
            this.cz = cz;
            this.reach = reach;
            this.minY = minY;
            this.maxY = maxY;
        }

        void put(int x, int y, int z, Material material, boolean replace) {
            if (y < minY || y > maxY || Math.abs(x + 0.5 - cx) > reach || Math.abs(z + 0.5 - cz) > reach) return;
            if (replace) blocks.put(new StructurePos(x, y, z), material);
            else blocks.putIfAbsent(new StructurePos(x, y, z), material);
        }

        void disc(double x0, int y, double z0, double radius, Material material) {
            for (int x = (int) Math.floor(x0 - radius); x <= (int) Math.floor(x0 + radius); x++) {
                for (int z = (int) Math.floor(z0 - radius); z <= (int) Math.floor(z0 + radius); z++) {
                    if (Math.hypot(x + 0.5 - x0, z + 0.5 - z0) <= radius) put(x, y, z, material, true);
                }
            }
        }

        /** A line of spheres of the given thickness. */
        void line(double x0, double y0, double z0, double x1, double y1, double z1, double thickness, Material material) {
            int steps = (int) Math.ceil(Math.max(Math.abs(y1 - y0), Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0))));
            int t = (int) Math.floor(thickness);
            for (int i = 0; i <= steps; i++) {
                double f = steps == 0 ? 0 : i / (double) steps;
                double x = x0 + (x1 - x0) * f;
                double y = y0 + (y1 - y0) * f;
                double z = z0 + (z1 - z0) * f;
                for (int dx = -t; dx <= t; dx++) for (int dy = -t; dy <= t; dy++) for (int dz = -t; dz <= t; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= thickness * thickness) {
                        put((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz, material, true);
                    }
                }
            }
        }

        /** A flattened ball of leaves with a ragged outer shell. */
        void ball(double x0, double y0, double z0, double radius, Material leaves, Random random) {
            double vertical = radius * 0.6;
            for (int y = (int) Math.floor(y0 - vertical); y <= (int) Math.floor(y0 + vertical); y++) {
                for (int x = (int) Math.floor(x0 - radius); x <= (int) Math.floor(x0 + radius); x++) {
                    for (int z = (int) Math.floor(z0 - radius); z <= (int) Math.floor(z0 + radius); z++) {
                        double e = Math.pow((x + 0.5 - x0) / radius, 2) + Math.pow((y + 0.5 - y0) / vertical, 2)
                                + Math.pow((z + 0.5 - z0) / radius, 2);
                        if (e <= 1 && !(e > 0.7 && random.nextDouble() < 0.3)) put(x, y, z, leaves, false);
                    }
                }
            }
        }
    }
}
