// Stand-in for the Paper server (not Paper): small vanilla-style trees (and huge mushrooms and fungi), for plants
// grown with bone meal and for the trees the generator puts into some new chunks.
package paperstandin;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;

final class Trees {
    private Trees() { }

    /** Whether the sapling grows only from four saplings in a square (dark and pale oak). */
    static boolean needsSquare(Material sapling) {
        return sapling == Material.DARK_OAK_SAPLING || sapling == Material.PALE_OAK_SAPLING;
    }

    /** Whether four saplings in a square grow a big tree (spruce, jungle, dark and pale oak). */
    static boolean hasBigForm(Material sapling) {
        return needsSquare(sapling) || sapling == Material.SPRUCE_SAPLING || sapling == Material.JUNGLE_SAPLING;
    }

    static TreeType type(Material sapling, boolean big) {
        return switch (sapling) {
            case SPRUCE_SAPLING -> big ? TreeType.MEGA_REDWOOD : TreeType.REDWOOD;
            case BIRCH_SAPLING -> TreeType.BIRCH;
            case JUNGLE_SAPLING -> big ? TreeType.JUNGLE : TreeType.SMALL_JUNGLE;
            case ACACIA_SAPLING -> TreeType.ACACIA;
            case DARK_OAK_SAPLING -> TreeType.DARK_OAK;
            case PALE_OAK_SAPLING -> TreeType.PALE_OAK;
            case CHERRY_SAPLING -> TreeType.CHERRY;
            case MANGROVE_PROPAGULE -> TreeType.MANGROVE;
            case AZALEA, FLOWERING_AZALEA -> TreeType.AZALEA;
            case RED_MUSHROOM -> TreeType.RED_MUSHROOM;
            case BROWN_MUSHROOM -> TreeType.BROWN_MUSHROOM;
            case CRIMSON_FUNGUS -> TreeType.CRIMSON_FUNGUS;
            case WARPED_FUNGUS -> TreeType.WARPED_FUNGUS;
            default -> TreeType.TREE;
        };
    }

    /** Whether bone meal grows the plant into a huge one on this ground: a mushroom anywhere, a fungus on its nylium. */
    static boolean growsHuge(Material plant, Material ground) {
        return plant == Material.RED_MUSHROOM || plant == Material.BROWN_MUSHROOM
                || plant.name().endsWith("_FUNGUS") && ground.name().equals(plant.name().replace("FUNGUS", "NYLIUM"));
    }

    /** Packs a position relative to the trunk base (offsets within -8..23 and -8..39 upward). */
    static long key(int dx, int dy, int dz) {
        return (long) (dx + 8) << 16 | (long) (dy + 8) << 8 | (dz + 8);
    }

    static int dx(long key) {
        return (int) (key >> 16 & 0xFF) - 8;
    }

    static int dy(long key) {
        return (int) (key >> 8 & 0xFF) - 8;
    }

    static int dz(long key) {
        return (int) (key & 0xFF) - 8;
    }

    /**
     * The tree's blocks relative to the trunk base (for a big tree: the north-west one of the 2x2), logs first.
     * The hash picks height and, for acacia, the bend.
     */
    static Map<Long, BlockData> shape(Material sapling, boolean big, long hash) {
        if (sapling.name().endsWith("_MUSHROOM") || sapling.name().endsWith("_FUNGUS")) {
            return huge(sapling, (int) Math.floorMod(hash, 1024L));
        }
        boolean azalea = sapling == Material.AZALEA || sapling == Material.FLOWERING_AZALEA;
        String wood = sapling == Material.MANGROVE_PROPAGULE ? "MANGROVE" : azalea ? "OAK" : sapling.name().replace("_SAPLING", "");
        Material log = Material.valueOf(wood + "_LOG");
        int r = (int) Math.floorMod(hash, 1024L);
        int width = big ? 2 : 1;
        Map<Long, BlockData> logs = new LinkedHashMap<>();
        Map<Long, BlockData> leaves = new LinkedHashMap<>();
        int height;
        int cx = 0;
        int cz = 0;
        switch (sapling) {
            case SPRUCE_SAPLING -> height = big ? 12 + r % 4 : 6 + r % 2;
            case BIRCH_SAPLING -> height = 5 + r % 3;
            case JUNGLE_SAPLING -> height = big ? 10 + r % 5 : 4 + r % 4;
            case DARK_OAK_SAPLING, PALE_OAK_SAPLING -> height = 6 + r % 3;
            case CHERRY_SAPLING, MANGROVE_PROPAGULE, ACACIA_SAPLING -> height = 5;
            default -> height = 4 + r % 3;
        }
        for (int y = 0; y < height; y++) {
            if (sapling == Material.ACACIA_SAPLING && y >= 3) {
                int dir = r % 4;
                cx += dir == 0 ? 1 : dir == 1 ? -1 : 0;
                cz += dir == 2 ? 1 : dir == 3 ? -1 : 0;
            }
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < width; z++) logs.put(key(cx + x, y, cz + z), log.createBlockData());
            }
        }
        int top = height - 1;
        if (sapling == Material.SPRUCE_SAPLING) {
            int max = big ? 3 : 2;
            int radius = 0;
            for (int y = top + 1; y >= (big ? 4 : 2); y--) {
                disc(leaves, cx, y, cz, width, radius, radius > 1);
                radius = radius >= max ? 1 : radius + 1;
            }
        } else if (sapling == Material.ACACIA_SAPLING) {
            disc(leaves, cx, top, cz, 1, 3, true);
            disc(leaves, cx, top + 1, cz, 1, 1, false);
        } else if (big || sapling == Material.CHERRY_SAPLING) {
            disc(leaves, cx, top - 1, cz, width, 3, true);
            disc(leaves, cx, top, cz, width, 3, true);
            disc(leaves, cx, top + 1, cz, width, 2, true);
        } else {
            disc(leaves, cx, top - 2, cz, 1, 2, true);
            disc(leaves, cx, top - 1, cz, 1, 2, true);
            disc(leaves, cx, top, cz, 1, 1, false);
            disc(leaves, cx, top + 1, cz, 1, 1, true);
        }
        leaves.keySet().removeAll(logs.keySet());
        for (Long k : leaves.keySet()) {
            // an azalea tree mixes in flowering leaves
            Material leaf = !azalea ? Material.valueOf(wood + "_LEAVES")
                    : (k ^ r) % 3 == 0 ? Material.FLOWERING_AZALEA_LEAVES : Material.AZALEA_LEAVES;
            leaves.put(k, leaf.createBlockData());
        }
        distances(logs, leaves);
        Map<Long, BlockData> all = new LinkedHashMap<>(logs);
        all.putAll(leaves);
        return all;
    }

    /**
     * A huge mushroom or fungus: a stem and a cap of radius 2 (brown mushroom: a flat one of radius 3) whose rim
     * hangs down (red mushroom 3 blocks, fungi 2, with a shroomlight under a fungus cap).
     */
    private static Map<Long, BlockData> huge(Material plant, int r) {
        boolean fungus = plant.name().endsWith("_FUNGUS");
        Material stem = fungus ? Material.valueOf(plant.name().replace("FUNGUS", "STEM")) : Material.MUSHROOM_STEM;
        Material cap = plant == Material.CRIMSON_FUNGUS ? Material.NETHER_WART_BLOCK
                : fungus ? Material.WARPED_WART_BLOCK : Material.valueOf(plant.name() + "_BLOCK");
        int height = (fungus ? 5 : 4) + r % 3;
        int radius = plant == Material.BROWN_MUSHROOM ? 3 : 2;
        int rim = plant == Material.BROWN_MUSHROOM ? 0 : fungus ? 2 : 3;
        Map<Long, BlockData> all = new LinkedHashMap<>();
        for (int y = 0; y < height; y++) all.put(key(0, y, 0), stem.createBlockData());
        if (fungus) all.put(key(1, height - 1, r % 2 == 0 ? 1 : -1), Material.SHROOMLIGHT.createBlockData());
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (Math.abs(x) == radius && Math.abs(z) == radius) continue;
                boolean edge = Math.abs(x) == radius || Math.abs(z) == radius;
                for (int y = edge ? height - rim : height; y <= height; y++) all.putIfAbsent(key(x, y, z), cap.createBlockData());
            }
        }
        return all;
    }

    /** A square layer around the trunk, without its corners when asked. */
    private static void disc(Map<Long, BlockData> leaves, int cx, int y, int cz, int width, int radius, boolean cutCorners) {
        for (int x = -radius; x < width + radius; x++) {
            for (int z = -radius; z < width + radius; z++) {
                boolean cornerX = x == -radius || x == width + radius - 1;
                boolean cornerZ = z == -radius || z == width + radius - 1;
                if (radius > 0 && cutCorners && cornerX && cornerZ) continue;
                leaves.put(key(cx + x, y, cz + z), null);
            }
        }
    }

    /** Leaves distance: steps to the nearest log through leaves, at most 7. */
    private static void distances(Map<Long, BlockData> logs, Map<Long, BlockData> leaves) {
        ArrayDeque<Long> queue = new ArrayDeque<>(logs.keySet());
        Map<Long, Integer> dist = new LinkedHashMap<>();
        for (Long k : logs.keySet()) dist.put(k, 0);
        while (!queue.isEmpty()) {
            long k = queue.poll();
            int d = dist.get(k);
            if (d >= 7) continue;
            int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            for (int[] s : steps) {
                long n = key(dx(k) + s[0], dy(k) + s[1], dz(k) + s[2]);
                if (leaves.containsKey(n) && !dist.containsKey(n)) {
                    dist.put(n, d + 1);
                    queue.add(n);
                }
            }
        }
        leaves.forEach((k, data) -> ((Leaves) data).setDistance(dist.getOrDefault(k, 7)));
    }
}
