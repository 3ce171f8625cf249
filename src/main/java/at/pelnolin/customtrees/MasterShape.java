/*
 * Builds one tree as block codes in the inherited voxel grid. build() runs the recipe's pieces in
 * list order through the run() dispatcher, then the underground pass, the removal of wood cut off
 * from the base, and the crown measurement. Every parameter is read through num/span/nums, which
 * evaluate recipe expressions against height and radius and take ranged values from the shared
 * random, so the order of pieces, and of draws inside each piece, fixes the result for a given
 * seed. Pieces share state: domes gathered by several pieces are used and cleared by the next
 * crown piece, a lead limb tip feeds dead-limbs, torch-stems records stem paths for torch-crown,
 * and most trunk-relative pieces read the spine arrays that an earlier stem or lattice piece
 * filled.
 */
package at.pelnolin.customtrees;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Builds a tree shape on the {@link MasterGrid} voxel grid by running the pieces of a
 * {@link MasterRecipe} in order, then the shared finishing passes.
 */
final class MasterShape extends MasterGrid {

    /** Pieces that form the foot; roots are measured before the first other piece. */
    private static final Set<String> FOOT_PIECES = Set.of(
            "stem", "burls", "roots", "legs", "lattice", "torch-stems", "mound");

    /**
     * Source of the piece list and of the runeBottom expression; build() walks its pieces once, in
     * order.
     */
    final MasterRecipe recipe;
    /**
     * In radians, because it is added to converted degrees. Opening pieces use it unless their
     * relative is "tree", and ph starts from it when the recipe orients to facing.
     */
    final double facing;   // facing of the placement
    /**
     * Every tree-relative angle parameter (angle, gap-angle, lean-angle) is converted to radians
     * and added to this value, so one draw rotates the whole layout.
     */
    final double ph;       // tree orientation: facing plus offset, or random, plus jitter
    /**
     * Multiplied by scale to stretch root reach in the roots piece and in the roots at the feet of
     * legs.
     */
    final double rootFactor;

    /**
     * Each entry is {x, y, z, rx, ry}. rx scales both horizontal axes and ry the vertical axis in
     * domeEnvelope. A crown piece takes a copy and then clears the list, so each crown sees only
     * the domes added since the previous crown.
     */
    private final List<double[]> domes = new ArrayList<>(); // dome ellipsoids for the crown envelope
    /**
     * Holds {x, y, z, angle} of the last limb entry flagged "lead". It stays null until such a
     * limb is drawn, and while it is null dead-limbs anchors on the trunk even when asked for the
     * lead.
     */
    private double[] lead;             // lead limb tip — dead limbs can anchor on it
    /**
     * Starts at 1 and rises by one after each piece. Seeds such as 80 + salt or salt * 16 + i
     * therefore differ between two pieces of the same type in one recipe.
     */
    private int salt = 1;              // per-pass seed salt
    /**
     * Set by measureRoots itself, so the root measurement happens at most once per build.
     */
    private boolean rootsMeasured;

    /** Measured after the build. */
    double rootReach;
    /**
     * Greatest horizontal distance of any leaf cell from the column x = 0, z = 0. It is taken
     * after loose wood is removed.
     */
    double crownRadius;
    /**
     * The recipe's runeBottom expression evaluated at this height and radius and rounded. It is
     * set after every piece has run.
     */
    int runeBottom;

    /**
     * Indexed [stem][y] and filled only up to each stem's torchTop. These stay null until
     * torchStems runs, and torchCrown returns early while they are null.
     */
    private double[][] torchX;
    private double[][] torchZ;
    /**
     * Top y of each torch stem, clamped to at most height - 4.
     */
    private int[] torchTop;

    /**
     * Passes the grid parameters to MasterGrid and then fixes ph. The random draws made here come
     * before any piece runs, so they shift every later draw: one draw when the recipe orients to
     * facing (the jitter), two when it does not.
     */
    MasterShape(MasterRecipe recipe, long seed, int height, int radius, double scale, double facing,
                double rootFactor, int extent, int depth) {
        super(seed, height, radius, scale, extent, depth);
        this.recipe = recipe;
        this.facing = facing;
        this.rootFactor = rootFactor;
        // Example: facing 0 and an offset of 90 give a base of π/2. A jitter of 20 then moves the
        // final ph by up to ±10° from that base.
        double base = recipe.orientFacing()
                ? facing + Math.toRadians(recipe.orientOffset())
                : random.nextDouble() * TAU;
        this.ph = base + (random.nextDouble() - 0.5) * Math.toRadians(recipe.orientJitter());
    }

    /** Grid extent for a trunk radius. */
    static int extentFor(int radius) {
        // The extent grows with the radius but never goes below 80. Radius 40 gives ceil(52.8) +
        // 30 = 83. Radius 30 gives ceil(39.6) + 30 = 70, which is raised to 80.
        return Math.max(80, (int) Math.ceil(radius * 1.32) + 30);
    }

    /** Runs every recipe step, then the shared epilogue (underground, loose-wood cleanup, metrics). */
    MasterShape build() {
        // Before the first piece whose type is not a foot type, measureRoots runs, so rootReach
        // counts only the foot geometry drawn so far and not low limbs or crown wood added later.
        for (MasterRecipe.Piece step : recipe.pieces()) {
            if (!rootsMeasured && !FOOT_PIECES.contains(step.type())) measureRoots();
            run(step);
            // Bumped after the piece, so the first piece runs with salt 1.
            salt++;
        }
        // Covers recipes made only of foot pieces, where the loop never triggered the measurement.
        if (!rootsMeasured) measureRoots();
        runeBottom = (int) Math.round(recipe.runeBottom().eval(height, radius));
        // These passes run in this order: underground work first, then the flood fill drops
        // disconnected wood, and the crown radius is measured last on what remains.
        underground();
        removeLooseWood();
        measureCrown();
        return this;
    }

    // ---- param helpers (ranged values draw uniformly between their bounds) ----

    private double num(MasterRecipe.Piece piece, String key, double fallback) {
        // Only a MasterRecipe.Value counts. A missing key or any other object type returns
        // fallback. A ranged value draws a fresh random number on every call, so reading one key
        // twice gives two values. Example: lo 2, hi 6 and a draw of 0.25 give 2 + 4 × 0.25 = 3.
        Object raw = piece.get(key);
        if (raw instanceof MasterRecipe.Value v) {
            double lo = v.lo().eval(height, radius);
            return v.range() ? lo + (v.hi().eval(height, radius) - lo) * random.nextDouble() : lo;
        }
        return fallback;
    }

    /**
     * Missing keys read as 0, so an absent angle adds nothing to ph.
     */
    private double num(MasterRecipe.Piece piece, String key) {
        return num(piece, key, 0.0);
    }

    /** Evaluates a {@code [lo, hi]} pair param to {lo, hi} (scalars collapse to {v, v}). */
    private double[] span(MasterRecipe.Piece piece, String key, double lo, double hi) {
        // Unlike num, this draws nothing and returns both bounds for the caller to pick between. A
        // range [10, 30] gives {10, 30}, a scalar 8 gives {8, 8}, and a missing key gives the
        // defaults {lo, hi}.
        Object raw = piece.get(key);
        if (raw instanceof MasterRecipe.Value v) {
            double a = v.lo().eval(height, radius);
            return new double[]{a, v.range() ? v.hi().eval(height, radius) : a};
        }
        return new double[]{lo, hi};
    }

    private static int intOr(MasterRecipe.Piece piece, String key, int fallback) {
        // Only a boxed Integer is accepted. Any other stored type, such as an expression Value,
        // falls back to the default.
        return piece.get(key) instanceof Integer value ? value : fallback;
    }

    private static boolean boolOr(MasterRecipe.Piece piece, String key, boolean fallback) {
        return piece.get(key) instanceof Boolean value ? value : fallback;
    }

    private static String strOr(MasterRecipe.Piece piece, String key, String fallback) {
        return piece.get(key) instanceof String value ? value : fallback;
    }

    /**
     * Every element must be a MasterRecipe.Expr, evaluated once against height and radius. A
     * missing key or a non-list gives an empty list, which callers treat as "not given".
     */
    private List<Double> nums(MasterRecipe.Piece piece, String key) {
        List<Double> out = new ArrayList<>();
        if (piece.get(key) instanceof List<?> list) {
            for (Object o : list) out.add(((MasterRecipe.Expr) o).eval(height, radius));
        }
        return out;
    }

    private static List<MasterRecipe.Piece> entries(MasterRecipe.Piece piece) {
        // Entries are cast without element checks. Pieces without a "list" key get an empty list,
        // which limbs uses to switch to its count-based mode.
        return piece.get("list") instanceof List<?> list ? (List<MasterRecipe.Piece>) list : List.of();
    }

    private static double rad(double degrees) {
        return Math.toRadians(degrees);
    }

    private double lean(double amplitude) {
        // Uniform in [-amplitude, amplitude) before scaling by hs. Each call draws once, so
        // stemPiece draws separately for x and z.
        return (random.nextDouble() * 2 - 1) * amplitude * hs;
    }

    private int spineY(double y) {
        // Clamps a height into the spine's valid rows, never below 0. Example: spineBottom -3,
        // spineTop 100 and y 120.4 give 100; y -2 gives 0.
        return Math.max(Math.max(0, spineBottom), Math.min(spineTop, (int) Math.round(y)));
    }

    /** Maps block tokens to grid codes. */
    private byte block(String token) {
        // Any token not listed here, including "leaves" and misspellings, maps to LEAF.
        return switch (token) {
            case "vine" -> VINE;
            case "hanging" -> HANG;
            case "glow-berries" -> GLOWV;
            case "hanging-roots" -> HROOT;
            case "propagule" -> PROPAGULE;
            case "petals" -> PETAL;
            case "carpet" -> CARPET;
            default -> LEAF; // "leaves"
        };
    }

    // ---- dispatch ----

    private void run(MasterRecipe.Piece piece) {
        // Each case reads its own keys, and unknown piece types throw, so a recipe with a typo in
        // a type fails the whole build.
        switch (piece.type()) {
            case "stem" -> stemPiece(piece);
            case "burls" -> burls(intOr(piece, "count", 10));
            case "roots" -> {
                // Reach is multiplied by scale × rootFactor, with floors of 4 and 5 for the two
                // bounds. Example: reach [10, 30], scale 1 and rootFactor 0.5 give 5 and 15; a
                // lower bound of 6 with the same factor becomes 4.
                double[] reach = span(piece, "reach", 10, 30);
                double[] start = span(piece, "start", 4, 12);
                double k = scale * rootFactor;
                int style = switch (strOr(piece, "style", "surface")) {
                    case "fin" -> FIN;
                    case "arch" -> ARCH;
                    default -> SURFACE;
                };
                rootsUneven(intOr(piece, "count", 10),
                        Math.max(4, reach[0] * k), Math.max(5, reach[1] * k),
                        start[0], start[1], num(piece, "r0", 4),
                        style, ph + rad(num(piece, "gap-angle")), rad(num(piece, "gap")));
            }
            case "limbs" -> limbs(piece);
            case "sag-limbs" -> sagLimbs(piece);
            case "dome" -> {
                double x = num(piece, "x"), z = num(piece, "z");
                // Angle and distance override the x/z params, with the angle measured from ph. The
                // num calls for x and z have already run, so ranged x/z still use random draws.
                if (piece.has("angle")) { // resolved from angle/distance in tree-relative space
                    double a = ph + rad(num(piece, "angle"));
                    double d = num(piece, "distance");
                    x = Math.cos(a) * d;
                    z = Math.sin(a) * d;
                }
                domes.add(new double[]{x, num(piece, "y"), z, num(piece, "rx"), num(piece, "ry")});
            }
            case "crown" -> {
                // The envelope is built from a snapshot of the current domes and a salt-dependent
                // noise seed. colonize must finish before finishSkeleton.
                colonize(domeEnvelope(num(piece, "lump", 0.45), num(piece, "shell", 0.25), 80 + salt),
                        num(piece, "from", height * 0.3), num(piece, "to", height - 3),
                        num(piece, "reach", radius * 1.15), intOr(piece, "points", 2000),
                        num(piece, "tropism"), num(piece, "wobble", 0.3));
                finishSkeleton(num(piece, "limb-r", 4), num(piece, "leaf", 4.6 * Math.sqrt(rs)),
                        num(piece, "flat", 0.6), num(piece, "holes", 0.1),
                        boolOr(piece, "draw-seeds", true));
                // Emptied so the next crown piece only uses domes added after this one.
                domes.clear();
            }
            case "clear-zone" -> {
                double below = num(piece, "below"), r = num(piece, "radius");
                // Only leafy cells within horizontal distance r of the centre column, and below
                // the given height, are emptied; wood stays.
                for (int y = 0; y < Math.min(height, below); y++)
                    for (int x = -extent; x < extent; x++)
                        for (int z = -extent; z < extent; z++)
                            if (Math.hypot(x, z) < r && leafy(grid[index(x, y, z)]))
                                grid[index(x, y, z)] = EMPTY;
            }
            case "gaps" -> {
                // Each gap picks a random compass angle, a distance of 0.25 to 0.85 times spread,
                // and a height between from[0] and to[0]. clearLeaves gets the same point as both
                // ends.
                double[] from = span(piece, "from", height * 0.4, height * 0.4);
                double[] to = span(piece, "to", height * 0.7, height * 0.7);
                int count = intOr(piece, "count", 3);
                for (int i = 0; i < count; i++) {
                    double a = random.nextDouble() * TAU;
                    double d = num(piece, "spread", radius * 0.6) * (0.25 + 0.6 * random.nextDouble());
                    double y = from[0] + (to[0] - from[0]) * random.nextDouble();
                    double r = num(piece, "size", 6);
                    clearLeaves(Math.cos(a) * d, y, Math.sin(a) * d,
                            Math.cos(a) * d, y, Math.sin(a) * d, r);
                }
            }
            case "dead-limbs" -> deadLimbs(piece);
            case "opening" -> openingPiece(piece);
            case "fallen-limb" -> {
                // log lying on the ground near the tree
                double a = ph + rad(num(piece, "angle")), d0 = num(piece, "distance", 28);
                double len = num(piece, "length", 40), r = num(piece, "r", 2.8);
                double x0 = Math.cos(a) * d0, z0 = Math.sin(a) * d0;
                double bb = a + (random.nextDouble() - 0.5) * 1.2;
                double x1 = x0 + Math.cos(bb) * len, z1 = z0 + Math.sin(bb) * len;
                tube(x0, r * 0.8, z0, r, x1, r * 0.5, z1, r * 0.55, FALLEN, 0);
                // Three stubs at 30%, 50% and 70% along the log. They alternate sides (+1.2 and
                // -1.3 rad) and rise to r + 3 + k at their tips.
                for (int k = 0; k < 3; k++) { // broken stubs
                    double t = 0.3 + 0.2 * k;
                    double sx = x0 + (x1 - x0) * t, sz = z0 + (z1 - z0) * t;
                    double sa = bb + (k % 2 == 0 ? 1.2 : -1.3);
                    tube(sx, r, sz, r * 0.4, sx + Math.cos(sa) * 6, r + 3.0 + k,
                            sz + Math.sin(sa) * 6, 0.6, FALLEN, 0);
                }
            }
            case "nests" -> nests(intOr(piece, "count", 3),
                    num(piece, "from", height * 0.2), num(piece, "to", height * 0.5));
            case "snow" -> { // caps exposed up-facing bark and foliage
                // The loop stops at height - 2, so the cell above, y + 1, always stays inside the
                // grid. Only empty cells sitting on leaves or wood get snow.
                double chance = num(piece, "chance", 0.85);
                for (int y = (int) num(piece, "from", height * 0.3); y < height - 1; y++)
                    for (int x = -extent; x < extent; x++)
                        for (int z = -extent; z < extent; z++) {
                            int i = index(x, y, z);
                            if ((grid[i] == LEAF || wood(grid[i])) && grid[index(x, y + 1, z)] == EMPTY
                                    && hash(x, y, z, 130) < chance)
                                grid[index(x, y + 1, z)] = SNOW;
                        }
            }
            case "whorls" -> whorls(piece);
            case "stubs" -> { // short dead stubs along the trunk
                // Two stubs per level, each starting at 0.8 of the trunk radius and angled down by
                // 0.4 of its length. The step is at least 2, and the loop stops at spineTop so
                // spine arrays are read in range.
                for (int y = (int) num(piece, "from", 24);
                     y < num(piece, "to", height * 0.36) && y <= spineTop;
                     y += (int) Math.max(2, num(piece, "step", 5))) {
                    for (int k = 0; k < 2; k++) {
                        double a = random.nextDouble() * TAU,
                                r = spineR[y], l = num(piece, "length", 6);
                        double x0 = spineX[y] + Math.cos(a) * r * 0.8,
                                z0 = spineZ[y] + Math.sin(a) * r * 0.8;
                        tube(x0, y, z0, 1.2, x0 + Math.cos(a) * l, y - l * 0.4,
                                z0 + Math.sin(a) * l, 0.6, BARK, 0);
                    }
                }
            }
            case "leaders" -> leaders(piece);
            case "snag-top" -> {  // clears leaves around the bare top of the trunk
                // Clears leaves along the trunk axis from len below the top to 2 above it, so the
                // snag top stands bare.
                int top = spineTop, len = (int) num(piece, "length", 16);
                clearLeaves(spineX[top - len], top - len, spineZ[top - len],
                        spineX[top], top + 2, spineZ[top], num(piece, "radius", 7));
            }
            case "torch-stems" -> torchStems(piece);
            case "torch-crown" -> torchCrown(piece);
            case "leaf-bands" -> { // leaf blocks banded by height
                // t is the height fraction from "from" to the top, shifted by a noise term scaled
                // by 0.16. With from 20, height 120 and low 0.36, a cell at y 40 (t ≈ 0.2) becomes
                // LEAF2 and one at y 100 (t = 0.8) becomes LEAF3.
                double from = num(piece, "from", height * 0.13);
                double low = num(piece, "low", 0.36), high = num(piece, "high", 0.7);
                for (int y = 0; y < height; y++)
                    for (int x = -extent; x < extent; x++)
                        for (int z = -extent; z < extent; z++) {
                            int i = index(x, y, z);
                            if (grid[i] != LEAF) continue;
                            double t = (y - from) / (height - from)
                                    + 0.16 * (noise(x * 0.08, y * 0.08, z * 0.08, 140) - 0.5);
                            grid[i] = t < low ? LEAF2 : t < high ? LEAF : LEAF3;
                        }
            }
            case "stem-cluster" -> stemCluster(piece);
            case "lattice" -> lattice(piece);
            case "plates" -> plates(piece);
            case "legs" -> legs(piece);
            case "caps" -> caps(piece);
            case "spiral-shelves" -> spiralShelves(piece);
            case "tiers" -> tiers(piece);
            case "skirt" -> { // ragged flange around the trunk
                // Rings step outward by 0.5 from the trunk surface. The angular step 0.6 / r keeps
                // neighbouring samples about 0.6 blocks apart on every ring. Each ring drops by
                // fall per block of radius, and every sample sets two stacked LOG cells.
                int ring = spineY(num(piece, "height", height * 0.42));
                double width = num(piece, "width", 12), fall = num(piece, "fall", 0.7);
                double base = spineR[ring];
                for (double r = base; r < base + width; r += 0.5)
                    for (double a = 0; a < TAU; a += 0.6 / r) {
                        double ragged = 2 * (noise(Math.cos(a) * 3, Math.sin(a) * 3, 0, 170) - 0.5);
                        if (r > base + width * 0.75 + width * 0.25 * ragged) continue;
                        int y = (int) Math.round(ring - (r - base) * fall);
                        int x = (int) Math.floor(spineX[ring] + Math.cos(a) * r);
                        int z = (int) Math.floor(spineZ[ring] + Math.sin(a) * r);
                        put(x, y, z, LOG);
                        put(x, y + 1, z, LOG);
                    }
            }
            case "foot-bark" -> footBark(piece);
            case "spots" -> { // spots on the topmost leaves
                // Only cells above "from" are scanned, so a column whose top leaf sits lower keeps
                // its colour.
                double from = num(piece, "from", height * 0.5), th = num(piece, "threshold", 0.74);
                for (int x = -extent; x < extent; x++)
                    for (int z = -extent; z < extent; z++) {
                        // The scan goes down each column and stops at the first non-air cell. Only
                        // that cell is recoloured, and only if it is leaves (LEAF).
                        for (int y = height - 1; y > from; y--) { // surface only
                            byte bl = grid[index(x, y, z)];
                            if (bl == EMPTY) continue;
                            if (bl == LEAF && noise(x * 0.22, y * 0.22, z * 0.22, 171) > th)
                                grid[index(x, y, z)] = SPOT;
                            break;
                        }
                    }
            }
            case "brackets" -> {
                // Each bracket sits at a random height between the two bounds, two blocks outside
                // the trunk surface at a random angle, and is drawn by capG with fixed shape
                // settings.
                double[] from = span(piece, "from", 38, height * 0.38);
                int count = intOr(piece, "count", 6);
                for (int i = 0; i < count; i++) {
                    int y = spineY(from[0] + (from[1] - from[0]) * random.nextDouble());
                    double a = random.nextDouble() * TAU, r = spineR[y];
                    capG(spineX[y] + Math.cos(a) * (r + 2), y, spineZ[y] + Math.sin(a) * (r + 2),
                            num(piece, "size", 6), 1.0, num(piece, "thickness", 2), 0.25, 0.0, 0.0, 0.0,
                            0.07, 0.0, 0.08, LEAF, 0.05, 0.36);
                }
            }
            case "up-vines" -> {
                // Each vine rises from y 0 at the given distance from the centre and stops at the
                // first occupied cell, at the grid edge, or after len blocks.
                int count = intOr(piece, "count", 40);
                for (int i = 0; i < count; i++) {
                    double a = random.nextDouble() * TAU, d = num(piece, "distance", 30);
                    int x = (int) Math.floor(Math.cos(a) * d), z = (int) Math.floor(Math.sin(a) * d);
                    int len = (int) num(piece, "length", 10);
                    for (int y = 0; y < len && inBounds(x, y, z) && grid[index(x, y, z)] == EMPTY; y++)
                        grid[index(x, y, z)] = UPVINE;
                }
            }
            case "aerial-roots" -> aerialRoots(intOr(piece, "count", 20),
                    "mangrove".equals(strOr(piece, "style", "wood")));
            case "moss" -> moss(num(piece, "threshold", 0.66), num(piece, "to", height * 0.6));
            case "trunk-vines" -> trunkVines(num(piece, "density", 0.25));
            case "drapes" -> {
                // The length bounds are truncated to ints, so a range [1.9, 5.2] becomes 1 to 5.
                double[] len = span(piece, "length", 1, 5);
                drapes(block(strOr(piece, "block", "leaves")),
                        num(piece, "chance", 0.1), (int) len[0], (int) len[1],
                        num(piece, "from", 0.5), boolOr(piece, "beside", false),
                        num(piece, "clump", 0), num(piece, "clear", 0));
            }
            case "ground-cover" -> {
                // Only empty ground cells (y 0) in the ring between "from" and "to" are
                // candidates. The hash is compared to chance weighted by noise, so the cover
                // gathers in patches rather than being spread evenly.
                byte mat = block(strOr(piece, "block", "carpet"));
                double r0 = num(piece, "from", 10), r1 = num(piece, "to", radius);
                double chance = num(piece, "chance", 0.5);
                for (int x = -extent; x < extent; x++)
                    for (int z = -extent; z < extent; z++) {
                        double d = Math.hypot(x, z);
                        if (d < r0 || d > r1 || grid[index(x, 0, z)] != EMPTY) continue;
                        if (hash(x, 0, z, 160 + salt)
                                < chance * (0.5 + noise(x * 0.08, 0, z * 0.08, 161 + salt)))
                            grid[index(x, 0, z)] = mat;
                    }
            }
            case "mound" -> {
                // The radius shrinks by slope per layer. With radius 30 and slope 3.5 the layers
                // are 30 wide at y 0, 16 at y 4 and 5.5 at y 7. Layers below dirt become RDIRT,
                // the rest MOSSB, and only empty cells are filled.
                double r = num(piece, "radius", 30), slope = num(piece, "slope", 3.5);
                double dirt = num(piece, "dirt", 4);
                int h = (int) num(piece, "height", 7);
                for (int y = 0; y < h; y++)
                    for (int x = -extent; x < extent; x++)
                        for (int z = -extent; z < extent; z++)
                            if (Math.hypot(x, z) < r - y * slope && grid[index(x, y, z)] == EMPTY
                                    && hash(x, y, z, 180) < 0.9)
                                grid[index(x, y, z)] = y < dirt ? RDIRT : MOSSB;
            }
            case "leaf-mix" -> { // block-salad texture over the finished canopy
                // With patch 0 the threshold is 1 - share, so share 0.4 switches cells whose hash
                // exceeds 0.6. With patch > 0 it becomes 1 - 0.78 × share - 0.11, or 0.578 for
                // share 0.4, applied to a noise-weighted mix.
                double share = num(piece, "share", 0.4), patch = num(piece, "patch", 0.0);
                for (int y = 0; y < height; y++)
                    for (int x = -extent; x < extent; x++)
                        for (int z = -extent; z < extent; z++) {
                            int i = index(x, y, z);
                            if (grid[i] != LEAF) continue;
                            double u = patch > 0
                                    ? 0.65 * noise(x / patch, y / patch, z / patch, 181)
                                    + 0.35 * hash(x, y, z, 182)
                                    : hash(x, y, z, 182);
                            if (u > 1 - share * (patch > 0 ? 0.78 : 1.0) - (patch > 0 ? 0.11 : 0))
                                grid[i] = LEAF2; // switch leaves, never hard-cut the silhouette
                        }
            }
            case "cocoa" -> {
                // The to > from check keeps nextInt's bound positive. Each pod walks a ray inward
                // from distance 18 in 0.5 steps until it meets wood above distance 6. It then
                // places cocoa one step further out, but only if that cell is empty and shares a
                // face with the wood. Either way the walk stops at the first wood.
                int from = (int) num(piece, "from", 20), to = (int) num(piece, "to", spineTop - 30);
                int count = intOr(piece, "count", 200);
                for (int i = 0; i < count && to > from; i++) {
                    int y = from + random.nextInt(to - from);
                    double a = random.nextDouble() * TAU, d = 18;
                    while (d > 6) { // outermost trunk face
                        int x = (int) Math.floor(Math.cos(a) * d);
                        int z = (int) Math.floor(Math.sin(a) * d);
                        if (inBounds(x, y, z) && wood(grid[index(x, y, z)])) {
                            int x2 = (int) Math.floor(Math.cos(a) * (d + 1));
                            int z2 = (int) Math.floor(Math.sin(a) * (d + 1));
                            if (inBounds(x2, y, z2) && grid[index(x2, y, z2)] == EMPTY
                                    && Math.abs(x2 - x) + Math.abs(z2 - z) == 1) {
                                grid[index(x2, y, z2)] = COCOA;
                            }
                            break;
                        }
                        d -= 0.5;
                    }
                }
            }
            case "hearts" -> {
                // Heart k sits at from + k × step, clamped to the spine. Its angle turns 2.1 rad
                // per heart, and it is set one block inside the trunk surface. Each heart is two
                // cells tall and overwrites whatever is there.
                int count = intOr(piece, "count", 3);
                for (int k = 0; k < count; k++) {
                    int y = spineY(num(piece, "from", 20) + k * num(piece, "step", 18));
                    double a = ph + rad(num(piece, "angle", 115)) + k * 2.1, r = spineR[y];
                    int x = (int) Math.floor(spineX[y] + Math.cos(a) * (r - 1));
                    int z = (int) Math.floor(spineZ[y] + Math.sin(a) * (r - 1));
                    for (int dy = 0; dy < 2; dy++)
                        if (inBounds(x, y + dy, z)) grid[index(x, y + dy, z)] = HEART;
                }
            }
            case "scaffold" -> scaffold(piece);
            case "strands" -> strands(piece);
            case "root-drops" -> rootDrops(piece);
            case "loops" -> loops(piece);
            case "bark" -> barkPass();
            default -> throw new IllegalStateException("piece " + piece.type());
        }
    }

    // ---- piece renderers ----

    /** Spline stem from a base pair to a tip pair, or to a random lean when no tip is given. */
    private void stemPiece(MasterRecipe.Piece piece) {
        // A base or tip list needs at least two numbers. Otherwise the base is the centre column
        // and the tip is the base shifted by a random lean in x and z.
        List<Double> base = nums(piece, "base"), to = nums(piece, "to");
        double bx = base.size() > 1 ? base.get(0) : 0, bz = base.size() > 1 ? base.get(1) : 0;
        int y0 = (int) Math.round(num(piece, "from", 0)), y1 = (int) Math.round(num(piece, "top"));
        double tx, tz;
        if (to.size() > 1) { tx = to.get(0); tz = to.get(1); }
        else { double l = num(piece, "lean"); tx = bx + lean(l); tz = bz + lean(l); }
        // By default the stem records the spine only when none exists yet (spineTop < 0), so the
        // first stem becomes the trunk and later stems leave it alone.
        boolean record = boolOr(piece, "spine", spineTop < 0);
        stem(bx, bz, y0, Math.min(height - 1, y1), tx, tz,
                num(piece, "r0"), num(piece, "r1"),
                num(piece, "flare", 0), Math.max(1, num(piece, "flare-length", 6)),
                num(piece, "taper", 1), intOr(piece, "lobes", 5), num(piece, "lobe-amp", 0.1),
                num(piece, "twist"), num(piece, "gnarl"), num(piece, "fissure"),
                boolOr(piece, "hollow", false), record, salt);
    }

    /** Major limbs from the trunk — also emits a dome centre along each limb (crown envelope). */
    private void limbs(MasterRecipe.Piece piece) {
        // Without a list, count limbs are spaced evenly: count 6 puts them 60° apart before
        // jitter. With a list, each entry gives its own angle and other values, read from the
        // entry rather than the piece.
        double sweep = num(piece, "sweep", 0.3), droop = num(piece, "droop"),
                along = num(piece, "dome-along", 0.9), lift = num(piece, "dome-lift");
        double jitter = rad(num(piece, "jitter", 17)), rj = num(piece, "reach-jitter");
        List<MasterRecipe.Piece> list = entries(piece);
        int count = list.isEmpty() ? intOr(piece, "count", 6) : list.size();
        for (int i = 0; i < count; i++) {
            MasterRecipe.Piece p = list.isEmpty() ? piece : list.get(i);
            double a = ph + rad(num(p, "angle"))
                    + (list.isEmpty() ? i * TAU / count : 0)
                    + (random.nextDouble() - 0.5) * jitter;
            // reach-jitter scales reach by 1 ± rj/2. For example, rj 0.4 gives 80% to 120% of the
            // reach.
            double dist = num(p, "reach", radius * 0.5) * (1 + rj * (random.nextDouble() - 0.5));
            double yt = num(p, "tip", height * 0.5);
            int ys = (int) Math.round(num(p, "start", height * 0.4));
            majorLimb(a, ys, dist, yt, sweep, droop, salt * 16 + i);
            // Per-entry dome sizes override the piece's. A dome is added only when both radii are
            // positive, centred at the fraction dome-along of the limb's reach and raised by
            // dome-lift.
            double rx = p.has("dome-rx") ? num(p, "dome-rx") : num(piece, "dome-rx");
            double ry = p.has("dome-ry") ? num(p, "dome-ry") : num(piece, "dome-ry");
            if (rx > 0 && ry > 0)
                domes.add(new double[]{Math.cos(a) * dist * along, yt + lift,
                        Math.sin(a) * dist * along, rx, ry});
            // A later lead limb overwrites an earlier one, so dead-limbs anchors on the last.
            if (boolOr(p, "lead", false)) lead = new double[]{Math.cos(a) * dist, yt, Math.sin(a) * dist, a};
        }
    }

    /** Forked scaffold limbs: each entry reaches out to its tip, from the trunk or an explicit
     *  origin, and forks into sub-limbs capped with dome clusters. */
    private void scaffold(MasterRecipe.Piece piece) {
        // Each limb is a cubic bezier from p0 to the tip p3. p1 lies 30% of the way out and rises
        // by the fraction rise of the height gain. p2 sits 25% back from the tip and 8% below it,
        // so the limb arrives nearly level.
        double rise = num(piece, "rise", 0.45), forkAt = num(piece, "fork-at", 0.55);
        double spread = rad(num(piece, "fork-spread", 35)), forkReach = num(piece, "fork-reach", 0.5);
        double forkRise = num(piece, "fork-rise", 0.12), jitter = rad(num(piece, "jitter", 12));
        int subs = intOr(piece, "sub-domes", 4);
        List<MasterRecipe.Piece> list = entries(piece);
        for (int i = 0; i < list.size(); i++) {
            MasterRecipe.Piece p = list.get(i);
            double a = ph + rad(num(p, "angle")) + (random.nextDouble() - 0.5) * jitter;
            double reach = num(p, "reach", radius * 0.5), tip = num(p, "tip", height * 0.5);
            double r0 = num(p, "r0", 5), r1 = num(p, "r1", 1.5);
            List<Double> o = nums(p, "origin");
            double[] p0;
            // An origin needs three numbers; otherwise the limb starts at 0.45 of the trunk radius
            // at the start height.
            if (o.size() >= 3) p0 = new double[]{o.get(0), o.get(1), o.get(2)};
            else {
                int ys = spineY(num(p, "start", height * 0.22));
                p0 = new double[]{spineX[ys] + Math.cos(a) * spineR[ys] * 0.45,
                        ys, spineZ[ys] + Math.sin(a) * spineR[ys] * 0.45};
            }
            double cx = Math.cos(a), cz = Math.sin(a);
            double[] p3 = {p0[0] + cx * reach, tip, p0[2] + cz * reach};
            double[] p1 = {p0[0] + cx * reach * 0.3, p0[1] + (tip - p0[1]) * rise, p0[2] + cz * reach * 0.3};
            double[] p2 = {p3[0] - cx * reach * 0.25, tip - (tip - p0[1]) * 0.08, p3[2] - cz * reach * 0.25};
            int forks = intOr(p, "forks", 2);
            double rx = p.has("dome-rx") ? num(p, "dome-rx") : num(piece, "dome-rx", radius * 0.2);
            double ry = p.has("dome-ry") ? num(p, "dome-ry") : num(piece, "dome-ry", height * 0.06);
            double sp = num(piece, "sub-spread", 0.7), ss = num(piece, "sub-size", 0.55);
            // forks ≤ 0 draws one unforked limb ending in a single dome cluster.
            if (forks <= 0) {
                bezierTube(p0, p1, p2, p3, r0, r1, LOG);
                seedLimb(p0, p1, p2, p3, salt * 16 + i);
                domeCluster(p3, rx, ry, subs, sp, ss);
                continue;
            }
            double[] q = bezier(p0, p1, p2, p3, forkAt); // fork point
            double[] h1 = bezier(p0, p1, p2, p3, forkAt * 0.35), h2 = bezier(p0, p1, p2, p3, forkAt * 0.7);
            // Radius at the fork point. With r0 5, r1 1.5 and fork-at 0.55 it is 5 - 3.5 × 0.33 ≈
            // 3.85.
            double rq = r0 + (r1 - r0) * forkAt * 0.6;
            bezierTube(p0, h1, h2, q, r0, rq, LOG);
            double clump = num(piece, "fork-leaves");
            if (clump > 0) cluster(q[0], q[1] + 1, q[2], clump, 0.7, 0);
            seedLimb(p0, h1, h2, q, salt * 16 + i);
            double rest = reach * (1 - forkAt) + reach * forkReach;
            for (int k = 0; k < forks; k++) {
                // The fork angles spread evenly across ±spread around the limb direction. Three
                // forks with 35° point at -35°, 0° and +35° before jitter; a single fork keeps the
                // limb's direction.
                double branch = a + (forks == 1 ? 0 : ((double) k / (forks - 1) - 0.5) * 2 * spread)
                        + (random.nextDouble() - 0.5) * jitter;
                double len = rest * (0.75 + 0.5 * random.nextDouble());
                // The tip height varies by -0.3 to +0.7 times height × fork-rise around the limb
                // tip and is capped 4 below the grid top.
                double ty = tip + (random.nextDouble() - 0.3) * height * forkRise;
                double[] e3 = {q[0] + Math.cos(branch) * len, Math.min(height - 4, ty),
                        q[2] + Math.sin(branch) * len};
                double[] e1 = {q[0] + Math.cos(branch) * len * 0.35, q[1] + (e3[1] - q[1]) * 0.6,
                        q[2] + Math.sin(branch) * len * 0.35};
                double[] e2 = {e3[0] - Math.cos(branch) * len * 0.25, e3[1] - 2,
                        e3[2] - Math.sin(branch) * len * 0.25};
                bezierTube(q, e1, e2, e3, rq * 0.75, r1, LOG);
                seedLimb(q, e1, e2, e3, salt * 16 + i * 4 + k + 200);
                domeCluster(e3, rx * (0.8 + 0.4 * random.nextDouble()), ry * (0.8 + 0.4 * random.nextDouble()),
                        subs, sp, ss);
            }
        }
    }

    /**
     * Adds one main dome raised by 0.3 ry and subs smaller domes scattered within rx × spread
     * around it. Each sub dome is scaled by size × 0.6 to 1.4, with its vertical radius stretched
     * by a further 1.1.
     */
    private void domeCluster(double[] c, double rx, double ry, int subs, double spread, double size) {
        domes.add(new double[]{c[0], c[1] + ry * 0.3, c[2], rx, ry});
        for (int i = 0; i < subs; i++) {
            double a = random.nextDouble() * TAU;
            double d = rx * spread * (0.4 + 0.6 * random.nextDouble());
            double s = size * (0.6 + 0.8 * random.nextDouble());
            domes.add(new double[]{c[0] + Math.cos(a) * d, c[1] + ry * (random.nextDouble() * 1.2 - 0.2),
                    c[2] + Math.sin(a) * d, rx * s, ry * s * 1.1});
        }
    }

    /** Sagging limbs from a low fork, each with a tip dome and every other one with a
     *  mid-limb dome. */
    private void sagLimbs(MasterRecipe.Piece piece) {
        // Every limb starts near the fork, 4 below to 5 above it, at 0.4 of the trunk radius. Its
        // later control points are measured from the centre column, not the spine. It rises by
        // dist × rise at 35% of the reach and ends no lower than y 6.
        int fork = (int) Math.round(num(piece, "fork", height * 0.17));
        double rise = num(piece, "rise", 0.16);
        double r0 = num(piece, "r0", 6), r1 = num(piece, "r1", 1.6);
        List<MasterRecipe.Piece> list = entries(piece);
        for (int i = 0; i < list.size(); i++) {
            MasterRecipe.Piece p = list.get(i);
            double a = ph + rad(num(p, "angle")) + (random.nextDouble() - 0.5) * 0.3;
            double dist = num(p, "reach", radius * 0.8);
            int ys = spineY(fork - 4 + random.nextInt(10));
            double cx = Math.cos(a), cz = Math.sin(a);
            double[] p0 = {spineX[ys] + cx * spineR[ys] * 0.4, ys, spineZ[ys] + cz * spineR[ys] * 0.4};
            double[] p1 = {cx * dist * 0.35, ys + dist * rise, cz * dist * 0.35};
            double[] p2 = {cx * dist * 0.72, ys + dist * rise * 0.375, cz * dist * 0.72};
            double[] p3 = {cx * dist, Math.max(6, num(p, "tip", height * 0.1)), cz * dist};
            seedLimb(p0, p1, p2, p3, salt * 16 + i);
            bezierTube(p0, p1, p2, p3, r0, r1, LOG);
            // Even-indexed limbs get a dome at 72% along the curve. Every limb gets a tip dome
            // pulled in to 97% of its horizontal position.
            if (i % 2 == 0) { // mid-limb dome
                double[] q = bezier(p0, p1, p2, p3, 0.72);
                domes.add(new double[]{q[0], q[1] + num(piece, "mid-dome-lift", 9), q[2],
                        num(piece, "mid-dome-rx", radius * 0.19), num(piece, "mid-dome-ry", height * 0.06)});
            }
            domes.add(new double[]{p3[0] * 0.97, p3[1] + num(piece, "tip-dome-lift", 10), p3[2] * 0.97,
                    num(piece, "tip-dome-rx", radius * 0.22), num(piece, "tip-dome-ry", height * 0.07)});
        }
    }

    private Envelope domeEnvelope(double lump, double shell, int s) {
        // The copy freezes the dome list for this envelope, so clearing domes afterwards does not
        // change it. A point is inside when its normalised squared distance to any dome lies
        // between shell and 1, both shifted by noise, so each dome acts as a hollow shell.
        List<double[]> ds = List.copyOf(domes);
        return (x, y, z) -> {
            double nn = lump * (noise(x * 0.06, y * 0.06, z * 0.06, s) - 0.5);
            for (double[] d : ds) {
                double dx = (x - d[0]) / d[3], dy = (y - d[1]) / d[4], dz = (z - d[2]) / d[3];
                // Stretching dy below the centre means the shell reaches only ry / 1.5 downward.
                // With ry 12 the bottom sits 8 blocks below the centre.
                if (dy < 0) dy *= 1.5; // flatter underside
                double q = dx * dx + dy * dy + dz * dz;
                if (q <= 1 + nn && q >= shell + nn) return true;
            }
            return false;
        };
    }

    /** Dead forked limbs from the trunk or the lead limb tip, cleared of leaves. */
    private void deadLimbs(MasterRecipe.Piece piece) {
        // The anchor falls back to the trunk when no lead limb exists. At the lead, every limb
        // starts from the same tip with the same angle; on the trunk, limb k rises by step and
        // turns by angle-step.
        boolean atLead = "lead".equals(strOr(piece, "anchor", "trunk")) && lead != null;
        int count = intOr(piece, "count", 1);
        for (int k = 0; k < count; k++) {
            double x0, z0, y0, a;
            if (atLead) { x0 = lead[0]; z0 = lead[2]; y0 = num(piece, "from", lead[1]); a = lead[3] + rad(num(piece, "angle", 34)); }
            else {
                int y = spineY(num(piece, "from", height * 0.46) + k * num(piece, "step", height * 0.05));
                x0 = spineX[y]; y0 = y; z0 = spineZ[y];
                a = ph + rad(num(piece, "angle", 63)) + k * rad(num(piece, "angle-step", 97)) + random.nextDouble() * 0.5;
            }
            deadLimb(x0, y0, z0, a, rad(num(piece, "up", 60)), num(piece, "length", height * 0.15),
                    num(piece, "r0", 2.2), intOr(piece, "forks", 2));
        }
    }

    private void deadLimb(double x0, double y0, double z0, double a, double up,
                          double len, double r0, int forks) {
        // Each level has two children at +0.7 and -0.8 rad, 0.55 times as long and half as thick
        // (at least 0.6). The upward angle is capped at 1.4 rad. With forks 2 this draws 1 + 2 + 4
        // = 7 segments, and leaves along each segment are cleared before its bark is drawn.
        double x1 = x0 + Math.cos(a) * len * Math.cos(up);
        double z1 = z0 + Math.sin(a) * len * Math.cos(up);
        double y1 = Math.min(height - 2, y0 + len * Math.sin(up));
        clearLeaves(x0, y0, z0, x1, y1, z1, r0 + 2.5);
        tube(x0, y0, z0, r0, x1, y1, z1, Math.max(0.6, r0 * 0.45), BARK, 0);
        if (forks > 0) for (int k = 0; k < 2; k++) deadLimb(
                x1, y1, z1, a + (k == 0 ? 0.7 : -0.8) + (random.nextDouble() - 0.5) * 0.4,
                Math.min(1.4, up + (random.nextDouble() - 0.3) * 0.5), len * 0.55, Math.max(0.6, r0 * 0.5), forks - 1);
    }

    /** Carved opening along the trunk at a compass angle. */
    private void openingPiece(MasterRecipe.Piece piece) {
        // Direction comes from ph when relative is "tree", otherwise from facing. Charred lining
        // uses CHAR1, and EMPTY (0) means no lining.
        double a = ("tree".equals(strOr(piece, "relative", "facing")) ? ph : facing)
                + rad(num(piece, "angle"));
        int y0 = (int) Math.round(num(piece, "from", 0)), y1 = (int) Math.round(num(piece, "to"));
        double hw = num(piece, "width");
        String shape = strOr(piece, "shape", "rect");
        byte lining = "charred".equals(strOr(piece, "lining", "none")) ? CHAR1 : EMPTY;
        int span = Math.max(1, y1 - y0);
        for (int y = Math.max(0, y0); y <= y1 && y <= spineTop; y++) {
            double u = (double) (y - y0) / span;
            double d = switch (shape) {
                // The arch keeps its full half-width up to 60% of the span, then narrows by a
                // square root. With span 20, u 0.8 gives sqrt(0.225 / 0.425) ≈ 0.73 of the width;
                // at u 1 it still leaves about 0.24.
                case "arch" -> u < 0.6 ? hw : hw * Math.sqrt(Math.max(0, (1 + 0.5 / span - u) / (0.4 + 0.5 / span)));
                case "taper" -> hw * Math.pow(Math.max(0, 1 - u), 0.8);
                default -> hw;
            };
            if (d <= 0) continue;
            double rt = spineR[y];
            for (int x = (int) Math.floor(spineX[y] - rt - 6); x <= spineX[y] + rt + 6; x++)
                for (int z = (int) Math.floor(spineZ[y] - rt - 6); z <= spineZ[y] + rt + 6; z++) {
                    if (!inBounds(x, y, z)) continue;
                    double px = x - spineX[y], pz = z - spineZ[y];
                    double d1 = Math.hypot(px, pz);
                    // The angular test da × d1 ≤ d compares the arc length from the opening's
                    // direction with the half-width, so the cut keeps a constant width at any
                    // depth. Cells nearer the axis than 0.4 of the trunk radius are always kept.
                    if (d1 < rt * 0.4) continue; // keep the inner core
                    double ang = Math.atan2(pz, px);
                    double da = Math.abs(Math.atan2(Math.sin(ang - a), Math.cos(ang - a)));
                    int i = index(x, y, z);
                    if (wood(grid[i])) {
                        if (da * d1 <= d) grid[i] = EMPTY;
                        else if (lining != 0 && da * d1 <= d + 1.6 && hash(x, y, z, 120) < 0.7)
                            grid[i] = hash(x, y, z, 121) < 0.75 ? lining : CHAR2;
                    }
                }
            // A second pass chars wood within 0.8 of the trunk radius that now has an empty face
            // neighbour in x or z, lining the inside of the cut.
            if (lining != 0) // char the freshly exposed inner surface
                for (int x = (int) Math.floor(spineX[y] - rt); x <= spineX[y] + rt; x++)
                    for (int z = (int) Math.floor(spineZ[y] - rt); z <= spineZ[y] + rt; z++) {
                        if (!inBounds(x, y, z) || !wood(grid[index(x, y, z)])) continue;
                        if (Math.hypot(x - spineX[y], z - spineZ[y]) > rt * 0.8) continue;
                        boolean inner = at(x + 1, y, z) == EMPTY || at(x - 1, y, z) == EMPTY
                                || at(x, y, z + 1) == EMPTY || at(x, y, z - 1) == EMPTY;
                        if (inner) grid[index(x, y, z)] = hash(x, y, z, 122) < 0.7 ? CHAR2 : CHAR1;
                    }
        }
    }

    /** Nests hung under visible limbs of moderate radius. */
    private void nests(int count, double yLo, double yHi) {
        // Candidates are shuffled with the shared random, so nest choice repeats for a seed. Each
        // nest walks down from its entry until the first empty cell above y 2 and is placed only
        // if wood sits directly above it.
        List<Integer> c = new ArrayList<>();
        for (int i = 0; i < nodes; i++)
            if (!nhidden[i] && nr[i] >= 1.0 && nr[i] <= 2.6 && ny[i] >= yLo && ny[i] <= yHi) c.add(i);
        Collections.shuffle(c, random);
        for (int k = 0; k < Math.min(count, c.size()); k++) {
            int i = c.get(k);
            int x = (int) Math.floor(nx[i]), z = (int) Math.floor(nz[i]), y = (int) Math.floor(ny[i]);
            while (y > 2) {
                if (inBounds(x, y, z) && grid[index(x, y, z)] == EMPTY) {
                    if (wood(at(x, y + 1, z))) grid[index(x, y, z)] = NEST; // hanging under wood
                    break;
                }
                y--;
            }
        }
    }

    /** Spruce-style branch whorls up the trunk. */
    private void whorls(MasterRecipe.Piece piece) {
        // Whorls are spaced by spacing from "from" to top-gap below the spine top. Between 10% and
        // 85% of that span a whole whorl may be skipped.
        int yb = (int) num(piece, "from", height * 0.36);
        int top = spineTop - (int) num(piece, "top-gap", 12);
        int whorl = 0, own = 1, spacing = (int) Math.max(3, num(piece, "spacing", 7));
        int stagger = (int) Math.max(1, num(piece, "stagger", 5));
        double skip = num(piece, "skip", 0.22), missing = num(piece, "missing", 0.18);
        double rc = num(piece, "reach", radius - 4);
        double[] branches = span(piece, "branches", 5, 8);
        // Assigned here and not restored, so later pieces see 0.09 too.
        leafHoles = 0.09; // needle sheets are mostly air
        for (int y = yb; y < top; y += spacing, whorl++) {
            double rel = (double) (y - yb) / Math.max(1, top - yb);
            if (rel > 0.1 && rel < 0.85 && random.nextDouble() < skip) continue;
            // Branch length shrinks toward the top. With reach 36 and rel 0.5 the envelope is 36 ×
            // 0.5^0.85 ≈ 20, then scaled by 0.8 to 1.15.
            double env = rc * Math.pow(1 - rel, 0.85) * (0.8 + 0.35 * random.nextDouble());
            int nb = (int) Math.round(branches[0] + (branches[1] - branches[0]) * random.nextDouble());
            // The start angle advances 2.4 rad per whorl, so branches of neighbouring whorls do
            // not line up.
            double base = whorl * 2.4 + random.nextDouble();
            for (int j = 0; j < nb; j++) {
                if (random.nextDouble() < missing) continue;
                double a = base + j * TAU / nb + (random.nextDouble() - 0.5) * 0.7;
                double len = env * (0.6 + 0.5 * random.nextDouble());
                int yy = Math.min(spineTop - 2, y + random.nextInt(stagger));
                spruceBranch(yy, a, len, rel, own);
                // own cycles through 1 to 120 and wraps from 120 back to 1.
                own = own % 120 + 1;
            }
        }
    }

    /** Co-dominant leaders, each built as a spire heading out from the trunk. */
    private void leaders(MasterRecipe.Piece piece) {
        // Leader 0 points exactly along ph; the others are spaced evenly around it with ±0.3 rad
        // jitter. Each starts 5% of the height higher than the previous one, and the last is
        // lowered by lower-last when there is more than one.
        int count = intOr(piece, "count", 3);
        int own = 9;
        double[] start = span(piece, "start", height * 0.6, height * 0.63);
        double[] top = span(piece, "top", height * 0.92, height * 0.97);
        for (int k = 0; k < count; k++) {
            double a = ph + (k == 0 ? 0 : k * TAU / count + (random.nextDouble() - 0.5) * 0.6);
            int y0 = spineY(start[0] + (start[1] - start[0]) * random.nextDouble()
                    + k * height * 0.05);
            int y1 = (int) (top[0] + (top[1] - top[0]) * random.nextDouble()
                    - (k == count - 1 && count > 1 ? num(piece, "lower-last", height * 0.07) : 0));
            spire(spineX[y0] + Math.cos(a) * spineR[y0] * 0.5, y0,
                    spineZ[y0] + Math.sin(a) * spineR[y0] * 0.5, a,
                    num(piece, "out", 15), Math.min(height - 3, y1),
                    num(piece, "radius", radius * 0.3), own);
            own = own % 100 + 9;
        }
    }

    /** Spire: a kinked leader with tiers of drooping needle branches. */
    private void spire(double x0, int y0, double z0, double a, double out, int y1, double rMax, int own) {
        // The leader first runs out and up by 0.8 × out to a kink, then rises straight to y1.
        // Needle tiers start 4 above the kink and repeat every 5 blocks up to 3 below the top,
        // with 5 to 7 branches each. Their reach shrinks with height plus a base of 2.
        double cx = Math.cos(a), cz = Math.sin(a);
        double bx = x0 + cx * out, bz = z0 + cz * out;
        int yk = y0 + (int) (out * 0.8);
        tube(x0, y0, z0, 3.2, bx, yk, bz, 2.6, LOG, 0);
        tube(bx, yk, bz, 2.6, bx, y1, bz, 1.0, LOG, 0);
        for (int y = yk + 4; y < y1 - 3; y += 5) {
            double rel = (double) (y - yk) / Math.max(1, y1 - yk);
            double env = rMax * Math.pow(1 - rel, 0.9) + 2.0;
            int nb = 5 + random.nextInt(3);
            double base = random.nextDouble() * TAU;
            for (int j = 0; j < nb; j++) {
                double bb = base + j * TAU / nb + (random.nextDouble() - 0.5) * 0.6;
                double len = env * (0.6 + 0.4 * random.nextDouble());
                double ex = bx + Math.cos(bb) * len, ez = bz + Math.sin(bb) * len, ey = y - len * 0.3;
                tube(bx, y, bz, 1.0, ex, ey, ez, 0.7, LOG, 0);
                // Each branch has a thin LOG core, a thicker leaf tube from 2 blocks out, and two
                // side sprigs at ±1.2 rad from its midpoint.
                tube(bx + Math.cos(bb) * 2, y, bz + Math.sin(bb) * 2, 2.0, ex, ey, ez, 1.5, LEAF, own);
                double m = len * 0.55;
                for (int sg = -1; sg <= 1; sg += 2)
                    tube(bx + Math.cos(bb) * m, y - m * 0.3, bz + Math.sin(bb) * m, 1.3,
                            bx + Math.cos(bb) * m + Math.cos(bb + sg * 1.2) * m * 0.5, y - m * 0.5,
                            bz + Math.sin(bb) * m + Math.sin(bb + sg * 1.2) * m * 0.5, 1.0, LEAF, own);
            }
            own = own % 120 + 1;
        }
        // The final leaf tube caps the leader, starting 7 below y1 and ending at most at height -
        // 2.
        tube(bx, y1 - 7, bz, 2.4, bx, Math.min(height - 2, y1 + 1), bz, 0.8, LEAF, own);
    }

    // ---- set-piece families ----

    /** Torch stems: a centre stem and outer stems splaying out from a shared flared foot;
     *  their paths are recorded for {@link #torchCrown}. */
    private void torchStems(MasterRecipe.Piece piece) {
        // The arrays are sized from the number of tops. spine() gets the foot radius and the
        // highest top, or 90% of the height if no tops are given.
        List<Double> tops = nums(piece, "tops"), angles = nums(piece, "angles");
        int n = tops.size();
        double[] spread = span(piece, "spread", 14, 17);
        torchX = new double[n][height];
        torchZ = new double[n][height];
        torchTop = new int[n];
        spine(num(piece, "foot-radius", 12.5),
                (int) tops.stream().mapToDouble(Double::doubleValue).max().orElse(height * 0.9));
        for (int s = 0; s < n; s++) {
            double a = ph + rad(s < angles.size() ? angles.get(s) : s * 360.0 / n);
            // The centre stem drifts only from 0 to 3 blocks off-centre. Outer stems start 6.5 out
            // and reach a spread drawn per stem. The offset follows u^0.7, so stems splay early
            // and straighten near the top.
            double b0 = s == 0 ? 0 : 6.5, b1 = s == 0 ? 3 : spread[0] + (spread[1] - spread[0]) * random.nextDouble();
            torchTop[s] = Math.min(height - 4, (int) Math.round(tops.get(s)));
            for (int y = 0; y <= torchTop[s]; y++) {
                double u = (double) y / torchTop[s], wgt = Math.pow(u, 0.7);
                double bb = b0 + (b1 - b0) * wgt;
                torchX[s][y] = Math.cos(a) * bb;
                torchZ[s][y] = Math.sin(a) * bb;
                // Radius tapers as (1 - u)^0.8 plus 1.2, so even the top keeps a radius of 1.2.
                strand(torchX[s][y], torchZ[s][y], y,
                        (s == 0 ? num(piece, "r-centre", 6.4) : num(piece, "r", 5.0))
                                * Math.pow(1 - u, 0.8) + 1.2, 11 + s);
            }
        }
        double fr = num(piece, "foot-radius", 12.5);
        int fh = (int) num(piece, "foot-height", 14);
        for (int y = 0; y < fh; y++) {
            // The foot narrows linearly from foot-radius to 6 over foot-height, plus a bump that
            // fades with height. With foot-radius 12.5 it is 13.7 at y 0.
            double r = fr - y * (fr - 6.0) / fh + 1.2 * Math.exp(-y / 3.0);
            for (int x = (int) -r - 1; x <= r + 1; x++)
                for (int z = (int) -r - 1; z <= r + 1; z++)
                    if (Math.hypot(x, z) <= r + 0.8 * (noise(x * 0.3, y * 0.2, z * 0.3, 15) - 0.5))
                        put(x, y, z, LOG);
        }
    }

    /** Flame-shaped crowns over the torch stems: hidden armature nodes and seeded limbs, then a
     *  colonized canopy in flame envelopes. Needs {@link #torchStems} to have run. */
    private void torchCrown(MasterRecipe.Piece piece) {
        // Needs torchStems first; without it this piece draws nothing.
        if (torchX == null) return;
        int n = torchTop.length;
        int limbsPer = intOr(piece, "limbs", 7);
        double from = num(piece, "from", height * 0.14);
        double flameStart = num(piece, "flame-start", 0.45);
        for (int s = 0; s < n; s++) {
            int prev = -1;
            // Hidden nodes every 3 blocks up each stem are chained through prev, so they form one
            // armature per stem.
            for (int y = (int) from; y <= torchTop[s]; y += 3) { // hidden armature up the flame
                prev = addNode(torchX[s][y], y, torchZ[s][y], prev, 40 + s, true);
                nhidden[prev] = true;
                nt[prev] = (double) y / torchTop[s];
            }
            for (int j = 0; j < limbsPer; j++) {
                double f0 = s == 0 ? from : Math.max(from, torchTop[s] * flameStart);
                // Limbs are spread evenly from the flame start to 12 below the stem top and
                // clamped into the stem's rows. The outer stems start at flame-start of their
                // height, the centre stem at "from".
                int ys = (int) (f0 + 2 + (torchTop[s] - 12 - f0 - 2) * j
                        / Math.max(1, limbsPer - 1));
                ys = Math.max(0, Math.min(torchTop[s], ys));
                double a = random.nextDouble() * TAU;
                double out = 4 + 5 * random.nextDouble(), rise = 12 + 8 * random.nextDouble();
                double[] p0 = {torchX[s][ys], ys, torchZ[s][ys]};
                double[] p1 = {torchX[s][ys] + Math.cos(a) * out * 0.7, ys + rise * 0.15,
                        torchZ[s][ys] + Math.sin(a) * out * 0.7};
                double[] p2 = {torchX[s][ys] + Math.cos(a) * out, ys + rise * 0.5,
                        torchZ[s][ys] + Math.sin(a) * out};
                double[] p3 = {torchX[s][ys] + Math.cos(a) * out * 0.8,
                        Math.min(torchTop[s], ys + rise), torchZ[s][ys] + Math.sin(a) * out * 0.8};
                seedLimb(p0, p1, p2, p3, 2 + s * 10 + j);
            }
        }
        double rc = num(piece, "radius-centre", 15), ro = num(piece, "radius", 12.5);
        Envelope env = (x, y, z) -> {
            for (int s = 0; s < n; s++) {
                double rad = s == 0 ? rc : ro;
                double yb = s == 0 ? from : Math.max(from, torchTop[s] * flameStart);
                double yt = Math.min(height - 3, torchTop[s] + 9);
                double u = (y - yb) / (yt - yb);
                if (u < 0 || u > 1) continue;
                int yi = (int) Math.min(torchTop[s], Math.max(0, y));
                // The flame profile sin(π u^0.55)^0.85 is widest where u^0.55 = 0.5, about 28% up,
                // and narrows to the tip. Points count only inside the shell from 0.25 to 1 of the
                // scaled radius, shifted by noise.
                double prof = Math.pow(Math.sin(Math.PI * Math.pow(u, 0.55)), 0.85);
                double r = Math.hypot(x - torchX[s][yi], z - torchZ[s][yi]) / (rad * Math.max(0.08, prof));
                double q = 0.3 * (noise(x * 0.09, y * 0.05, z * 0.09, 82) - 0.5);
                if (r <= 1 + q && r >= 0.25 + q) return true;
            }
            return false;
        };
        double maxOut = 0;
        for (int s = 0; s < n; s++)
            maxOut = Math.max(maxOut, Math.hypot(torchX[s][torchTop[s]], torchZ[s][torchTop[s]]));
        // Colonizing reach covers the farthest stem top plus the larger flame radius and 4 blocks.
        colonize(env, from - 2, height - 3, maxOut + Math.max(rc, ro) + 4,
                intOr(piece, "points", 2200), num(piece, "tropism", 0.6), num(piece, "wobble", 0.12));
        finishSkeleton(num(piece, "limb-r", 2.6), num(piece, "leaf", 3.8), num(piece, "flat", 0.9),
                num(piece, "holes", 0.07), true);
        int tip = (int) num(piece, "tip", 22);
        for (int s = 0; s < n; s++) { // a flame up through each summit
            // Each summit gets a leaf tube from tip below the stem top to 8 above it.
            int ys = Math.max(0, torchTop[s] - tip);
            tube(torchX[s][ys], ys, torchZ[s][ys], 4.5, torchX[s][torchTop[s]],
                    Math.min(height - 2, torchTop[s] + 8), torchZ[s][torchTop[s]], 1.0, LEAF, 0);
        }
    }

    /** Stem cluster: a ring of angled stems whose tops are shuffled in both height and reach,
     *  each seeded along its length and capped with a dome. */
    private void stemCluster(MasterRecipe.Piece piece) {
        int count = intOr(piece, "count", 7);
        double[] tops = span(piece, "tops", height * 0.6, height * 0.95);
        double[] reach = span(piece, "reach", radius * 0.2, radius * 0.9);
        double[] base = span(piece, "base", 5, 8);
        int[] heightOrder = new int[count], reachOrder = new int[count];
        for (int i = 0; i < count; i++) { heightOrder[i] = i; reachOrder[i] = i; }
        // Two separate permutations let a tall stem have a short reach. (order + random) / count
        // stratifies the values: with count 7 and order 3, ut falls in [3/7, 4/7).
        shuffle(heightOrder);
        shuffle(reachOrder); // independent height and reach permutations
        double jitter = rad(num(piece, "jitter", 30)), turn = rad(num(piece, "turn"));
        int y0 = (int) num(piece, "from", 4);
        for (int s = 0; s < count; s++) {
            double a = ph + s * TAU / count + (random.nextDouble() - 0.5) * jitter;
            double b = base[0] + (base[1] - base[0]) * random.nextDouble();
            double ut = (heightOrder[s] + random.nextDouble()) / count;
            double ur = (reachOrder[s] + random.nextDouble()) / count;
            int top = Math.min(height - 3, (int) Math.round(tops[0] + (tops[1] - tops[0]) * ut));
            double d = reach[0] + (reach[1] - reach[0]) * ur;
            double bx = Math.cos(a) * b, bz = Math.sin(a) * b;
            double tx = Math.cos(a + turn) * d, tz = Math.sin(a + turn) * d;
            // Each stem's base radius grows by r0-step per index, and every stem gets its own seed
            // from salt and its index.
            stem(bx, bz, y0, top, tx, tz, num(piece, "r0", 5) + s * num(piece, "r0-step"),
                    num(piece, "r1", 1), num(piece, "flare"), 6, 1.1, 3, 0.08,
                    num(piece, "twist", 0.15), num(piece, "gnarl", 1.4), 0.5, false, false, 30 + salt * 8 + s);
            seedChain(bx, bz, tx, tz, y0, top, (int) (top * num(piece, "seed-from", 0.55)), salt * 16 + s);
            double along = num(piece, "dome-along", 0.85), at = num(piece, "dome-at", 0.86);
            double rx = num(piece, "dome-rx", radius * 0.15), ry = num(piece, "dome-ry", height * 0.15);
            // A dome is added only for a positive dome-rx, placed at dome-along of the way from
            // base to tip and at dome-at of the stem top.
            if (rx > 0)
                domes.add(new double[]{bx + (tx - bx) * along, top * at + num(piece, "dome-lift"),
                        bz + (tz - bz) * along, rx, ry});
        }
    }

    private void shuffle(int[] a) {
        // Fisher-Yates shuffle driven by the shared random, so the order repeats per seed.
        for (int i = a.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /** Lattice trunk: counter-rotating helical strands around a leaning spine, thick and
     *  walled into a solid ring near the base. */
    private void lattice(MasterRecipe.Piece piece) {
        // After spine(13, top), the spine arrays are rewritten for every row with a lean curve and
        // a radius of 13 tapered by taper.
        int top = Math.min(height - 4, (int) num(piece, "top"));
        int strands = intOr(piece, "strands", 8);
        double helix = num(piece, "helix", 10.5), turn = Math.max(5, num(piece, "turn", 38));
        double r = num(piece, "r", 3);
        int fused = (int) num(piece, "fused", 26);
        double fusedR = num(piece, "fused-r", 13.5);
        double lean = num(piece, "lean"), bend = num(piece, "bend", 1);
        double taper = num(piece, "taper", 1);
        double leanA = ph + rad(num(piece, "lean-angle"));
        spine(13, top);
        for (int y = 0; y < height; y++) {
            double u = Math.min(1, (double) y / Math.max(1, top));
            // With bend 1 the offset is lean × sin(πu) × u, peaking above mid-height: lean 10
            // gives 5 at u 0.5. With bend > 1 the sine alone repeats bend/2 waves.
            double off = lean * Math.sin(Math.PI * bend * u) * (bend > 1 ? 1 : u);
            spineX[y] = Math.cos(leanA) * off;
            spineZ[y] = Math.sin(leanA) * off;
            spineR[y] = 13 * (1 - (1 - taper) * u);
        }
        for (int s = 0; s < strands; s++) {
            // Strands alternate direction and turn by 1/turn rad per block. With turn 38 a full
            // turn takes 2π × 38 ≈ 239 blocks.
            double a0 = ph + s * TAU / strands, dir = s % 2 == 0 ? 1 : -1;
            for (int y = 0; y <= top; y++) {
                double u = (double) y / Math.max(1, top);
                double a = a0 + dir * y / turn;
                double rr = helix * (1 - (1 - taper) * u) + 1.2 * Math.sin(y * 0.07 + s);
                // Below fused each strand is thick (6 minus 0.1 per block) so strands merge; above
                // it the radius r wobbles by ±0.8.
                double sr = y < fused ? 6.0 - y * 0.1 : r + 0.8 * Math.sin(y * 0.11 + s);
                strand(spineX[y] + Math.cos(a) * rr, spineZ[y] + Math.sin(a) * rr, y, sr, 50 + s);
            }
        }
        // fused base: a solid ring wall around the spine
        for (int y = 0; y < fused; y++) {
            // The ring wall fills cells between 8 and fusedR - 0.05 y from the spine, within a ±16
            // window around the rounded spine position.
            int ox = (int) Math.round(spineX[y]), oz = (int) Math.round(spineZ[y]);
            for (int x = ox - 16; x <= ox + 16; x++)
                for (int z = oz - 16; z <= oz + 16; z++) {
                    double d = Math.hypot(x - spineX[y], z - spineZ[y]);
                    if (d > 8 && d < fusedR - y * 0.05) put(x, y, z, LOG);
                }
        }
    }

    /** Strands drooping from the trunk out to their listed end points. */
    private void strands(MasterRecipe.Piece piece) {
        // Each strand starts 0.85 of the trunk radius out, reaches reach blocks past the trunk
        // surface at height "to", and ends with the given number of feet.
        byte mat = "root".equals(strOr(piece, "block", "wood")) ? ROOT : LOG;
        for (MasterRecipe.Piece p : entries(piece)) {
            double a = ph + rad(num(p, "angle"));
            int ys = spineY(num(p, "from", height * 0.3));
            double reach = num(p, "reach", 20), to = num(p, "to");
            double cx = Math.cos(a), cz = Math.sin(a);
            double[] p0 = {spineX[ys] + cx * spineR[ys] * 0.85, ys, spineZ[ys] + cz * spineR[ys] * 0.85};
            double[] p3 = {spineX[ys] + cx * (spineR[ys] + reach), to, spineZ[ys] + cz * (spineR[ys] + reach)};
            drop(p0, p3, num(p, "r0", 2.5), num(p, "r1", 2), intOr(p, "feet", 1), num(p, "sag", 0.35), mat, 0);
        }
    }

    /** Roots dropping from spaced-out limb nodes: most reach the ground, some end in mid-air. */
    private void rootDrops(MasterRecipe.Piece piece) {
        // Entries pass when not hidden, nr ≥ 0.9, ny lies in the height range and horizontal
        // distance lies in the distance range. They are then shuffled with the shared random.
        byte mat = "root".equals(strOr(piece, "block", "root")) ? ROOT : LOG;
        double[] h = span(piece, "height", height * 0.3, height * 0.65);
        double[] d = span(piece, "distance", radius * 0.25, radius * 0.9);
        double air = num(piece, "mid-air", 0.25), drift = num(piece, "drift", 14);
        double spacing = num(piece, "spacing", 10);
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < nodes; i++) {
            double dist = Math.hypot(nx[i], nz[i]);
            if (!nhidden[i] && nr[i] >= 0.9 && ny[i] >= h[0] && ny[i] <= h[1]
                    && dist >= d[0] && dist <= d[1]) candidates.add(i);
        }
        Collections.shuffle(candidates, random);
        List<double[]> chosen = new ArrayList<>();
        int count = intOr(piece, "count", 18);
        for (int i : candidates) {
            if (chosen.size() >= count) break;
            boolean near = false;
            for (double[] c : chosen)
                if (sq(c[0] - nx[i]) + sq(c[1] - nz[i]) < spacing * spacing) { near = true; break; }
            if (near) continue;
            chosen.add(new double[]{nx[i], nz[i]});
            double b = random.nextDouble() * TAU;
            double dr = drift * (0.3 + random.nextDouble());
            boolean midAir = random.nextDouble() < air;
            // Mid-air drops end at 25% to 70% of their start height with a single foot and a thin
            // end. The rest reach y 0 with 1 to 3 feet and ends from 1.4 to 3.2 thick.
            double endY = midAir ? ny[i] * (0.25 + 0.45 * random.nextDouble()) : 0;
            double[] p0 = {nx[i], ny[i], nz[i]}, p3 = {nx[i] + Math.cos(b) * dr, endY, nz[i] + Math.sin(b) * dr};
            double r0 = 0.8 + random.nextDouble() * 0.6, r1 = midAir ? 0.8 : 1.4 + random.nextDouble() * 1.8;
            int feet = midAir ? 1 : 1 + random.nextInt(3);
            drop(p0, p3, r0, r1, feet, 0.25 + 0.3 * random.nextDouble(), mat, num(piece, "bow", 0.14));
        }
    }

    /** Shared drop spline: a bezier with an optional sideways bow, splitting into several feet
     *  near its end. */
    private void drop(double[] p0, double[] p3, double r0, double r1, int feet, double sag,
                      byte mat, double bowShare) {
        double dx = p3[0] - p0[0], dz = p3[2] - p0[2], dy = p0[1] - p3[1];
        double hl = Math.hypot(dx, dz);
        // The bow is a share of the vertical drop with a random sign, pushed sideways at right
        // angles to the horizontal direction. Below 0.5 blocks of horizontal run the direction is
        // undefined, so the bow goes along x.
        double bow = bowShare <= 0 ? 0 : dy * bowShare * (0.7 + 0.6 * random.nextDouble())
                * (random.nextBoolean() ? 1 : -1);
        double bx = hl > 0.5 ? -dz / hl * bow : bow, bz = hl > 0.5 ? dx / hl * bow : 0;
        double[] p1 = {p0[0] + dx * 0.45 + bx * 0.5, p0[1] - dy * 0.05, p0[2] + dz * 0.45 + bz * 0.5};
        double[] p2 = {p3[0] - dx * sag * 0.3 + bx, p3[1] + dy * (0.35 + sag * 0.3), p3[2] - dz * sag * 0.3 + bz};
        // A single foot draws the whole curve. Otherwise the trunk part ends at 75% of the curve
        // and the feet fan out from there.
        if (feet <= 1) { bezierTube(p0, p1, p2, p3, r0, r1, mat); return; }
        double[] q = bezier(p0, p1, p2, p3, 0.75);
        double[] h1 = bezier(p0, p1, p2, p3, 0.3), h2 = bezier(p0, p1, p2, p3, 0.55);
        double rq = r0 + (r1 - r0) * 0.75;
        bezierTube(p0, h1, h2, q, r0, rq, mat);
        // Feet land within 0.5 to 1.5 times spread of the end point. spread is 0.12 of the drop
        // with a floor of 3, so a 40-block drop gives 4.8.
        double spread = Math.max(3, dy * 0.12);
        for (int k = 0; k < feet; k++) {
            double a = random.nextDouble() * TAU, s = spread * (0.5 + random.nextDouble());
            double[] f3 = {p3[0] + Math.cos(a) * s, p3[1], p3[2] + Math.sin(a) * s};
            double[] f1 = {q[0] + (f3[0] - q[0]) * 0.3, q[1] - (q[1] - f3[1]) * 0.2, q[2] + (f3[2] - q[2]) * 0.3};
            double[] f2 = {f3[0], f3[1] + (q[1] - f3[1]) * 0.35, f3[2]};
            bezierTube(q, f1, f2, f3, rq * 0.7, Math.max(0.8, r1 * 0.7), mat);
        }
    }

    /** Noise patches of foot bark on exposed wood near the ground, thinning with height. */
    private void footBark(MasterRecipe.Piece piece) {
        // Only LOG or BARK cells with an empty face neighbour in x or z are candidates. The share
        // falls with height: share 0.55, to 18, y 9 gives 0.55 × 0.5^0.8 ≈ 0.32.
        double to = num(piece, "to", 18), share = num(piece, "share", 0.55);
        for (int y = 0; y < Math.min(height, to); y++) {
            double want = share * Math.pow(1 - y / to, 0.8);
            for (int x = -extent; x < extent; x++)
                for (int z = -extent; z < extent; z++) {
                    byte cell = grid[index(x, y, z)];
                    if (cell != LOG && cell != BARK) continue;
                    if (at(x + 1, y, z) == EMPTY || at(x - 1, y, z) == EMPTY || at(x, y, z + 1) == EMPTY || at(x, y, z - 1) == EMPTY)
                        if (noise(x * 0.45, y * 0.07, z * 0.45, 177) < want)
                            grid[index(x, y, z)] = SPOT;
                }
        }
    }

    /** Sagging loops hung between pairs of limb nodes. */
    private void loops(MasterRecipe.Piece piece) {
        // The local array span shadows the method name inside this method only. Candidates are
        // unhidden entries with nr ≥ 1 inside the height range; fewer than two leaves nothing to
        // join.
        double[] h = span(piece, "height", height * 0.3, height * 0.8);
        double[] span = span(piece, "span", 12, 40);
        double sag = num(piece, "sag", 0.35), r = num(piece, "r", 0.8);
        List<Integer> limbs = new ArrayList<>();
        for (int i = 0; i < nodes; i++)
            if (!nhidden[i] && nr[i] >= 1 && ny[i] >= h[0] && ny[i] <= h[1]) limbs.add(i);
        if (limbs.size() < 2) return;
        int k = 0, c = intOr(piece, "count", 12);
        // Tries are capped at 40 × count, so the loop ends even when few pairs fit. A pair with
        // the same entry twice has distance 0 and is rejected whenever the span's lower bound is
        // positive.
        for (int tries = 0; k < c && tries < c * 40; tries++) {
            int i = limbs.get(random.nextInt(limbs.size())), j = limbs.get(random.nextInt(limbs.size()));
            double dist = Math.hypot(nx[i] - nx[j], nz[i] - nz[j]);
            if (dist < span[0] || dist > span[1] || Math.abs(ny[i] - ny[j]) > 12) continue;
            double drop = dist * sag * (0.6 + 0.8 * random.nextDouble());
            double lx = nx[i], ly = ny[i], lz = nz[i];
            for (int s = 1; s <= 24; s++) {
                double t = s / 24.0;
                double x = nx[i] + (nx[j] - nx[i]) * t, z = nz[i] + (nz[j] - nz[i]) * t;
                // The 4t(1 - t) factor is 0 at both ends and 1 at the midpoint. Dist 20 with sag
                // 0.35 hangs 7 × (0.6 to 1.4) blocks lowest in the middle, drawn as 24 straight
                // tubes.
                double y = ny[i] + (ny[j] - ny[i]) * t - drop * 4 * t * (1 - t); // parabolic sag
                tube(lx, ly, lz, r, x, y, z, r, LOG, 0);
                lx = x; ly = y; lz = z;
            }
            k++;
        }
    }

    /** Plates on curved stems from a low fork, each with spokes underneath and an optional
     *  smaller cap above. */
    private void plates(MasterRecipe.Piece piece) {
        // Every plate stem starts at the fork on the spine. It bulges out through a knee turned
        // 0.9 rad from its direction, ends 3 below the plate height, and shift moves all plates
        // toward lean-angle.
        int fork = spineY(num(piece, "fork", height * 0.1));
        double lean = ph + rad(num(piece, "lean-angle", 36));
        double shift = num(piece, "shift", radius * 0.12), knee = num(piece, "knee", 0.45);
        double sr0 = num(piece, "stem-r0", 5), sr1 = num(piece, "stem-r1", 2);
        double thick = num(piece, "thickness", 4.5), holes = num(piece, "holes", 0.1);
        double topScale = num(piece, "top-scale", 0.55);
        int spokes = intOr(piece, "spokes", 9);
        for (MasterRecipe.Piece p : entries(piece)) {
            double a = lean + rad(num(p, "angle")) + (random.nextDouble() - 0.5) * 0.3;
            double d = num(p, "offset", radius * 0.4), y = num(p, "height", height * 0.5);
            double tx = Math.cos(a) * d + Math.cos(lean) * shift;
            double tz = Math.sin(a) * d + Math.sin(lean) * shift;
            double kx = Math.cos(a + 0.9) * d * knee, kz = Math.sin(a + 0.9) * d * knee; // out-bulge
            double[] p0 = {spineX[fork], fork, spineZ[fork]};
            double[] p1 = {kx, fork + (y - fork) * 0.45, kz};
            double[] p2 = {tx * 0.8, y - 14, tz * 0.8};
            double[] p3 = {tx, y - 3, tz};
            bezierTube(p0, p1, p2, p3, sr0, sr1, LOG);
            // spokes spreading out under the plate
            double rc = num(p, "radius", radius * 0.4);
            for (int k = 0; k < spokes; k++) {
                double bb = k * TAU / spokes + random.nextDouble() * 0.3;
                tube(tx, y - 3, tz, 1.6, tx + Math.cos(bb) * rc * 0.8, y - 1,
                        tz + Math.sin(bb) * rc * 0.8, 0.8, LOG, 0);
            }
            // The plate is a flat cap, with dome fixed at 1.5. An extra cap topScale times as wide
            // sits 4 above, nudged outward by 0.2 of the plate radius.
            capG(tx, y, tz, rc, 1.5, thick, 0, 0, 0, 0, 0, 0, 0, LEAF, holes, 0.3);
            if (topScale > 0) { // small cap above each plate
                capG(tx + Math.cos(a) * rc * 0.2, y + 4, tz + Math.sin(a) * rc * 0.2,
                        rc * topScale, 1.0, Math.max(2, thick - 1.5), 0, 0, 0, 0, 0, 0, 0, LEAF, holes + 0.02, 0.3);
            }
        }
    }

    /** Gate legs: canted stems to the ground with roots at their feet, and a gate void carved
     *  through the middle. */
    private void legs(MasterRecipe.Piece piece) {
        int count = intOr(piece, "count", 4), top = (int) num(piece, "top", 28);
        int gateH = (int) num(piece, "gate-height", 18);
        double out = num(piece, "out", 15), to = num(piece, "to", 8), gate = num(piece, "gate-radius", 6);
        for (int k = 0; k < count; k++) {
            double a = ph + k * TAU / count + (random.nextDouble() - 0.5) * 0.3;
            // Each leg runs from out at the ground to "to" at top, tilting inward. Roots fan out
            // around the leg direction 0.55 rad apart, starting 3 to 7 blocks up, with reach
            // scaled like the roots piece.
            stem(Math.cos(a) * out, Math.sin(a) * out, 0, top,
                    Math.cos(a) * to, Math.sin(a) * to,
                    num(piece, "r0", 8.5), num(piece, "r1", 7), 4, 6, 1.1, 5, 0.2, 0.3, 1.5, 1.2, false, false,
                    60 + k);
            double[] reach = span(piece, "root-reach", 14, 30);
            int rc = intOr(piece, "roots", 3);
            for (int j = 0; j < rc; j++) {
                double b = a + (j - (rc - 1) / 2.0) * 0.55 + (random.nextDouble() - 0.5) * 0.3;
                double lr = num(piece, "r0", 8.5) * 0.8;
                root(Math.cos(a) * out + Math.cos(b) * lr, 3 + random.nextInt(5),
                        Math.sin(a) * out + Math.sin(b) * lr, b,
                        (reach[0] + (reach[1] - reach[0]) * random.nextDouble()) * scale * rootFactor, 4.5, 0, 0);
            }
        }
        // The gate is carved after the legs and roots, so it cuts through both. Its radius holds
        // up to 4 rows below gate-height, then shrinks by 0.9 per row, rounding the top.
        for (int y = 0; y < gateH; y++) // carve the gate void
            for (int x = (int) -gate - 1; x <= gate + 1; x++)
                for (int z = (int) -gate - 1; z <= gate + 1; z++)
                    if (inBounds(x, y, z) && Math.hypot(x, z) < gate - Math.max(0, y - gateH + 4) * 0.9)
                        grid[index(x, y, z)] = EMPTY;
    }

    /** Caps on stem arms, bezier arms from the trunk, or floating, drawn with {@link #capG}. */
    private void caps(MasterRecipe.Piece piece) {
        // Arms: "stem" grows from the spine top, "bezier" curves out from the trunk, and any other
        // value leaves the cap floating. sink lowers each cap by rc × sink + 4.
        String arm = strOr(piece, "arm", "bezier");
        int armFrom = (int) num(piece, "arm-from", height * 0.44);
        double ar0 = num(piece, "arm-r0", 7), ar1 = num(piece, "arm-r1", 3.2);
        double sink = num(piece, "sink"), baseOff = num(piece, "base-offset", 5);
        double vd = num(piece, "vines-down"), vu = num(piece, "vines-up");
        double lights = num(piece, "lights"), holes = num(piece, "holes", 0.05);
        double edge = num(piece, "edge", 0.3);
        List<MasterRecipe.Piece> list = entries(piece);
        for (int k = 0; k < list.size(); k++) {
            MasterRecipe.Piece p = list.get(k);
            double a = ph + rad(num(p, "angle")) + (random.nextDouble() - 0.5) * 0.4;
            double rc = num(p, "radius", radius * 0.3);
            double cy = num(p, "height", height * 0.7) - (sink > 0 ? rc * sink + 4 : 0);
            double off = num(p, "offset");
            double dome = num(p, "dome", 0.2) * rc, thick = num(p, "thickness", 5);
            double droop = num(p, "droop"), curl = num(p, "curl"), tilt = num(p, "tilt");
            double tx, tz;
            switch (arm) {
                case "stem" -> {
                    int base = spineTop;
                    tx = Math.cos(a) * off; tz = Math.sin(a) * off;
                    stem(spineX[base] + Math.cos(a) * baseOff, spineZ[base] + Math.sin(a) * baseOff,
                            base - 4, (int) cy - 2, tx, tz, ar0, ar1, 0, 6, 1.0, 3, 0.05, 0.1, 1.2, 0.2,
                            false, false, 70 + k);
                }
                case "bezier" -> {
                    // Bezier arms start 3 blocks higher per cap and thin by 1.2 per cap, never
                    // below arm-r1, clamped inside the spine rows.
                    int ys = Math.max(spineBottom + 4, Math.min(spineTop, armFrom - 6 + 3 * k));
                    tx = spineX[ys] + Math.cos(a) * off; tz = spineZ[ys] + Math.sin(a) * off;
                    double[] p0 = {spineX[ys], ys, spineZ[ys]};
                    double[] p1 = {spineX[ys] + Math.cos(a) * off * 0.5, ys + (cy - ys) * 0.35,
                            spineZ[ys] + Math.sin(a) * off * 0.5};
                    double[] p2 = {tx, cy - (cy - ys) * 0.35, tz};
                    double[] p3 = {tx, cy - 1, tz};
                    bezierTube(p0, p1, p2, p3, Math.max(ar1, ar0 - 1.2 * k), ar1, LOG);
                }
                default -> { tx = Math.cos(a) * off; tz = Math.sin(a) * off; } // floating caps
            }
            capG(tx, cy, tz, rc, dome, thick, droop, curl, a, tilt,
                    vd, vu, lights, LEAF, holes, edge);
        }
    }

    /** Shelves spiralling up the stem, swelling towards the middle, with an optional top cap. */
    private void spiralShelves(MasterRecipe.Piece piece) {
        int caps = intOr(piece, "count", 11);
        double step = rad(num(piece, "step", 60)), from = num(piece, "from", height * 0.18);
        double to = num(piece, "to", height * 0.84);
        double size = num(piece, "size", 12), swell = num(piece, "size-swell", 26), off = num(piece, "offset", 0.62);
        double tilt = num(piece, "tilt", 0.1), curl = num(piece, "curl", 0.08);
        double dome = num(piece, "dome", 0.06), thick = num(piece, "thickness", 3);
        double vu = num(piece, "vines-up", 0.05), lights = num(piece, "lights", 0.03);
        double holes = num(piece, "holes", 0.05);
        for (int k = 0; k < caps; k++) {
            double u = (double) k / Math.max(1, caps - 1);
            double a = ph + k * step + (random.nextDouble() - 0.5) * 0.25;
            int y = spineY(from + (to - from) * u);
            // Size swells along the spiral and peaks where u × 1.15 = 0.5, near u 0.43. With size
            // 12, swell 26 and scale 1, u 0.5 gives about 12 + 25.3 plus up to 4.
            double rc = (size + swell * Math.sin(Math.PI * Math.min(1, u * 1.15))
                    + 4 * random.nextDouble()) * scale;
            // The cap centre sits past the trunk surface by offset times its radius. A short tube
            // from the spine halfway to the centre, just below the cap, acts as a bracket.
            double o = spineR[y] + rc * off;
            double cx = spineX[y] + Math.cos(a) * o, cz = spineZ[y] + Math.sin(a) * o;
            tube(spineX[y], y - 2, spineZ[y], 3, cx * 0.5 + spineX[y] * 0.5, y - 1,
                    cz * 0.5 + spineZ[y] * 0.5, 2, LOG, 0);
            capG(cx, y, cz, rc, rc * dome, thick, 0, curl, a, tilt,
                    0, vu, lights, LEAF, holes, 0.3);
        }
        if (piece.has("top-radius")) // crowning cap
            capG(spineX[spineTop], num(piece, "top-height", height * 0.9), spineZ[spineTop],
                    num(piece, "top-radius"), num(piece, "top-dome", 4), num(piece, "top-thickness", 5),
                    0, 0.1, ph + 2, num(piece, "top-tilt", 0.22),
                    0, vu * 1.4, lights * 1.3, LEAF, holes * 0.8, 0.3);
    }

    /** Stacked caps on the trunk top, each above the trunk joined by a neck. */
    private void tiers(MasterRecipe.Piece piece) {
        // All caps are centred over the spine top. The neck tube from neck-from is drawn only when
        // the cap sits more than 2 blocks above the top.
        int top = spineTop;
        double droop = num(piece, "droop", 0.1);
        double neckFrom = num(piece, "neck-from", height * 0.62);
        double nr0 = num(piece, "neck-r0", 6), nr1 = num(piece, "neck-r1", 5);
        for (MasterRecipe.Piece p : entries(piece)) {
            double rc = num(p, "radius", radius * 0.5), cy = num(p, "height", height * 0.7);
            capG(spineX[top], cy, spineZ[top], rc, rc * num(p, "dome", 0.3),
                    num(p, "thickness", 5), droop, 0, 0, 0, 0, 0, 0, LEAF, 0, 0.3);
            if (cy > top + 2) // neck up to the cap
                tube(spineX[top], neckFrom, spineZ[top], nr0, spineX[top], cy, spineZ[top], nr1, LOG, 0);
        }
    }

    // ---- cap geometry ----

    /** Draws a cap with a ragged edge, dome, droop, curl and tilt, plus optional hanging vines,
     *  upward strips and lights on its underside. */
    void capG(double cx, double cy, double cz, double rc, double dome, double thick,
              double droop, double curl, double ta, double tilt,
              double vDown, double vUp, double lights, byte mat, double holes, double edge) {
        // sl shifts the edge noise by the cap's position, so caps at different places get
        // different ragged outlines. The scan covers 1.25 × rc in x and z to leave room for the
        // ragged edge.
        double sl = cx * 0.37 + cz * 0.11;
        for (int x = (int) Math.floor(cx - rc * 1.25); x <= cx + rc * 1.25; x++)
            for (int z = (int) Math.floor(cz - rc * 1.25); z <= cz + rc * 1.25; z++) {
                double dx = x - cx, dz = z - cz, d = Math.hypot(dx, dz);
                double ang = Math.atan2(dz, dx);
                double edgeR = rc * (1 + edge * (noise(Math.cos(ang) * 2 + sl, Math.sin(ang) * 2, 0, 95) - 0.5));
                if (d > edgeR) continue;
                double u = d / edgeR;
                // The top is a parabolic dome falling to the rim plus a linear tilt toward angle
                // ta. Thickness thins by 30% to the rim.
                double topY = cy + dome * (1 - u * u) + tilt * (dx * Math.cos(ta) + dz * Math.sin(ta));
                double th = thick * (1 - 0.3 * u); // rim thins
                // Beyond 60% of the radius droop thickens the cap downward; beyond 72% curl lifts
                // the rim upward.
                if (droop > 0 && u > 0.6) th += Math.pow((u - 0.6) / 0.4, 1.6) * rc * droop;
                if (curl > 0 && u > 0.72) topY += Math.pow((u - 0.72) / 0.28, 1.5) * rc * curl;
                int yTop = (int) Math.round(topY), yBot = (int) Math.round(topY - th);
                // A top at or above the last row is pulled down to height - 2, and the overflow is
                // added to clippedTop.
                if (yTop >= height - 1) { clippedTop += yTop - (height - 2); yTop = height - 2; } // cap headroom
                // Fills from the bottom to the top, never below row 1. Cells whose hash is under
                // holes are skipped.
                for (int y = Math.max(1, yBot); y <= yTop; y++)
                    if (hash(x, y, z, 96) >= holes) put(x, y, z, mat);
                if (!inBounds(x, yBot, z) || yBot < 2) continue;
                // A light replaces only a bottom cell actually filled with the cap's material.
                if (hash(x, yBot, z, 97) < lights && grid[index(x, yBot, z)] == mat)
                    grid[index(x, yBot, z)] = LIGHT; // underside light
                if (hash(x, yBot, z, 98) < vDown) { // hanging vines
                    // Vine length is 6 plus up to 34 more, longer toward the rim, scaled by hs
                    // with a floor factor of 0.4. Vines stop at the first non-empty cell or row 1.
                    int len = 6 + (int) (hash(x, yBot, z, 99) * 34.0 * (0.4 + u) * Math.max(0.4, hs / 1.6));
                    for (int k = 1; k <= len; k++) {
                        int y = yBot - k;
                        if (y < 1 || !inBounds(x, y, z) || grid[index(x, y, z)] != EMPTY) break;
                        grid[index(x, y, z)] = VINE;
                    }
                }
                if (hash(x, yTop, z, 100) < vUp) { // upward strips
                    // Upward strips are 4 to 22 long and stop at the first non-empty cell or below
                    // the last row.
                    int len = 4 + (int) (hash(x, yTop, z, 101) * 18.0);
                    for (int k = 1; k <= len; k++) {
                        int y = yTop + k;
                        if (y >= height - 1 || !inBounds(x, y, z) || grid[index(x, y, z)] != EMPTY) break;
                        grid[index(x, y, z)] = UPVINE;
                    }
                }
            }
    }

    // ---- measurements & cleanup ----

    private void measureRoots() {
        rootsMeasured = true;
        // Distances are taken from the spine's base position, not the grid centre. Any wood in the
        // lowest 11 rows counts, above that only ROOT cells.
        double bx = spineX[Math.max(0, spineBottom)], bz = spineZ[Math.max(0, spineBottom)];
        double m = 0;
        for (int y = 0; y <= 10 && y < height; y++)
            for (int x = -extent; x < extent; x++)
                for (int z = -extent; z < extent; z++)
                    if (wood(grid[index(x, y, z)])) m = Math.max(m, Math.hypot(x - bx, z - bz));
        for (int y = 11; y < height; y++) // root blocks higher up count too
            for (int x = -extent; x < extent; x++)
                for (int z = -extent; z < extent; z++)
                    if (grid[index(x, y, z)] == ROOT) m = Math.max(m, Math.hypot(x - bx, z - bz));
        rootReach = m;
    }

    private void measureCrown() {
        // Measured from the centre column rather than the spine, so a leaning trunk shifts the
        // result.
        double m = 0;
        for (int y = 0; y < height; y++)
            for (int x = -extent; x < extent; x++)
                for (int z = -extent; z < extent; z++)
                    if (leaves(grid[index(x, y, z)])) m = Math.max(m, Math.hypot(x, z));
        crownRadius = m;
    }

    /** Flood-fills wood and decoration connected to the base and removes the rest. */
    private void removeLooseWood() {
        // The anchor is the first wood in the centre column within 8 rows. Failing that, any wood
        // in a ±16 box is used. With no wood at all nothing is removed.
        int start = -1;
        for (int y = 0; y < Math.min(height, 8) && start < 0; y++)
            if (wood(at(0, y, 0))) start = index(0, y, 0);
        if (start < 0) { // nothing at the centre column: anchor on any wood near it
            for (int y = 0; y < height && start < 0; y++)
                for (int x = -16; x <= 16 && start < 0; x++)
                    for (int z = -16; z <= 16 && start < 0; z++)
                        if (wood(at(x, y, z))) start = index(x, y, z);
        }
        if (start < 0) return;
        BitSet seen = new BitSet(grid.length);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        seen.set(start);
        // The index layout is (y + depth) × size² + (x + extent) × size + (z + extent), which the
        // line below reverses.
        int plane = size * size;
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int yy = i / plane - depth, x = (i % plane) / size - extent, z = (i % plane) % size - extent;
            // All 26 neighbours count, so diagonal touching keeps a part attached.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        int ax = x + dx, ay = yy + dy, az = z + dz;
                        if (!inBounds(ax, ay, az)) continue;
                        int j = index(ax, ay, az);
                        // decoration is kept only where it connects to the base
                        if (!seen.get(j) && (wood(grid[j]) || decoration(grid[j]))) { seen.set(j); queue.add(j); }
                    }
        }
        // Wood or decoration not reached from the anchor is emptied. Other cell types are not
        // touched here.
        for (int i = 0; i < grid.length; i++)
            if ((wood(grid[i]) || decoration(grid[i])) && !seen.get(i)) grid[i] = EMPTY;
    }
}
