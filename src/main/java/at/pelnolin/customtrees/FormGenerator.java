/*
 * Grows one tree from a TreeForm, a Random and a base position into a BlockPlan: build creates a
 * fresh generator and run executes the trunk, forks, branches, roots, crown pieces and extras in
 * that fixed order. Each stage reads state left by the earlier ones: the trunk layers, topAt and
 * top feed forks, branches, anchors and tiers, while extras scan the cells already in the plan.
 * Wood and roots pass three gates: the form's limits, the maxLogs budget counted in the wood
 * field, and the Space predicate. Leaves check only the limits. The output for a seed depends on
 * the exact order of random draws.
 */
package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Axis;
import org.bukkit.block.BlockFace;

/**
 * Procedural tree growth: one TreeForm plus a seed becomes a BlockPlan. The
 * process reads like growing a real tree — trunk, lean, forks, branches (with
 * sub-branches), roots, then the crown pieces grown on their anchors — and
 * everything outside the form's limits is simply not placed.
 */
final class FormGenerator {

    /** Ground elevation under the base: only roots need it, flat by default. */
    @FunctionalInterface
    interface Ground {
        /** Top solid y at x/z, or Integer.MIN_VALUE when unknown. */
        int top(int x, int z);

        /**
         * Returns Integer.MIN_VALUE for every column, so arches treat all ground as unknown and
         * use the base y as the floor.
         */
        Ground FLAT = (x, z) -> Integer.MIN_VALUE;
    }

    /** Whether wood may be placed at x/y/z. */
    @FunctionalInterface
    interface Space {
        /**
         * Only wood() and root() consult this, so leaves, vines and extras are placed regardless
         * of it.
         */
        boolean wood(int x, int y, int z);

        /** No constraints. */
        Space ANY = (x, y, z) -> true;
    }

    private final TreeForm form;
    private final Random random;
    private final Space space;
    /**
     * bx/by/bz is the base corner of the trunk footprint. The footprint spans bx..bx+width-1 on x
     * and the same on z.
     */
    private final int bx;
    private final int by;
    private final int bz;
    private final int width;
    /**
     * Geometric centre of the footprint in block coordinates. For example, width 2 at x=10 gives
     * cx=10.5.
     */
    private final double cx;
    private final double cz;
    private final Ground ground;

    private final BlockPlan plan = new BlockPlan();
    /**
     * Counts every log and root cell newly placed, checked against limits.maxLogs. Wood merged
     * into an existing cell is not counted.
     */
    private int wood;

    /** Trunk cells, bottom to top (column x/z differs per layer when leaning). */
    private final List<int[]> trunk = new ArrayList<>();
    /** Branch end cells. */
    private final List<int[]> branchEnds = new ArrayList<>();
    /** Fork tips. */
    private final List<int[]> forkEnds = new ArrayList<>();

    /**
     * Highest y reached by the trunk top, fork tips and branch ends. Tiers cap their whorls at
     * top+2.
     */
    private int top;
    /**
     * Planned trunk height. It can exceed the number of layers actually placed when the limits
     * stop the trunk early.
     */
    private int trunkHeight;
    /**
     * Last placed trunk layer. If the trunk placed nothing, this is the base raised by the root
     * lift.
     */
    private int[] topAt;
    /** Chance to skip a leaf while the current crown piece is grown. */
    private double sparse;

    private FormGenerator(TreeForm form, Random random, int x, int y, int z, int width, Ground ground, Space space) {
        this.space = space == null ? Space.ANY : space;
        this.form = form;
        this.random = random;
        this.bx = x;
        this.by = y;
        this.bz = z;
        // A form trunk width of 0 means the requested width is used, clamped to 1..2. For example,
        // a request of 5 gives 2 and a request of 0 gives 1. A non-zero form width overrides the
        // request.
        this.width = form.trunk().width() == 0 ? Math.max(1, Math.min(2, width)) : form.trunk().width();
        this.cx = x + (this.width - 1) / 2.0;
        this.cz = z + (this.width - 1) / 2.0;
        this.ground = ground == null ? Ground.FLAT : ground;
    }

    /** Grow form from base x/y/z with requested trunk width. */
    static BlockPlan build(TreeForm form, Random random, int x, int y, int z, int requestedWidth, Ground ground) {
        return build(form, random, x, y, z, requestedWidth, ground, Space.ANY);
    }

    static BlockPlan build(TreeForm form, Random random, int x, int y, int z, int requestedWidth, Ground ground, Space space) {
        // Each call uses a new instance, so the lists and counters never carry over between trees.
        return new FormGenerator(form, random, x, y, z, requestedWidth, ground, space).run();
    }

    private BlockPlan run() {
        // The lift is rolled only for ARCH roots; it raises the trunk so the arches have room
        // underneath. Other styles keep the trunk on by.
        int lift = form.roots().style() == TreeForm.RootStyle.ARCH ? form.roots().lift().rollInt(random) : 0;
        // The order matters: forks start at topAt, branches need the trunk layers, roots run after
        // the wood so they share the remaining log budget, crowns need the anchors, and extras
        // scan everything placed.
        trunk(lift);
        forks();
        branches();
        if (form.roots().style() == TreeForm.RootStyle.ARCH) {
            arches(lift);
        } else if (form.roots().style() == TreeForm.RootStyle.BUTTRESS) {
            buttresses();
        }
        for (TreeForm.Crown piece : form.crown()) {
            crown(piece);
        }
        extras();
        return plan;
    }

    // --- placement ---

    /** Is a cell inside the form's limits? */
    private boolean inside(int x, int y, int z) {
        TreeForm.Limits l = form.limits();
        // The limits form a square column around the footprint centre with half-side
        // maxRadius+0.5. Its height runs from 12 below the base up to, but excluding, maxHeight
        // above it.
        return Math.abs(x - cx) <= l.maxRadius() + 0.5
                && Math.abs(z - cz) <= l.maxRadius() + 0.5
                && (y - by) < l.maxHeight()
                && y >= by - 12;
    }

    /**
     * Place trunk/branch wood. Wood already planned by another piece counts as placed
     * (returns true).
     */
    private boolean wood(int x, int y, int z, Axis axis, boolean bark) {
        FormPos key = new FormPos(x, y, z);
        BlockPlan.Cell old = plan.cells.get(key);
        // Wood already planned by another piece merges.
        if (old != null && old.wood()) {
            return true;
        }
        if (!inside(x, y, z) || wood >= form.limits().maxLogs() || !space.wood(x, y, z)) {
            return false;
        }
        // Only buttresses pass bark=true. They get the WOOD cell only when the palette's wood
        // block differs from its log; otherwise an axis log is placed.
        if (bark && form.palette().wood() != form.palette().log()) {
            plan.solid(x, y, z, BlockPlan.Cell.WOOD);
        } else {
            plan.log(x, y, z, axis);
        }
        wood++;
        return true;
    }

    private void leaf(int x, int y, int z) {
        if (!inside(x, y, z)) {
            return;
        }
        // The random draw happens only while a piece has sparse > 0, so non-sparse pieces consume
        // no extra numbers here.
        if (sparse > 0 && random.nextDouble() < sparse) {
            return;
        }
        // Cap palettes place a cap and skip the flowering roll entirely.
        if (form.palette().caps()) {
            plan.cap(x, y, z);
            return;
        }
        // The flowering roll is made only when the palette defines a flowering block.
        // floweringShare is the chance per leaf.
        boolean flowering = form.palette().flowering() != null
                && random.nextDouble() < form.palette().floweringShare();
        plan.leaf(x, y, z, flowering);
    }

    // --- trunk, forks, branches, roots ---

    private static final int[][] EIGHT = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};

    /** Grow the trunk, upright or leaning in one of the eight compass directions. */
    private void trunk(int lift) {
        TreeForm.Trunk t = form.trunk();
        // Trunks wider than one block roll heightWide instead of height.
        int wanted = width > 1 ? t.heightWide().rollInt(random) : t.height().rollInt(random);
        // The height is clamped to at least 2 and at most maxHeight-3. For example, maxHeight 20
        // and a roll of 25 give 17.
        trunkHeight = Math.max(2, Math.min(wanted, form.limits().maxHeight() - 3));
        double lean = t.lean().roll(random);
        // The lean starts at this trunk layer, rolled as a fraction of the height.
        int from = (int) Math.round(t.leanFrom().roll(random) * trunkHeight);
        int[] dir = EIGHT[random.nextInt(8)];
        int ox = 0;
        int oz = 0;
        int y0 = by + lift;

        for (int dy = 0; dy < trunkHeight; dy++) {
            if (lean > 0 && dy > from) {
                // Offset grows linearly with the height above the lean start.
                int shift = (int) Math.floor(lean * (dy - from) / Math.max(1, trunkHeight - 1 - from) + 1e-9);
                ox = dir[0] * shift;
                oz = dir[1] * shift;
            }
            boolean placed = true;
            for (int wx = 0; wx < width; wx++) {
                for (int wz = 0; wz < width; wz++) {
                    // &= still attempts every cell of the layer after one fails.
                    placed &= wood(bx + ox + wx, y0 + dy, bz + oz + wz, Axis.Y, false);
                }
            }
            // If any cell of a layer fails, that layer is not recorded, but the cells of it that
            // were placed stay in the plan.
            if (!placed) {
                break; // Clamped by limits: the trunk cannot go higher.
            }
            // Stores the min-x/min-z corner of the layer, not its centre. Branches, crowns and
            // vines offset from this corner.
            trunk.add(new int[]{bx + ox, y0 + dy, bz + oz});
        }
        int[] last = trunk.isEmpty() ? new int[]{bx, y0, bz} : trunk.getLast();
        top = last[1];
        topAt = new int[]{last[0], last[1], last[2]};
    }

    /**
     * Walk 3D from a cell in compass direction yaw while rising `rise` blocks per block
     * forward. Diagonal space is treated as diagonal: both axes advance. Returns the
     * farthest cell placed (the start itself when blocked straight away).
     */
    private int[] line(int[] start, double yaw, double length, double rise) {
        // The walk starts at the centre of the start cell.
        double x = start[0] + 0.5;
        double y = start[1] + 0.5;
        double z = start[2] + 0.5;
        double dx = Math.cos(yaw);
        double dz = Math.sin(yaw);
        // Scales the direction so the larger axis moves exactly one block per step. At 45° both dx
        // and dz become 1, so diagonal steps advance both axes.
        double step = Math.max(Math.abs(dx), Math.abs(dz));
        dx /= step;
        dz /= step;
        int[] last = start;
        // A length that rounds to 0 places nothing and returns start itself. Callers detect this
        // by reference comparison.
        int n = (int) Math.round(length);
        for (int i = 0; i < n; i++) {
            double ny = y + rise;
            // Steep climbs rise cell by cell before advancing: no sheer bark spokes.
            while (ny - y > 1.0) {
                y += 1.0;
                if (!wood((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), Axis.Y, false)) {
                    return last;
                }
                last = new int[]{(int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)};
            }
            x += dx;
            z += dz;
            y = ny;
            int px = (int) Math.floor(x);
            int py = (int) Math.floor(y);
            int pz = (int) Math.floor(z);
            // Rises of 1 or more use upright logs; otherwise the log follows the dominant
            // horizontal axis.
            Axis axis = rise >= 1 ? Axis.Y : (Math.abs(dx) >= Math.abs(dz) ? Axis.X : Axis.Z);
            if (!wood(px, py, pz, axis, false)) {
                return last;
            }
            last = new int[]{px, py, pz};
        }
        return last;
    }

    private void forks() {
        TreeForm.Trunk t = form.trunk();
        int forks = t.forks().rollInt(random);
        double start = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < forks; i++) {
            // Forks are spread evenly around a random start angle, each jittered by up to ±0.4
            // rad. A count of 0 skips the loop, so the division never runs.
            double yaw = start + i * Math.PI * 2 / forks + (random.nextDouble() - 0.5) * 0.8;
            // Every fork grows from topAt, and its tip can raise top.
            int[] end = line(topAt, yaw, t.forkLength().roll(random), t.forkRise().roll(random));
            forkEnds.add(end);
            top = Math.max(top, end[1]);
        }
    }

    private void branches() {
        TreeForm.Branches b = form.branches();
        int count = b.count().rollInt(random);
        if (count == 0 || trunk.isEmpty()) {
            return;
        }
        double start = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            // start picks the trunk layer: 0.0 at the base, 1.0 at the top.
            int layer = Math.max(0, Math.min(trunk.size() - 1,
                    (int) Math.round(b.start().roll(random) * (trunk.size() - 1))));
            int[] from = trunk.get(layer);
            double yaw = start + i * (Math.PI * 2 / count) + (random.nextDouble() - 0.5) * 0.9;
            // Wide trunks: branches grow from the outer edge, not the centre.
            int[] at = new int[]{from[0] + (width > 1 && Math.cos(yaw) > 0 ? 1 : 0), from[1],
                    from[2] + (width > 1 && Math.sin(yaw) > 0 ? 1 : 0)};
            double length = b.length().roll(random);
            double rise = b.rise().roll(random);
            int[] end = line(at, yaw, length, rise);
            // Reference comparison: only branches that placed at least one cell become crown
            // anchors.
            if (end != at) {
                branchEnds.add(end);
            }
            int subs = b.sub().rollInt(random);
            // Each sub-branch re-walks the first half of the parent line; those cells merge with
            // the existing wood without being counted. It then turns ±0.8 rad and grows half the
            // length, climbing 0.2 more per block.
            for (int k = 0; k < subs && length >= 3; k++) {
                // Second order: fork off the midpoint, half the length.
                int[] mid = line(at, yaw, Math.ceil(length / 2), rise);
                int[] sub = line(mid, yaw + (random.nextBoolean() ? 0.8 : -0.8), length / 2, rise + 0.2);
                if (sub != mid) {
                    branchEnds.add(sub);
                }
            }
            // This uses the end even when the branch placed nothing, in which case it is the trunk
            // layer's height.
            top = Math.max(top, end[1]);
        }
    }

    private void buttresses() {
        TreeForm.Roots r = form.roots();
        int count = r.count().rollInt(random);
        double start = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            // Roots are spread evenly with up to ±0.3 rad of jitter. max(1, count) keeps the
            // divisor non-zero.
            double yaw = start + i * Math.PI * 2 / Math.max(1, count) + (random.nextDouble() - 0.5) * 0.6;
            int reach = Math.max(1, r.reach().rollInt(random));
            for (int k = 1; k <= reach; k++) {
                // Flared roots running outward from the trunk base.
                int x = (int) Math.round(cx + Math.cos(yaw) * (width / 2.0 + k - 0.5));
                int z = (int) Math.round(cz + Math.sin(yaw) * (width / 2.0 + k - 0.5));
                // Buttress cells sit on the base layer. The first refused cell ends that root.
                if (!wood(x, by, z, Axis.Y, true)) {
                    break;
                }
                if (k == 1 && reach > 1) {
                    // The raised cell on the first step is best-effort; its result is ignored.
                    wood(x, by + 1, z, Axis.Y, true); // Shoulder the flare from below.
                }
            }
        }
    }

    private void arches(int lift) {
        TreeForm.Roots r = form.roots();
        // Root bed under the raised trunk.
        for (int dy = 0; dy < lift; dy++) {
            for (int wx = 0; wx < width; wx++) {
                for (int wz = 0; wz < width; wz++) {
                    root(bx + wx, by + dy, bz + wz);
                }
            }
        }
        int count = r.count().rollInt(random);
        double start = random.nextDouble() * Math.PI * 2;
        int y0 = by + lift;
        for (int i = 0; i < count; i++) {
            double yaw = start + i * Math.PI * 2 / Math.max(1, count) + (random.nextDouble() - 0.5) * 0.7;
            double reach = r.reach().roll(random);
            // Roots emerge at varied heights along the raised trunk.
            int high = y0 + random.nextInt(Math.max(1, Math.min(3, trunk.size())));
            // cx/cz plus 0.5 moves from block index to the geometric middle of the footprint.
            double x = cx + 0.5;
            double z = cz + 0.5;
            double dx = Math.cos(yaw);
            double dz = Math.sin(yaw);
            int steps = Math.max(2, (int) Math.round(reach));
            int[] prev = null;
            for (int k = 1; k <= steps; k++) {
                double t = (double) k / steps;
                int px = (int) Math.floor(x + dx * (width / 2.0 + reach * t));
                int pz = (int) Math.floor(z + dz * (width / 2.0 + reach * t));
                int g = ground.top(px, pz);
                // The root's floor is one above the known ground top, or the base y when the
                // ground is unknown.
                int floor = g == Integer.MIN_VALUE ? by : g + 1;
                // Arc from the trunk down to the ground column.
                int py = (int) Math.round(high + 1.2 * Math.sin(Math.PI * t * 0.6) - (high - floor) * Math.pow(t, 1.6));
                py = Math.max(floor, py);
                if (prev != null) {
                    // When a step drops more than one block, the previous column is filled down so
                    // the root stays connected.
                    for (int fill = prev[1] - 1; fill > py; fill--) {
                        root(prev[0], fill, prev[2]); // Gap-fill in steep stretches.
                    }
                }
                if (!root(px, py, pz)) {
                    break;
                }
                prev = new int[]{px, py, pz};
            }
            if (prev != null) {
                // Sink the tip into the ground so the root reads as emerging.
                int g = ground.top(prev[0], prev[2]);
                int floor = g == Integer.MIN_VALUE ? by : g + 1;
                // Fills down to and including the floor under the final cell.
                for (int fill = prev[1] - 1; fill >= floor; fill--) {
                    root(prev[0], fill, prev[2]);
                }
            }
        }
    }

    /** Place a root; returns true if the cell exists (even if already rooted). */
    private boolean root(int x, int y, int z) {
        // Unlike wood(), the limits are checked before the existing cell. An already rooted cell
        // outside the limits therefore returns false.
        if (!inside(x, y, z) || wood >= form.limits().maxLogs() || !space.wood(x, y, z)) {
            return false;
        }
        BlockPlan.Cell old = plan.cells.get(new FormPos(x, y, z));
        // Only cells that are not yet wood or root are written and counted. Existing wood or roots
        // are kept and still report success.
        if (old == null || !(old.wood() || old.kind() == BlockPlan.Kind.ROOT)) {
            plan.solid(x, y, z, BlockPlan.Cell.ROOT);
            wood++;
        }
        return true;
    }

    // --- crown ---

    private List<int[]> anchors(TreeForm.Anchor anchor) {
        return switch (anchor) {
            case TOP -> List.of(topAt);
            // With no branch ends this list is empty, so a BRANCHES piece places nothing.
            case BRANCHES -> branchEnds;
            case FORKS -> forkEnds.isEmpty() ? List.of(topAt) : forkEnds;
            // TRUNK starts at topAt. crown() then replaces it with a rolled trunk layer when the
            // trunk has any.
            case TRUNK -> List.of(topAt);
        };
    }

    /** Grow one crown piece on its anchors. */
    private void crown(TreeForm.Crown piece) {
        // A piece width of 0 applies to any trunk width; any other value must match exactly.
        if (piece.width() != 0 && piece.width() != this.width) {
            return;
        }
        // Sparse applies only to this piece. The finally block resets it even when growth throws.
        sparse = piece.sparse();
        try {
            // TIERS ignores anchors and grows along the whole trunk.
            if (piece.shape() == TreeForm.Shape.TIERS) {
                tiers(piece);
                return;
            }
            List<int[]> anchors = anchors(piece.anchor());
            if (piece.anchor() == TreeForm.Anchor.TRUNK && !trunk.isEmpty()) {
                int layer = Math.max(0, Math.min(trunk.size() - 1,
                        (int) Math.round(piece.from().roll(random) * (trunk.size() - 1))));
                anchors = List.of(trunk.get(layer));
            }
            for (int[] a : anchors) {
                // The radius and height are rolled per anchor, so clumps on different branch ends
                // differ.
                TreeForm.Range radius = (width > 1 && piece.radiusWide() != null) ? piece.radiusWide() : piece.radius();
                double r = radius.roll(random);
                int h = Math.max(1, piece.height().rollInt(random));
                // Reference checks, since int[] has identity equality. Only anchors on the trunk
                // are shifted 0.5 to the middle of a wide footprint; branch and fork ends are not.
                boolean onTrunk = a == topAt || trunk.contains(a);
                double ax = a[0] + (width > 1 && onTrunk ? 0.5 : 0);
                double az = a[2] + (width > 1 && onTrunk ? 0.5 : 0);
                int ay = a[1] + piece.offset().rollInt(random);
                double taper = piece.taper();
                switch (piece.shape()) {
                    case BLOB -> blob(ax, ay, az, r, h, piece.ragged());
                    case WEEPING -> {
                        blob(ax, ay, az, r, h, piece.ragged());
                        weep(ax, ay, az, r, h, piece);
                    }
                    case DISC -> {
                        // Layered discs above the anchor.
                        for (int k = 0; k < h; k++) {
                            // A negative taper selects the default step of 0.9. For example, r=3
                            // and h=3 give disc radii 3, 2.1 and 1.2.
                            disc(ax, ay + k, az, Math.max(0.6, r - k * (taper < 0 ? 0.9 : taper)), piece.ragged());
                        }
                    }
                    case UMBRELLA, PADS -> {
                        // Big discs thinning upward: a flat-topped umbrella.
                        for (int k = 0; k < h; k++) {
                            // The default step is 1.3: r=4 gives 4, 2.7, 1.4. Layers above the
                            // first use 70% of the raggedness.
                            double rk = Math.max(0.6, r - k * (taper < 0 ? 1.3 : taper));
                            disc(ax, ay + k, az, rk, k == 0 ? piece.ragged() : piece.ragged() * 0.7);
                        }
                    }
                    case DOME -> dome(ax, ay, az, r, h, piece.ragged());
                    case HAT -> hat(ax, ay, az, r, h, piece.ragged(), taper < 0 ? 1.0 : taper);
                    case CONE -> {
                        for (int k = 0; k < h; k++) {
                            // The radius shrinks linearly to zero at the tip. For example, h=4 and
                            // r=4 give 4, 3, 2, 1.
                            disc(ax, ay + k, az, Math.max(0.6, r * (1 - (double) k / h)), piece.ragged());
                        }
                    }
                    case DIAMOND -> diamond(ax, ay, az, r, h, piece.ragged());
                    case TIERS -> { /* handled above */ }
                }
            }
        } finally {
            sparse = 0;
        }
    }

    /** Rounded dome: full canopy that tucks under at the sides. */
    private void dome(double ax, int ay, double az, double r, int h, double ragged) {
        // A smaller full disc one above the anchor and a slightly smaller ring under it form the
        // cap. The rings below span down to ay+1-h, and only the lowest takes the full raggedness.
        int top = ay + 1;
        disc(ax, top, az, Math.max(0.6, r - 1.1), 0);
        ring(ax, top - 1, az, r - 0.35, 0);
        for (int k = 2; k <= h; k++) {
            ring(ax, top - k, az, r, k == h ? ragged : ragged * 0.3);
        }
    }

    /** Diamond canopy: widest band near mid-height, tapering to bottom and top points. */
    private void diamond(double ax, int ay, double az, double r, int h, double ragged) {
        // The height is centred on the anchor. The widest band sits 42% of the way up.
        int low = ay - h / 2;
        int high = low + h - 1;
        double mid = low + (h - 1) * 0.42;
        for (int y = low; y <= high; y++) {
            // With h=5 and ay=10 the rows run 8..12 with mid 9.68, giving shares of about 0.37,
            // 0.75, 0.90, 0.60 and 0.30 from the bottom up.
            double share = y <= mid ? (y - low + 1) / (mid - low + 1.0) : (high - y + 1) / (high - mid + 1.0);
            double rr = Math.max(0.5, r * Math.min(1.0, share));
            // Manhattan distance: the silhouette is a literal diamond.
            int reach = (int) Math.ceil(rr) + 1;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    int x = (int) Math.floor(ax) + dx;
                    int z = (int) Math.floor(az) + dz;
                    double d = Math.abs(x - ax) + Math.abs(z - az);
                    // Cells beyond rr+0.3 are skipped. Those in the outer band, further than
                    // rr-0.9, are dropped at the ragged chance.
                    if (d > rr + 0.3 || (d > rr - 0.9 && random.nextDouble() < ragged)) {
                        continue;
                    }
                    leaf(x, y, z);
                }
            }
        }
    }

    /** One-cell-thick ring of leaves. */
    private void ring(double ax, int y, double az, double r, double ragged) {
        int reach = (int) Math.ceil(r) + 1;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = (int) Math.floor(ax) + dx;
                int z = (int) Math.floor(az) + dz;
                double d = Math.hypot(x - ax, z - az);
                // Only cells whose distance falls in (r-0.75, r+0.35] make the ring. The ragged
                // roll applies to every cell of that band.
                if (d > r + 0.35 || d <= r - 0.75 || random.nextDouble() < ragged) {
                    continue;
                }
                leaf(x, y, z);
            }
        }
    }

    /** Hat canopy: narrow at the top, widening downward up to r. */
    private void hat(double ax, int ay, double az, double r, int h, double ragged, double spread) {
        for (int k = 0; k < h; k++) {
            // The radius grows by spread per layer going down, capped at r. Spread 1 gives 1.2,
            // 2.2, 3.2, and so on.
            double rk = Math.min(r, 1.2 + k * spread);
            int y = ay - k;
            if (k <= 1) {
                disc(ax, y, az, rk, k == 0 ? ragged * 0.5 : 0);
            } else {
                ring(ax, y, az, rk, k == h - 1 ? ragged : 0);
                // A jump of more than 0.6 from the layer above leaves a gap inside the new ring,
                // so an inner ring one block smaller fills it.
                if (rk - Math.min(r, 1.2 + (k - 1) * spread) > 0.6) {
                    ring(ax, y, az, rk - 1.0, 0); // Fill the skirt, no single-cell spikes.
                }
            }
        }
    }

    /** Ellipsoid blob filled slice by slice, surface roughened. */
    private void blob(double ax, int ay, double az, double r, int h, double ragged) {
        // hr is the vertical semi-axis, kept at least 0.6 so the division below stays finite.
        double hr = Math.max(0.6, h / 2.0);
        int reach = (int) Math.ceil(r) + 1;
        int up = (int) Math.ceil(hr) + 1;
        for (int dy = -up; dy <= up; dy++) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double x = Math.floor(ax) + dx;
                    double z = Math.floor(az) + dz;
                    double ox = x + 0.5 - (ax + 0.5);
                    double oz = z + 0.5 - (az + 0.5);
                    double oy = dy;
                    // q is the normalised ellipsoid distance: 1.0 lies on the surface. Cells up to
                    // 1.08 are kept, and those above 0.62 are dropped at the ragged chance.
                    double q = (ox * ox + oz * oz) / (r * r) + (oy * oy) / (hr * hr);
                    if (q > 1.08 || (q > 0.62 && random.nextDouble() < ragged)) {
                        continue;
                    }
                    leaf((int) x, ay + dy, (int) z);
                }
            }
        }
    }

    /** Horizontal disc roughened at the rim. */
    private void disc(double ax, int y, double az, double r, double ragged) {
        int reach = (int) Math.ceil(r) + 1;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = (int) Math.floor(ax) + dx;
                int z = (int) Math.floor(az) + dz;
                double ox = x - ax;
                double oz = z - az;
                double d = Math.sqrt(ox * ox + oz * oz);
                // Cells beyond r+0.35 are skipped. The rim band past r-0.8 is thinned by the
                // ragged chance.
                if (d > r + 0.35 || (d > r - 0.8 && random.nextDouble() < ragged)) {
                    continue;
                }
                leaf(x, y, z);
            }
        }
    }

    /** Strands hanging from the rim. */
    private void weep(double ax, int ay, double az, double r, int h, TreeForm.Crown piece) {
        // Three strands per block of radius, so r=2.5 gives 8. Each strand lands at 75–105% of r
        // at a random angle.
        int strands = (int) Math.round(r * 3);
        // Strands start in the lower half of the blob and hang down for hang.rollInt blocks each.
        int low = ay - (int) Math.ceil(h / 2.0) + 1;
        for (int i = 0; i < strands; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = r * (0.75 + random.nextDouble() * 0.3);
            int x = (int) Math.floor(ax + Math.cos(a) * d);
            int z = (int) Math.floor(az + Math.sin(a) * d);
            int len = piece.hang().rollInt(random);
            for (int k = 0; k < len; k++) {
                leaf(x, low - k, z);
            }
        }
    }

    /** Horizontal whorls along the trunk, wider below. */
    private void tiers(TreeForm.Crown piece) {
        if (trunk.isEmpty()) {
            return;
        }
        // The band is set as fractions of the planned trunkHeight measured from the lowest layer.
        // The top is capped at two above top.
        int lowY = trunk.getFirst()[1] + (int) Math.round(piece.from().roll(random) * trunkHeight);
        int highY = Math.min(top + 2, trunk.getFirst()[1] + (int) Math.round(piece.to().roll(random) * trunkHeight));
        // Wide trunks use radiusWide when present; otherwise they add 1.2 to the normal radius.
        double rMax = width > 1 && piece.radiusWide() != null
                ? piece.radiusWide().roll(random) : piece.radius().roll(random) + (width > 1 ? 1.2 : 0);
        int spacing = Math.max(1, piece.spacing().rollInt(random));

        double ax = topAt[0] + (width > 1 ? 0.5 : 0);
        double az = topAt[2] + (width > 1 ? 0.5 : 0);
        // A pointed cap above top, at topAt's column. Thin trunks get a second cap cell half the
        // time.
        leaf(topAt[0], top + 1, topAt[2]); // Point cap.
        if (width == 1 && random.nextBoolean()) {
            leaf(topAt[0], top + 2, topAt[2]);
        }
        int rows = Math.max(1, highY - lowY + 1);
        for (int y = highY; y >= lowY; y--) {
            // share runs from 0 at highY to 1 at lowY, so the whorls widen downward.
            double share = rows <= 1 ? 1.0 : (highY - y) / (double) (rows - 1); // 0 at top
            // Follow the (possibly leaning) trunk column at this height.
            int[] column = columnAt(y);
            double x = column == null ? ax : column[0] + (width > 1 ? 0.5 : 0);
            double z = column == null ? az : column[2] + (width > 1 ? 0.5 : 0);
            // Whorls fall every spacing rows counting down from highY. Rows between them lose one
            // block of radius and get no raggedness.
            boolean whorl = ((highY - y) % spacing) == 0;
            // With rMax 4, share 0.5 gives 2.5 on a whorl row and 1.5 between. The canopy floor
            // below keeps every row at least a small disc.
            double r = Math.max(width > 1 ? 1.5 : 1.0, 1.0 + share * (rMax - 1.0)) - (whorl ? 0 : 1);
            double canopy = Math.max(width > 1 ? 1.5 : 0.9, r + (width > 1 ? 0.5 : 0));
            disc(x, y, z, canopy, whorl ? piece.ragged() : 0);
        }
    }

    /**
     * Returns the first trunk layer at height y (its corner cell), or null above or below the
     * trunk, where tiers fall back to topAt.
     */
    private int[] columnAt(int y) {
        for (int[] t : trunk) {
            if (t[1] == y) {
                return t;
            }
        }
        return null;
    }

    // --- extras ---

    private void extras() {
        TreeForm.Extras e = form.extras();
        if (e.trunkVines() > 0) {
            for (int[] t : trunk) {
                for (BlockFace face : BlockPlan.SIDES) {
                    if (random.nextDouble() >= e.trunkVines()) {
                        continue;
                    }
                    // The wood side facing `face` is the far side of its unit.
                    int x = t[0] + (face.getModX() > 0 ? width : face.getModX());
                    int z = t[2] + (face.getModZ() > 0 ? width : face.getModZ());
                    plan.vine(x, t[1], z, face.getOppositeFace());
                }
            }
        }
        if (e.crownVines() > 0 || e.hanging() > 0) {
            // Crown cells with nothing below them: the canopy underside.
            List<int[]> under = new ArrayList<>();
            for (Map.Entry<FormPos, BlockPlan.Cell> cell : plan.cells.entrySet()) {
                FormPos p = cell.getKey();
                if (cell.getValue().crown() && !plan.cells.containsKey(p.add(0, -1, 0))) {
                    under.add(new int[]{p.x(), p.y(), p.z()});
                }
            }
            for (int[] u : under) {
                // Hanging takes priority. The vine roll is made only when the hanging roll fails,
                // so each underside cell gets at most one of the two.
                if (e.hanging() > 0 && random.nextDouble() < e.hanging()) {
                    int len = e.hangingLength().rollInt(random);
                    for (int k = 1; k <= len; k++) {
                        if (inside(u[0], u[1] - k, u[2])) {
                            plan.extra(u[0], u[1] - k, u[2], BlockPlan.Cell.HANG);
                        }
                    }
                } else if (e.crownVines() > 0 && random.nextDouble() < e.crownVines()) {
                    BlockFace side = BlockPlan.SIDES[random.nextInt(4)];
                    int x = u[0] + side.getModX();
                    int z = u[2] + side.getModZ();
                    // The vine is skipped if its side cell is occupied. The 1–3 cells it runs down
                    // are not checked.
                    if (plan.cells.containsKey(new FormPos(x, u[1], z))) {
                        continue;
                    }
                    int len = 1 + random.nextInt(3);
                    for (int k = 0; k < len; k++) {
                        plan.vine(x, u[1] - k, z, side.getOppositeFace());
                    }
                }
            }
        }
        if (e.lights() > 0) {
            // Lights in cap cells that hang free below the crown.
            for (Map.Entry<FormPos, BlockPlan.Cell> cell : List.copyOf(plan.cells.entrySet())) {
                FormPos p = cell.getKey();
                if (cell.getValue().kind() == BlockPlan.Kind.CAP
                        && !plan.cells.containsKey(p.add(0, -1, 0))
                        && plan.cells.get(p.add(0, 1, 0)) != null
                        && plan.cells.get(p.add(0, 1, 0)).crown()
                        && random.nextDouble() < e.lights()) {
                    plan.cells.put(p, BlockPlan.Cell.LIGHT);
                }
            }
        }
        if (e.rising() > 0) {
            // Twigs that reach up above the canopy.
            for (Map.Entry<FormPos, BlockPlan.Cell> cell : List.copyOf(plan.cells.entrySet())) {
                FormPos p = cell.getKey();
                if (cell.getValue().crown() && !plan.cells.containsKey(p.add(0, 1, 0))
                        && random.nextDouble() < e.rising()) {
                    int len = e.risingLength().rollInt(random);
                    for (int k = 1; k <= len; k++) {
                        if (inside(p.x(), p.y() + k, p.z())) {
                            plan.extra(p.x(), p.y() + k, p.z(), BlockPlan.Cell.RISE);
                        }
                    }
                }
            }
        }
        // Needs more than three trunk layers. The nest goes roughly mid-trunk: 8 layers give index
        // 3. It is offset beside the trunk the same way as vines and faces the chosen side.
        if (e.beeNest() > 0 && random.nextDouble() < e.beeNest() && trunk.size() > 3) {
            int[] t = trunk.get(Math.max(1, trunk.size() / 2 - 1));
            BlockFace side = BlockPlan.SIDES[random.nextInt(4)];
            plan.extra(t[0] + (side.getModX() > 0 ? width : side.getModX()), t[1],
                    t[2] + (side.getModZ() > 0 ? width : side.getModZ()),
                    new BlockPlan.Cell(BlockPlan.Kind.BEE_NEST, null, side, 0));
        }
    }

}
