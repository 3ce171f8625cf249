package at.pelnolin.customtrees;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.bukkit.Axis;
import org.bukkit.block.BlockFace;

/**
 * A tree as pure data: what goes into each cell. It touches no world; callers check it with
 * finish and turn it into blocks with {@link FormBlocks}.
 */
final class BlockPlan {
    /** The four horizontal faces. */
    static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private static final BlockFace[] FACES = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN};

    /** Insertion-ordered, so iterating a plan grown from one seed always draws the same numbers. */
    final Map<FormPos, Cell> cells = new LinkedHashMap<>();

    enum Kind { LOG, WOOD, ROOT, LEAVES, FLOWERING_LEAVES, CAP, LIGHT, HANGING, RISING, VINE, BEE_NEST }

    /**
     * One planned block. The face is the side a vine touches or the way a nest faces; the
     * distance is the leaf distance, set by finish.
     */
    record Cell(Kind kind, Axis axis, BlockFace face, int distance) {
        static final Cell WOOD = new Cell(Kind.WOOD, null, null, 0);
        static final Cell ROOT = new Cell(Kind.ROOT, null, null, 0);
        static final Cell HANG = new Cell(Kind.HANGING, null, null, 0);
        static final Cell LIGHT = new Cell(Kind.LIGHT, null, null, 0);
        static final Cell RISE = new Cell(Kind.RISING, null, null, 0);

        /** Logs and bark; roots are not wood. */
        boolean wood() {
            return kind == Kind.LOG || kind == Kind.WOOD;
        }

        boolean crown() {
            return leaves() || kind == Kind.CAP || kind == Kind.LIGHT;
        }

        private boolean leaves() {
            return kind == Kind.LEAVES || kind == Kind.FLOWERING_LEAVES;
        }
    }

    /** Wood is planned before the crown, so it overwrites. */
    void log(int x, int y, int z, Axis axis) {
        solid(x, y, z, new Cell(Kind.LOG, axis, null, 0));
    }

    void solid(int x, int y, int z, Cell cell) {
        cells.put(new FormPos(x, y, z), cell);
    }

    void leaf(int x, int y, int z, boolean flowering) {
        extra(x, y, z, new Cell(flowering ? Kind.FLOWERING_LEAVES : Kind.LEAVES, null, null, 0));
    }

    void cap(int x, int y, int z) {
        extra(x, y, z, new Cell(Kind.CAP, null, null, 0));
    }

    /** The face is the side of the vine that touches wood or leaves. */
    void vine(int x, int y, int z, BlockFace face) {
        extra(x, y, z, new Cell(Kind.VINE, null, face, 0));
    }

    /** Crown and decoration cells go only into empty cells, never over wood or leaves. */
    void extra(int x, int y, int z, Cell cell) {
        cells.putIfAbsent(new FormPos(x, y, z), cell);
    }

    int wood() {
        return (int) cells.values().stream().filter(Cell::wood).count();
    }

    boolean finish(Predicate<FormPos> fits) {
        return finish(fits, (pos, kind) -> false);
    }

    /**
     * All or nothing: false as soon as one cell passes neither test, and the plan is left as it
     * is. Otherwise every leaf gets its vanilla distance: 1 beside wood, one more per leaf step,
     * 7 when out of reach.
     */
    boolean finish(Predicate<FormPos> fits, BiPredicate<FormPos, Kind> fitsKind) {
        for (Map.Entry<FormPos, Cell> e : cells.entrySet()) {
            if (!fits.test(e.getKey()) && !fitsKind.test(e.getKey(), e.getValue().kind())) {
                return false;
            }
        }
        // Breadth-first from every leaf touching wood, as WorldForm.leafDistances does; the first
        // distance a leaf gets is its shortest.
        Map<FormPos, Integer> distances = new HashMap<>();
        ArrayDeque<FormPos> pending = new ArrayDeque<>();
        for (Map.Entry<FormPos, Cell> e : cells.entrySet()) {
            if (e.getValue().leaves() && touchesWood(e.getKey())) {
                distances.put(e.getKey(), 1);
                pending.add(e.getKey());
            }
        }
        while (!pending.isEmpty()) {
            FormPos pos = pending.removeFirst();
            int next = distances.get(pos) + 1;
            if (next >= 7) {
                continue;
            }
            for (BlockFace f : FACES) {
                FormPos n = pos.add(f.getModX(), f.getModY(), f.getModZ());
                Cell cell = cells.get(n);
                if (cell != null && cell.leaves() && distances.putIfAbsent(n, next) == null) {
                    pending.addLast(n);
                }
            }
        }
        cells.replaceAll((pos, c) -> c.leaves()
                ? new Cell(c.kind(), c.axis(), c.face(), distances.getOrDefault(pos, 7)) : c);
        return true;
    }

    private boolean touchesWood(FormPos pos) {
        for (BlockFace f : FACES) {
            Cell cell = cells.get(pos.add(f.getModX(), f.getModY(), f.getModZ()));
            if (cell != null && cell.wood()) {
                return true;
            }
        }
        return false;
    }
}
