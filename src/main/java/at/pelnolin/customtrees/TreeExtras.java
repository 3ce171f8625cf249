package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Cocoa;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Extras placed on a tree after its blocks are known: creaking hearts inside pale oak trunks and
 * cocoa pods on the sides of jungle trunks. Every pick is rolled from a {@link Random}, so the
 * same seed gives the same decoration.
 */
final class TreeExtras {

    static final int HEART_MIN_RISE = 2;
    static final double COCOA_SIDE_CHANCE = 0.25;
    static final double DEFAULT_HEART_PERCENT = 1.0;
    static final double DEFAULT_COCOA_PERCENT = 20.0;
    static final int DEFAULT_COCOA_PER_WIDTH = 4;
    static final int MAX_COCOA_PER_WIDTH = 16;

    /** Read access to the tree: block type, whether it belongs to the tree, and log orientation. */
    interface View {

        Material type(int x, int y, int z);

        boolean own(int x, int y, int z);

        boolean upright(int x, int y, int z);

    }

    /** The trunk's square footprint (at least one block wide) and the height it stands on. */
    record Trunk(int minX, int minZ, int width, int footY) {

        Trunk {
            // Width 0 or below becomes 1, so the footprint always covers at least one column.
            width = Math.max(1, width);
        }

        boolean contains(int x, int z) {
            return x >= minX && x < minX + width && z >= minZ && z < minZ + width;
        }

    }

    /**
     * Extras settings read from the config. Missing values fall back to the defaults; a value
     * outside its allowed range throws a {@link TreeSettingsException} naming the setting.
     */
    record Options(
            boolean hearts, boolean heartsInPlantedTrees,
            double heartPlantedPercent, double heartGeneratedPercent,
            boolean cocoa, double cocoaPercent, int cocoaPerWidth) {

        static final Options DEFAULTS = new Options(true, true, DEFAULT_HEART_PERCENT,
                DEFAULT_HEART_PERCENT, true, DEFAULT_COCOA_PERCENT, DEFAULT_COCOA_PER_WIDTH);

        /** The heart chance that applies to one generation context. */
        double heartPercent(boolean planted) {
            if (!hearts) return 0;
            // Planted trees use their own percent only while hearts in planted trees are enabled;
            // otherwise they get none.
            if (planted) return heartsInPlantedTrees ? heartPlantedPercent : 0;
            return heartGeneratedPercent;
        }

        static Options read(FileConfiguration config) {
            return new Options(
                    config.getBoolean("settings.pale-oak-hearts", true),
                    config.getBoolean("settings.pale-oak-hearts-in-planted-trees", true),
                    percent(config, "pale-oak-heart-planted-percent", DEFAULT_HEART_PERCENT),
                    percent(config, "pale-oak-heart-generated-percent", DEFAULT_HEART_PERCENT),
                    config.getBoolean("settings.jungle-cocoa", true),
                    percent(config, "jungle-cocoa-percent", DEFAULT_COCOA_PERCENT),
                    perWidth(config));
        }

        private static double percent(FileConfiguration config, String key, double fallback) {
            double value = config.getDouble("settings." + key, fallback);
            // Both bounds are inclusive. NaN fails both comparisons and throws.
            if (value >= 0 && value <= 100) {
                return value;
            }
            throw new TreeSettingsException(
                    "validation.world-form-percent", "setting", key, "min", 0, "max", 100);
        }

        private static int perWidth(FileConfiguration config) {
            int value = config.getInt("settings.jungle-cocoa-max-per-width", DEFAULT_COCOA_PER_WIDTH);
            // Accepts 1 through 16 inclusive; anything else throws.
            if (value >= 1 && value <= MAX_COCOA_PER_WIDTH) {
                return value;
            }
            throw new TreeSettingsException(
                    "validation.world-form-percent", "setting", "jungle-cocoa-max-per-width",
                    "min", 1, "max", MAX_COCOA_PER_WIDTH);
        }

    }

    private TreeExtras() {}

    /** At most one heart roll per block of trunk width. */
    static int heartCap(int width) {
        return Math.max(1, width);
    }

    static int cocoaCap(int width, int perWidth) {
        // A negative per-width gives a cap of 0, and cocoa() then returns no pods.
        return Math.max(0, perWidth) * Math.max(1, width);
    }

    /**
     * Rolls hearts for the whole structure: the first {@code guaranteed} slots always hit, the
     * others roll the chance, and the cap bounds the number of slots. Each hit picks a random
     * candidate that keeps its distance from the hearts already chosen.
     */
    static List<StructurePos> hearts(View view, Collection<StructurePos> woodAndLeaves,
            Trunk trunk, double chance, int guaranteed, Random random, Material heart) {
        // Parsed as heart == null || (chance <= 0 && guaranteed <= 0), so a zero chance with
        // guaranteed slots still places hearts.
        if (heart == null || chance <= 0 && guaranteed <= 0) return List.of();
        List<StructurePos> candidates = new ArrayList<>();
        for (StructurePos pos : woodAndLeaves) {
            if (heartSpot(view, trunk, pos)) candidates.add(pos);
        }
        if (candidates.isEmpty()) return List.of();
        // Sorting makes the picks depend only on the seed, not on the iteration order of
        // woodAndLeaves.
        candidates.sort(ORDER);
        List<StructurePos> chosen = new ArrayList<>();
        Set<Integer> heightsInUse = new HashSet<>();
        // The cap is the trunk width, so guaranteed counts above it are ignored; width 2 gives at
        // most two slots.
        for (int k = 0; k < heartCap(trunk.width()); k++) {
            // Guaranteed slots skip the random draw, so changing guaranteed shifts every later
            // draw. nextDouble() * 100 lies in [0, 100), so a chance of 100 always hits and 0
            // never does.
            boolean hit = k < guaranteed || random.nextDouble() * 100 < chance;
            if (!hit) continue;
            List<StructurePos> eligible = new ArrayList<>();
            for (StructurePos pos : candidates) {
                // Spacing: no two hearts at the same height or stacked directly on each other.
                if (heightsInUse.contains(pos.y())
                        || heightsInUse.contains(pos.y() - 1) && chosen.contains(pos.add(0, -1, 0))
                        || heightsInUse.contains(pos.y() + 1) && chosen.contains(pos.add(0, 1, 0))) continue;
                eligible.add(pos);
            }
            // The exclusions only grow, so once nothing is eligible no later slot can find a spot
            // either.
            if (eligible.isEmpty()) break;
            StructurePos pick = eligible.get(random.nextInt(eligible.size()));
            chosen.add(pick);
            heightsInUse.add(pick.y());
        }
        // The result is an unmodifiable copy.
        return List.copyOf(chosen);
    }

    /**
     * A heart spot: inside the trunk footprint, an upright pale log with upright pale logs above
     * and below, and at least one horizontal side that is not trunk.
     */
    static boolean heartSpot(View view, Trunk trunk, StructurePos pos) {
        int x = pos.x(), y = pos.y(), z = pos.z();
        if (!trunk.contains(x, z)) return false;
        if (y < trunk.footY() + HEART_MIN_RISE) return false; // at least two blocks above the trunk's foot
        if (!uprightPaleLog(view, x, y, z)
                || !uprightPaleLog(view, x, y + 1, z)
                || !uprightPaleLog(view, x, y - 1, z)) return false;
        for (BlockFace face : SIDES) {
            if (!trunkBlock(view.type(x + face.getModX(), y, z + face.getModZ()))) return true;
        }
        return false; // enclosed by trunk on every side
    }

    private static boolean uprightPaleLog(View view, int x, int y, int z) {
        // The block must be pale wood, belong to the tree and stand upright; a log outside the
        // tree does not count.
        return paleWood(view.type(x, y, z)) && view.own(x, y, z) && view.upright(x, y, z);
    }

    static boolean paleWood(Material material) {
        // Matched by name rather than by enum constant, so no compile-time reference to these
        // materials is needed.
        return material != null && (material.name().equals("PALE_OAK_LOG")
                || material.name().equals("PALE_OAK_WOOD"));
    }

    static boolean jungleWood(Material material) {
        return material == Material.JUNGLE_LOG || material == Material.JUNGLE_WOOD;
    }

    static boolean heart(Material material) {
        return material != null && material.name().equals("CREAKING_HEART");
    }

    private static boolean trunkBlock(Material material) {
        return heart(material) || TimberBlocks.family(material) != null;
    }

    private static boolean air(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR;
    }

    /** Pod position with the face toward its log and its age. */
    record Pod(StructurePos pos, BlockFace towardLog, int age) {}

    /**
     * Picks cocoa: the tree first rolls its chance, then every free side of an own jungle log
     * between the trunk's foot and {@code width + 1} above it rolls {@link #COCOA_SIDE_CHANCE},
     * up to {@code width × per-width} pods, each with a random age.
     */
    static List<Pod> cocoa(View view, Collection<StructurePos> woodAndLeaves, Trunk trunk,
            double chance, int perWidth, Random random, Material cocoa) {
        int cap = cocoaCap(trunk.width(), perWidth);
        if (cocoa == null || chance <= 0 || cap <= 0) return List.of();
        // Same roll as for hearts: a chance of 100 always passes, so every tree gets the cocoa
        // pass.
        if (!(random.nextDouble() * 100 < chance)) return List.of();
        // Width 2 with footY 64 gives top 67, so logs at y 64 through 67 inclusive are scanned.
        int top = trunk.footY() + 1 + trunk.width();
        List<StructurePos> logs = new ArrayList<>();
        for (StructurePos pos : woodAndLeaves) {
            if (pos.y() < trunk.footY() || pos.y() > top) continue;
            if (!jungleWood(view.type(pos.x(), pos.y(), pos.z()))) continue;
            if (!view.own(pos.x(), pos.y(), pos.z())) continue;
            logs.add(pos);
        }
        logs.sort(ORDER);
        List<Pod> sides = new ArrayList<>();
        for (StructurePos log : logs) {
            for (BlockFace face : SIDES) {
                StructurePos front = log.add(face.getModX(), 0, face.getModZ());
                if (podSpace(view, front)) {
                    // The face points from the log to the cell, so its opposite points back at the
                    // log. Age 0 is a placeholder replaced when the pod is kept.
                    sides.add(new Pod(front, face.getOppositeFace(), 0));
                }
            }
        }
        // Shuffling after the sort keeps the pick order a function of the seed alone.
        Collections.shuffle(sides, random);
        List<Pod> pods = new ArrayList<>();
        Set<StructurePos> taken = new HashSet<>();
        for (Pod side : sides) {
            // A cell beside two logs is listed once per log; this keeps one pod per cell.
            if (taken.contains(side.pos())) continue;
            if (random.nextDouble() >= COCOA_SIDE_CHANCE) continue;
            // Age is 0, 1 or 2.
            pods.add(new Pod(side.pos(), side.towardLog(), random.nextInt(3)));
            taken.add(side.pos());
            // Width 2 with 4 per width stops at 8 pods.
            if (pods.size() >= cap) break;
        }
        // Pods come back in bottom-up position order, not in pick order.
        pods.sort(Comparator.comparing(Pod::pos, ORDER));
        return List.copyOf(pods);
    }

    /** A pod cell: empty, or a vine that belongs to the tree. */
    private static boolean podSpace(View view, StructurePos pos) {
        Material type = view.type(pos.x(), pos.y(), pos.z());
        // A vine only counts when it belongs to the tree; foreign vines block the cell.
        return air(type) || type == Material.VINE && view.own(pos.x(), pos.y(), pos.z());
    }

    /* ---- the whole pass: one call per generated tree ---- */

    /** The hearts and pods placed on one tree. */
    record Placed(List<StructurePos> hearts, List<Pod> pods) {

        static final Placed NONE = new Placed(List.of(), List.of());

    }

    /** Where extras get written: {@code put} places a block, {@code clear} removes one. */
    interface Writer {

        void put(StructurePos pos, BlockData data);

        void clear(StructurePos pos);

    }

    /**
     * Decorates one tree. Pale oak gets hearts unless it already holds one; jungle wood (with
     * cocoa enabled) has its existing cocoa cleared and new pods rolled. Other wood gets nothing.
     */
    static Placed decorate(View view, Collection<StructurePos> woodAndLeaves, Trunk trunk,
            Material wood, boolean planted, Options options, Random random, int guaranteedHearts,
            Writer writer) {
        if (options == null || wood == null) return Placed.NONE;
        if (paleWood(wood)) {
            // A tree that already holds any heart gets no new ones.
            if (!holding(view, woodAndLeaves, TreeExtras::heart).isEmpty()) return Placed.NONE;
            Material heart = PaperCompat.CREAKING_HEART;
            List<StructurePos> hearts = hearts(view, woodAndLeaves, trunk,
                    options.heartPercent(planted), guaranteedHearts, random, heart);
            for (StructurePos pos : hearts) writer.put(pos, PaperCompat.hearts().heart(heart));
            return new Placed(hearts, List.of());
        }
        if (jungleWood(wood) && options.cocoa()) {
            // Cocoa on the tree's own positions is removed first, so the tree carries only the
            // pods rolled here.
            for (StructurePos bare : holding(view, woodAndLeaves, m -> m == Material.COCOA)) {
                writer.clear(bare);
            }
            List<Pod> pods = cocoa(view, woodAndLeaves, trunk, options.cocoaPercent(),
                    options.cocoaPerWidth(), random, Material.COCOA);
            for (Pod pod : pods) {
                BlockData data = Material.COCOA.createBlockData();
                // If the block data is not Cocoa, the pod is written with the default state.
                if (data instanceof Cocoa cocoaData) {
                    cocoaData.setFacing(pod.towardLog());
                    // The age is capped at the block's maximum age.
                    cocoaData.setAge(Math.min(pod.age(), cocoaData.getMaximumAge()));
                }
                writer.put(pod.pos(), data);
            }
            return new Placed(List.of(), pods);
        }
        return Placed.NONE;
    }

    /** The extras seed, derived from the tree seed so it differs from the growth's own draws. */
    static long seed(long treeSeed) {
        // The multiply scrambles the tree seed before the XOR, so the extras do not reuse the
        // growth's random sequence.
        return treeSeed * -7046029254386353131L ^ 0x48454152L; // "HEAR" — the decoration fork
    }

    /** Every position of the set where the predicate holds for its block type. */
    static List<StructurePos> holding(View view, Collection<StructurePos> positions,
            Predicate<Material> kind) {
        List<StructurePos> found = new ArrayList<>();
        for (StructurePos pos : positions) {
            if (kind.test(view.type(pos.x(), pos.y(), pos.z()))) found.add(pos);
        }
        return found;
    }

    private static final BlockFace[] SIDES = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /**
     * Bottom-up, then by x, then by z; this fixes the candidate order that random indices pick
     * from.
     */
    private static final Comparator<StructurePos> ORDER = Comparator
            .comparingInt(StructurePos::y)
            .thenComparingInt(StructurePos::x)
            .thenComparingInt(StructurePos::z);

}
