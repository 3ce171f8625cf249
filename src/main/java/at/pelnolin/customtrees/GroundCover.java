/*
 * Reads the ground-cover config into per-biome lists of plant kinds with average counts per chunk,
 * then picks where those plants go in one chunk and turns each pick into a block plan. `load`
 * parses `ground-cover.groups`, clamps the numbers and collects problem strings instead of
 * failing. `choose` samples candidate columns in the chunk, probes down to the floor, rolls
 * against the biome's summed rate and weights the kind by its share; hedges grow into a
 * multi-column run. `shape` and `hedge` then rebuild each plant from the placement's seed, and
 * `placeable` decides which existing block a planned position may overwrite.
 */
package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Bushes, clumps and hedges on the open floor, configured per biome group under
 * {@code ground-cover.groups}.
 */
record GroundCover(boolean enabled, double densityPercent, Map<String, List<GroundCover.Share>> byBiome,
        List<String> problems) {

    /** Read access to the world around a chunk. */
    interface Reader {
        /**
         * Takes absolute world coordinates; `choose`, `run`, `nearBuild` and `canopyAbove` all
         * read the world only through this interface.
         */
        Material type(int x, int y, int z);
        int highestY(int x, int z);
        /**
         * The returned string is looked up directly in `byBiome`, so it must match the biome names
         * used in the config.
         */
        String biome(int x, int y, int z);
    }

    enum Shape { BUSH, CLUMP, HEDGE, BERRIES, DEAD_BUSH }

    /** One bush flavour: shape, its wood and leaves, and whether its leaves may flower. */
    record Kind(String id, Shape shape, Material log, Material leaves, boolean flowering) {
        /**
         * Lowercases the id before matching. Apart from the two fixed ids, the suffix picks the
         * shape and the text before the last dash picks the wood; for example "Dark-Oak-Hedge"
         * becomes "dark-oak-hedge", then HEDGE with dark oak log and leaves. Any other id gives
         * null, which `load` reports as an unknown kind.
         */
        static Kind parse(String id) {
            id = id.toLowerCase(Locale.ROOT);
            if (id.equals("sweet-berries")) return new Kind(id, Shape.BERRIES, null, null, false);
            if (id.equals("dead-bush")) return new Kind(id, Shape.DEAD_BUSH, null, null, false);
            Shape shape = id.endsWith("-bush") ? Shape.BUSH
                : id.endsWith("-clump") ? Shape.CLUMP : id.endsWith("-hedge") ? Shape.HEDGE : null;
            if (shape == null) return null;
            return switch (id.substring(0, id.lastIndexOf('-'))) {
                case "oak" -> new Kind(id, shape, Material.OAK_LOG, Material.OAK_LEAVES, false);
                case "birch" -> new Kind(id, shape, Material.BIRCH_LOG, Material.BIRCH_LEAVES, false);
                case "spruce" -> new Kind(id, shape, Material.SPRUCE_LOG, Material.SPRUCE_LEAVES, false);
                case "dark-oak" -> new Kind(id, shape, Material.DARK_OAK_LOG, Material.DARK_OAK_LEAVES, false);
                case "acacia" -> new Kind(id, shape, Material.ACACIA_LOG, Material.ACACIA_LEAVES, false);
                case "jungle" -> new Kind(id, shape, Material.JUNGLE_LOG, Material.JUNGLE_LEAVES, false);
                // Azalea is the only flowering kind, and it borrows the oak log for its wood.
                case "azalea" -> new Kind(id, shape, Material.OAK_LOG, Material.AZALEA_LEAVES, true);
                default -> null;
            };
        }
    }

    /** Avg plants per chunk for one kind. */
    record Share(Kind kind, double perChunk) {}

    /** A bush slot: the kind, the body column, the floor it stands on, and, for hedges, every
     *  column of its run. */
    record Placement(Kind kind, int x, int groundY, int z, boolean snowy, long seed, List<int[]> run) {
        /** Single-column placement. */
        Placement(Kind kind, int x, int groundY, int z, boolean snowy, long seed) {
            // Even single-column plants carry a one-cell run holding the body column, so
            // `tooClose` and `placeable` can walk `run()` for every kind.
            this(kind, x, groundY, z, snowy, seed, List.<int[]>of(new int[] { x, groundY, z }));
        }
    }

    /**
     * Returned when there is no ground-cover section; with `enabled` false, `choose` yields
     * nothing.
     */
    static final GroundCover OFF = new GroundCover(false, 0, Map.of(), List.of());

    /**
     * The floor probe looks at most this many blocks below the highest block.
     */
    static final int FLOOR_SEARCH = 40;
    /**
     * Candidate columns per chunk; this also divides the chance in `choose`, so the expected count
     * stays at the configured per-chunk value.
     */
    static final int ATTEMPTS = 12;
    /**
     * Keeps candidates and hedge cells in local columns 2 to 13 of the chunk.
     */
    static final int EDGE = 2;
    /**
     * A new column is rejected when it is closer than this on both axes to any earlier run cell.
     */
    static final int MIN_DISTANCE = 4;
    /** Upper bound for a kind's per-chunk value. */
    static final double MAX_PER_CHUNK = 8;

    /**
     * Copies both collections and keeps the config order of the biomes, so later changes to the
     * caller's map or list do not leak in.
     */
    GroundCover { byBiome = Collections.unmodifiableMap(new LinkedHashMap<>(byBiome)); problems = List.copyOf(problems); }

    /**
     * Same as the full overload, with hedges allowed.
     */
    static GroundCover load(ConfigurationSection config, Predicate<String> knownBiome, boolean switchOn) {
        return load(config, knownBiome, switchOn, true);
    }

    static GroundCover load(ConfigurationSection config, Predicate<String> knownBiome,
                            boolean switchOn, boolean hedgesOn) {
        // A null config or a missing section gives OFF, with no problems reported.
        final var root = config == null ? null : config.getConfigurationSection("ground-cover");
        if (root == null) return OFF;
        List<String> problems = new ArrayList<>();
        // Defaults to 100. Values outside 0..400 are reported, then clamped; for example, 500 is
        // reported and used as 400.
        double density = root.getDouble("density-percent", 100);
        if (density < 0 || density > 400) problems.add("ground-cover.density-percent must be from 0 to 400");
        density = Math.max(0, Math.min(400, density));
        Map<String, List<Share>> byBiome = new LinkedHashMap<>();
        var groups = root.getConfigurationSection("groups");
        if (groups != null) for (String id : groups.getKeys(false)) {
            var g = groups.getConfigurationSection(id);
            if (g == null) continue;
            List<Share> shares = new ArrayList<>();
            var per = g.getConfigurationSection("per-chunk");
            // Unknown kinds are reported and skipped. Values are clamped to 0..8. A zero value, or
            // a hedge when `hedgesOn` is false, drops the kind without any report.
            if (per != null) for (String kindId : per.getKeys(false)) {
                Kind kind = Kind.parse(kindId);
                double value = per.getDouble(kindId, 0.0);
                if (kind == null) {
                    problems.add("ground-cover.groups." + id + ": unknown kind " + kindId);
                    continue;
                }
                if (value < 0 || value > MAX_PER_CHUNK)
                    problems.add("ground-cover.groups." + id + ".per-chunk." + kindId + " must be from 0 to "
                        + (int) MAX_PER_CHUNK);
                value = Math.max(0, Math.min(MAX_PER_CHUNK, value));
                if (value > 0 && (hedgesOn || kind.shape() != Shape.HEDGE)) shares.add(new Share(kind, value));
            }
            // A group with no usable kinds still claims its biomes with an empty list, which
            // `choose` skips. When a biome appears in two groups, the first group keeps it and the
            // later one is reported.
            for (String biome : g.getStringList("biomes")) {
                if (!knownBiome.test(biome)) { problems.add("ground-cover.groups." + id + ": unknown biome " + biome); continue; }
                if (byBiome.putIfAbsent(biome, List.copyOf(shares)) != null)
                    problems.add("ground-cover.groups." + id + ": " + biome + " is already in another group");
            }
        }
        // Enabled only when both the caller's switch and the config flag (default true) allow it;
        // the problems are returned either way.
        return new GroundCover(switchOn && root.getBoolean("enabled", true), density, byBiome, problems);
    }

    /**
     * Floors for every kind except the dead bush. Clump and hedge run cells may also overwrite
     * these blocks.
     */
    static final Set<Material> SOIL = EnumSet.of(Material.GRASS_BLOCK, Material.PODZOL,
        Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.MOSS_BLOCK);
    /**
     * Floors accepted for dead bushes only.
     */
    static final Set<Material> DRY_SOIL = EnumSet.of(Material.GRASS_BLOCK, Material.DIRT,
        Material.COARSE_DIRT, Material.SAND, Material.RED_SAND, Material.TERRACOTTA);

    /**
     * Null counts as not replaceable.
     */
    static boolean replaceable(Material type) {
        if (type == null) return false;
        if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.FERN || type == Material.SNOW) return true;
        final var n = type.name();
        // These three are matched by name rather than by constant, so Material needs no constant
        // with these names.
        return n.equals("SHORT_GRASS") || n.equals("GRASS") || n.equals("LEAF_LITTER");
    }

    /** Blocks the floor probe looks through on its way down to the ground. */
    private static boolean overFloor(Material type) {
        // Leaves, vines, flowers and small plants count as above the floor, so the probe passes
        // through canopies and existing plants down to the ground beneath.
        if (replaceable(type) || type == Material.VINE) return true;
        final var n = type.name();
        return n.endsWith("_LEAVES") || n.endsWith("_FLOWER") || n.endsWith("_TULIP")
            || n.equals("TALL_GRASS") || n.equals("LARGE_FERN") || n.equals("DEAD_BUSH")
            || n.equals("SWEET_BERRY_BUSH") || n.equals("BUSH") || n.equals("FIREFLY_BUSH")
            || n.equals("COCOA");
    }

    /**
     * Picks the plants for one chunk; the same seed always gives the same placements.
     */
    List<Placement> choose(Reader reader, long seed, int startX, int startZ, int minHeight) {
        List<Placement> out = new ArrayList<>();
        // An empty list comes back when ground cover is disabled, the density is zero or no biome
        // is mapped.
        if (!enabled || densityPercent <= 0 || byBiome.isEmpty()) return out;
        // Each attempt draws x, z, roll and bushSeed first, before any skip. Only the canopy roll
        // for hedges adds extra draws. Because of this, one chunk seed always reproduces the same
        // sequence.
        Random random = new Random(seed);
        // With EDGE 2 the span is 12, so local x and z fall in 2..13.
        final int span = 16 - EDGE * 2;
        for (int i = 0; i < ATTEMPTS; i++) {
            final int x = startX + EDGE + random.nextInt(span);
            final int z = startZ + EDGE + random.nextInt(span);
            final double roll = random.nextDouble();
            final long bushSeed = random.nextLong();
            final int top = reader.highestY(x, z);
            int ground = Integer.MIN_VALUE;
            // Scans downward while y is above both minHeight and top minus 40. For example, with
            // top 80 it checks 80 down to 41. The first block that is not overFloor becomes the
            // ground; if none is found, the attempt is dropped.
            for (int y = top; y > Math.max(minHeight, top - FLOOR_SEARCH); y--) {
                Material type = reader.type(x, y, z);
                if (!overFloor(type)) { ground = y; break; }
            }
            if (ground == Integer.MIN_VALUE) continue;
            Material floor = reader.type(x, ground, z);
            Material above = reader.type(x, ground + 1, z);
            // The body column needs room. Snow there is allowed, and it marks the placement as
            // snowy.
            if (!replaceable(above)) continue;
            List<Share> shares = byBiome.get(reader.biome(x, ground + 1, z));
            if (shares == null || shares.isEmpty()) continue;
            double total = 0;
            for (Share share : shares) total += share.perChunk();
            // Worked example with oak-bush 1.5, birch-bush 0.5 and density 100: total is 2 and
            // chance is 1/12. The attempt passes when roll < 2/12, which gives an expected 12 ×
            // 2/12 = 2 plants per chunk.
            double chance = (densityPercent / 100) / ATTEMPTS;
            if (roll >= total * chance) continue;
            Kind kind = shares.get(shares.size() - 1).kind();
            // Rescales a passing roll into 0..total, then walks the shares. For example, roll 0.1
            // gives pick 1.2 < 1.5, so oak; roll 0.15 gives 1.8, minus 1.5 leaves 0.3 < 0.5, so
            // birch. The last kind catches rounding at the top.
            double pick = (roll / chance);
            for (Share share : shares) { if (pick < share.perChunk()) { kind = share.kind(); break; } pick -= share.perChunk(); }
            // The floor is checked after the kind is chosen. A wrong floor discards the attempt
            // rather than trying another kind.
            if (!(kind.shape() == Shape.DEAD_BUSH ? DRY_SOIL : SOIL).contains(floor)) continue;
            if (tooClose(out, x, z) || nearBuild(reader, x, ground, z, startX, startZ)) continue;
            if (kind.shape() == Shape.HEDGE) {
                // Under leaves, a hedge survives only 30% of the time.
                if (canopyAbove(reader, x, ground, top, z)) {
                    if (random.nextDouble() >= 0.3) continue;   // trees win most
                }
                // The run gets its own Random from bushSeed, so its draws do not shift the chunk's
                // sequence. A run shorter than two cells drops the hedge.
                List<int[]> run = run(reader, new Random(bushSeed), x, ground, z, startX, startZ, minHeight);
                if (run.size() < 2) continue;
                out.add(new Placement(kind, x, ground, z, above == Material.SNOW, bushSeed, run));
            } else out.add(new Placement(kind, x, ground, z, above == Material.SNOW, bushSeed));
        }
        return out;
    }

    private static boolean tooClose(List<Placement> placed, int x, int z) {
        // Blocks a 7 by 7 square centred on every earlier run cell.
        for (Placement p : placed) for (int[] c : p.run())
            if (Math.abs(c[0] - x) < MIN_DISTANCE && Math.abs(c[2] - z) < MIN_DISTANCE) return true;
        return false;
    }

    /** Whether any leaves hang above the column. */
    private static boolean canopyAbove(Reader reader, int x, int ground, int top, int z) {
        // Starts two above the floor, so a block sitting directly on the ground does not count.
        for (int y = ground + 2; y <= top; y++) if (reader.type(x, y, z).name().endsWith("_LEAVES")) return true;
        return false;
    }

    /** Blocks that mark something built. */
    static boolean built(Material type) {
        // Matched by name patterns, so every variant counts, for example any stairs, slab or
        // fence. Only glazed terracotta counts; plain terracotta is also in DRY_SOIL.
        final var n = type.name();
        return n.equals("DIRT_PATH") || n.equals("FARMLAND") || n.endsWith("_PLANKS")
            || n.startsWith("COBBLESTONE") || n.startsWith("MOSSY_COBBLESTONE") || n.endsWith("_STAIRS")
            || n.endsWith("_SLAB") || n.contains("FENCE") || n.contains("GLASS")
            || n.endsWith("_DOOR") || n.endsWith("TORCH") || n.endsWith("_BED") || n.equals("BELL")
            || n.equals("CHEST") || n.equals("BARREL") || n.equals("HAY_BLOCK") || n.endsWith("_WOOL")
            || n.endsWith("_CARPET") || n.equals("CRAFTING_TABLE") || n.endsWith("RAIL")
            || n.equals("BOOKSHELF") || n.equals("LANTERN") || n.endsWith("_BRICKS") || n.equals("BRICKS")
            || n.startsWith("STRIPPED_") || n.endsWith("_WALL") || n.equals("COMPOSTER")
            || n.equals("SMOOTH_STONE")
            || (n.endsWith("_TERRACOTTA") && n.contains("GLAZED"));
    }

    static final int BUILD_DISTANCE = 3;

    /** Whether a built block lies within {@link #BUILD_DISTANCE} of the column, looking only inside
     *  this chunk. */
    static boolean nearBuild(Reader reader, int x, int ground, int z, int startX, int startZ) {
        // Checks a 7 by 7 square of columns clipped to the chunk, from one below to three above
        // the ground, so no neighbouring chunk is read.
        for (int dx = -BUILD_DISTANCE; dx <= BUILD_DISTANCE; dx++)
            for (int dz = -BUILD_DISTANCE; dz <= BUILD_DISTANCE; dz++) {
                int px = x + dx, pz = z + dz;
                if (px < startX || px >= startX + 16 || pz < startZ || pz >= startZ + 16) continue;
                for (int y = ground - 1; y <= ground + 3; y++) if (built(reader.type(px, y, pz))) return true;
            }
        return false;
    }

    static final int MAX_HEDGE = 6;

    /** A hedge run: 2 to 6 cells, mostly straight with occasional sideways steps, at most one block up
     *  or down per step. */
    static List<int[]> run(Reader reader, Random random, int x, int ground, int z,
                           int startX, int startZ, int minHeight) {
        List<int[]> cells = new ArrayList<>();
        cells.add(new int[] { x, ground, z });
        // nextInt(5) gives 0..4, so the length is 2 to 6 cells.
        int length = 2 + random.nextInt(MAX_HEDGE - 1);
        int[][] dirs = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
        // One direction holds for the whole run.
        int[] dir = dirs[random.nextInt(4)];
        int cx = x, cz = z, g = ground;
        for (int i = 1; i < length; i++) {
            int nx = cx + dir[0], nz = cz + dir[1];
            // On one step in three, the step also shifts one block perpendicular; for example,
            // direction (1,0) gains (0,±1), which makes a diagonal step.
            if (random.nextInt(3) == 0) { int side = random.nextBoolean() ? 1 : -1;
                nx += dir[1] * side; nz += dir[0] * side; }
            // Leaving the margin ends the run; the cells gathered so far are kept.
            if (nx < startX + EDGE || nx >= startX + 16 - EDGE
                || nz < startZ + EDGE || nz >= startZ + 16 - EDGE) break;
            int ng = Integer.MIN_VALUE;                 // slopes up to one block either way
            // Takes the first non-overFloor block from g+2 down to g-2, staying above minHeight. A
            // result of g±2 fails the slope test below, so it also ends the run.
            for (int y = g + 2; y >= g - 2 && y > minHeight; y--)
                if (!overFloor(reader.type(nx, y, nz))) { ng = y; break; }
            if (ng == Integer.MIN_VALUE || Math.abs(ng - g) > 1) break;
            if (!SOIL.contains(reader.type(nx, ng, nz))) break;
            // Each extra cell needs a soil floor, room above and no building nearby; the first
            // cell that fails any of these ends the run.
            if (!replaceable(reader.type(nx, ng + 1, nz)) || nearBuild(reader, nx, ng, nz, startX, startZ)) break;
            cells.add(new int[] { nx, ng, nz });
            cx = nx; cz = nz; g = ng;
        }
        return cells;
    }

    /**
     * The hedge as a pure data plan: every third cell a vertical log, leaves on top of each cell,
     * sometimes two high, and occasional leaves to one side of the run.
     */
    static BlockPlan hedge(Placement placement) {
        // Seeded with the same bushSeed as the run's Random, but this is a fresh instance, so the
        // shape does not depend on how many draws the run used.
        Random random = new Random(placement.seed());
        BlockPlan plan = new BlockPlan();
        List<int[]> run = placement.run();
        boolean flowering = placement.kind().flowering();
        for (int i = 0; i < run.size(); i++) {
            int[] c = run.get(i);
            // Logs sit at floor level at indices 0, 3, … and on a last cell whose index is 2 mod
            // 3. For example, a run of 6 gets logs at 0, 3 and 5, while a run of 5 gets logs at 0
            // and 3 only.
            if (i % 3 == 0 || (i == run.size() - 1 && i % 3 == 2)) plan.log(c[0], c[1], c[2], Axis.Y);
            leaf(plan, random, c[0], c[1] + 1, c[2], flowering);
            if (random.nextInt(5) < 2) leaf(plan, random, c[0], c[1] + 2, c[2], flowering);
            if (random.nextInt(10) < 3) {
                // Swapping the step's axes gives a perpendicular offset: a neighbour at x+1 gives
                // px 0 and pz 1, so the leaf goes to z±1. A one-cell run assumes a neighbour on
                // +x.
                int[] next = i + 1 < run.size() ? run.get(i + 1) : i > 0 ? run.get(i - 1) : new int[] { c[0] + 1, c[1], c[2] };
                int px = next[2] - c[2], pz = next[0] - c[0];
                int s = random.nextBoolean() ? 1 : -1;
                leaf(plan, random, c[0] + px * s, c[1] + 1, c[2] + pz * s, flowering);
            }
        }
        return plan;
    }

    /**
     * The bush/clump shape as a pure data plan. Hedges get their own plan, other kinds none.
     */
    static BlockPlan shape(Placement placement) {
        // Berries and dead bushes get null, so callers must handle that case.
        Kind kind = placement.kind();
        if (kind.shape() == Shape.HEDGE) return hedge(placement);
        if (kind.shape() != Shape.BUSH && kind.shape() != Shape.CLUMP) return null;
        Random random = new Random(placement.seed());
        final int x = placement.x(), z = placement.z(), g = placement.groundY();
        BlockPlan plan = new BlockPlan();
        boolean flowering = kind.flowering();
        if (kind.shape() == Shape.BUSH) {
            // A bush's log stands on top of the floor, while a clump's log replaces the floor
            // block itself.
            plan.log(x, g + 1, z, Axis.Y);                       // squat stub under the head
            // Three in five bushes get the roundel. Corners at the lower layer appear half the
            // time; at the upper layer there is always a centre leaf, and the four edge leaves
            // each appear two times in three.
            if (random.nextInt(5) < 3) for (int dx = -1; dx <= 1; dx++)      // roundel: rounded lid,
               for (int dz = -1; dz <= 1; dz++) {                            // tapering shoulders
                 final boolean corner = dx != 0 && dz != 0;
                 if ((dx != 0 || dz != 0) && (!corner || random.nextBoolean()))
                     leaf(plan, random, x + dx, g + 1, z + dz, flowering);
                 if ((dx == 0 && dz == 0) || (!corner && random.nextInt(3) > 0))
                     leaf(plan, random, x + dx, g + 2, z + dz, flowering);
             }
            else {
                // Radius 1.9 covers the full 3 by 3 square, and only the corners (distance 1.41 >
                // 1.0) face the 30% trim. Radius 1.3 covers the centre and its four edges, and
                // each edge faces a 20% trim.
                blob(plan, random, x, g + 1, z, 1.9, 0.3, flowering);
                blob(plan, random, x, g + 2, z, 1.3, 0.2, flowering);
                if (random.nextBoolean()) leaf(plan, random, x, g + 3, z, flowering);
            }
        } else {
            plan.log(x, g, z, Axis.Y);
            // Radius 1.6 with ragged 0.35 trims edges and corners alike, because anything beyond
            // 0.7 qualifies; the explicit centre leaf follows.
            blob(plan, random, x, g + 1, z, 1.6, 0.35, flowering);
            leaf(plan, random, x, g + 1, z, flowering);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if ((dx == 0 && dz == 0) || (Math.abs(dx) + Math.abs(dz) == 1 && random.nextInt(3) == 0))
                        leaf(plan, random, x + dx, g + 2, z + dz, flowering);
        }
        return plan;
    }

    private static void blob(BlockPlan plan, Random random, int cx, int y, int cz, double radius,
                             double ragged, boolean flowering) {
        // Loops over the enclosing square, then keeps only the offsets inside the disc.
        int reach = (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > radius) continue;
                if (d > radius - 0.9 && random.nextDouble() < ragged) continue;
                leaf(plan, random, cx + dx, y, cz + dz, flowering);
            }
    }

    /** Places a leaf; for flowering kinds one in three flowers. */
    private static void leaf(BlockPlan plan, Random random, int x, int y, int z, boolean flowering) {
        // Because of the short-circuit, non-flowering kinds draw no number here, so their shapes
        // use fewer draws.
        plan.leaf(x, y, z, flowering && random.nextInt(3) == 0);
    }

    /** Run cells of clumps and hedges go into soil; everything else only into replaceable blocks. */
    static boolean placeable(Placement placement, FormPos pos, Material current) {
        // For clumps and hedges, positions matching a run cell are the floor cells that get logs;
        // those may only replace SOIL. Every other position must be replaceable.
        Shape shape = placement.kind().shape();
        if (shape == Shape.CLUMP || shape == Shape.HEDGE) {
            for (int[] c : placement.run())
                if (c[0] == pos.x() && c[1] == pos.y() && c[2] == pos.z()) return SOIL.contains(current);
        }
        return replaceable(current);
    }

}
