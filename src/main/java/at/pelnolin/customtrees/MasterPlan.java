package at.pelnolin.customtrees;

import java.util.Random;

/**
 * A plan for one Master tree: every block it places, each packed into one long,
 * plus the seed, the shape's measurements and the block counts per class.
 */
final class MasterPlan {
    // Bit layout of a packed block: x+1024 (11b) | z+1024 (11b) | y+64 (12b) | extra (8b) | kind (6b).
    static final int NORTH = 1, EAST = 2, SOUTH = 4, WEST = 8, UP = 16;

    final MasterRecipe recipe;
    final long seed;
    final int height;
    final int radius;
    final int depth;
    final double crownRadius;
    final double rootReach;
    final double rootFactor;
    /**
     * The empty ground cells of a square around the foot, then every solid voxel
     * from the lowest root layer upward; {@link #ordered} regroups it by chunk.
     */
    final long[] blocks;
    final int wood;
    final int leaves;
    final int decoration;
    final int other;
    final int clippedTop;
    final int thinned;

    /**
     * Plans a tree for the given room, or returns a refusal when it does not fit
     * the limits.
     * @param burn the sapling's rune burn; it gives the facing and is burned into
     * the shape.
     * @param limits the safety bounds every caller applies.
     */
    static Outcome plan(MasterRecipe recipe, long seed, int euclidean, int below,
                        MasterRunes.Burn burn, Limits limits) {
        if (euclidean < limits.minHeight()) {
            return new Outcome(null, new Refusal("master.refused-low",
                    "height", euclidean, "needed", limits.minHeight()));
        }
        // Heights of 255 and above keep the full recipe radius, and a height of 128 gets about
        // half of it.
        double taper = Math.min(1.0, euclidean / 255.0);
        MasterShape shape = null;
        double depth = 1.0;
        // A crown too wide for the limit shrinks the radius; a crown too narrow for
        // its roots first shrinks the roots, then widens the crown.
        double baseRadius = recipe.radius() * taper;
        double bones = 1.0;
        for (int attempt = 0; attempt < 8; attempt++) {
            int radius = (int) Math.round(baseRadius * bones);
            shape = new MasterShape(recipe, seed, euclidean,
                    radius, (double) radius / recipe.radius(),
                    burn.facing(), depth, MasterShape.extentFor(radius), below).build();
            if (shape.crownRadius > limits.maxCrownRadius()) {
                // This scales the radius so the next crown lands about 3% under the limit. For
                // example, a crown of 200 against a limit of 160 multiplies the radius by 0.776.
                baseRadius = baseRadius * limits.maxCrownRadius()
                        / shape.crownRadius * 0.97;
                bones = 1.0;
                continue;
            }
            // The crown must reach at least 1.33 times the root reach. For example, roots reaching
            // 90 need a crown of at least 119.7.
            if (shape.crownRadius >= 1.33 * shape.rootReach) break;
            if (depth > 0.55) {
                // Depth goes 1.0, 0.8, 0.64, 0.512, so the roots shrink three times before the
                // crown is widened.
                depth *= 0.8;
            } else if (bones < 1.4 && baseRadius * bones * 1.15 * 1.3
                    < limits.maxCrownRadius()) {
                bones *= 1.15;
            } else {
                break;
            }
        }
        // After eight attempts either rule may still fail. The loop always runs at least once, so
        // shape is never null here.
        if (shape.crownRadius > limits.maxCrownRadius()) {
            return new Outcome(null, new Refusal("master.refused-wide",
                    "radius", (int) Math.round(shape.crownRadius), "max", limits.maxCrownRadius()));
        }
        if (shape.crownRadius < 1.33 * shape.rootReach) {
            return new Outcome(null, new Refusal("master.refused-rule",
                    "crown", (int) Math.round(shape.crownRadius),
                    "roots", (int) Math.round(shape.rootReach)));
        }

        // The rune burn, then the soft cap.
        MasterRunes.burn(shape, burn, new Random(seed ^ 0x52554E45L));
        thin(shape, limits.maxBlocks());

        int[] classes = new int[4];
        long[] blocks = pack(shape, classes);
        // Thinning only removes leaves, and pack adds up to 625 ground cells, so the packed size
        // can still exceed the cap.
        if (blocks.length > limits.maxBlocks()) {
            return new Outcome(null, new Refusal("master.refused-blocks",
                    "blocks", blocks.length, "max", limits.maxBlocks()));
        }
        return new Outcome(new MasterPlan(recipe, seed, shape, blocks, classes), null);
    }

    /**
     * Removes the leaves with the lowest noise values until the tree settles under
     * 97% of the given block budget.
     */
    static void thin(MasterShape shape, int softCap) {
        int total = 0;
        int leafCount = 0;
        for (byte cell : shape.grid) {
            if (cell != MasterGrid.EMPTY) total++;
            if (MasterGrid.leaves(cell)) leafCount++;
        }
        // For example, a soft cap of 750000 gives 727500, so a total of 740000 asks for 12500
        // leaves to go.
        int target = total - (int) (softCap * 0.97);
        if (target <= 0 || leafCount == 0) return;
        int cut = Math.min(target, leafCount);
        float[] scores = new float[leafCount];
        int i = 0;
        for (int y = 0; y < shape.height; y++)
            for (int x = -shape.extent; x < shape.extent; x++)
                for (int z = -shape.extent; z < shape.extent; z++) {
                    if (!MasterGrid.leaves(shape.grid[shape.index(x, y, z)])) continue;
                    scores[i++] = (float) shape.noise(x * 0.09, y * 0.09, z * 0.09, 211);
                }
        float[] sorted = scores.clone();
        java.util.Arrays.sort(sorted);
        // Only leaves scoring strictly below this value are cleared, so ties at the limit survive.
        // When cut equals the leaf count, the index is clamped to the top score, and leaves with
        // that top score stay.
        float limit = sorted[Math.min(sorted.length - 1, cut)];
        for (int y = 0; y < shape.height; y++)
            for (int x = -shape.extent; x < shape.extent; x++)
                for (int z = -shape.extent; z < shape.extent; z++) {
                    int index = shape.index(x, y, z);
                    if (!MasterGrid.leaves(shape.grid[index])) continue;
                    // The noise is computed again here rather than read from scores. The same
                    // coordinates give the same values as the first pass.
                    if ((float) shape.noise(x * 0.09, y * 0.09, z * 0.09, 211) < limit) {
                        shape.grid[index] = MasterGrid.EMPTY;
                    }
                }
        shape.thinned = cut;
    }

    private MasterPlan(MasterRecipe recipe, long seed, MasterShape shape, long[] blocks, int[] classes) {
        this.recipe = recipe;
        this.seed = seed;
        this.height = shape.height;
        this.radius = shape.radius;
        this.depth = shape.depth;
        this.crownRadius = shape.crownRadius;
        this.rootReach = shape.rootReach;
        this.rootFactor = shape.rootFactor;
        this.blocks = blocks;
        this.wood = classes[0];
        this.leaves = classes[1];
        this.decoration = classes[2];
        this.other = classes[3];
        this.clippedTop = shape.clippedTop;
        this.thinned = shape.thinned;
    }

    int size() { return blocks.length; }

    /**
     * Clamping to 1 keeps a root reach below 1 from inflating the ratio or dividing by zero.
     */
    double ratio() { return crownRadius / Math.max(1, rootReach); }

    int extent() {
        int e = 0;
        for (long block : blocks) {
            e = Math.max(e, Math.max(Math.abs(x(block)), Math.abs(z(block))));
        }
        return e;
    }

    /**
     * Regroups the blocks by chunk: chunks ordered by ring distance, then direction,
     * from the base's chunk; within a chunk bottom-up, then in plan order. Returns
     * the reordered blocks, the chunk keys in that order and the start index of
     * each chunk's band.
     */
    Order ordered(int baseX, int baseZ) {
        // Assign chunk ids by distance (then direction) from the base's chunk.
        java.util.Map<Long, Integer> counts = new java.util.HashMap<>();
        for (long block : blocks) {
            counts.merge(chunkKey(baseX + x(block), baseZ + z(block)), 1, Integer::sum);
        }
        java.util.List<Long> chunks = new java.util.ArrayList<>(counts.keySet());
        int px = baseX >> 4;
        int pz = baseZ >> 4;
        // Chunks are ordered by Chebyshev ring, then by atan2 angle from -pi to pi. The unique key
        // breaks any remaining tie, so the order is the same on every run.
        chunks.sort(java.util.Comparator
                .comparingInt((Long k) -> Math.max(Math.abs(chunkX(k) - px), Math.abs(chunkZ(k) - pz)))
                .thenComparingDouble(k -> Math.atan2(chunkZ(k) - pz, chunkX(k) - px))
                .thenComparingLong(k -> k));
        java.util.Map<Long, Integer> ids = new java.util.HashMap<>();
        for (int i = 0; i < chunks.size(); i++) ids.put(chunks.get(i), i);

        // Sort blocks by (chunk id, height, then plan order): popping front to back
        // builds one chunk completely, bottom-up, before touching the next.
        long[] keys = new long[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            long block = blocks[i];
            int chunk = ids.get(chunkKey(baseX + x(block), baseZ + z(block)));
            // The sort key packs chunk id above bit 44, y+64 in bits 32 to 43 and the block's plan
            // index in the low 32 bits, so one long sort orders by chunk, then height, then plan
            // order. y+64 must stay under 4096 or it reaches the chunk bits.
            keys[i] = ((long) chunk) << 44 | ((long) (y(block) + 64)) << 32 | i;
        }
        java.util.Arrays.sort(keys);
        long[] ordered = new long[blocks.length];
        int[] starts = new int[chunks.size() + 1];
        int band = -1;
        for (int i = 0; i < keys.length; i++) {
            // The low 32 bits hold the original index, so the packed block is read back from the
            // plan order.
            ordered[i] = blocks[(int) (keys[i] & 0xFFFFFFFFL)];
            int nextBand = (int) (keys[i] >>> 44);
            // This fills starts for every band up to this key's band, so starts[b] is the first
            // position of band b. Every chunk id comes from a counted block, so no band is empty.
            while (band < nextBand) { band++; starts[band] = i; }
        }
        // starts ends with a sentinel equal to blocks.length, so band b spans starts[b] up to
        // starts[b+1].
        while (band < chunks.size()) { band++; starts[band] = blocks.length; }
        long[] chunkKeys = new long[chunks.size()];
        for (int i = 0; i < chunkKeys.length; i++) chunkKeys[i] = chunks.get(i);
        return new Order(ordered, chunkKeys, starts);
    }

    record Order(long[] blocks, long[] chunks, int[] starts) {
        /** The chunk band containing the block at an index. */
        int chunkOf(int index) {
            int lo = 0, hi = chunks.length - 1;
            while (lo < hi) {
                // Rounding the midpoint up keeps lo = mid moving forward. The search returns the
                // last band whose start is at or below the index.
                int mid = (lo + hi + 1) >>> 1;
                if (starts[mid] <= index) { lo = mid; } else { hi = mid - 1; }
            }
            return lo;
        }
    }

    static long chunkKey(int x, int z) {
        // The arithmetic shift floors negative coordinates, so x = -1 lands in chunk -1, not chunk
        // 0. z is masked so its sign bits stay out of the high half, and chunkZ's int cast
        // restores them.
        return ((long) (x >> 4)) << 32 | (((long) (z >> 4)) & 0xFFFFFFFFL);
    }

    static int chunkX(long key) { return (int) (key >> 32); }
    static int chunkZ(long key) { return (int) key; }

    private static long[] pack(MasterShape shape, int[] classes) {
        int voxels = 0;
        for (byte cell : shape.grid) {
            if (cell != MasterGrid.EMPTY) voxels++;
        }
        // The empty ground cells of a 25x25 square around the foot go in first as
        // kind-0 entries.
        int floor = 0;
        // At most 625 cells are added, and only at y = 0.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                if (shape.at(x, 0, z) == MasterGrid.EMPTY) floor++;
            }
        }
        long[] blocks = new long[voxels + floor];
        int i = 0;
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                if (shape.at(x, 0, z) != MasterGrid.EMPTY) continue;
                blocks[i++] = pack(x, 0, z, 0, 0);
            }
        }
        for (int y = -shape.depth; y < shape.height; y++) {
            for (int x = -shape.extent; x < shape.extent; x++) {
                for (int z = -shape.extent; z < shape.extent; z++) {
                    byte cell = shape.grid[shape.index(x, y, z)];
                    if (cell == MasterGrid.EMPTY) continue;
                    blocks[i++] = pack(x, y, z, cell, extra(shape, x, y, z, cell));
                    // The first matching test wins, so FALLEN counts as wood, and SPOT and LIGHT
                    // count with the leaves.
                    if (MasterGrid.wood(cell) || cell == MasterGrid.FALLEN) classes[0]++;
                    else if (MasterGrid.leaves(cell) || cell == MasterGrid.SPOT || cell == MasterGrid.LIGHT) classes[1]++;
                    else if (MasterGrid.decoration(cell)) classes[2]++;
                    else classes[3]++;
                }
            }
        }
        return blocks;
    }

    private static int extra(MasterShape shape, int x, int y, int z, byte cell) {
        switch (cell) {
            case MasterGrid.VINE -> {
                // Bit 32 marks the lowest block of a column; the low bits name the
                // solid sides of the first block up the column that has any, or UP
                // when something solid sits on top of it.
                int flags = shape.at(x, y - 1, z) != MasterGrid.VINE ? 32 : 0;
                for (int yy = y; shape.at(x, yy, z) == MasterGrid.VINE; yy++) {
                    int facing = 0;
                    if (solid(shape.at(x, yy, z - 1))) facing |= NORTH;
                    if (solid(shape.at(x + 1, yy, z))) facing |= EAST;
                    if (solid(shape.at(x, yy, z + 1))) facing |= SOUTH;
                    if (solid(shape.at(x - 1, yy, z))) facing |= WEST;
                    if (facing != 0) return flags | facing;
                    if (solid(shape.at(x, yy + 1, z))) return flags | UP;
                }
                return flags;
            }
            case MasterGrid.HANG, MasterGrid.UPVINE, MasterGrid.GLOWV -> {
                // Bit 1 marks the end of a column (its top for UPVINE, its bottom
                // otherwise); bit 2 is a random variant for GLOWV.
                int tip = cell == MasterGrid.UPVINE
                        ? (shape.at(x, y + 1, z) != cell ? 1 : 0)
                        : (shape.at(x, y - 1, z) != cell ? 1 : 0);
                return tip | (cell == MasterGrid.GLOWV && shape.hash(x, y, z, 190) < 0.35 ? 2 : 0);
            }
            case MasterGrid.PETAL -> {
                // Each hash is scaled by 4 and truncated into its own two-bit field, which holds
                // only while the hash is below 1.
                return (int) (shape.hash(x, y, z, 191) * 4)
                        | ((int) (shape.hash(x, y, z, 192) * 4) << 2);
            }
            case MasterGrid.COCOA -> {
                // Faces the first wood neighbour: north, east, south, otherwise west.
                if (MasterGrid.wood(shape.at(x, y, z - 1))) return 1;
                if (MasterGrid.wood(shape.at(x + 1, y, z))) return 2;
                if (MasterGrid.wood(shape.at(x, y, z + 1))) return 3;
                // West is also returned when no neighbour is wood.
                return 4;
            }
            default -> { return 0; }
        }
    }

    private static boolean solid(byte cell) {
        return MasterGrid.wood(cell) || MasterGrid.leaves(cell)
                || MasterGrid.decoration(cell) || cell == MasterGrid.FALLEN;
    }

    /**
     * pack does not mask its fields. x and z must lie in -1024..1023, y in -64..4031, extra in
     * 0..255 and kind in 0..63, or a value spills into its neighbour. For example, pack(0, 0, 0,
     * 0, 0) holds 1024, 1024 and 64 in the x, z and y fields.
     */
    static int x(long block) { return (int) (block >>> 37 & 0x7FF) - 1024; }
    static int z(long block) { return (int) (block >>> 26 & 0x7FF) - 1024; }
    static int y(long block) { return (int) (block >>> 14 & 0xFFF) - 64; }
    static int extra(long block) { return (int) (block >>> 6 & 0xFF); }
    static int kind(long block) { return (int) (block & 0x3F); }

    static long pack(int x, int y, int z, int kind, int extra) {
        return ((long) (x + 1024)) << 37
                | ((long) (z + 1024)) << 26
                | ((long) (y + 64)) << 14
                | ((long) extra) << 6
                | kind;
    }

    record Refusal(String key, Object... args) {}

    record Outcome(MasterPlan plan, Refusal refusal) {}

    record Limits(int maxBlocks, int maxCrownRadius, int minHeight) {
        static final Limits DEFAULT = new Limits(750_000, 160, 80);
    }
}
