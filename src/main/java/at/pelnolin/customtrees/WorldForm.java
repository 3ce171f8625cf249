package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Leaves;

/**
 * Plans and places naturally generated trees as scaled, randomized shapes.
 * Leaves are placed non-persistent with their computed distance to wood.
 */
final class WorldForm {

    private WorldForm() {
    }

    /**
     * Whether a tree at this position is reshaped, deterministic from the seed
     * and position. {@code 0} disables the feature, {@code >= 100} catches
     * every tree.
     */
    static boolean chosen(long worldSeed, int x, int y, int z, int percent) {
        // For 0 < percent < 100, the roll falls in 0..99, so 30 catches roughly 30 of every 100
        // positions.
        if (percent <= 0) {
            return false;
        }
        if (percent >= 100) {
            return true;
        }
        // A dedicated salt keeps this roll independent of the shape seed.
        return Long.remainderUnsigned(mix(worldSeed, x, y, z, 0x5CA1EDL), 100L) < percent;
    }

    /**
     * The deterministic shape seed for a tree at this position.
     */
    static long seed(long worldSeed, int x, int y, int z) {
        // This uses a different salt from chosen, so the shape does not correlate with the
        // selection roll.
        return mix(worldSeed, x, y, z, 61669L);
    }

    /**
     * Leaves farther than this from wood are dropped from the plan, matching
     * the vanilla leaf distance limit.
     */
    static final int MAX_LEAF_DISTANCE = 6;

    /**
     * The rolled trunk height and canopy radius of a tree.
     */
    record Size(int height, int radius) {
    }

    /**
     * Rolls the height within the configured range plus the bonus and derives
     * the canopy radius from it, with a small random spread.
     */
    static Size size(TreeSpecies species, long seed, int minHeight, int maxHeight,
                     int canopyRadius, int heightBonus) {
        Random random = new Random(seed);
        // max(1, ...) keeps nextInt valid when max < min. With min 20, max 30 and bonus 4, the
        // height rolls between 24 and 34.
        int height = minHeight + random.nextInt(Math.max(1, maxHeight - minHeight + 1)) + heightBonus;
        // Clamp to at least 12 and at most the configured maximum plus bonus, capped at 192.
        height = Math.max(ScaledWorldTree.MIN_HEIGHT, Math.min(Math.min(ScaledWorldTree.MAX_HEIGHT, maxHeight + heightBonus), height));
        // Poplars get a narrower canopy; the radius otherwise follows 44/160 of the height.
        int adjust = Poplar.is(species) ? -6 : 0;
        // At height 80, the radius is round(80 * 44 / 160) = 22, or 16 for poplars, then -1..+1
        // spread, then clamped to 4..48.
        int radius = Math.max(canopyRadius, (int) Math.round(height * 44 / 160.0))
                + adjust + random.nextInt(3) - 1;
        radius = Math.max(ScaledWorldTree.MIN_RADIUS, Math.min(ScaledWorldTree.MAX_RADIUS, radius));
        return new Size(height, radius);
    }

    /**
     * Plans the scaled world tree, drops leaves too far from wood and then
     * hanging blocks that lost their support.
     */
    static Map<StructurePos, Material> plan(TreeSpecies species, int width, long seed,
                                            int minHeight, int maxHeight, int canopyRadius,
                                            int heightBonus) {
        Size size = size(species, seed, minHeight, maxHeight, canopyRadius, heightBonus);
        Map<StructurePos, Material> raw = ScaledWorldTree.plan(species, width,
                seed * -7046029254386353131L + 1L, size.height(), size.radius());
        Map<StructurePos, Integer> distances = leafDistances(raw);
        Map<StructurePos, Material> result = new LinkedHashMap<>(raw.size() * 4 / 3 + 16);
        for (Map.Entry<StructurePos, Material> entry : raw.entrySet()) {
            // Leaves with no distance entry default to 7 and are always dropped.
            if (leaves(entry.getValue()) && distances.getOrDefault(entry.getKey(), 7) > MAX_LEAF_DISTANCE) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        // Removing leaves can strand vines and hanging moss; drop those without support.
        result.entrySet().removeIf(entry -> hanging(entry.getValue()) && !supported(result, entry.getKey()));
        return result;
    }

    /**
     * Places the plan at the origin: leaves non-persistent with their distance,
     * vines with their attached faces, hanging moss with its tip state.
     */
    static void place(StructureAccess access, Map<StructurePos, Material> plan, StructurePos origin) {
        Map<StructurePos, Integer> distances = leafDistances(plan);
        // Base data is cached per leaf material and cloned per block, because each block gets its
        // own distance.
        Map<Material, BlockData> leafData = new EnumMap<>(Material.class);
        for (Map.Entry<StructurePos, Material> entry : plan.entrySet()) {
            StructurePos rel = entry.getKey();
            StructurePos target = origin.add(rel.x(), rel.y(), rel.z());
            Material material = entry.getValue();
            BlockData data = null;
            if (leaves(material)) {
                BlockData base = leafData.computeIfAbsent(material, Material::createBlockData);
                if (base instanceof Leaves) {
                    data = base.clone();
                    ((Leaves) data).setPersistent(false);
                    ((Leaves) data).setDistance(
                            distances.getOrDefault(rel, MAX_LEAF_DISTANCE));
                }
            } else if (material == Material.VINE) {
                // Fresh data is created per vine because each vine has its own faces.
                if (material.createBlockData() instanceof MultipleFacing vine) {
                    Set<BlockFace> faces = WorldTreeGrowth.vineFaces(plan, rel);
                    // A vine with nothing to attach to is not placed at all.
                    if (faces.isEmpty()) {
                        continue;
                    }
                    faces.forEach(face -> vine.setFace(face, true));
                    data = vine;
                }
            } else if (PaperCompat.PALE_HANGING_MOSS != null && material == PaperCompat.PALE_HANGING_MOSS) {
                // The moss is marked as a tip when the block below is not the same moss.
                data = PaperCompat.blocks().hangingMoss(material, plan.get(rel.add(0, -1, 0)) != material);
            }
            if (data != null) {
                access.setBlockData(target.x(), target.y(), target.z(), data);
            } else {
                access.setType(target.x(), target.y(), target.z(), material);
            }
        }
    }

    /**
     * Computes the vanilla leaf distance within the plan: leaves next to wood
     * are 1, every further leaf step adds one, up to {@link #MAX_LEAF_DISTANCE}.
     * Leaves out of reach have no entry.
     */
    static Map<StructurePos, Integer> leafDistances(Map<StructurePos, Material> plan) {
        // This is a breadth-first search seeded with every leaf touching wood at distance 1.
        // Leaves reachable only through more than 6 leaf steps get no entry.
        Map<StructurePos, Integer> distances = new HashMap<>();
        ArrayDeque<StructurePos> pending = new ArrayDeque<>();
        for (Map.Entry<StructurePos, Material> entry : plan.entrySet()) {
            if (!leaves(entry.getValue())) {
                continue;
            }
            StructurePos pos = entry.getKey();
            for (int[] d : FACES) {
                Material next = plan.get(pos.add(d[0], d[1], d[2]));
                if (next != null && wood(next)) {
                    distances.put(pos, 1);
                    pending.add(pos);
                    break;
                }
            }
        }
        while (!pending.isEmpty()) {
            StructurePos pos = pending.removeFirst();
            int next = distances.get(pos) + 1;
            if (next > MAX_LEAF_DISTANCE) {
                continue;
            }
            for (int[] d : FACES) {
                StructurePos n = pos.add(d[0], d[1], d[2]);
                Material material = plan.get(n);
                if (material == null || !leaves(material)) {
                    continue;
                }
                Integer old = distances.get(n);
                // A leaf is re-queued only when a shorter path is found, which keeps every
                // distance minimal and ends the search.
                if (old == null || next < old) {
                    distances.put(n, next);
                    pending.addLast(n);
                }
            }
        }
        return distances;
    }

    static boolean wood(Material material) {
        String name = material.name();
        // Matching by name suffix covers every log and wood variant, stripped ones included,
        // without listing them.
        return name.endsWith("_LOG") || name.endsWith("_WOOD");
    }

    static boolean leaves(Material material) {
        return material.name().endsWith("_LEAVES");
    }

    private static boolean hanging(Material material) {
        // Moss is compared by name so this works on servers without that material constant.
        return material == Material.VINE || material.name().equals("PALE_HANGING_MOSS");
    }

    /**
     * Whether a hanging block is held: its column reaches a non-hanging block
     * above, or a vine in the column touches a non-hanging block at its side.
     */
    private static boolean supported(Map<StructurePos, Material> plan, StructurePos pos) {
        StructurePos current = pos;
        // The walk goes straight up and ends at an empty cell or a non-hanging block, which always
        // comes because the plan is finite.
        while (true) {
            Material here = plan.get(current);
            if (here == null) {
                return false;
            }
            if (!hanging(here)) {
                return true;
            }
            if (here == Material.VINE) {
                for (int[] d : FACES) {
                    // Only the four horizontal neighbours can hold a vine from the side.
                    if (d[1] == 0) {
                        Material side = plan.get(current.add(d[0], 0, d[2]));
                        if (side != null && !hanging(side)) {
                            return true;
                        }
                    }
                }
            }
            current = current.add(0, 1, 0);
        }
    }

    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private static long mix(long worldSeed, int x, int y, int z, long salt) {
        // Multiplication binds tighter than XOR, so the salt is scaled before being mixed into the
        // seed.
        long h = worldSeed ^ salt * 0x27d4eb2f165667c5L;
        h += x * -7046029254386353131L;
        h = Long.rotateLeft(h, 23) ^ z * -4417276706812531889L;
        h = Long.rotateLeft(h, 17) + y * 1609587929392839161L;
        // The shift-multiply rounds spread every input bit across the result.
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        return h;
    }
}
