package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Runes burned into panels of a trunk. Each rune is drawn as a 7-wide, 11-tall
 * bitmap; wobbled copies keep the stroke topology so wear never turns one rune
 * into another.
 */
final class MasterRunes {

    private MasterRunes() {}

    /** Elder Futhark rune names, in order; the index selects the rune's bitmap and strokes. */
    static final List<String> NAMES = List.of(
            "fehu", "uruz", "thurisaz", "ansuz", "raidho", "kaunan",
            "gebo", "wunjo", "hagalaz", "naudiz", "isaz", "jera",
            "eihwaz", "perthro", "algiz", "sowilo", "tiwaz", "berkano",
            "ehwaz", "mannaz", "laguz", "ingwaz", "dagaz", "othala");

    static int index(String rune) {
        // Locale.ROOT keeps case folding independent of the default locale. Returns -1 for null or
        // an unknown name.
        return rune == null ? -1 : NAMES.indexOf(rune.toLowerCase(Locale.ROOT));
    }

    // ---- geometric model, used only for wobbling ----

    /** Strokes as polylines in (x right, y down) on a 7x11 canvas. */
    private static final double[][][] STROKES = {
            /* fehu      */ {{0, 0, 0, 10}, {0, 3, 3, 0}, {0, 7, 5, 2}},
            /* uruz      */ {{0, 10, 0, 0, 5, 4, 5, 10}},
            /* thurisaz  */ {{1, 0, 1, 10}, {1, 3, 3, 5, 1, 8}},
            /* ansuz     */ {{1, 0, 1, 10}, {1, 0, 5, 4}, {1, 5, 5, 9}},
            /* raidho    */ {{1, 0, 1, 10}, {1, 0, 3, 3, 1, 6, 5, 10}},
            /* kaunan    */ {{5, 1, 1, 5, 5, 9}},
            /* gebo      */ {{0, 2, 6, 8}, {6, 2, 0, 8}},
            /* wunjo     */ {{1, 0, 1, 10}, {1, 0, 3, 3, 1, 6}},
            /* hagalaz   */ {{0, 0, 0, 10}, {5, 0, 5, 10}, {0, 4, 5, 8}},
            /* naudiz    */ {{3, 0, 3, 10}, {1, 3, 5, 7}},
            /* isaz      */ {{3, 0, 3, 10}},
            /* jera      */ {{2, 1, 0, 3, 2, 5}, {4, 5, 6, 7, 4, 9}},
            /* eihwaz    */ {{3, 0, 3, 10}, {3, 0, 6, 3}, {3, 10, 0, 7}},
            /* perthro   */ {{0, 0, 0, 10}, {0, 0, 3, 3, 5, 1}, {0, 10, 3, 7, 5, 9}},
            /* algiz     */ {{3, 0, 3, 10}, {3, 4, 0, 1}, {3, 4, 6, 1}},
            /* sowilo    */ {{4, 0, 1, 3, 5, 7, 2, 10}},
            /* tiwaz     */ {{3, 0, 3, 10}, {3, 0, 0, 3}, {3, 0, 6, 3}},
            /* berkano   */ {{1, 0, 1, 10}, {1, 0, 4, 2.5, 1, 5, 4, 7.5, 1, 10}},
            /* ehwaz     */ {{0, 0, 0, 10}, {6, 0, 6, 10}, {0, 0, 3, 3, 6, 0}},
            /* mannaz    */ {{0, 0, 0, 10}, {6, 0, 6, 10}, {0, 0, 6, 6}, {6, 0, 0, 6}},
            /* laguz     */ {{1, 0, 1, 10}, {1, 0, 5, 4}},
            /* ingwaz    */ {{3, 2, 6, 5, 3, 8, 0, 5, 3, 2}},
            /* dagaz     */ {{0, 0, 0, 10}, {6, 0, 6, 10}, {0, 0, 6, 10}, {6, 0, 0, 10}},
            /* othala    */ {{0, 3, 3, 0, 6, 3}, {0, 3, 6, 9}, {6, 3, 0, 9}, {0, 9, 0, 10}, {6, 9, 6, 10}}
    };

    static final double WOBBLE = 0.35;

    /** Wobble one rune's strokes into a 7-wide, 11-tall bitmap, keeping strokes joined. */
    static boolean[][] wobbled(String rune, double wobble, long seed) {
        // Multiplication binds tighter than XOR, so the rune hash is scrambled first and then
        // mixed into the seed. The same rune and seed always give the same bitmap. The rune must
        // be in NAMES: otherwise index returns -1 and the STROKES lookup throws.
        Random r = new Random(seed ^ rune.hashCode() * -7046029254386353131L);
        boolean[][] m = new boolean[GLYPH_H][GLYPH_W];
        for (double[] poly : STROKES[index(rune)]) {
            List<double[]> pts = new ArrayList<>();
            Map<Long, double[]> jit = new HashMap<>();
            for (int i = 0; i < poly.length; i += 2) {
                // Identical vertices in one polyline share a key and so get one jitter. A closed
                // outline such as ingwaz, which ends on its start point, therefore still closes
                // after wobbling. The cache is per polyline, so a point shared by two strokes is
                // jittered separately.
                long key = Double.doubleToLongBits(poly[i]) * 31 + Double.doubleToLongBits(poly[i + 1]);
                final int idx = i;
                double[] p = jit.computeIfAbsent(key, k -> new double[]{
                        poly[idx] + (r.nextDouble() * 2 - 1) * wobble * 0.6,
                        poly[idx + 1] + (r.nextDouble() * 2 - 1) * wobble * 0.6});
                if (!pts.isEmpty()) {
                    double[] a = pts.getLast();
                    // Each segment is split by an extra jittered midpoint. With WOBBLE 0.35,
                    // vertices move up to ±0.21 cells, and midpoints up to ±0.35 in x and ±0.175
                    // in y.
                    pts.add(new double[]{(a[0] + p[0]) / 2 + (r.nextDouble() * 2 - 1) * wobble,
                            (a[1] + p[1]) / 2 + (r.nextDouble() * 2 - 1) * wobble * 0.5});
                }
                pts.add(p);
            }
            for (int s = 0; s + 1 < pts.size(); s++) {
                double ax = pts.get(s)[0], ay = pts.get(s)[1];
                double bx = pts.get(s + 1)[0], by = pts.get(s + 1)[1];
                boolean[][] seg = new boolean[GLYPH_H][GLYPH_W];
                for (int y = 0; y < GLYPH_H; y++) {
                    for (int x = 0; x < GLYPH_W; x++) {
                        // A cell is lit when its center lies within half a cell of the segment.
                        // The 1e-9 slack keeps centers at exactly 0.5, such as both sides of a
                        // stroke on a half coordinate.
                        if (dist(x, y, ax, ay, bx, by) <= 0.5 + 1e-9) seg[y][x] = true;
                    }
                }
                // Fill purely diagonal steps so each segment stays edge-connected
                for (int y = 0; y + 1 < GLYPH_H; y++) {
                    for (int x = 0; x < GLYPH_W; x++) {
                        if (!seg[y][x]) continue;
                        for (int dx = -1; dx <= 1; dx += 2) {
                            int x2 = x + dx;
                            // Only the lower cell (y+1,x) is filled, never (y,x±1). The check runs
                            // on seg before merging into m, so cells lit by other segments don't
                            // suppress it.
                            if (x2 >= 0 && x2 < GLYPH_W && seg[y + 1][x2] && !seg[y][x2] && !seg[y + 1][x]) {
                                seg[y + 1][x] = true;
                            }
                        }
                    }
                }
                for (int y = 0; y < GLYPH_H; y++)
                    for (int x = 0; x < GLYPH_W; x++) if (seg[y][x]) m[y][x] = true;
            }
        }
        return m;
    }

    private static double dist(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, l = dx * dx + dy * dy;
        // Clamping the projection to [0,1] measures distance to the segment, not the infinite
        // line. A zero-length segment falls back to distance from its start point.
        double t = l == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / l));
        return Math.hypot(ax + t * dx - px, ay + t * dy - py);
    }

    // ---- shape signature: a rune must keep its strokes and holes ----
    // The 2x2 blob count is checked downward only: wobble may remove blobs
    // but never add them.

    /** Connected groups of cells equal to value; 8-connected if diagonal, else 4-connected. */
    private static int regions(boolean[][] g, boolean value, boolean diagonal, boolean unused) {
        int h = g.length, w = g[0].length, count = 0;
        boolean[][] seen = new boolean[h][w];
        // A cell is marked seen when pushed, so it is pushed at most once and two ints per cell
        // bound the stack.
        int[] stack = new int[h * w * 2];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (seen[y][x] || g[y][x] != value) continue;
            count++;
            int sp = 0;
            stack[sp++] = y; stack[sp++] = x; seen[y][x] = true;
            while (sp > 0) {
                // Cells are pushed y then x, so they pop x first.
                int cx = stack[--sp], cy = stack[--sp];
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        if (!diagonal && dx != 0 && dy != 0) continue;
                        int ny = cy + dy, nx = cx + dx;
                        if (ny < 0 || nx < 0 || ny >= h || nx >= w || seen[ny][nx] || g[ny][nx] != value) continue;
                        seen[ny][nx] = true; stack[sp++] = ny; stack[sp++] = nx;
                    }
            }
        }
        return count;
    }

    /** {strokes, enclosed holes, 2x2 blobs} of a glyph bitmap. */
    static int[] shape(boolean[][] g) {
        int h = g.length, w = g[0].length;
        int strokes = regions(g, true, true, false);
        // A one-cell border of set background joins every edge-touching background cell into one
        // outer region. Subtracting that region below leaves only enclosed holes.
        boolean[][] bg = new boolean[h + 2][w + 2];
        for (int y = 0; y < h + 2; y++) for (int x = 0; x < w + 2; x++)
            bg[y][x] = y == 0 || x == 0 || y == h + 1 || x == w + 1 || !g[y - 1][x - 1];
        // Background is 4-connected against 8-connected strokes, so a hole bounded only by
        // diagonal steps still counts as enclosed.
        int holes = regions(bg, true, false, false) - 1;
        int blobs = 0; // 2x2 fully set: two strokes welded together
        // Windows overlap, so a solid 3x2 block counts as two blobs.
        for (int y = 0; y + 1 < h; y++) for (int x = 0; x + 1 < w; x++)
            if (g[y][x] && g[y + 1][x] && g[y][x + 1] && g[y + 1][x + 1]) blobs++;
        return new int[]{strokes, holes, blobs};
    }

    /** Same strokes and holes as the straight glyph, and no more 2x2 blobs. */
    static boolean keepsShape(boolean[][] wobbled, boolean[][] straight) {
        int[] a = shape(wobbled), b = shape(straight);
        // The reference is the hand-drawn bitmap, not a rasterization of STROKES.
        return a[0] == b[0] && a[1] == b[1] && a[2] <= b[2];
    }

    /** Wobbled rune that keeps the straight model's shape; falls back to it untouched. */
    static boolean[][] glyph(String rune, long seed) {
        boolean[][] straight = straight(rune);
        // Each attempt uses a spread-out seed. If all three change the shape, the unwobbled bitmap
        // is returned, so the result always keeps the rune's strokes and holes.
        for (int attempt = 0; attempt < 3; attempt++) {
            boolean[][] w = wobbled(rune, WOBBLE, seed + attempt * 7146057691288625177L);
            if (keepsShape(w, straight)) return w;
        }
        return straight;
    }

    // ---- burning runes and rings into a trunk ----

    static final int GLYPH_W = 7;
    static final int GLYPH_H = 11;

    /** Rune bitmaps as 11 text rows of '#'/'.', 7 wide. */
    private static final String[] BITMAPS = {
            "#..#...|#.##...|###..#.|##..##.|#..##..|#.##...|###....|##.....|#......|#......|#......",
            "#......|###....|#.##...|#..##..|#...##.|#....#.|#....#.|#....#.|#....#.|#....#.|#....#.",
            ".#.....|.#.....|.#.....|.##....|.###...|.#.##..|.#.##..|.###...|.##....|.#.....|.#.....",
            ".#.....|.##....|.###...|.#.##..|.#..##.|.##....|.###...|.#.##..|.#..##.|.#.....|.#.....",
            ".#.....|.##....|.###...|.#.##..|.#.##..|.###...|.##....|.##....|.###...|.#.##..|.#..##.",
            ".......|.....#.|....##.|...##..|..##...|.##....|.##....|..##...|...##..|....##.|.......",
            ".......|.......|#.....#|##...##|.##.##.|..###..|..###..|.##.##.|##...##|.......|.......",
            ".#.....|.##....|.###...|.#.##..|.#.##..|.###...|.##....|.#.....|.#.....|.#.....|.#.....",
            "#....#.|#....#.|#....#.|#....#.|###..#.|#.##.#.|#..###.|#...##.|#....#.|#....#.|#....#.",
            "...#...|...#...|...#...|.#.#...|.###...|..##...|...##..|...###.|...#...|...#...|...#...",
            "...#...|...#...|...#...|...#...|...#...|...#...|...#...|...#...|...#...|...#...|...#...",
            ".......|..#....|.##....|##.....|##.....|.##.#..|....##.|.....##|.....##|....##.|.......",
            "...#...|...##..|...###.|...#.##|...#...|...#...|...#...|#..#...|##.#...|.###...|..##...",
            "#......|##...#.|###.##.|#.###..|#......|#......|#......|#..#...|#.###..|###.##.|##.....",
            "...#...|#..#..#|##.#.##|.#####.|..###..|...#...|...#...|...#...|...#...|...#...|...#...",
            "....#..|...##..|..##...|.##....|.##....|..##...|...##..|....##.|....##.|...##..|..##...",
            "...#...|..###..|.#####.|##.#.##|...#...|...#...|...#...|...#...|...#...|...#...|...#...",
            ".#.....|.##....|.####..|.#.##..|.###...|.##....|.##....|.####..|.#.##..|.###...|.##....",
            "#.....#|##...##|###.###|#.###.#|#.....#|#.....#|#.....#|#.....#|#.....#|#.....#|#.....#",
            "#.....#|##...##|###.###|#.###.#|#.###.#|###.###|##...##|#.....#|#.....#|#.....#|#.....#",
            ".#.....|.##....|.###...|.#.##..|.#..##.|.#.....|.#.....|.#.....|.#.....|.#.....|.#.....",
            ".......|.......|...#...|..###..|.##.##.|##...##|##...##|.##.##.|..###..|.......|.......",
            "#.....#|##...##|##...##|###.###|#.#.#.#|#.###.#|#.###.#|#.#.#.#|###.###|##...##|##...##",
            "...#...|..###..|.##.##.|##...##|##...##|.##.##.|..###..|..###..|.##.##.|##...##|#.....#",
    };

    static boolean[][] straight(String rune) {
        // The bar is escaped because split takes a regular expression. Each entry must hold 11
        // rows of 7 characters and be listed in NAMES order.
        String[] rows = BITMAPS[index(rune)].split("\\|");
        boolean[][] g = new boolean[GLYPH_H][GLYPH_W];
        for (int r = 0; r < GLYPH_H; r++)
            for (int c = 0; c < GLYPH_W; c++) g[r][c] = rows[r].charAt(c) == '#';
        return g;
    }

    enum RingStyle {
        /** Four rows: a dense, noisy core and sparse outer rows. */
        ROUGH,
        /** Three rows, the middle one in a different material. */
        PLAIN,
        /** Three rows with a zigzag line running through them. */
        ZIGZAG;

        String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Returns null for an unknown or null id.
         */
        static RingStyle of(String id) {
            for (RingStyle s : values()) if (s.id().equalsIgnoreCase(id)) return s;
            return null;
        }
    }

    /** What to burn: up to four panel runes, optional rings and veins, and the first panel's facing angle. */
    record Burn(List<String> runes, boolean rings, RingStyle ringStyle, boolean veins, double facing) {}

    /** Burns the runes and rings into the trunk; returns the number of changed voxels. */
    static int burn(MasterShape t, Burn burn, Random random) {
        int changed = 0;
        // Without runes nothing is burned, rings included.
        if (burn.runes().isEmpty()) return 0;
        int bottom = Math.max(1, t.runeBottom);
        // Clamped to spineTop so the spine arrays are read inside the trunk.
        int mid = Math.min(t.spineTop, bottom + 5); // panel center taken a few rows above the bottom
        double cx = t.spineX[Math.max(0, mid)], cz = t.spineZ[Math.max(0, mid)];
        double cr = t.spineR[Math.max(0, mid)];
        for (int k = 0; k < burn.runes().size() && k < 4; k++) {
            double a = burn.facing() + k * Math.PI / 2; // panels a quarter turn apart
            // Rounding snaps each axis of the normal to -1, 0 or 1. A facing of π/4 gives (1, 1),
            // a diagonal normal.
            int nx = (int) Math.round(Math.cos(a));
            int nz = (int) Math.round(Math.sin(a));
            // Each panel gets its own seed, so two identical runes wobble differently.
            boolean[][] g = glyph(burn.runes().get(k), t.seed + k * 7919L);
            changed += panel(t, g, bottom, cx, cz, cr, nx, nz, burn.veins(), random);
        }
        if (burn.rings()) {
            // Each ring leaves one free row beside the glyph rows bottom..bottom+10. The lower
            // ring starts at bottom-2 going down, the upper at bottom+12 going up.
            changed += ring(t, bottom - 2, -1, burn.ringStyle(), random);
            changed += ring(t, bottom + GLYPH_H + 1, 1, burn.ringStyle(), random);
        }
        return changed;
    }

    /**
     * Burns one glyph into the bark facing (nx, nz): the strokes themselves and
     * a noisy fringe that thins out with distance from them.
     */
    private static int panel(MasterShape t, boolean[][] g, int bottom, double cx, double cz, double cr,
                             int nx, int nz, boolean veins, Random random) {
        int gh = g.length, gw = g[0].length, changed = 0;
        // The normal is turned a quarter: facing (1,0) gives lateral (0,-1).
        int rx = nz, rz = -nx; // lateral along the panel
        List<int[]> feet = new ArrayList<>(); // bark voxels at each stroke bottom, for veins
        // Flattening first means every surface scan below sees the built-out panel face.
        flatten(t, gh, gw, bottom, cx, cz, cr, nx, nz, rx, rz);
        for (int row = -4; row < gh + 4; row++) {
            for (int col = -4; col < gw + 4; col++) {
                boolean stroke = row >= 0 && col >= 0 && row < gh && col < gw && g[row][col];
                double d = 99;
                if (!stroke) for (int r = 0; r < gh; r++) for (int c = 0; c < gw; c++)
                    if (g[r][c]) d = Math.min(d, Math.hypot(r - row, c - col));
                // The salt nx*3+nz differs for each of the nine normals (-4..4), so panels with
                // different facings get different fringes.
                double u = t.hash(col, row, nx * 3 + nz, 150);
                // Strokes get FROG. The fringe thins by distance: within 1.5 cells it takes TERRA
                // unless u ≥ 0.95; within 2.3, CHAR1 or CHAR2; within 3.3, only CHAR1. Cells farther out
                // are left untouched.
                byte m = stroke ? MasterGrid.FROG
                        : d <= 1.5 && u < 0.95 ? MasterGrid.TERRA
                        : d <= 2.3 && u < 0.65 ? (u < 0.5 ? MasterGrid.CHAR1 : MasterGrid.CHAR2)
                        : d <= 3.3 && u < 0.20 ? MasterGrid.CHAR1
                        : MasterGrid.EMPTY;
                if (m == 0) continue;
                double lateral = col - (gw - 1) / 2.0;
                // Bitmap row 0 is the top: it lands at bottom+10, and the last row at bottom.
                int y = bottom + (gh - 1 - row);
                int[] p = surface(t, cx + rx * lateral, cz + rz * lateral, y, nx, nz, cr + 6);
                if (p == null) continue;
                t.set(p[0], p[1], p[2], m);
                changed++;
                clearInFront(t, p, nx, nz);
                // A stroke's lowest row in the lower half is a vein anchor point
                if (stroke && row >= gh * 0.55 && (row + 1 >= gh || !g[row + 1][col])) {
                    // Lateral is stored doubled as an int so a half-cell center survives; veins
                    // halves it back. With width 7, lateral runs -3..3 and is stored as -6..6.
                    // Since 0.55*11 is 6.05, only rows 7 to 10 qualify.
                    feet.add(new int[]{p[0], p[1], p[2], (int) Math.round(lateral * 2)});
                }
            }
        }
        if (veins && !feet.isEmpty()) {
            changed += veins(t, feet, cx, cz, cr, nx, nz, rx, rz, random);
        }
        return changed;
    }

    /**
     * Builds the panel area out with wood so that shallow cells reach a common
     * depth, filling only air, leaves and carpet voxels.
     */
    private static void flatten(MasterShape t, int gh, int gw, int bottom, double cx, double cz,
                                double cr, int nx, int nz, int rx, int rz) {
        List<int[]> cells = new ArrayList<>();
        List<Integer> depths = new ArrayList<>();
        // Flattening covers three cells around the glyph; the fringe reaches four.
        for (int row = -3; row < gh + 3; row++) for (int col = -3; col < gw + 3; col++) {
            double lateral = col - (gw - 1) / 2.0;
            int y = bottom + (gh - 1 - row);
            int[] p = surface(t, cx + rx * lateral, cz + rz * lateral, y, nx, nz, cr + 6);
            if (p == null) continue;
            int depth = (int) Math.round((p[0] - cx) * nx + (p[2] - cz) * nz);
            cells.add(p);
            depths.add(depth);
        }
        if (cells.isEmpty()) return;
        List<Integer> sorted = new ArrayList<>(depths);
        sorted.sort(null);
        // With 100 depths, index 75 is taken and then one is subtracted. Cells shallower than
        // target are built out to exactly target; deeper ones are untouched.
        int target = sorted.get((int) (sorted.size() * 0.75)) - 1; // one below the 75th percentile
        for (int i = 0; i < cells.size(); i++) {
            int[] p = cells.get(i);
            // Filling goes outward from the surface voxel and stops at the first voxel that is not
            // air, leaves or carpet.
            for (int s = 1; depths.get(i) + s * (nx * nx + nz * nz) <= target; s++) {
                int x = p[0] + nx * s, z = p[2] + nz * s;
                byte b = t.at(x, p[1], z);
                if (b != MasterGrid.EMPTY && !MasterGrid.leafy(b) && b != MasterGrid.CARPET) break;
                t.set(x, p[1], z, MasterGrid.BARK);
            }
        }
    }

    /** First wood or decoration voxel, scanning from outside inward along (nx, nz). */
    private static int[] surface(MasterShape t, double px, double pz, int y, int nx, int nz, double reach) {
        if (y < 0 || y >= t.height) return null;
        // The scan runs from reach in front of the center through to the far side, one cell per
        // step, so the first hit is the front face. Returns null when y is off the grid or nothing
        // is hit.
        for (double s = reach; s > -reach; s -= 1.0) {
            int x = (int) Math.round(px + nx * s), z = (int) Math.round(pz + nz * s);
            byte b = t.at(x, y, z);
            if (MasterGrid.wood(b) || MasterGrid.decoration(b)) return new int[]{x, y, z};
        }
        return null;
    }

    /** Clears leaves and carpet voxels up to three cells in front of p. */
    private static void clearInFront(MasterShape t, int[] p, int nx, int nz) {
        for (int s = 1; s <= 3; s++) {
            int x = p[0] + nx * s, z = p[2] + nz * s;
            byte b = t.at(x, p[1], z);
            if (MasterGrid.leafy(b) || b == MasterGrid.CARPET) t.set(x, p[1], z, MasterGrid.EMPTY);
        }
    }

    /**
     * Traces three veins from the base of the trunk up to stroke feet of the
     * panel (leftmost, middle and rightmost), each with side cells, plus a side
     * spur on longer veins.
     */
    private static int veins(MasterShape t, List<int[]> feet, double cx, double cz, double cr,
                             int nx, int nz, int rx, int rz, Random random) {
        // Feet are sorted by lateral. With one or two feet the ends repeat, so several veins share
        // a target.
        feet.sort(Comparator.comparingInt(f -> f[3]));
        int[][] ends = {feet.getFirst(), feet.get(feet.size() / 2), feet.getLast()};
        double[] starts = {-16.0, 3.0, 19.0}; // lateral start offsets at the base
        int changed = 0;
        for (int k = 0; k < 3; k++) {
            int[] f = ends[k];
            double lat0 = starts[k], latF = f[3] / 2.0, drift = 0;
            // Trace the vein upward in quarter-voxel steps, skipping repeated cells
            List<int[]> path = new ArrayList<>();
            for (double y = 1; y < f[1]; y += 0.25) {
                double tt = (y - 1) / Math.max(1, f[1] - 1);
                // Smoothstep 3t²−2t³ eases the lateral move: at tt = 0.5 the vein is halfway
                // across, and it is flat at both ends.
                double s = tt * tt * (3 - 2 * tt);
                // This is a damped random walk. Its effect is scaled by (1 - tt), so the vein
                // meets its foot exactly.
                drift = (drift + (random.nextDouble() - 0.5) * 0.6) * 0.9;
                double lat = lat0 + (latF - lat0) * s + drift * (1 - tt);
                int[] p = surface(t, cx + rx * lat, cz + rz * lat, (int) Math.round(y), nx, nz, cr + 30);
                // Only consecutive repeats are dropped; quarter steps can hit one voxel up to four
                // times.
                if (p != null && (path.isEmpty() || !Arrays.equals(path.getLast(), p))) path.add(p);
            }
            // 1. Core, with a cell on each side so diagonal steps can't gap
            for (int i = 0; i < path.size(); i++) {
                double fr = (double) i / Math.max(1, path.size() - 1);
                int[] p = path.get(i);
                // The first 15% of the path gets CHAR1, the next 15% gets TERRA, and the rest FROG,
                // brightening toward the panel.
                byte core = fr > 0.3 ? MasterGrid.FROG
                        : fr > 0.15 ? MasterGrid.TERRA : MasterGrid.CHAR1;
                // A cell already at 11 is left and not counted, so a vein never dims a stroke.
                if (t.at(p[0], p[1], p[2]) != MasterGrid.FROG) {
                    t.set(p[0], p[1], p[2], core);
                    changed++;
                }
                clearInFront(t, p, nx, nz);
                for (int side = -1; side <= 1; side += 2) {
                    int[] q = surface(t, p[0] + rx * side - nx * 0.0, p[2] + rz * side, p[1], nx, nz, cr + 30);
                    if (q != null && MasterGrid.wood(t.at(q[0], q[1], q[2]))) {
                        t.set(q[0], q[1], q[2], fr > 0.3 ? MasterGrid.TERRA : MasterGrid.CHAR1);
                        changed++;
                    }
                }
            }
            // 2. Side spur off the middle part of longer veins
            if (path.size() > 12) {
                // The spur starts between a third and about five sixths of the way along the path.
                int[] p = path.get(path.size() / 3 + random.nextInt(Math.max(1, path.size() / 2)));
                int side = random.nextBoolean() ? 1 : -1;
                // Spurs run 8 to 14 steps, rising one row every two steps.
                int len = 4 * 2 + random.nextInt(7);
                for (int s = 1; s <= len; s++) {
                    int[] q = surface(t, p[0] + rx * side * s, p[2] + rz * side * s, p[1] + s / 2, nx, nz, cr + 30);
                    if (q != null && MasterGrid.wood(t.at(q[0], q[1], q[2]))) {
                        t.set(q[0], q[1], q[2], s < len * 0.5 ? MasterGrid.FROG
                                : s < len * 0.8 ? MasterGrid.TERRA : MasterGrid.CHAR1);
                        changed++;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Burns a ring of rows around the trunk, starting at y and stepping in
     * direction dir, onto the outermost wood of each row.
     */
    private static int ring(MasterShape t, int y, int dir, RingStyle style, Random random) {
        int changed = 0;
        int rows = style == RingStyle.ROUGH ? 4 : 3;
        for (int k = 0; k < rows; k++) {
            int yy = y + dir * k;
            if (yy < 1 || yy >= t.height || yy > t.spineTop) continue;
            double cx = t.spineX[yy], cz = t.spineZ[yy];
            double cr = t.spineR[yy] * 1.25 + 4;
            // This gives about two samples per unit of circumference at reach: spineR 4 gives cr 9
            // and ceil(113.1) = 114 samples.
            int steps = (int) Math.ceil(cr * Math.PI * 4);
            int[] last = null;
            for (int s = 0; s < steps; s++) {
                double a = s * Math.PI * 2 / steps;
                int[] p = outermost(t, cx, cz, yy, a, cr);
                // Only consecutive duplicates are skipped.
                if (p == null || Arrays.equals(p, last)) continue;
                last = p;
                byte cur = t.at(p[0], p[1], p[2]);
                // Decoration stops the ray but is not overwritten, so cells burned earlier keep
                // their value.
                if (!MasterGrid.wood(cur)) continue;
                // The arc is measured at the trunk radius: spineR 4 at a = π gives arc 13.
                int arc = (int) Math.round(a * t.spineR[yy]); // position along the ring
                double nx = Math.cos(a), nz = Math.sin(a);
                double u = t.hash(p[0], yy, p[2], 151);
                byte m;
                switch (style) {
                    case ROUGH -> {
                        // Middle rows dense, outer rows sparse
                        boolean core = k == 1 || k == 2;
                        m = core
                                ? (u < 0.06 ? MasterGrid.FROG : u < 0.72 ? MasterGrid.TERRA : u < 0.90 ? MasterGrid.CHAR1 : MasterGrid.CHAR2)
                                : (u < 0.12 ? MasterGrid.TERRA : u < 0.38 ? MasterGrid.CHAR1
                                    : u < 0.45 ? MasterGrid.CHAR2 : MasterGrid.EMPTY);
                    }
                    case PLAIN -> m = k == 1 ? MasterGrid.FROG : MasterGrid.TERRA;
                    case ZIGZAG -> {
                        // The pattern 0,1,2,1 repeats every four arc units, so the FROG cell climbs
                        // and falls across the rows. k counts away from y in direction dir.
                        int zigzagRow = new int[]{0, 1, 2, 1}[Math.floorMod(arc, 4)];
                        m = zigzagRow == k ? MasterGrid.FROG : MasterGrid.TERRA;
                    }
                    default -> throw new MatchException(null, null);
                }
                if (m == 0) continue;
                t.set(p[0], p[1], p[2], m);
                changed++;
                clearInFront(t, p, (int) Math.signum(Math.round(nx)), (int) Math.signum(Math.round(nz)));
            }
        }
        return changed;
    }

    /** Outermost wood or decoration voxel along a ray from the column center, or null. */
    private static int[] outermost(MasterShape t, double cx, double cz, int y, double a, double reach) {
        // Steps move inward by half a cell and stop before the center.
        for (double s = reach; s > 0; s -= 0.5) {
            int x = (int) Math.round(cx + Math.cos(a) * s);
            int z = (int) Math.round(cz + Math.sin(a) * s);
            byte b = t.at(x, y, z);
            if (MasterGrid.wood(b) || MasterGrid.decoration(b)) return new int[]{x, y, z};
        }
        return null;
    }
}
