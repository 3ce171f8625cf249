/*
 * Finds freshly generated trees, huge mushrooms and nether fungi in one 16 by 16 column area,
 * picks some of them with a seeded roll per position, and removes the picked ones through a
 * StructureAccess. findBases scans each column downwards, uses bush, count and capKind to reject
 * small growths and to tell mushroom colours apart, and merges nearby bases of the same kind
 * before rolling. measure then floods the wood connected to a chosen base into a TreeRemoval
 * holding that wood, the top height and a clearing radius. removeCounting takes that result: with
 * wood it removes the tree's own wood and the crown nearer to it than to other wood, and without
 * wood it clears tree blocks in a box. The order is findBases, then measure, then one of the
 * remove methods, and the keep filter is checked before every block is changed.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;

final class GeneratedTreeScanner {
    /**
     * Blocks that a log must stand on directly for findBases to treat it as a tree base;
     * PALE_MOSS_BLOCK is looked up by name through PaperCompat.material.
     */
    static final Set<Material> SOILS = PaperCompat.materials(Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT,
            Material.ROOTED_DIRT, Material.PODZOL, Material.MYCELIUM, Material.MOSS_BLOCK,
            PaperCompat.material("PALE_MOSS_BLOCK"), Material.MUD, Material.MUDDY_MANGROVE_ROOTS,
            Material.MANGROVE_ROOTS, Material.SAND, Material.RED_SAND);
    /**
     * Caps how many positions measure visits, counting positions that held no wood; it is also
     * passed to the mangrove root scan.
     */
    static final int MAX_TRUNK_NODES = 8192;
    /**
     * Horizontal limit, along x and z separately, for the wood flood in measure and the upper
     * clamp of the computed radius.
     */
    static final int MAX_REMOVAL_RADIUS = 18;
    static final int MIN_REMOVAL_RADIUS = 6;
    /**
     * Added to the widest log's horizontal distance when the radius is computed.
     */
    static final int CROWN_MARGIN = 5;
    /**
     * Blocks above the base that measure still follows wood.
     */
    static final int MAX_TREE_HEIGHT = 112;
    /**
     * Layers above the top log that removal still clears, so the leaves above the highest log go
     * too.
     */
    static final int CROWN_CLEARANCE = 12;
    /** Connected logs or stems below this count are not a tree. */
    static final int MIN_TREE_LOGS = 3;
    /** How far leaves are traced from the wood of an ordinary tree. */
    static final int LEAF_REACH = 6;
    /** Minimum margin beyond the removal radius that is searched for neighbouring wood. */
    static final int NEIGHBOUR_MARGIN = 7;

    /**
     * Only static members are used, so no instances are made.
     */
    private GeneratedTreeScanner() {
    }

    /**
     * Block source for the base scan; highestY gives the column height that the overworld scan
     * starts from.
     */
    interface ChunkReader {
        int highestY(int x, int z);

        Material type(int x, int y, int z);
    }

    /**
     * Serves as keep, where true means the position must not be touched, and as wet, where true
     * makes a removed mangrove root become water instead of air.
     */
    @FunctionalInterface
    interface PositionFilter {
        boolean test(int x, int y, int z);
    }

    /**
     * A freshly generated tree. Natural trees carry a {@link TreeSpecies}; wild mushrooms
     * and fungi have no species at all, which is why {@code kind} is the real identity.
     */
    record TreeBase(StructurePos position, TreeSpecies species, String kind) {
        /**
         * Derives kind from the species name in lower case with Locale.ROOT, so the default locale
         * has no effect on the result; species must not be null here.
         */
        TreeBase(StructurePos position, TreeSpecies species) {
            this(position, species, species.name().toLowerCase(Locale.ROOT));
        }

        /**
         * Null when kind matches none of the five keys, which is how ordinary trees are told from
         * wild kinds.
         */
        WildKind wild() {
            return WildKind.of(kind);
        }
    }

    /**
     * Trees that are not told apart by their log species alone: azalea trees, huge mushrooms
     * and nether fungi, each with its stem, cap and soil blocks. Without cap blocks the crown
     * is made of leaves.
     */
    enum WildKind {
        /**
         * AZALEA has no cap blocks, so its crown is leaves and Rule.of gives it the ordinary tree
         * rule.
         */
        AZALEA("azalea", PaperCompat.materials(Material.OAK_LOG), null, PaperCompat.materials(Material.ROOTED_DIRT)),
        RED_MUSHROOM("red_mushroom", PaperCompat.materials(Material.MUSHROOM_STEM),
                PaperCompat.materials(Material.RED_MUSHROOM_BLOCK), MUSHROOM_SOIL()),
        BROWN_MUSHROOM("brown_mushroom", PaperCompat.materials(Material.MUSHROOM_STEM),
                PaperCompat.materials(Material.BROWN_MUSHROOM_BLOCK), MUSHROOM_SOIL()),
        CRIMSON_FUNGUS("crimson_fungus", PaperCompat.materials(Material.CRIMSON_STEM, Material.CRIMSON_HYPHAE),
                PaperCompat.materials(Material.NETHER_WART_BLOCK, Material.SHROOMLIGHT),
                PaperCompat.materials(Material.CRIMSON_NYLIUM)),
        WARPED_FUNGUS("warped_fungus", PaperCompat.materials(Material.WARPED_STEM, Material.WARPED_HYPHAE),
                PaperCompat.materials(Material.WARPED_WART_BLOCK, Material.SHROOMLIGHT),
                PaperCompat.materials(Material.WARPED_NYLIUM));

        final String key;
        final Set<Material> stems;
        /**
         * Null only for AZALEA; crown relies on that null to switch to leaves.
         */
        final Set<Material> caps;
        final Set<Material> soils;

        WildKind(String key, Set<Material> stems, Set<Material> caps, Set<Material> soils) {
            this.key = key;
            this.stems = stems;
            this.caps = caps;
            this.soils = soils;
        }

        /**
         * Called from the enum constant arguments, so each mushroom constant gets a new set of its
         * own with the same soils.
         */
        private static Set<Material> MUSHROOM_SOIL() {
            return PaperCompat.materials(Material.MYCELIUM, Material.GRASS_BLOCK, Material.DIRT,
                    Material.COARSE_DIRT, Material.PODZOL, Material.ROOTED_DIRT, Material.MOSS_BLOCK);
        }

        /**
         * Linear search over the constants; an unknown or null key returns null because equals
         * never matches null.
         */
        static WildKind of(String key) {
            for (WildKind k : values()) {
                if (k.key.equals(key))
                    return k;
            }
            return null;
        }

        boolean stem(Material m) {
            return m != null && stems.contains(m);
        }

        /**
         * With no caps, any material whose name ends in _LEAVES counts as crown.
         */
        boolean crown(Material m) {
            return m != null && (caps == null ? m.name().endsWith("_LEAVES") : caps.contains(m));
        }

        boolean nether() {
            return this == CRIMSON_FUNGUS || this == WARPED_FUNGUS;
        }
    }

    /** Identifies a fungus or mushroom from a stem block, or returns null for anything else. */
    static WildKind capKind(ChunkReader reader, int x, int y, int z, Material stem, Material below,
                            int startX, int startZ, int maxHeight) {
        // Crimson and warped stems count only directly above the matching nylium; any other
        // material under them gives null.
        if (stem == Material.CRIMSON_STEM)
            return below == Material.CRIMSON_NYLIUM ? WildKind.CRIMSON_FUNGUS : null;
        if (stem == Material.WARPED_STEM)
            return below == Material.WARPED_NYLIUM ? WildKind.WARPED_FUNGUS : null;
        // Red and brown mushrooms share a soil set, so checking the red one covers both colours.
        if (stem == Material.MUSHROOM_STEM && WildKind.RED_MUSHROOM.soils.contains(below)) {
            int top = y;
            // Climbs the unbroken stem column to its top, because the cap sits around the top and
            // not around the block that was found.
            while (top + 1 < maxHeight && reader.type(x, top + 1, z) == Material.MUSHROOM_STEM)
                top++;
            int red = 0;
            int brown = 0;
            // Counts cap blocks in a box 7 wide by 7 deep, from three below the stem top to one
            // above it.
            for (int dy = -3; dy <= 1; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        int nx = x + dx;
                        int nz = z + dz;
                        // Only positions inside this chunk's 16 by 16 columns and below maxHeight
                        // are read, so caps that reach past the chunk edge are counted only in
                        // part.
                        if (nx < startX || nx >= startX + 16 || nz < startZ || nz >= startZ + 16
                                || top + dy >= maxHeight)
                            continue;
                        Material m = reader.type(nx, top + dy, nz);
                        if (m == Material.RED_MUSHROOM_BLOCK)
                            red++;
                        else if (m == Material.BROWN_MUSHROOM_BLOCK)
                            brown++;
                    }
                }
            }
            // A stem with no cap blocks nearby is not taken as a mushroom.
            if (red == 0 && brown == 0)
                return null;
            // Ties go to red; for example 12 red and 12 brown blocks give RED_MUSHROOM, while 5
            // red and 20 brown give BROWN_MUSHROOM.
            return red >= brown ? WildKind.RED_MUSHROOM : WildKind.BROWN_MUSHROOM;
        }
        return null;
    }

    /**
     * Logs is the exact set of wood that makes this tree. Without logs, removal falls back
     * to clearing tree blocks within the radius around the base.
     */
    record TreeRemoval(TreeBase base, int topY, int radius, Set<StructurePos> logs) {
        /**
         * Gives an empty log set, which makes removeCounting use the box fallback instead of
         * removeOwn.
         */
        TreeRemoval(TreeBase base, int topY, int radius) {
            this(base, topY, radius, Set.of());
        }
    }

    /**
     * Overworld scan; the same as passing nether as false.
     */
    static List<TreeBase> findBases(ChunkReader reader, long seed, int startX, int startZ, int minHeight, int maxHeight,
                                    int scanDepth, double replacementChance) {
        return findBases(reader, seed, startX, startZ, minHeight, maxHeight, scanDepth, replacementChance, false);
    }

    static List<TreeBase> findBases(ChunkReader reader, long seed, int startX, int startZ, int minHeight, int maxHeight,
                                    int scanDepth, double replacementChance, boolean nether) {
        List<TreeBase> bases = new ArrayList<>();
        List<TreeBase> rolled = new ArrayList<>();
        // Visits all 256 columns of the chunk starting at startX and startZ.
        for (int x = startX; x < startX + 16; x++) {
            for (int z = startZ; z < startZ + 16; z++) {
                // Overworld columns start at the surface height given by the reader, while nether
                // columns start at the ceiling because their surface height is not used.
                int top = Math.min(maxHeight - 1,
                        nether ? maxHeight - 1 : reader.highestY(x, z));
                // The bottom stays at minHeight + 1 so the block below is always read at minHeight
                // or higher; for example a surface at 80 with scanDepth 10 and minHeight -64 scans
                // y from 80 down to 70.
                int bottom = nether ? minHeight + 1 : Math.max(minHeight + 1, top - scanDepth);
                for (int y = top; y >= bottom; y--) {
                    Material type = reader.type(x, y, z);
                    Material below = reader.type(x, y - 1, z);
                    // The nether scan never looks for ordinary logs, so only stems found by
                    // capKind can become bases there.
                    TreeSpecies species = nether ? null : TreeSpecies.fromLog(type);
                    TreeBase candidate = null;
                    if (species != null && SOILS.contains(below)) {
                        /* Fewer than three connected logs is a bush, not a tree. */
                        if (bush(reader, x, y, z, startX, startZ, minHeight, maxHeight))
                            break;
                        if (below == Material.ROOTED_DIRT) {
                            /* Only an oak trunk on rooted dirt is taken as an azalea tree;
                             * other species there are skipped. */
                            if (species != TreeSpecies.OAK)
                                break;
                            // The species stays OAK while kind becomes the azalea key, so wild()
                            // finds AZALEA for this base.
                            candidate = new TreeBase(new StructurePos(x, y, z), species, WildKind.AZALEA.key);
                        } else {
                            candidate = new TreeBase(new StructurePos(x, y, z), species);
                        }
                    } else {
                        // Also reached for logs that do not stand on soil; capKind returns null
                        // for anything that is not a stem.
                        WildKind cap = capKind(reader, x, y, z, type, below, startX, startZ, maxHeight);
                        // Matching nether() keeps mushrooms out of the nether scan and fungi out
                        // of the overworld scan.
                        if (cap != null && cap.nether() == nether) {
                            /* Fewer than three connected stem blocks is not a grown cap. In the
                             * nether the rest of the column is still scanned. */
                            if (count(reader, x, y, z, startX, startZ, minHeight, maxHeight,
                                    cap::stem) < MIN_TREE_LOGS) {
                                if (!nether)
                                    break;
                                continue;
                            }
                            // A wild base has a null species, so code that needs a species, such
                            // as the mangrove check, never matches it.
                            candidate = new TreeBase(new StructurePos(x, y, z), null, cap.key);
                        }
                    }
                    if (candidate != null) {
                        // Same-kind bases within 2 blocks across and 1 up or down count as one
                        // trunk, so a trunk standing on soil in several columns gives one base
                        // and one roll.
                        if (!isSameTrunkAlreadyFound(rolled, candidate)) {
                            // Every accepted candidate is recorded before the roll, so a trunk
                            // that fails its roll is not rolled again from a neighbouring column.
                            rolled.add(candidate);
                            // The roll depends only on the seed and the coordinates, so the same
                            // world gives the same choice; the roll lies in [0, 1), so a chance of
                            // 1 picks every base and 0 picks none.
                            if (replacementRoll(seed, x, y, z) < replacementChance)
                                bases.add(candidate);
                        }
                        // The overworld takes at most one base per column, the first found from
                        // the top.
                        if (!nether)
                            break;
                        /* In the nether the scan continues downwards, skipping the soil block
                         * under this base. */
                        y--;
                    }
                }
            }
        }
        return bases;
    }

    /**
     * Breadth-first search over all 26 neighbours that stays inside the chunk and strictly between
     * minHeight and maxHeight; the limit is checked only between nodes, so the result can pass
     * MIN_TREE_LOGS, and the caller only compares it with that value.
     */
    static int count(ChunkReader reader, int x, int y, int z, int startX, int startZ, int minHeight, int maxHeight, Predicate<Material> stem) {
        ArrayDeque<long[]> pending = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        pending.add(new long[]{ x, y, z });
        seen.add(FreshChunks.pack(x, y, z));
        int n = 1;
        while (!pending.isEmpty() && n < MIN_TREE_LOGS) {
            long[] p = pending.removeFirst();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int nx = (int) p[0] + dx;
                        int ny = (int) p[1] + dy;
                        int nz = (int) p[2] + dz;
                        if (nx < startX || nx >= startX + 16 || nz < startZ || nz >= startZ + 16
                                || ny <= minHeight || ny >= maxHeight)
                            continue;
                        // seen.add returns false for packed positions already counted, so no block
                        // is counted twice.
                        if (stem.test(reader.type(nx, ny, nz)) && seen.add(FreshChunks.pack(nx, ny, nz))) {
                            n++;
                            pending.add(new long[]{ nx, ny, nz });
                        }
                    }
                }
            }
        }
        return n;
    }

    /**
     * Returns true when the log group holding the start has fewer than MIN_TREE_LOGS logs; logs of
     * any species count and diagonal neighbours join the group, so a log with one log above it is
     * a bush, and a third connected log ends the search at once with false.
     */
    static boolean bush(ChunkReader reader, int x, int y, int z, int startX, int startZ, int minHeight, int maxHeight) {
        ArrayDeque<long[]> pending = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        pending.add(new long[]{ x, y, z });
        seen.add(FreshChunks.pack(x, y, z));
        int logs = 1;
        while (!pending.isEmpty()) {
            long[] p = pending.removeFirst();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int nx = (int) p[0] + dx;
                        int ny = (int) p[1] + dy;
                        int nz = (int) p[2] + dz;
                        if (nx < startX || nx >= startX + 16 || nz < startZ || nz >= startZ + 16
                                || ny <= minHeight || ny >= maxHeight)
                            continue;
                        if (!TreeSpecies.isLog(reader.type(nx, ny, nz)) || !seen.add(FreshChunks.pack(nx, ny, nz)))
                            continue;
                        if (++logs >= MIN_TREE_LOGS)
                            return false;
                        pending.add(new long[]{ nx, ny, nz });
                    }
                }
            }
        }
        return true;
    }

    /**
     * Mixes the seed with each coordinate by multiplying and XORing, then spreads the bits with
     * shifts and multiplications, so neighbouring positions get unrelated rolls.
     */
    static double replacementRoll(long seed, int x, int y, int z) {
        long mixed = seed;
        mixed ^= x * -7046029254386353131L;
        mixed ^= z * -4417276706812531889L;
        mixed ^= y * 1609587929392839161L;
        mixed ^= mixed >>> 30;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 27;
        mixed *= -7723592293110705685L;
        mixed ^= mixed >>> 31;
        // The top 53 bits times 2 to the power -53 give a double from 0 inclusive to 1 exclusive.
        return (mixed >>> 11) * 0x1.0p-53;
    }

    /**
     * For example an oak base at 5, 64, 5 matches a new oak candidate at 7, 65, 4, since x differs
     * by 2, z by 1 and y by 1; a birch there would not match because kind must be equal.
     */
    private static boolean isSameTrunkAlreadyFound(List<TreeBase> bases, TreeBase candidate) {
        for (TreeBase existing : bases) {
            if (existing.kind().equals(candidate.kind()) && Math.abs(existing.position().x() - candidate.position().x()) <= 2
                    && Math.abs(existing.position().z() - candidate.position().z()) <= 2
                    && Math.abs(existing.position().y() - candidate.position().y()) <= 1)
                return true;
        }
        return false;
    }

    /**
     * How wood and crown blocks of a tree are recognised, how far the crown is traced from
     * the wood, and whether diagonal neighbours count while tracing it.
     */
    record Rule(Predicate<Material> wood, Predicate<Material> crown, int reach, boolean corners) {
        /**
         * Ordinary trees count logs and the creaking heart as wood and leaves as crown, trace the
         * crown six face steps, and ignore diagonals; the null check stops a null material from
         * matching the heart constant.
         */
        static final Rule TREE = new Rule(m -> TreeSpecies.isLog(m) || m != null && m == PaperCompat.CREAKING_HEART,
                GeneratedTreeScanner::leaves, LEAF_REACH, false);

        /**
         * Mushrooms and fungi get their own stems and caps, a reach of 10 and diagonal steps;
         * azalea and ordinary trees get TREE.
         */
        static Rule of(TreeBase base) {
            WildKind wild = base.wild();
            if (wild != null && wild.caps != null)
                return new Rule(wild::stem, wild::crown, 10, true);
            return TREE;
        }
    }

    /**
     * Breadth-first flood over the 26 neighbours of each wood block starting at the base;
     * positions out of bounds, outside the access or kept are skipped and not expanded, so logs
     * holds only wood connected to the base through allowed positions.
     */
    static TreeRemoval measure(StructureAccess access, TreeBase base, PositionFilter keep) {
        Rule rule = Rule.of(base);
        ArrayDeque<StructurePos> pending = new ArrayDeque<>();
        Set<StructurePos> visited = new HashSet<>();
        StructurePos origin = base.position();
        pending.add(origin);
        int top = origin.y();
        int horizontalReach = 0;

        Set<StructurePos> logs = new HashSet<>();
        // Visited also counts positions that held no wood, so the cap of 8192 can stop the flood
        // before every log is found.
        while (!pending.isEmpty() && visited.size() < MAX_TRUNK_NODES) {
            StructurePos position = pending.removeFirst();
            // The same position is queued again by each wood neighbour, and this check drops the
            // repeats.
            if (!visited.add(position))
                continue;
            // Wood is followed down to three blocks below the base and up to MAX_TREE_HEIGHT above
            // it.
            if (Math.abs(position.x() - origin.x()) > MAX_REMOVAL_RADIUS
                    || Math.abs(position.z() - origin.z()) > MAX_REMOVAL_RADIUS
                    || position.y() < origin.y() - 3
                    || position.y() > origin.y() + MAX_TREE_HEIGHT
                    || !access.contains(position.x(), position.y(), position.z())
                    || keep.test(position.x(), position.y(), position.z()))
                continue;

            Material type = access.getType(position.x(), position.y(), position.z());
            if (!rule.wood().test(type))
                continue;
            logs.add(position);
            // top and horizontalReach come only from wood that was accepted, and they drive the
            // radius below.
            top = Math.max(top, position.y());
            horizontalReach = Math.max(horizontalReach,
                    Math.max(Math.abs(position.x() - origin.x()), Math.abs(position.z() - origin.z())));

            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++)
                        if (dx != 0 || dy != 0 || dz != 0)
                            pending.add(position.add(dx, dy, dz));
        }

        /* The radius covers the widest log plus a crown margin, or a third of the height
         * for tall trees, clamped to the allowed range. */
        int heightRadius = (top - origin.y()) / 3 + 4;
        // Example: a trunk 30 blocks high whose widest log is 2 out gives max(2 + 5, 30 / 3 + 4) =
        // 14, which lies within 6..18.
        int radius = Math.max(MIN_REMOVAL_RADIUS, Math.min(MAX_REMOVAL_RADIUS, Math.max(horizontalReach + CROWN_MARGIN, heightRadius)));
        // If the base block itself is kept or is not wood, logs is empty and removal falls back to
        // the box clearing.
        return new TreeRemoval(base, top, radius, logs);
    }

    /**
     * Removes the tree's own wood, then the crown blocks that are closer to it than to any
     * neighbouring wood, then crown blocks no longer reached from any remaining wood. After
     * that come mangrove roots with the carpets on them, hanging attachments and snow lying
     * on removed blocks.
     */
    private static Removed removeOwn(StructureAccess access, TreeRemoval removal, PositionFilter keep, PositionFilter wet) {
        StructurePos base = removal.base().position();
        int r = removal.radius();
        // The same lower bound of three blocks below the base that measure used.
        int minY = base.y() - 3;
        int maxY = removal.topY() + CROWN_CLEARANCE;

        Set<StructurePos> own = removal.logs();
        Rule rule = Rule.of(removal.base());
        // Crown distances counted in steps: one map from this tree's wood, one from all other wood
        // nearby; wood itself is stored at depth 0.
        Map<StructurePos, Integer> ownDepth = new HashMap<>();
        Map<StructurePos, Integer> foreignDepth = new HashMap<>();
        ArrayDeque<StructurePos> ownQueue = new ArrayDeque<>();
        ArrayDeque<StructurePos> foreignQueue = new ArrayDeque<>();
        for (StructurePos p : own) {
            ownDepth.put(p, 0);
            ownQueue.add(p);
        }
        /* Neighbouring wood is searched beyond the removal radius, far enough that its
         * crown can reach back into it. */
        int reach = r + Math.max(NEIGHBOUR_MARGIN, rule.reach() + 1);
        // For example a radius of 10 with the ordinary rule searches max(7, 7) = 7 blocks further,
        // so 17 in total; a mushroom rule searches max(7, 11) = 11 blocks further, so 21.
        for (int x = base.x() - reach; x <= base.x() + reach; x++)
            for (int z = base.z() - reach; z <= base.z() + reach; z++)
                for (int y = minY; y <= maxY; y++) {
                    if (!access.contains(x, y, z))
                        continue;
                    StructurePos p = new StructurePos(x, y, z);
                    // Any wood not in the measured set counts as foreign, including this tree's
                    // own logs that measure skipped because they were kept or out of bounds.
                    if (own.contains(p) || !rule.wood().test(access.getType(x, y, z)))
                        continue;
                    foreignDepth.put(p, 0);
                    foreignQueue.add(p);
                }
        // Each call is a search from many starting points at once, so every crown block gets its
        // distance to the nearest wood of that group.
        leafDistances(access, ownQueue, ownDepth, base, reach, minY, maxY, rule);
        leafDistances(access, foreignQueue, foreignDepth, base, reach, minY, maxY, rule);

        Set<StructurePos> gone = new HashSet<>();
        int removed = 0;
        int hearts = 0;
        int snow = 0;

        // Own wood goes first; kept positions stay, and hearts are counted before their block is
        // overwritten.
        for (StructurePos p : own) {
            if (keep.test(p.x(), p.y(), p.z()))
                continue;
            if (access.getType(p.x(), p.y(), p.z()) == PaperCompat.CREAKING_HEART)
                hearts++;
            access.setType(p.x(), p.y(), p.z(), Material.AIR);
            gone.add(p);
            removed++;
        }

        // Depth-0 entries are the logs already handled above, so only crown blocks are decided
        // here.
        for (Map.Entry<StructurePos, Integer> e : ownDepth.entrySet()) {
            StructurePos p = e.getKey();
            int d = e.getValue();
            if (d == 0)
                continue;
            /* A crown block at least as close to neighbouring wood belongs to the neighbour. */
            Integer other = foreignDepth.get(p);
            // Ties go to the neighbour: a leaf 3 steps from both stays, a leaf 4 from this tree
            // and 2 from another stays, and a leaf 2 from this tree and 3 from another is removed.
            if (other != null && other <= d)
                continue;
            if (keep.test(p.x(), p.y(), p.z()))
                continue;
            access.setType(p.x(), p.y(), p.z(), Material.AIR);
            gone.add(p);
            removed++;
        }

        /* Distances are traced again from the neighbouring wood alone, so crown blocks still
         * held by another tree are known. */
        Map<StructurePos, Integer> after = new HashMap<>();
        ArrayDeque<StructurePos> afterQueue = new ArrayDeque<>();
        // Starts again from the foreign wood alone, since removed blocks are now air and no longer
        // carry a path to the crown.
        for (Map.Entry<StructurePos, Integer> e : foreignDepth.entrySet())
            if (e.getValue() == 0) {
                after.put(e.getKey(), 0);
                afterQueue.add(e.getKey());
            }
        /* Crown blocks at the edge of the searched volume may be held by wood outside it,
         * so they are treated as held too. */
        for (StructurePos p : ownDepth.keySet())
            if (!after.containsKey(p) && !gone.contains(p)) {
                // A crown block counts as at the edge if any face neighbour lies outside the
                // access or outside the searched box.
                for (int[] f : FACES) {
                    StructurePos n = p.add(f[0], f[1], f[2]);
                    if (!access.contains(n.x(), n.y(), n.z())
                            || Math.abs(n.x() - base.x()) > reach || Math.abs(n.z() - base.z()) > reach
                            || n.y() < minY || n.y() > maxY) {
                        after.put(p, 0);
                        afterQueue.add(p);
                        break;
                    }
                }
            }
        // Runs after the first removals, so the search cannot pass through crown blocks that are
        // already gone.
        leafDistances(access, afterQueue, after, base, reach, minY, maxY, rule);

        // Crown blocks this tree reached that no remaining wood or edge reaches now would be left
        // floating, so they are removed.
        for (Map.Entry<StructurePos, Integer> e : ownDepth.entrySet()) {
            StructurePos p = e.getKey();
            if (e.getValue() == 0 || gone.contains(p) || after.containsKey(p))
                continue;
            if (keep.test(p.x(), p.y(), p.z()))
                continue;
            if (!rule.crown().test(access.getType(p.x(), p.y(), p.z())))
                continue;
            access.setType(p.x(), p.y(), p.z(), Material.AIR);
            gone.add(p);
            removed++;
        }

        /* Mangrove roots under the trunk go too; waterlogged positions become water. */
        if (removal.base().species() == TreeSpecies.MANGROVE && !own.isEmpty()) {
            for (StructurePos p : ownRoots(access, removal, keep)) {
                // The wet filter decides per root position whether it becomes water or air.
                access.setType(p.x(), p.y(), p.z(), wet.test(p.x(), p.y(), p.z()) ? Material.WATER : Material.AIR);
                gone.add(p);
                removed++;
            }
            /* Carpets resting on removed blocks are removed with them. */
            for (StructurePos p : List.copyOf(gone)) {
                // Only the single block above each removed position is checked, and the copy means
                // carpets added in this loop are not used as new starting points.
                int y = p.y() + 1;
                if (gone.contains(new StructurePos(p.x(), y, p.z()))
                        || !access.contains(p.x(), y, p.z())
                        || !TimberBlocks.carpet(access.getType(p.x(), y, p.z()))
                        || keep.test(p.x(), y, p.z()))
                    continue;
                access.setType(p.x(), y, p.z(), Material.AIR);
                gone.add(new StructurePos(p.x(), y, p.z()));
                removed++;
            }
        }

        /* Attachments next to removed blocks are followed along their column: twisting vines
         * upwards, everything else downwards. */
        for (StructurePos p : List.copyOf(gone))
            for (int[] f : FACES) {
                StructurePos n = p.add(f[0], f[1], f[2]);
                // The walk stops at the first block that is already gone, kept, outside the access
                // or not an attachment, and each block picks its own step direction.
                while (!gone.contains(n) && access.contains(n.x(), n.y(), n.z())
                        && !keep.test(n.x(), n.y(), n.z())
                        && attachment(access.getType(n.x(), n.y(), n.z()))) {
                    int step = rising(access.getType(n.x(), n.y(), n.z())) ? 1 : -1;
                    access.setType(n.x(), n.y(), n.z(), Material.AIR);
                    gone.add(n);
                    removed++;
                    n = n.add(0, step, 0);
                }
            }

        /* Snow layers stacked directly on removed blocks are cleared. */
        for (StructurePos p : List.copyOf(gone)) {
            // Goes up to two layers past maxY; snow is counted on its own and not in the removed
            // total.
            for (int y = p.y() + 1; y <= maxY + 2; y++) {
                if (gone.contains(new StructurePos(p.x(), y, p.z()))
                        || !access.contains(p.x(), y, p.z())
                        || access.getType(p.x(), y, p.z()) != Material.SNOW
                        || keep.test(p.x(), y, p.z()))
                    break;
                access.setType(p.x(), y, p.z(), Material.AIR);
                gone.add(new StructurePos(p.x(), y, p.z()));
                snow++;
            }
        }

        // blocks counts wood, crown, roots, carpets and attachments together; snow is reported
        // separately.
        return new Removed(removed, hearts, snow);
    }

    /**
     * The mangrove roots belonging to the removed trunk, traced from its lowest layer of logs.
     */
    static List<StructurePos> ownRoots(StructureAccess access, TreeRemoval removal, PositionFilter keep) {
        StructurePos base = removal.base().position();
        // Positions outside the access read as null for the root scan.
        TimberScanner.View view = (x, y, z) -> {
            if (!access.contains(x, y, z))
                return null;
            Material type = access.getType(x, y, z);
            /* Kept positions act as barriers to the root scan. */
            return TimberScanner.Cell.of(keep.test(x, y, z) ? Material.BARRIER : type);
        };
        Set<Long> logs = new HashSet<>();
        // Finds the lowest log height; with no logs it stays Integer.MAX_VALUE and the slice stays
        // empty.
        int minY = Integer.MAX_VALUE;
        for (StructurePos p : removal.logs())
            minY = Math.min(minY, p.y());
        List<Long> slice = new ArrayList<>();
        // Packs every log for the scan and keeps the lowest layer as the slice the scan starts
        // from; for example logs at y 64, 65 and 66 give a slice of just those at 64.
        for (StructurePos p : removal.logs()) {
            long packed = TimberScanner.pack(p.x(), p.y(), p.z());
            logs.add(packed);
            if (p.y() == minY)
                slice.add(packed);
        }
        // Passes this class's node, radius and height constants to the root scan.
        TimberScanner.Limits limits = new TimberScanner.Limits(MAX_TRUNK_NODES, MAX_REMOVAL_RADIUS,
                MAX_TREE_HEIGHT, 0, false);
        List<StructurePos> out = new ArrayList<>();
        // Turns the packed results back into StructurePos values in the order the scan returns
        // them.
        for (long p : TimberScanner.rootsOf(view, "MANGROVE", logs, slice, minY, base.x(), base.z(), limits))
            out.add(new StructurePos(TimberScanner.x(p), TimberScanner.y(p), TimberScanner.z(p)));
        return out;
    }

    /**
     * The six face neighbours; used for the ordinary crown, for edge checks and for attachments.
     */
    private static final int[][] FACES = { {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1} };

    /**
     * All 26 neighbours of a block, built once here and used when a rule traces crowns with
     * corners.
     */
    private static final int[][] AROUND;
    static {
        List<int[]> around = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    if (dx != 0 || dy != 0 || dz != 0)
                        around.add(new int[]{ dx, dy, dz });
        AROUND = around.toArray(new int[0][]);
    }

    /**
     * The name check also accepts leaf types that TreeSpecies.isLeaves does not know.
     */
    static boolean leaves(Material type) {
        return type != null && (TreeSpecies.isLeaves(type) || type.name().endsWith("_LEAVES"));
    }

    /**
     * SHELF_MUSHROOM is matched by its name, and the null checks stop a null type from equalling a
     * constant that is null.
     */
    private static boolean attachment(Material type) {
        return type == Material.VINE || type == Material.COCOA
                || type != null && type == PaperCompat.PALE_HANGING_MOSS
                || type == Material.MANGROVE_PROPAGULE
                || type != null && type.name().equals("SHELF_MUSHROOM")
                || type == Material.WEEPING_VINES || type == Material.WEEPING_VINES_PLANT
                || rising(type);
    }

    /**
     * Twisting vines are the only attachments whose removal walks upwards.
     */
    private static boolean rising(Material type) {
        return type == Material.TWISTING_VINES || type == Material.TWISTING_VINES_PLANT;
    }

    /**
     * Breadth-first search, so the first depth given to a block is its shortest distance from the
     * seeds; blocks already in the map, including the depth-0 seeds, are never updated.
     */
    private static void leafDistances(StructureAccess access, ArrayDeque<StructurePos> queue,
                                      Map<StructurePos, Integer> depth, StructurePos base,
                                      int reach, int minY, int maxY, Rule rule) {
        while (!queue.isEmpty()) {
            StructurePos p = queue.removeFirst();
            int d = depth.get(p) + 1;
            // With reach 6 a block at depth 6 is still stored, but nothing is added past it.
            if (d > rule.reach())
                continue;
            // Only crown blocks inside the searched box and the access get a depth, so the
            // distance never passes through air or wood.
            for (int[] f : rule.corners() ? AROUND : FACES) {
                StructurePos n = p.add(f[0], f[1], f[2]);
                if (depth.containsKey(n)
                        || Math.abs(n.x() - base.x()) > reach || Math.abs(n.z() - base.z()) > reach
                        || n.y() < minY || n.y() > maxY
                        || !access.contains(n.x(), n.y(), n.z())
                        || !rule.crown().test(access.getType(n.x(), n.y(), n.z())))
                    continue;
                depth.put(n, d);
                queue.addLast(n);
            }
        }
    }

    /**
     * Blocks removed, the creaking hearts among them, and the snow layers cleared on top.
     */
    record Removed(int blocks, int hearts, int snow) {
        /**
         * For callers that do not track snow; snow is set to 0.
         */
        Removed(int blocks, int hearts) {
            this(blocks, hearts, 0);
        }
    }

    /**
     * Same removal, but returns only the block count without hearts or snow.
     */
    static int remove(StructureAccess access, TreeRemoval removal, PositionFilter keep) {
        return removeCounting(access, removal, keep).blocks();
    }

    static Removed removeCounting(StructureAccess access, TreeRemoval removal, PositionFilter keep) {
        // No position counts as wet, so mangrove roots always become air.
        return removeCounting(access, removal, keep, (x, y, z) -> false);
    }

    static Removed removeCounting(StructureAccess access, TreeRemoval removal, PositionFilter keep, PositionFilter wet) {
        // Measured wood decides removal by itself; the box scan below runs only when measure found
        // no logs.
        if (!removal.logs().isEmpty())
            return removeOwn(access, removal, keep, wet);
        StructurePos base = removal.base().position();
        int removed = 0;
        int hearts = 0;
        int snow = 0;
        // Box fallback: every column within radius of the base, from the base height up to one
        // layer above the crown clearance, a layer only snow can use.
        for (int x = base.x() - removal.radius(); x <= base.x() + removal.radius(); x++) {
            for (int z = base.z() - removal.radius(); z <= base.z() + removal.radius(); z++) {
                /* Snow is only cleared where it rests on a block removed just below it. */
                boolean belowCleared = false;
                for (int y = base.y(); y <= removal.topY() + CROWN_CLEARANCE + 1; y++) {
                    if (!access.contains(x, y, z)) {
                        belowCleared = false;
                        continue;
                    }
                    Material material = access.getType(x, y, z);
                    boolean heart = material != null && material == PaperCompat.CREAKING_HEART;
                    if (material == Material.SNOW) {
                        if (belowCleared && !keep.test(x, y, z)) {
                            access.setType(x, y, z, Material.AIR);
                            snow++;
                        } else {
                            belowCleared = false;
                        }
                        continue;
                    }
                    // Above the clearance only snow is handled, which is why the loop reaches one
                    // layer higher.
                    if (y > removal.topY() + CROWN_CLEARANCE) {
                        belowCleared = false;
                        continue;
                    }
                    // Only these types are cleared in the fallback; other blocks stay and clear
                    // the flag.
                    if (TreeSpecies.isLog(material) || TreeSpecies.isLeaves(material) || material == Material.VINE
                            || material == Material.COCOA || heart
                            || material == PaperCompat.PALE_HANGING_MOSS
                            || material == Material.MANGROVE_PROPAGULE) {
                        if (keep.test(x, y, z)) {
                            belowCleared = false;
                            continue;
                        }
                        access.setType(x, y, z, Material.AIR);
                        removed++;
                        if (heart)
                            hearts++;
                        belowCleared = true;
                        continue;
                    }
                    belowCleared = false;
                }
            }
        }
        return new Removed(removed, hearts, snow);
    }

}
