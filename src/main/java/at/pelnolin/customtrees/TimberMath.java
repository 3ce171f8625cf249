package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Geometry and easing helpers for the fall animation. Fall angles are in degrees; the rotation
 * helpers take radians.
 */
final class TimberMath {
    // Exponent of the ease-in curve the fall angle follows over time.
    static final double CURVE = 2.6;
    static final double REFERENCE_HEIGHT = 12.0;
    static final double MIN_HEIGHT_FACTOR = 0.8;
    static final double MAX_HEIGHT_FACTOR = 1.4;
    static final double KEYFRAME_ERROR_DEGREES = 2.0;
    static final double KEYFRAME_SAG_BLOCKS = 0.3;

    private TimberMath() {}

    /** Horizontal unit vector (x, z) the given yaw points along. */
    static double[] direction(float yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 gives (0, 1). Yaw 90 gives (-1, 0).
        return new double[]{-Math.sin(rad), Math.cos(rad)};
    }

    /** Horizontal fall direction for the visual animation and map-collision simulation. */
    static double[] fallDirection(double playerX, double playerZ, float yaw, double pivotX, double pivotZ) {
        // If the player stands practically on the cut point, fall along the view direction.
        double awayX = pivotX - playerX;
        double awayZ = pivotZ - playerZ;
        double horizontal = Math.sqrt(awayX * awayX + awayZ * awayZ);
        // Also keeps the division below away from a near-zero length.
        if (horizontal < 0.75) return direction(yaw);

        double[] facing = direction(yaw);
        // Mostly away from the player, biased a quarter toward the view direction.
        double directionX = awayX / horizontal * 0.75 + facing[0] * 0.25;
        double directionZ = awayZ / horizontal * 0.75 + facing[1] * 0.25;
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        return length < 1.0e-6 ? facing : new double[]{directionX / length, directionZ / length};
    }

    /** The horizontal rotation axis for a fall along {@code dir} (perpendicular to it). */
    static double[] axis(double[] dir) {
        // A positive angle around this axis tips +y toward dir. With dir (dx, dz), up rotates to
        // (dx, 0, dz).
        return new double[]{dir[1], 0, -dir[0]};
    }

    /** Rodrigues: rotate {@code v} around the unit axis {@code k} by {@code a} radians. */
    static double[] rotate(double[] v, double[] k, double a) {
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        double dot = k[0] * v[0] + k[1] * v[1] + k[2] * v[2];
        double cx = k[1] * v[2] - k[2] * v[1];
        double cy = k[2] * v[0] - k[0] * v[2];
        double cz = k[0] * v[1] - k[1] * v[0];
        return new double[]{
            v[0] * cos + cx * sin + k[0] * dot * (1 - cos),
            v[1] * cos + cy * sin + k[1] * dot * (1 - cos),
            v[2] * cos + cz * sin + k[2] * dot * (1 - cos)
        };
    }

    static float[] quaternion(double[] k, double a) {
        double half = a / 2;
        double sin = Math.sin(half);
        // Component order is x, y, z, w. The axis must be a unit vector.
        return new float[]{(float) (k[0] * sin), (float) (k[1] * sin), (float) (k[2] * sin), (float) Math.cos(half)};
    }

    /** Tells whether the block at the given world coordinates obstructs a fall. */
    interface Blocked {
        boolean at(int x, int y, int z);
    }

    /**
     * The largest multiple of {@code step} degrees (up to {@code maxDegrees}) the points, given
     * as offsets from the pivot, can rotate around {@code axis} before one of them enters a
     * blocked cell. Points within 1.5 blocks of the pivot are ignored.
     */
    static double stopAngle(List<double[]> corners, double[] pivot, double[] axis, double maxDegrees, double step, Blocked blocked) {
        double last = 0;
        // The tolerance keeps maxDegrees reachable despite accumulated floating-point steps.
        for (double angle = step; angle <= maxDegrees + 1.0e-9; angle += step) {
            double radians = Math.toRadians(angle);
            for (double[] corner : corners) {
                // 2.25 is 1.5 squared, so this compares squared distances.
                if (corner[0] * corner[0] + corner[1] * corner[1] + corner[2] * corner[2] < 2.25) continue;
                double[] rotated = rotate(corner, axis, radians);
                // floor maps negative coordinates to the correct block cell.
                int x = (int) Math.floor(pivot[0] + rotated[0]);
                int y = (int) Math.floor(pivot[1] + rotated[1]);
                int z = (int) Math.floor(pivot[2] + rotated[2]);
                // Returns the last angle that was fully clear, which is 0 if the first step
                // already collides.
                if (blocked.at(x, y, z)) return last;
            }
            last = angle;
        }
        return last;
    }

    static int fullFallTicks(int baseTicks, double blocksAboveCut) {
        // Scales with the square root of height relative to 12 blocks. With base 20, a height of 3
        // gives 0.5, clamped to 0.8, so 16 ticks. A height of 27 gives 1.5, clamped to 1.4, so 28
        // ticks.
        double factor = Math.sqrt(Math.max(1, blocksAboveCut) / REFERENCE_HEIGHT);
        factor = Math.clamp(factor, MIN_HEIGHT_FACTOR, MAX_HEIGHT_FACTOR);
        return Math.max(4, (int) Math.round(baseTicks * factor));
    }

    /**
     * How many animation ticks a fall of {@code finalAngle} degrees takes when the full
     * 90-degree fall takes {@code fullTicks}: the full time scaled by (angle / 90) raised to
     * about 1 / {@link #CURVE}, and at least 4 ticks.
     */
    static int fallTicks(double finalAngle, int fullTicks) {
        if (finalAngle <= 0) return 1;
        double degrees = Math.min(finalAngle, 90.0);
        // The exponent is 1 / CURVE, which makes this the inverse of angleAt: the tick at which
        // the eased curve of the full fall reaches finalAngle. For example, 45 degrees with
        // fullTicks 20 gives 20 * 0.5^0.385 ≈ 15.3, which rounds to 15.
        double ticks = fullTicks * Math.pow(degrees / 90.0, 1 / CURVE);
        return Math.max(4, (int) Math.round(ticks));
    }

    static double angleAt(int tick, int totalTicks, double angle) {
        if (totalTicks <= 0) return angle;
        // Progress is clamped to [0, 1].
        double progress = Math.clamp((double) tick / totalTicks, 0, 1);
        return angle * Math.pow(progress, CURVE);
    }

    static double maxSegmentDegrees(double radialEnd, double sag) {
        // The acos has no solution when the sag is too large for the radius, so the span is capped
        // at a right angle.
        if (radialEnd <= sag * 2) return 90;
        // Sagitta of a chord: a point at radius r sags r(1 - cos(θ/2)) below a straight segment.
        // For example, r = 10 and sag 0.3 allow about 28.1 degrees.
        return Math.toDegrees(2 * Math.acos(1 - sag / radialEnd));
    }

    static int[] keyframes(int totalTicks, double angle, double maxError, double maxSegmentDegrees) {
        if (totalTicks <= 1 || angle <= 0) return new int[]{0, Math.max(1, totalTicks)};
        List<Integer> times = new ArrayList<>();
        times.add(0);
        for (int start = 0; start < totalTicks; ) {
            // A one-tick segment is accepted unchecked so the loop always advances. The result
            // starts at 0 and ends at totalTicks.
            int furthest = start + 1;
            for (int end = start + 2; end <= totalTicks; end++) {
                if (!segmentFits(start, end, totalTicks, angle, maxError, maxSegmentDegrees)) break;
                furthest = end;
            }
            times.add(furthest);
            start = furthest;
        }
        int[] result = new int[times.size()];
        for (int i = 0; i < result.length; i++) result[i] = times.get(i);
        return result;
    }

    private static boolean segmentFits(int start, int end, int totalTicks, double angle, double maxError, double maxSegment) {
        double startAngle = angleAt(start, totalTicks, angle);
        double endAngle = angleAt(end, totalTicks, angle);
        // Limiting the span keeps the straight interpolation of the outermost point within the
        // allowed sag.
        if (endAngle - startAngle > maxSegment + 1.0e-9) return false;
        // Tests every half tick strictly inside the segment.
        for (int doubled = start * 2 + 1; doubled < end * 2; doubled++) {
            double time = doubled / 2.0;
            double linear = startAngle + (endAngle - startAngle) * (time - start) / (end - start);
            double eased = angle * Math.pow(Math.clamp(time / totalTicks, 0, 1), CURVE);
            if (Math.abs(linear - eased) > maxError + 1.0e-9) return false;
        }
        return true;
    }

    /** Linearly interpolates the eased angle between adjacent keyframes. */
    static double keyframedAngle(int[] times, double time, int totalTicks, double angle) {
        if (time <= 0) return 0;
        for (int index = 1; index < times.length; index++) {
            if (time <= times[index]) {
                double startAngle = angleAt(times[index - 1], totalTicks, angle);
                double endAngle = angleAt(times[index], totalTicks, angle);
                return startAngle + (endAngle - startAngle) * (time - times[index - 1]) / (times[index] - times[index - 1]);
            }
        }
        return angle;
    }

    /**
     * One display piece: a single block, or a size x size x size cube of blocks of the same kind
     * standing for every block index in {@code covers}.
     */
    record Piece(int x, int y, int z, int size, int source, int[] covers) {}

    private static final int[][] FACES = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Plans how a tree's blocks are distributed over displays for the fall animation. Blocks
     * surrounded on all six faces are dropped. If the visible blocks exceed the budget, they are
     * merged into 2x2x2 and then 4x4x4 cubes (crown first, then logs) while the count still
     * overflows; if the result is still too large, it is thinned down to the budget.
     */
    static List<Piece> pieces(List<int[]> blocks, int budget) {
        int total = blocks.size();
        if (total == 0) return List.of();

        Map<Long, Integer> indexAt = new HashMap<>(total * 2);
        // If two entries share a position, the later index wins.
        for (int i = 0; i < total; i++) indexAt.put(TimberScanner.pack(blocks.get(i)[0], blocks.get(i)[1], blocks.get(i)[2]), i);

        boolean[] hidden = new boolean[total];
        int visible = 0;
        for (int i = 0; i < total; i++) {
            int[] block = blocks.get(i);
            boolean surrounded = true;
            for (int[] face : FACES) {
                // A block counts as surrounded only if all six neighbours are in the list, of any
                // kind.
                if (!indexAt.containsKey(TimberScanner.pack(block[0] + face[0], block[1] + face[1], block[2] + face[2]))) {
                    surrounded = false;
                    break;
                }
            }
            hidden[i] = surrounded;
            if (!surrounded) visible++;
        }

        int[] owner = new int[total]; // index of the cube covering each block, -1 if none
        Arrays.fill(owner, -1);
        List<Piece> cubes = new ArrayList<>();
        int blocksUsed = visible;
        if (blocksUsed > budget) {
            // Order: 2-cubes of the crown, then of the logs, then 4-cubes in the same order.
            for (int size : new int[]{2, 4}) for (int kind : new int[]{1, 0}) {
                if (blocksUsed <= budget) break;
                blocksUsed = mergeCubes(blocks, indexAt, hidden, owner, cubes, size, kind, blocksUsed, budget);
            }
        }
        List<Piece> pieces = new ArrayList<>();
        // Cubes come before singles in the result.
        for (Piece cube : cubes) if (cube != null) pieces.add(cube);
        List<Piece> singles = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            if (hidden[i] || owner[i] >= 0) continue;
            int[] block = blocks.get(i);
            singles.add(new Piece(block[0], block[1], block[2], 1, i, new int[]{i}));
        }
        pieces.addAll(singles);
        if (pieces.size() <= budget) return pieces;
        return thin(pieces, blocks, budget);
    }

    /** One pass of cube merging at a single size: every block of the kind not yet in a cube of this size seeds its cell. */
    private static int mergeCubes(List<int[]> blocks, Map<Long, Integer> indexAt, boolean[] hidden,
            int[] owner, List<Piece> cubes, int size, int kind, int blocksUsed, int budget) {
        Set<Long> checked = new HashSet<>();
        merging:
        for (int i = 0; i < blocks.size() && blocksUsed > budget; i++) {
            int[] seed = blocks.get(i);
            if (seed[3] != kind || (owner[i] >= 0 && cubes.get(owner[i]).size() >= size)) continue;
            int minX = Math.floorDiv(seed[0], size) * size;
            int minY = Math.floorDiv(seed[1], size) * size;
            int minZ = Math.floorDiv(seed[2], size) * size;
            if (!checked.add(TimberScanner.pack(minX, minY, minZ))) continue;

            int[] cells = new int[size * size * size];
            int ci = 0;
            int fresh = 0;
            for (int dx = 0; dx < size; dx++) for (int dy = 0; dy < size; dy++) for (int dz = 0; dz < size; dz++) {
                Integer j = indexAt.get(TimberScanner.pack(minX + dx, minY + dy, minZ + dz));
                // Every cell must exist and match the seed's kind and fifth element, or the whole
                // cell is skipped.
                if (j == null || blocks.get(j)[3] != kind || blocks.get(j)[4] != seed[4]) continue merging;
                cells[ci++] = j;
                if (!hidden[j] && owner[j] < 0) fresh++;
            }
            Set<Integer> evicted = new HashSet<>();
            // Cells are aligned to multiples of size, so every 2-cube lies wholly inside one
            // 4-cell and evicting it loses no coverage.
            for (int j : cells) if (owner[j] >= 0) evicted.add(owner[j]);
            // Displays saved are the fresh visible blocks plus the old cubes absorbed, minus the
            // one new cube. Hidden blocks get covered but save nothing.
            int saved = fresh + evicted.size() - 1;
            if (saved > 0) {
                // Replaced cubes are nulled rather than removed so that cube ids stored in owner
                // stay valid list indices. The nulls are filtered out when the pieces are
                // collected.
                for (int old : evicted) cubes.set(old, null);
                int id = cubes.size();
                cubes.add(new Piece(minX, minY, minZ, size, i, cells));
                for (int j : cells) owner[j] = id;
                blocksUsed -= saved;
            }
        }
        return blocksUsed;
    }

    /** Fits the pieces into the budget: logs first, then crown, then everything else, each evenly sampled. */
    private static List<Piece> thin(List<Piece> pieces, List<int[]> blocks, int budget) {
        List<Piece> trunk = new ArrayList<>();
        List<Piece> crown = new ArrayList<>();
        List<Piece> garnish = new ArrayList<>();
        for (Piece piece : pieces) {
            // Kind 0 is treated as trunk, 1 as crown, and anything else as garnish.
            int kind = blocks.get(piece.source())[3];
            (kind == 0 ? trunk : kind == 1 ? crown : garnish).add(piece);
        }
        List<Piece> kept = new ArrayList<>(budget);
        int room = budget;
        List<Piece> trunkKept = sample(trunk, Math.min(trunk.size(), room));
        kept.addAll(trunkKept);
        room -= trunkKept.size();
        List<Piece> crownKept = sample(crown, Math.max(0, Math.min(crown.size(), room)));
        kept.addAll(crownKept);
        room -= crownKept.size();
        if (room > 0) kept.addAll(sample(garnish, Math.min(garnish.size(), room)));
        return kept;
    }

    /** Number of fall-animation units: one per started 100 blocks, capped at {@code maxDisplays} blocks, at least one. */
    static int fallUnits(int blocks, int maxDisplays) {
        // For example, 250 blocks with maxDisplays 1000 give 3 units, and 0 blocks give 1.
        return Math.max(1, (int) Math.ceil(Math.min(Math.max(1, blocks), maxDisplays) / 100.0));
    }

    /** Evenly samples at most {@code max} elements, keeping the sequence's order. */
    static <T> List<T> sample(List<T> values, int max) {
        // Returns the given list itself, not a copy, when no sampling is needed.
        if (values.size() <= max) return values;
        List<T> sampled = new ArrayList<>(max);
        // For example, 10 values with max 4 give step 2.5, which picks indices 0, 2, 5 and 7.
        double step = (double) values.size() / max;
        for (int i = 0; i < max; i++) sampled.add(values.get((int) (i * step)));
        return sampled;
    }

    /** Groups packed positions into horizontal cells of {@code cellSize} blocks. */
    static Map<Long, List<Long>> columns(List<Long> packedBlocks, int cellSize) {
        Map<Long, List<Long>> columns = new HashMap<>();
        for (long packed : packedBlocks) {
            // floorDiv puts coordinates -1 to -cellSize into cell -1. The y component of the key
            // is always 0.
            long cell = TimberScanner.pack(Math.floorDiv(TimberScanner.x(packed), cellSize), 0, Math.floorDiv(TimberScanner.z(packed), cellSize));
            columns.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(packed);
        }
        return columns;
    }
}
