/*
 * Builds a giant tree as a voxel grid of byte material codes and converts it into a block map for
 * placement. plan checks the inputs. The constructor sizes the grid and derives the scale factors
 * and the palette. build then runs one recipe per species. stem draws the trunk and records its
 * axis as the spine, which later steps read. roots and crown grow from that spine. crown seeds
 * Bezier limbs as skeleton nodes, colonize grows them out, and finishSkeleton turns the nodes into
 * branch tubes and leaf clusters. Passes such as barkPass, moss and drapes then rewrite or
 * decorate what is already in the grid. All randomness comes from two seeded Random streams and
 * seeded coordinate hashes, so equal arguments give an equal grid.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core.compat.ServerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.IntConsumer;

import org.bukkit.Material;

/**
 * Procedural giant trees voxelized into a grid: a recorded trunk spine, Bezier-seeded limbs
 * grown out by space colonization, roots, leaf clusters and hangings. Deterministic per seed.
 * The footprint is a 3x3, 5x5 or 10x10 square; only the 10x10 form gets roots below y = 0.
 */
final class ScaledWorldTree {

    /**
     * Cell codes stored in grid and used directly as indexes into palette, which has eight slots.
     * toMap skips EMPTY cells. wood() treats LOG, BARK and ROOT as one class, and that class wins
     * over the others in put.
     */
    static final byte EMPTY = 0;
    static final byte LOG = 1;
    static final byte BARK = 2;    // log with air or non-wood above or below
    static final byte ROOT = 3;
    static final byte LEAF = 4;
    static final byte VINE = 5;
    static final byte HANG = 6;
    static final byte CARPET = 7;

    /**
     * Root styles taken by roots and root. SURFACE fills down to the soil under low steps. FIN
     * hangs thin plank feet under every raised step. ARCH skips the end hump and turns thin or low
     * parts into ROOT.
     */
    private static final int SURFACE = 0, FIN = 1, ARCH = 2;
    private static final double TAU = Math.PI * 2;

    final TreeSpecies species;
    /**
     * width is the footprint side. The grid spans x and z from -extent to extent-1 and y from
     * -depth to height-1. depth is nonzero only for the 10-wide footprint.
     */
    final int width, height, radius, extent, depth;
    /**
     * Offset from a cell index to the cell centre, measured from the footprint centre. It is 0.5
     * for even footprints, whose centre falls between blocks, and 0 for odd ones, whose centre is
     * a block. Every distance test adds it to x and z.
     */
    private final double half;
    private final double kt;   // footprint scale: 3 -> 0.3, 5 -> 0.5, 10 -> 1.0
    private final double kd;   // detail scale for step lengths and spacings on small trees
    private final double kl;   // limb weight: slimmer on small trees
    private final double kf;   // foliage weight: slightly tighter foliage on small trees
    /**
     * Also salts hash, so noise fields differ per seed as well as per salt.
     */
    private final long seed;

    /**
     * Side of the square grid layer, twice extent.
     */
    private final int size;
    /**
     * Flat voxel array addressed through index(), holding one cell code per block.
     */
    private final byte[] grid;
    /**
     * Leaf owner tag per cell, written by putLeaf. 0 means unowned. Tags 1..120 come from limb or
     * branch numbering and fit in a byte.
     */
    private final byte[] owner;
    /**
     * random feeds every above-ground step, including the shuffle in aerialRoots. under is drawn
     * only by underground and dive.
     */
    private final Random random, under;

    /**
     * Filled by root with {x, z, angle, radius} at the first step where a root or fork dips below
     * y = 1.5, if it ever does. underground starts dives from these.
     */
    private final List<double[]> touches = new ArrayList<>();
    /**
     * End point {x, z, angle, radius} of every root and fork, also read by underground.
     */
    private final List<double[]> ends = new ArrayList<>();
    /**
     * Set by underground. From then on put drops every cell at y >= 0, so the dives cannot alter
     * the tree above ground.
     */
    private boolean belowOnly;

    /**
     * Indexed by cell code. Slot 0 stays null, which is never read because EMPTY cells are
     * skipped.
     */
    private final Material[] palette = new Material[8];
    /**
     * hs and rs are height/160 and radius/44, and most lengths scale with them. tr is the trunk
     * radius factor that already includes kt.
     */
    private final double hs, rs, tr;
    /**
     * Number of writes that fell outside the grid in put or putLeaf.
     */
    int clipped;
    /**
     * Chance of skipping a leaf cell in tube and cluster. finishSkeleton and conifer set it before
     * drawing their leaves.
     */
    private double leafHoles = 0.08;

    /**
     * Trunk axis centre and radius per y, written only for y0..min(y1, height-1) by a recording
     * stem. Other entries stay 0. roots, crown, burls, conifer, trunkVines and underground index
     * these arrays, so a recording stem must run first.
     */
    private double[] spineX, spineZ, spineR;
    /**
     * spineTop stays -1 until a recording stem runs. underground checks this before reading the
     * spine.
     */
    private int spineBottom, spineTop = -1;
    /**
     * Set when a recording stem starts at y = 0 on a 3- or 5-wide footprint. put then keeps a
     * one-block ring around the foot free of wood below y = 6.
     */
    private boolean hasFoot;

    /**
     * Skeleton nodes stored as parallel arrays and grown together by addNode. nt is the fraction
     * along a seeded limb or birch stem, and nr is the radius assigned in finishSkeleton.
     */
    private double[] nx = new double[4096], ny = new double[4096], nz = new double[4096];
    private double[] nt = new double[4096], nr = new double[4096];
    /**
     * npar is the parent index, or -1 for a chain start. nlimb is the limb number, used for leaf
     * ownership. nchild counts children, and colonize caps it at four.
     */
    private int[] npar = new int[4096], nlimb = new int[4096], nchild = new int[4096];
    /**
     * nseed marks Bezier-seeded and birch stem nodes, which get the extra taper. nhidden marks
     * nodes that steer growth but draw no tube.
     */
    private boolean[] nseed = new boolean[4096], nhidden = new boolean[4096];
    /**
     * Number of nodes in use. A parent always has a lower index than its children.
     */
    private int nodes;

    static final int MIN_HEIGHT = 12, MAX_HEIGHT = 192;
    static final int MIN_RADIUS = 4, MAX_RADIUS = 48;

    /**
     * Blocks to place, keyed relative to the corner of the footprint square. Throws on an
     * unsupported footprint, height or crown radius.
     */
    static Map<StructurePos, Material> plan(TreeSpecies species, int footprint, long seed, int height, int radius) {
        Objects.requireNonNull(species, "species");
        if (footprint != 3 && footprint != 5 && footprint != 10)
            throw new IllegalArgumentException("World form needs a 3x3, 5x5 or 10x10 square");
        if (height < MIN_HEIGHT || height > MAX_HEIGHT || radius < MIN_RADIUS || radius > MAX_RADIUS)
            throw new IllegalArgumentException(
                "World form height " + MIN_HEIGHT + ".." + MAX_HEIGHT + " and crown radius " + MIN_RADIUS + ".." + MAX_RADIUS);
        // build must follow the constructor. toMap throws once more than 400,000 cells are filled.
        ScaledWorldTree tree = new ScaledWorldTree(species, seed, footprint, height, radius).build();
        // The map is read-only. toMap adds width/2 to x and z, so keys run from the footprint
        // corner rather than from the grid centre.
        return Collections.unmodifiableMap(tree.toMap(new StructurePos(0, 0, 0), 400_000));
    }

    ScaledWorldTree(TreeSpecies species, long seed, int footprint, int height, int radius) {
        this.species = species;
        this.seed = seed;
        this.height = height;
        this.radius = radius;
        this.width = footprint;
        // Example: width 10 gives 0.5, while width 5 gives 0, because block 2 of 0..4 is already
        // the centre.
        this.half = footprint % 2 == 0 ? 0.5 : 0.0;
        // Example for height 160 and radius 44: rootReach is 31 and extent is max(56, 39) = 56.
        // That makes size 112, and with depth 14 the grid holds 112*112*174 = 2,182,656 cells.
        this.extent = extent(height, radius);
        this.depth = footprint == 10 ? depth(height, radius) : 0;
        this.size = extent * 2;
        // One byte per cell. The layers below ground come first, see index().
        this.grid = new byte[size * size * (height + depth)];
        this.owner = new byte[grid.length];
        // Both streams fold the species ordinal into the seed, so two species given the same seed
        // still grow differently.
        this.random = new Random(seed ^ 0x5DEECE66DL * (species.ordinal() + 1));
        this.under = new Random(seed * 0x9E3779B97F4A7C15L ^ 2685821657736338717L * (species.ordinal() + 1));
        this.hs = height / 160.0;
        this.rs = radius / 44.0;
        // One footprint scale drives limb/feature sizes: 3 small, 5 grown, 10 giant.
        this.kt = footprint / 10.0;
        // Example: footprint 5 with radius 22 gives rs = 0.5 and sqrt 0.707, inside the 0.5..1
        // clamp. Radius 4 gives sqrt 0.30, which clamps up to 0.5.
        this.kd = footprint == 10 ? 1.0 : Math.min(1.0, Math.max(0.5, Math.sqrt(rs)));
        // Example: footprint 5 gives 0.5^0.75, about 0.595, and footprint 3 gives about 0.405, so
        // limbs thin faster than the footprint shrinks.
        this.kl = footprint == 10 ? 1.0 : Math.pow(kt, 0.75);
        this.kf = footprint == 10 ? 1.0 : Math.max(0.8, kd);
        // Trunk radius scale.
        this.tr = Math.max(0.62, Math.min(1.12, 0.45 + 0.55 * Math.min(hs, rs * 1.1))) * kt;
        palette[LOG] = species.log;
        // The bark material is the log's enum name with _LOG replaced by _WOOD. Material.valueOf
        // throws IllegalArgumentException when no constant has that name.
        palette[BARK] = Material.valueOf(species.log.name().replace("_LOG", "_WOOD"));
        palette[ROOT] = species == TreeSpecies.MANGROVE ? Material.MANGROVE_ROOTS : species.log;
        // Poplar species take their leaf block from Poplar.pickLeaves with the seed. Every other
        // species uses its own leaves.
        Material poplar = Poplar.is(species) ? Poplar.pickLeaves(seed) : null;
        palette[LEAF] = poplar != null ? poplar : species.leaves;
        palette[VINE] = Material.VINE;
        // PALE_OAK asks ServerCompat for named materials, passing VINE and MOSS_CARPET as the
        // alternatives. Other species hang their own leaves and use plain moss carpet.
        palette[HANG] = species == TreeSpecies.PALE_OAK
            ? ServerCompat.material("PALE_HANGING_MOSS", Material.VINE) : species.leaves;
        palette[CARPET] = species == TreeSpecies.PALE_OAK
            ? ServerCompat.material("PALE_MOSS_CARPET", Material.MOSS_CARPET) : Material.MOSS_CARPET;
    }

    /**
     * Order inside each case matters. The recording stem comes first because burls, roots, crown
     * and conifer read the spine. aerialRoots needs the node radii set by crown. barkPass follows
     * all wood placement. moss, trunkVines and drapes inspect the finished wood and leaves. A
     * species outside the listed cases draws nothing unless Poplar.is accepts it.
     */
    ScaledWorldTree build() {
        int H = height;
        // Root reach shrinks with the footprint on small trees.
        double rr = (width == 10 ? rootReach(height, radius)
            : rootReach(height, radius) * Math.sqrt(kt));

        switch (species) {
            case OAK -> {
                // Trunk splits at 0.4 of the height; five lobes, twisted.
                int split = (int) (H * 0.4);
                // The trunk rises to split + 4, above the highest limb start at 0.46 of the
                // height, so each limb base lands on the recorded spine. It is hollow above its
                // base and leans by up to 2*hs each way.
                stem(0, 0, 0, split + 4, lean(2), lean(2), 10.0 * tr, 6.4 * tr, 5.0 * tr, 10.0 * hs + 4, 1.35, 5, 0.22, 0.32, 2.6 * hs, 1.1, true, true, 1);
                burls(9);
                roots(12, rr, 9.0 * hs + 3, 17.0 * hs + 4, 4.4 * tr, 0);
                double leaf = 4.6 * Math.sqrt(rs);
                // The dome envelope is hollow in its core and thin-shelled, so growth points and
                // leaves sit mostly on the outer crown. The 1700 attraction points are scaled down
                // in colonize for smaller crowns.
                crown(7, 4.4 * tr, 0.36, 0.46, 0.55, 0.78, 0.54, 0.66, 0.30, 0.28,
                    dome(0.44, 0.64, H - 2 - leaf * 0.7, radius - leaf * 0.3, 0.45, 0.32),
                    0.42 * H, H - 2 - leaf * 0.7, radius - leaf * 0.3, 1700, 0.06, 0.38, leaf, 0.62, 0.10);
                barkPass();
                // Moss carpet goes on upward-facing wood up to 62% of the height, wherever the
                // noise exceeds 0.7.
                moss(0.7, H * 0.62);
                // Short leaf strands hang only from columns at least 55% of the radius out.
                drapes(LEAF, 0.10, 1, 5, 0.55, false);
            }
            case SPRUCE -> {
                // Single spire with whorls of drooping branches.
                stem(0, 0, 0, H - 2, 0, 0, 9.0 * tr, 1.0, 5.6 * tr, 12.0 * hs + 4, 0.78, 9, 0.07, 0.05, 0.6 * hs, 1.5, true, true, 2);
                roots(12, rr * 0.82, 8.0 * hs + 4 * kd, 15.0 * hs + 4 * kd, 3.4 * tr, 1);
                // Builds whorls directly from the spine without a node skeleton, so no crown or
                // colonize runs for this species.
                conifer();
                barkPass();
            }
            case BIRCH -> {
                // The side stems start at base - 6, inside this main stem, so their bases merge
                // into it.
                int base = (int) (13.0 * hs + 6);
                stem(0, 0, 0, base, 0, 0, 7.0 * tr, 5.6 * tr, 3.2 * tr, 8.0 * hs + 3, 1.2, 4, 0.22, 0.2, 0.5, 0.5, true, true, 3);
                roots(9, rr * 0.78, 5.0 * hs + 3, 10.0 * hs + 3, 3.2 * tr, 0);
                // Three or four stems, spread evenly from a random phase.
                int stems = 3 + random.nextInt(2);
                double phase = random.nextDouble() * TAU;
                double[][] tops = new double[stems][];
                for (int s = 0; s < stems; s++) {
                    double a = phase + s * TAU / stems + (random.nextDouble() - 0.5) * 0.6;
                    double reachTop = radius * (0.40 + 0.10 * random.nextDouble());
                    // The first stem reaches H - 3. The others stop between 0.84 and 0.94 of the
                    // height.
                    int top = s == 0 ? H - 3 : (int) (H * (0.84 + 0.10 * random.nextDouble())) - 1;
                    double bx = Math.cos(a) * 2.6 * tr, bz = Math.sin(a) * 2.6 * tr;
                    double tx = Math.cos(a) * reachTop, tz = Math.sin(a) * reachTop;
                    // Not recorded, so the spine stays that of the main stem. Solid and without
                    // wander fade-in, since hollow and record are both false.
                    stem(bx, bz, base - 6, top, tx, tz, 3.4 * tr, 1.0, 0.0, 6, 1.10, 3, 0.08, 0.15, 1.6 * hs, 0.5, false, false, 30 + s);
                    tops[s] = new double[]{bx, bz, tx, tz, top};
                    int prev = -1;
                    // Hidden nodes every three blocks from 0.40 of the height follow the same
                    // u^1.6 axis curve as the stem, without its noise wander. colonize can then
                    // sprout twigs from each stem without drawing tubes over it.
                    for (int y = (int) (H * 0.40); y <= top; y += 3) {
                        double u = (double) (y - (base - 6)) / (top - base + 6);
                        double w = Math.pow(u, 1.6);
                        prev = addNode(bx + (tx - bx) * w, y, bz + (tz - bz) * w, prev, s, true);
                        nhidden[prev] = true;
                        nt[prev] = u;
                    }
                }
                double leaf = 3.6 * Math.sqrt(rs);
                // The crown is the union of one noisy ellipsoid per stem, each centred at 0.75 of
                // its stem's top offset and at 0.70 of the height.
                Envelope env = (x, y, z) -> {
                    for (double[] t : tops) {
                        double cx = t[2] * 0.75, cz = t[3] * 0.75, cy = H * 0.70, ry = H * 0.27, rx = radius * 0.42;
                        double d = (sq(x - cx) + sq(z - cz)) / sq(rx) + sq((y - cy) / ry);
                        if (d <= 1 + 0.4 * (noise(x * 0.08, y * 0.08, z * 0.08, 77) - 0.5)) return true;
                    }
                    return false;
                };
                // Birch skips crown and grows only from the hidden stem nodes, which colonize
                // accepts at every other index.
                colonize(env, H * 0.42, H - 2 - leaf * 0.8, radius - leaf, 1500, 0.22, 0.25);
                finishSkeleton(3.9 * tr, leaf, 0.78, 0.12, false);
                barkPass();
                drapes(LEAF, 0.14, 3, 9, 0.20, false);
            }
            case JUNGLE -> {
                // Tall single trunk, canopy starting high.
                int top = (int) (H * 0.70);
                stem(0, 0, 0, top, lean(1), lean(1), 7.6 * tr, 4.8 * tr, 6.0 * tr, 14.0 * hs + 4, 1.2, 6, 0.12, 0.08, 0.8, 0.7, true, true, 4);
                roots(11, rr, 14.0 * hs + 6, 24.0 * hs + 6, 3.6 * tr, 1);
                double leaf = 4.8 * Math.sqrt(rs);
                // yb is the envelope bottom, ym its widest level, yt its top and rad its
                // horizontal radius, already shrunk by the leaf size.
                double yb = H * 0.74, ym = H * 0.85, yt = H - 2 - leaf * 0.55, rad = radius - leaf;
                Envelope env = (x, y, z) -> {
                    double r = Math.sqrt(x * x + z * z) / rad;
                    double v = y > ym ? (y - ym) / (yt - ym) : (ym - y) / (ym - yb);
                    // The cubed horizontal term gives flatter sides than a sphere. The vertical
                    // term is scaled separately above and below ym, so the shape is asymmetric.
                    return Math.pow(r, 3.0) + v * v <= 1 + 0.35 * (noise(x * 0.07, y * 0.07, z * 0.07, 78) - 0.5);
                };
                crown(6, 3.4 * tr, 0.62, 0.70, 0.45, 0.62, 0.80, 0.87, 0.75, -0.05, env, yb, yt, rad, 1500, 0.10, 0.22, leaf, 0.55, 0.08);
                barkPass();
                moss(0.66, H * 0.70);
                // Vines then drapes run after barkPass, so both test against the final wood and
                // leaves.
                trunkVines(0.34);
                drapes(VINE, 0.20, 4, 20, 0.30, true);
            }
            case ACACIA -> {
                int split = (int) (H * 0.30);
                stem(0, 0, 0, split + 3, lean(3), lean(3), 6.6 * tr, 5.0 * tr, 3.6 * tr, 9.0 * hs + 3, 1.25, 4, 0.20, 0.5, 2.0 * hs, 0.9, true, true, 5);
                roots(10, rr * 0.9, 6.0 * hs + 3, 12.0 * hs + 3, 3.6 * tr, 0);
                double leaf = 4.4 * Math.sqrt(rs);
                double yt = H - 2 - leaf * 0.40, rad = radius - leaf, offA = random.nextDouble() * TAU;
                // A flat-topped disc whose floor rises toward its rim, plus a second lower layer
                // offset at angle offA and centred at 0.74 of the height.
                Envelope env = (x, y, z) -> {
                    double r = Math.sqrt(x * x + z * z) / rad;
                    double n = noise(x * 0.06, 0, z * 0.06, 79) - 0.5;
                    double bottom = yt - (11 + 8 * (1 - r * r)) * hs - 3;
                    if (r <= 1 + 0.3 * n && y <= yt - r * r * 3 * hs && y >= bottom) return true;
                    double lx = x - Math.cos(offA) * rad * 0.35, lz = z - Math.sin(offA) * rad * 0.35, r2 = Math.sqrt(lx * lx + lz * lz) / (rad * 0.5);
                    double ly = H * 0.74;
                    return r2 <= 1 + 0.3 * n && Math.abs(y - ly + r2 * r2 * 2) <= 5 * hs + 1;
                };
                // trop 0 adds no vertical bias. droop -0.15 lifts the second control point, so
                // limbs rise to their tips.
                crown(7, 3.4 * tr, 0.24, 0.32, 0.45, 0.70, 0.74, 0.86, 0.05, -0.15, env, H * 0.66, yt, rad, 1900, 0.0, 0.34, leaf, 0.48, 0.10);
                barkPass();
                drapes(LEAF, 0.05, 1, 3, 0.7, false);
            }
            case DARK_OAK -> {
                int split = (int) (H * 0.38);
                // Same layout as oak, with a squarer-sided superDome envelope.
                stem(0, 0, 0, split + 4, lean(1.5), lean(1.5), 10.0 * tr, 6.4 * tr, 4.4 * tr, 10.0 * hs + 4, 1.3, 7, 0.22, 0.45, 1.6 * hs, 1.2, true, true, 6);
                burls(6);
                roots(12, rr, 8.0 * hs + 3, 15.0 * hs + 4, 4.0 * tr, 0);
                double leaf = 4.8 * Math.sqrt(rs);
                crown(8, 3.9 * tr, 0.30, 0.40, 0.50, 0.70, 0.48, 0.60, 0.25, 0.12,
                    superDome(0.44, 0.62, H - 2 - leaf * 0.7, radius - leaf * 0.3, 0.40, 0.30), H * 0.42, H - 2 - leaf * 0.7, radius - leaf * 0.3, 1900, 0.02, 0.30, leaf, 0.60, 0.09);
                // Runs after crown because it picks nodes by their finished radius.
                aerialRoots(14, false);
                barkPass();
                moss(0.66, H * 0.66);
                trunkVines(0.20);
                drapes(VINE, 0.14, 3, 14, 0.45, true);
            }
            case MANGROVE -> {
                // Trunk lifted on splayed stilt roots.
                int lift = (int) (H * 0.16) + 2, split = (int) (H * 0.45);
                stem(0, 0, lift, split, lean(2), lean(2), 6.6 * tr, 4.6 * tr, 1.6 * tr, 6.0, 1.3, 5, 0.15, 0.3, 2.0 * hs, 0.9, true, true, 7);
                // Two arched root sets. roots clamps start heights to spineBottom, so the second
                // set's lift - 2 rises to lift.
                roots(18, rr, lift + 2, lift + 14.0 * hs + 4, 3.0 * tr, 2);
                roots(12, rr * 0.6, lift - 2, lift + 6.0 * hs + 2, 2.4 * tr, 2);
                double leaf = 4.2 * Math.sqrt(rs);
                crown(7, 3.3 * tr, 0.38, 0.46, 0.45, 0.62, 0.60, 0.74, 0.40, 0.12,
                    dome(0.50, 0.68, H - 2 - leaf * 0.7, radius * 0.94 - leaf, 0.40, 0.30), H * 0.48, H - 2 - leaf * 0.7, radius * 0.94 - leaf, 1550, 0.04, 0.30, leaf, 0.62, 0.09);
                // Mangrove aerial roots turn into ROOT blocks near the ground or where thin.
                aerialRoots(9, true);
                barkPass();
                moss(0.68, H * 0.60);
                drapes(LEAF, 0.08, 1, 4, 0.5, false);
            }
            case CHERRY -> {
                // Low, wide spreading crown.
                int split = (int) (H * 0.30);
                stem(0, 0, 0, split + 4, lean(6), lean(6), 9.4 * tr, 6.4 * tr, 4.4 * tr, 10.0 * hs + 4, 1.3, 4, 0.25, 0.75, 4.0 * hs, 1.3, true, true, 8);
                burls(10);
                roots(11, rr, 8.0 * hs + 3, 15.0 * hs + 4, 4.0 * tr, 0);
                double leaf = 4.6 * Math.sqrt(rs);
                // trop -0.12 bends every colonization step downward, which spreads the crown wide
                // and low.
                crown(7, 4.6 * tr, 0.27, 0.34, 0.62, 0.84, 0.44, 0.56, 0.15, 0.42,
                    dome(0.42, 0.58, H - 2 - leaf * 0.6, radius - leaf * 0.3, 0.45, 0.35), H * 0.38, H - 2 - leaf * 0.6, radius - leaf * 0.3, 1750, -0.12, 0.40, leaf, 0.56, 0.06);
                barkPass();
                drapes(LEAF, 0.22, 3, 12, 0.3, false);
            }
            case PALE_OAK -> {
                // Oak-like shape with hanging moss.
                int split = (int) (H * 0.40);
                stem(0, 0, 0, split + 4, lean(3), lean(3), 9.4 * tr, 6.0 * tr, 4.0 * tr, 10.0 * hs + 4, 1.3, 5, 0.30, 1.10, 4.5 * hs, 1.4, true, true, 9);
                burls(15);
                roots(12, rr, 9.0 * hs + 3, 16.0 * hs + 4, 3.8 * tr, 0);
                double leaf = 3.9 * Math.sqrt(rs);
                crown(7, 3.6 * tr, 0.32, 0.44, 0.40, 0.66, 0.50, 0.72, 0.40, 0.22,
                    dome(0.40, 0.62, H - 2 - leaf * 0.7, radius - leaf, 0.70, 0.25), H * 0.38, H - 2 - leaf * 0.7, radius - leaf, 1250, 0.0, 0.62, leaf, 0.62, 0.18);
                barkPass();
                moss(0.64, H * 0.60);
                // edgeFrom 0 lets moss hang from any leaf column, with no minimum distance from
                // the trunk.
                drapes(HANG, 0.28, 2, 9, 0.0, false);
            }
            default -> {
                // Any species Poplar.is rejects is left with an empty grid and never reaches
                // underground with a spine.
                if (Poplar.is(species)) poplar(rr);
            }
        }

        // Runs last, because it sets belowOnly and reads the touches and ends that the roots
        // recorded.
        if (width == 10) underground();
        return this;
    }

    // --- styles with bespoke envelopes ---------------------------------------

    private void poplar(double rr) {
        // A narrow spindle crown on a tall trunk reaching 0.90 of the height.
        int H = height;
        stem(0, 0, 0, (int) (H * 0.90), lean(0.6), lean(0.6), 6.2 * tr, 2.2 * tr, 3.0 * tr, 8.0 * hs + 3, 0.85, 5, 0.10, 0.05, 0.5 * hs, 0.6, true, true, 11);
        roots(9, rr * 0.7, 5.0 * hs + 3, 10.0 * hs + 3, 3.0 * tr, 0);
        double leaf = 3.2 * Math.sqrt(rs);
        // yb starts low at 0.14 of the height, and rad is at least 4 so a small radius still
        // leaves a crown.
        double yb = H * 0.14, yt = H - 2 - leaf * 0.4, rad = Math.max(4, radius * 0.45);
        Envelope env = (x, y, z) -> {
            double u = (y - yb) / (yt - yb);
            if (u < 0 || u > 1) return false;
            // The profile sin(pi * u^0.62) peaks where u^0.62 = 0.5, about u = 0.33. The crown is
            // therefore widest a third of the way up, and the (1 - 0.2u) factor narrows the top
            // further.
            double w = rad * Math.sin(Math.PI * Math.pow(u, 0.62)) * (1 - 0.2 * u);
            return Math.sqrt(x * x + z * z) <= w * (1 + 0.3 * (noise(x * 0.09, y * 0.09, z * 0.09, 81) - 0.5));
        };
        // trop 0.35 biases growth upward. A high startHi lets limbs leave the trunk anywhere from
        // 0.16 to 0.78 of the height.
        crown(9, 2.2 * tr, 0.16, 0.78, 0.25, 0.40, 0.86, 0.96, 0.95, -0.10, env, yb, yt, rad, 1300, 0.35, 0.12, leaf, 0.75, 0.06);
        barkPass();
    }

    // --- shapes ---------------------------------------------------------------

    private double lean(double amount) {
        return (random.nextDouble() * 2 - 1) * amount * hs;
    }

    /**
     * Vertical distance is scaled by m - b below the widest level m and by yt - m above it. Points
     * count as inside only between q = shell + n and q = 1 + n, so the envelope is a noisy shell.
     */
    private Envelope dome(double yb, double ym, double yt, double rad, double lump, double shell) {
        double b = yb * height, m = ym * height;
        return (x, y, z) -> {
            double v = y > m ? (y - m) / (yt - m) : (m - y) / (m - b);
            double q = (x * x + z * z) / (rad * rad) + v * v;
            double n = lump * (noise(x * 0.07, y * 0.07, z * 0.07, 80) - 0.5);
            // Example: a point on the axis just under m has horizontal ratio 0, below 0.30 + n, so
            // it is rejected.
            if (y < m && (x * x + z * z) / (rad * rad) < 0.30 + n) return false; // hollow core
            return q <= 1 + n && q >= shell + n;
        };
    }

    /**
     * Like dome, but the horizontal term is raised to the power 1.6, which widens the sides before
     * the boundary is reached.
     */
    private Envelope superDome(double yb, double ym, double yt, double rad, double lump, double shell) {
        double b = yb * height, m = ym * height;
        return (x, y, z) -> {
            double v = y > m ? (y - m) / (yt - m) : (m - y) / (m - b);
            double q = Math.pow((x * x + z * z) / (rad * rad), 1.6) + v * v;
            double n = lump * (noise(x * 0.07, y * 0.07, z * 0.07, 81) - 0.5);
            if (y < m && (x * x + z * z) / (rad * rad) < 0.30 + n) return false;
            return q <= 1 + n && q >= shell + n;
        };
    }

    /**
     * Trunk from y0 to y1: the axis curves from (bx, bz) toward (tx, tz) with noise wander, the
     * radius tapers from r0 to r1 with a flared base, the cross-section is lobed and twisted,
     * carved by fissure grooves, and optionally hollow. With record set the axis is stored as
     * the spine; non-giant trees starting at y = 0 get a solid square foot in the footprint.
     */
    private void stem(double bx, double bz, int y0, int y1, double tx, double tz, double r0, double r1, double flare, double flareLen, double taper, int lobes, double lobeAmp, double twist, double gnarl, double fissure, boolean hollow, boolean record, int salt) {
        // Each recording call allocates fresh spine arrays, so the last recording stem defines the
        // spine.
        if (record) {
            spineX = new double[height];
            spineZ = new double[height];
            spineR = new double[height];
            spineBottom = y0;
            spineTop = Math.min(y1, height - 1);
        }
        // Only a recording stem that starts on the ground of a 3- or 5-wide tree marks the foot.
        if (record && width != 10 && y0 == 0) hasFoot = true;
        double theta0 = random.nextDouble() * TAU;
        // Keeps u finite when y1 equals y0.
        int span = Math.max(1, y1 - y0);
        int fissures = 11 + random.nextInt(5);
        for (int y = y0; y <= y1 && y < height; y++) {
            double u = (double) (y - y0) / span;
            double w = Math.pow(u, 1.6);
            // Wander ramps from 0 at the base to full strength a third of the way up, so the foot
            // stays centred.
            double g = Math.min(1.0, u * 3); // wander fades in above the base
            double cx = bx + (tx - bx) * w + gnarl * (noise(y * 0.035, 0, 0, salt) - 0.5) * 2 * g;
            double cz = bz + (tz - bz) * w + gnarl * (noise(0, y * 0.035, 0, salt + 1) - 0.5) * 2 * g;
            // At the base rt = r0 + 0.6*flare. Example: oak with tr 1 gives 10 + 0.6*5 = 13. The
            // flare term shrinks by a factor of e every flareLen blocks.
            double rt = r1 + (r0 - r1) * Math.pow(1 - u, taper) + flare * 0.6 * Math.exp(-(y - y0) / flareLen);
            if (record) {
                spineX[y] = cx;
                spineZ[y] = cz;
                spineR[y] = rt;
            }
            // The lobe orientation rotates by twist full turns over the span, plus a slow noise
            // wobble.
            double theta = theta0 + twist * TAU * u + 1.2 * (noise(y * 0.04, 5, 0, salt) - 0.5);
            // Lobes are deeper near the base, up to 2.4 times lobeAmp at y0.
            double amp = lobeAmp * (1 + 1.4 * Math.exp(-(y - y0) / flareLen));
            double rmax = rt * (1 + amp) + 2;
            // Hollow only at least 5 above the base, at least 6 below the top, and where rt is at
            // least 5. Elsewhere the cross-section is solid.
            boolean solid = !hollow || (y - y0) < 5 || (y1 - y) < 6 || rt < 5;
            boolean foot = record && width != 10 && y0 == 0 && y < 6; // lowest layers stay inside the footprint
            // Wall thickness of the hollow part. Example: rt 10 gives 3.2.
            double shell = 2.4 + rt * 0.08;
            for (int x = (int) Math.floor(cx - rmax); x <= (int) Math.ceil(cx + rmax); x++) {
                for (int z = (int) Math.floor(cz - rmax); z <= (int) Math.ceil(cz + rmax); z++) {
                    double px = x + half - cx, pz = z + half - cz;
                    double d = Math.sqrt(px * px + pz * pz);
                    if (d > rmax) continue;
                    double phi = Math.atan2(pz, px);
                    // ridge returns -1..1, so two lobe patterns of lobes and lobes+1 ridges,
                    // turning opposite ways, modulate the radius.
                    double rb = rt * (1 + amp * ridge(lobes, phi - theta) + amp * 0.45 * ridge(lobes + 1, phi + theta * 0.8 + 1.3));
                    double groove = Math.cos(fissures * (phi - theta * 0.5) + 3 * noise(y * 0.05, salt, 0, 90));
                    // Where the groove wave exceeds 0.72, the surface is cut inward by up to
                    // fissure*kt at the groove centre.
                    if (groove > 0.72) rb -= fissure * kt * (groove - 0.72) / 0.28;
                    rb += 1.4 * kt * (noise(x * 0.17, y * 0.09, z * 0.17, salt + 3) - 0.5);
                    // In the lowest six layers of a footprint trunk, lobes may not spill outside
                    // the footprint square.
                    if (foot && (Math.abs(x) > width / 2 || Math.abs(z) > width / 2)) continue;
                    if (d <= rb && (solid || d >= rb - shell)) put(x, y, z, LOG);
                }
            }
            if (foot) { // fill the footprint square solid
                // h = width/2 gives -1..1 for width 3 and -2..2 for width 5, which fills exactly
                // the footprint.
                int h = width / 2;
                for (int x = -h; x <= h; x++)
                    for (int z = -h; z <= h; z++) put(x, y, z, LOG);
            }
        }
    }

    /** Knobby lumps pushed radially out of the stem so the mass reads lumpy, not tubular. */
    private void burls(int count) {
        for (int i = 0; i < count; i++) {
            // The height falls between spineBottom + 3 and spineTop - 6. When that span is 9 or
            // less, max(1, ...) pins it to spineBottom + 3.
            int y = spineBottom + 3 + random.nextInt(Math.max(1, spineTop - spineBottom - 8));
            double a = random.nextDouble() * TAU;
            // Centred at 0.92 of the trunk radius, so each lump overlaps the trunk surface.
            double r = spineR[y] * 0.92;
            double size = (1.4 + random.nextDouble() * 2.2) * tr;
            sphere(spineX[y] + Math.cos(a) * r, y, spineZ[y] + Math.sin(a) * r, size, LOG);
        }
    }

    /**
     * Roots spread evenly around the spine, leaving it at seeded heights and curving down
     * to the ground, each forking once.
     * style: 0 surface sweep, 1 steep fin with plank feet, 2 high arch.
     */
    private void roots(int count, double reach, double startLo, double startHi, double r0, int style) {
        // Fewer roots on small footprints.
        if (width != 10) {
            // Example: 12 roots on a 5-wide footprint gives 12 * 0.707 * 1.1 = 9.3, so 9 roots. On
            // a 3-wide footprint the result is 7, and never fewer than 4.
            count = Math.max(4, (int) Math.round(count * Math.sqrt(kt) * 1.1));
        }
        double phase = random.nextDouble() * TAU;
        for (int j = 0; j < count; j++) {
            // Even spacing around the trunk, each jittered by up to 27.5% of the spacing either
            // way.
            double a = phase + j * TAU / count + (random.nextDouble() - 0.5) * 0.55 * TAU / count;
            int y = (int) Math.round(startLo + (startHi - startLo) * random.nextDouble());
            // Keeps the start height on the recorded spine, at most two below its top.
            y = Math.max(spineBottom, Math.min(spineTop - 2, y));
            // Starts inside the trunk surface so the root joins the bark without a gap.
            double sr = spineR[y] * 0.72;
            root(spineX[y] + Math.cos(a) * sr, y, spineZ[y] + Math.sin(a) * sr, a,
                reach * (0.72 + 0.32 * random.nextDouble()), r0 * 1.2 * (0.8 + 0.35 * random.nextDouble()), style, 0);
        }
    }

    /**
     * Follows a cubic Bezier from the start to the ground at reach along angle a. The inner
     * control points set the style's profile. The path wanders sideways along the perpendicular
     * (px, pz) and is drawn as tube segments between successive sample points.
     */
    private void root(double sx, double sy, double sz, double a, double reach, double r0, int style, int depth) {
        double cx = Math.cos(a), cz = Math.sin(a), px = -cz, pz = cx;
        double[] p0 = {sx, sy, sz};
        double[] p3 = {sx + cx * reach, 0, sz + cz * reach};
        double[] p1, p2;
        switch (style) {
            case FIN -> {
                p1 = new double[]{sx + cx * reach * 0.18, sy * 0.62, sz + cz * reach * 0.18};
                p2 = new double[]{sx + cx * reach * 0.55, sy * 0.10, sz + cz * reach * 0.55};
            }
            case ARCH -> {
                p1 = new double[]{sx + cx * reach * 0.35, sy * 1.05, sz + cz * reach * 0.35};
                p2 = new double[]{sx + cx * reach * 0.85, sy * 0.55, sz + cz * reach * 0.85};
            }
            default -> {
                p1 = new double[]{sx + cx * reach * 0.20, sy * 0.70, sz + cz * reach * 0.20};
                p2 = new double[]{sx + cx * reach * 0.50, sy * 0.12 + 1.0, sz + cz * reach * 0.50};
            }
        }
        double wander = reach * 0.07 * (random.nextDouble() + 0.4), ph = random.nextDouble() * TAU;
        // Example: reach 31 gives 51 steps, about 1.6 per block of reach.
        int steps = (int) (reach * 1.4) + 8;
        double lx = sx, ly = sy, lz = sz, lr = r0;
        // Only top-level roots fork, once, between 42% and 60% of the way. The fork passes depth
        // 1, so it never forks again.
        int forkAt = depth == 0 ? (int) (steps * (0.42 + 0.18 * random.nextDouble())) : -1;
        boolean touched = false;
        for (int s = 1; s <= steps; s++) {
            double t = (double) s / steps;
            double[] p = bezier(p0, p1, p2, p3, t);
            double off = wander * Math.sin(t * TAU * 1.3 + ph) * t;
            double x = p[0] + px * off, z = p[2] + pz * off, y = p[1];
            // Over the last third a hump of height 1 + 0.3*r0 rises and falls back to zero at the
            // tip, peaking near t = 0.83.
            if (style != ARCH && t > 0.66) {
                y += (1.0 + r0 * 0.3) * Math.sin(Math.PI * (t - 0.66) / 0.34);
            }
            // Tapers from r0 at the trunk toward 0.7 at the tip.
            double r = 0.7 + (r0 - 0.7) * Math.pow(1 - t, 0.85);
            byte m = style == ARCH && (r < 1.7 || y < 3) ? ROOT : LOG;
            // Each segment starts at the previous sample, so the tubes join into one continuous
            // root.
            tube(lx, ly, lz, lr, x, y, z, r, m, 0);
            if (!touched && y < 1.5) {
                touched = true;
                touches.add(new double[]{x, z, a, r});
            }
            if (style == FIN && y > 0.5) {
                // Vertical tube from the root down to y = 0 at every raised step of a fin root.
                tube(x, y, z, Math.max(0.6, r * 0.5), x, 0, z, Math.max(0.6, r * 0.62), LOG, 0); // thin plank foot
            } else if (style == SURFACE && y < r * 2.5 && y > 0.5) {
                // Only for low steps, closer to the ground than 2.5 radii, so surface roots sit on
                // the soil instead of floating.
                tube(x, y, z, r * 0.75, x, 0, z, r * 0.85, LOG, 0); // fill down to the soil
            }
            if (s == forkAt) {
                double side = random.nextBoolean() ? 1 : -1;
                // The branch turns 0.35 to 0.65 radians to one side. It takes 90% of the remaining
                // reach plus 4*kd and 70% of the current radius.
                root(x, y, z, a + side * (0.35 + 0.3 * random.nextDouble()),
                    reach * (1 - t) * 0.9 + 4.0 * kd, r * 0.7, style, depth + 1);
            }
            lx = x;
            ly = y;
            lz = z;
            lr = r;
        }
        // Recorded for the fork and the main root alike, so each fork adds its own end.
        ends.add(new double[]{lx, lz, a, lr});
    }

    /** Roots below y = 0: dives from where surface roots touch ground and from their tips, plus a taproot. */
    private void underground() {
        // Must be set before any dive, so only cells below y = 0 are written from here on.
        belowOnly = true;
        // Dives from thick ground contacts (radius above 2) may fork twice, thinner ones once.
        for (double[] t : touches)
            dive(t[0], 0.5, t[1], t[2], 4 + under.nextDouble() * 6, Math.max(0.9, t[3] * 0.80),
                depth * (0.50 + 0.45 * under.nextDouble()), t[3] > 2 ? 2 : 1);
        for (double[] e : ends)
            dive(e[0], 0.5, e[1], e[2], 3 + under.nextDouble() * 4, 0.90, depth * (0.30 + 0.40 * under.nextDouble()), 0);
        // Species that drew no recording stem keep spineTop at -1, and the trunk dives are
        // skipped.
        if (spineTop < 0) return; // no trunk recorded
        // A cluster of dives around the trunk base plus a central taproot.
        int base = Math.max(0, spineBottom);
        double bx = spineX[base], bz = spineZ[base], br = spineR[base];
        // A trunk rooted at ground level gets 6 to 9 dives around its base plus a tapering
        // taproot. A raised trunk takes the else branch.
        if (spineBottom <= 0) {
            int n = 6 + under.nextInt(4);
            double phase = under.nextDouble() * TAU;
            for (int k = 0; k < n; k++) {
                double a = phase + k * TAU / n + (under.nextDouble() - 0.5) * 0.4;
                dive(bx + Math.cos(a) * br * 0.60, 0.5, bz + Math.sin(a) * br * 0.6, a,
                    br * 0.5 + 3 + under.nextDouble() * 3, Math.max(1.2, 2.6 * tr), depth * (0.65 + 0.35 * under.nextDouble()), 1);
            }
            // The taproot runs from the ground to one block above the grid floor and drifts at
            // most one block sideways.
            tube(bx, 0, bz, br * 0.55, bx + (under.nextDouble() - 0.5) * 2.0, -depth + 1, bz + (under.nextDouble() - 0.5) * 2, 1.0, ROOT, 0);
        } else {
            // A raised trunk gets a single taproot.
            tube(bx, 0, bz, Math.max(1.5, br * 0.35), bx, -depth + 1, bz, 0.9, ROOT, 0);
        }
    }

    /** A curving, tapering downward root kept inside the grid, optionally forking. */
    private void dive(double x, double y, double z, double a, double len, double r, double down, int forks) {
        // At least four steps, about one per 1.2 blocks of path. Example: len 6 and down 10 give
        // hypot 11.7, hence 10 steps.
        int steps = Math.max(4, (int) Math.ceil(Math.hypot(len, down) / 1.2));
        double lx = x, ly = y, lz = z, lr = r, ang = a;
        // The fork comes near the middle, at steps/2 - 1 plus 0..2. With forks 2 the chain forks
        // twice, giving three dives.
        int forkAt = forks > 0 ? Math.max(1, steps / 2 - 1 + under.nextInt(3)) : -1;
        for (int s = 1; s <= steps; s++) {
            double t = (double) s / steps;
            ang += (under.nextDouble() - 0.5) * 0.35;
            double rr = 0.55 + (r - 0.55) * (1 - t);
            // Clamps x and z one tube radius plus two cells inside the grid, so dives stay in
            // bounds instead of clipping.
            double lim = extent - Math.ceil(rr) - 2;
            double x2 = Math.max(-lim, Math.min(lim, lx + Math.cos(ang) * len / steps));
            double z2 = Math.max(-lim, Math.min(lim, lz + Math.sin(ang) * len / steps));
            // Depth follows t^0.85 from the dive's starting y, not from the last point, so the
            // total drop is exactly down.
            double y2 = y - down * Math.pow(t, 0.85);
            tube(lx, ly, lz, lr, x2, y2, z2, rr, ROOT, 0);
            if (s == forkAt) {
                double side = under.nextBoolean() ? 1 : -1;
                // The branch takes 90% of the remaining length plus 1.5, 80% of the radius, and a
                // drop of at least 1.5.
                dive(x2, y2, z2, ang + side * (0.6 + 0.5 * under.nextDouble()),
                    len * (1 - t) * 0.9 + 1.5, rr * 0.8, Math.max(1.5, down * (1 - t) * 0.9 + under.nextDouble() * 2), forks - 1);
            }
            lx = x2;
            ly = y2;
            lz = z2;
            lr = rr;
        }
    }

    /**
     * Bezier limbs from the spine into the envelope, space colonization for the ramification,
     * then radii, branch tubes and leaf clusters.
     */
    private void crown(int limbs, double limbR, double startLo, double startHi, double reachLo, double reachHi, double tyLo, double tyHi, double sweepUp, double droop, Envelope env, double yMin, double yMax, double rMax, int points, double trop, double wobble, double leaf, double flat, double holes) {
        // Limbs are spread evenly from a random phase, each jittered by up to a quarter of the
        // spacing.
        double phase = random.nextDouble() * TAU;
        for (int j = 0; j < limbs; j++) {
            double a = phase + j * TAU / limbs + (random.nextDouble() - 0.5) * 0.5 * TAU / limbs;
            int ys = (int) Math.round(height * (startLo + (startHi - startLo) * random.nextDouble()));
            // Keeps the limb base on the spine, at least two above its bottom and one below its
            // top.
            ys = Math.max(spineBottom + 2, Math.min(spineTop - 1, ys));
            double dist = radius * (reachLo + (reachHi - reachLo) * random.nextDouble());
            double yt = height * (tyLo + (tyHi - tyLo) * random.nextDouble());
            // Limb 0 ends near the crown top and reaches only 45% as far out, so it acts as a
            // leader.
            if (j == 0) { // the first limb is a short, high leader
                yt = Math.max(yt, yMax - leaf * 0.2);
                dist *= 0.45;
            }
            double cx = Math.cos(a), cz = Math.sin(a), px = -cz, pz = cx;
            // The limb starts at 0.45 of the trunk radius, inside the bark.
            double[] p0 = {spineX[ys] + cx * spineR[ys] * 0.45, ys, spineZ[ys] + cz * spineR[ys] * 0.45};
            double j1 = (random.nextDouble() - 0.5) * dist * 0.35 * (0.3 + wobble), j2 = (random.nextDouble() - 0.5) * dist * 0.35 * (0.3 + wobble);
            // The first control point rises by sweepUp of the total climb. The sideways jitter
            // grows with wobble.
            double[] p1 = {p0[0] + cx * dist * 0.25 + px * j1, ys + (yt - ys) * sweepUp, p0[2] + cz * dist * 0.25 + pz * j1};
            // The end point is measured from the tree axis, not the spine, so a leaning trunk does
            // not shift the crown.
            double[] p3 = {cx * dist, yt, cz * dist};
            // The second control point sits droop*dist below the tip height. Negative droop, as in
            // acacia, places it above.
            double[] p2 = {p3[0] - cx * dist * 0.25 + px * j2, yt - droop * dist, p3[2] - cz * dist * 0.25 + pz * j2};
            seedLimb(p0, p1, p2, p3, j);
        }
        // The seeded limb nodes become the starting skeleton that colonize extends.
        colonize(env, yMin, yMax, rMax, points, trop, wobble);
        finishSkeleton(limbR, leaf, flat, holes, true);
    }

    // --- shared skeleton machinery --------------------------------------------

    private int addNode(double x, double y, double z, int parent, int limb, boolean seed) {
        // All arrays double together when full. nt and nr are not set here. seedLimb, the birch
        // loop and finishSkeleton assign them later.
        if (nodes == nx.length) {
            int n = nodes * 2;
            nx = Arrays.copyOf(nx, n);
            ny = Arrays.copyOf(ny, n);
            nz = Arrays.copyOf(nz, n);
            nt = Arrays.copyOf(nt, n);
            nr = Arrays.copyOf(nr, n);
            npar = Arrays.copyOf(npar, n);
            nlimb = Arrays.copyOf(nlimb, n);
            nchild = Arrays.copyOf(nchild, n);
            nseed = Arrays.copyOf(nseed, n);
            nhidden = Arrays.copyOf(nhidden, n);
        }
        nx[nodes] = x;
        ny[nodes] = y;
        nz[nodes] = z;
        npar[nodes] = parent;
        nlimb[nodes] = limb;
        nseed[nodes] = seed;
        if (parent >= 0) nchild[parent]++;
        return nodes++;
    }

    private void seedLimb(double[] p0, double[] p1, double[] p2, double[] p3, int limb) {
        // Samples the curve at 240 points and adds a node each time the accumulated arc length
        // reaches step. The last sample always adds one, so the tip lands exactly on p3.
        double step = 2.2 * kd, acc = 0;
        double[] last = p0;
        int prev = addNode(p0[0], p0[1], p0[2], -1, limb, true);
        List<Integer> chain = new ArrayList<>(List.of(prev));
        for (int i = 1; i <= 240; i++) {
            double[] p = bezier(p0, p1, p2, p3, i / 240.0);
            acc += Math.sqrt(sq(p[0] - last[0]) + sq(p[1] - last[1]) + sq(p[2] - last[2]));
            last = p;
            if (acc >= step || i == 240) {
                prev = addNode(p[0], p[1], p[2], prev, limb, true);
                chain.add(prev);
                acc = 0;
            }
        }
        // Sets nt from 0 at the base to 1 at the tip. finishSkeleton uses it to taper seeded
        // limbs.
        for (int i = 0; i < chain.size(); i++) nt[chain.get(i)] = i / (double) Math.max(1, chain.size() - 1);
    }

    private void colonize(Envelope env, double yMin, double yMax, double rMax, int count, double trop, double wobble) {
        // Scale the number of attraction points with crown size.
        count = (int) (count * Math.max(0.25, rs * rs * Math.min(1.3, hs)));
        // di is the reach within which a point can attract a node, and dk the distance at which a
        // node consumes the point. Example: radius 44 with kd 1 gives di = max(12, 16.7) = 16.7.
        double step = 2.2 * kd, di = Math.max(12.0 * kd, radius * 0.38), dk = 4.6 * kd;
        double di2 = di * di, dk2 = dk * dk;
        double[] ax = new double[count], ay = new double[count], az = new double[count];
        int n = 0;
        // Rejection sampling inside a cylinder of radius rMax, capped at 60 tries per wanted
        // point. A thin envelope can end up with fewer points.
        for (int tries = 0; tries < count * 60 && n < count; tries++) {
            double x = (random.nextDouble() * 2 - 1) * rMax, z = (random.nextDouble() * 2 - 1) * rMax;
            double y = yMin + random.nextDouble() * (yMax - yMin);
            if (x * x + z * z <= rMax * rMax && env.inside(x, y, z)) {
                ax[n] = x;
                ay[n] = y;
                az[n] = z;
                n++;
            }
        }
        int points = n;
        // A uniform grid of cubes with side di covers the crown, sized one cell larger on each
        // side. gx is used for both x and z.
        int gx = (int) Math.ceil(size / di) + 2, gy = (int) Math.ceil(height / di) + 2;
        // start gets one extra slot so start[c]..start[c+1] brackets every cell's points after the
        // prefix sum.
        int[] cellOf = new int[points], start = new int[gx * gy * gx + 1], items = new int[points];
        for (int p = 0; p < points; p++) {
            cellOf[p] = cell(ax[p], ay[p], az[p], di, gx, gy);
            start[cellOf[p] + 1]++;
        }
        // Counting sort: the prefix sums turn per-cell counts into offsets, then items lists the
        // points grouped by cell.
        for (int c = 0; c < gx * gy * gx; c++) start[c + 1] += start[c];
        int[] fill = Arrays.copyOf(start, start.length);
        for (int p = 0; p < points; p++) items[fill[cellOf[p]]++] = p;

        boolean[] alive = new boolean[points];
        Arrays.fill(alive, true);
        // Starting each point's best distance at di^2 means only nodes within di ever attract it.
        int[] closest = new int[points];
        Arrays.fill(closest, -1);
        double[] cd = new double[points];
        Arrays.fill(cd, di2);
        // Checks one node against points in its 3x3x3 cell block. Cells are di wide, so this
        // covers everything within di. Points inside dk are killed; others are reassigned if this
        // node is nearer.
        IntConsumer update = ni -> {
            int cx = (int) Math.floor((nx[ni] + extent) / di), cy = (int) Math.floor(ny[ni] / di), cz = (int) Math.floor((nz[ni] + extent) / di);
            for (int x = cx - 1; x <= cx + 1; x++)
                for (int y = cy - 1; y <= cy + 1; y++)
                    for (int z = cz - 1; z <= cz + 1; z++) {
                        if (x < 0 || y < 0 || z < 0 || x >= gx || y >= gy || z >= gx) continue;
                        int c = (x * gy + y) * gx + z;
                        for (int i = start[c]; i < start[c + 1]; i++) {
                            int p = items[i];
                            if (!alive[p]) continue;
                            double d2 = sq(ax[p] - nx[ni]) + sq(ay[p] - ny[ni]) + sq(az[p] - nz[ni]);
                            if (d2 < dk2) alive[p] = false;
                            else if (d2 < cd[p]) {
                                cd[p] = d2;
                                closest[p] = ni;
                            }
                        }
                    }
        };
        // Every visible node enters the search. Hidden birch stem nodes join only at even indexes,
        // so twigs sprout from roughly every other one.
        for (int i = 0; i < nodes; i++) if (!nhidden[i] || i % 2 == 0) update.accept(i);
        double[] sx = new double[0], sy = new double[0], sz = new double[0];
        // Caps growth at about 1.6 crown radii of steps plus 40, and at 60,000 nodes overall.
        int maxIter = (int) (radius * 1.6 / step) + 40;
        for (int iter = 0; iter < maxIter && nodes < 60000; iter++) {
            // The direction accumulators are grown on demand and rely on a new array being
            // zero-filled.
            if (sx.length < nodes) {
                sx = new double[nodes * 2];
                sy = new double[nodes * 2];
                sz = new double[nodes * 2];
            }
            List<Integer> touched = new ArrayList<>();
            for (int p = 0; p < points; p++) {
                if (!alive[p] || closest[p] < 0) continue;
                int node = closest[p];
                double d = Math.sqrt(cd[p]);
                // A zero sum marks a node's first contribution this round. The 1e-9 added to x
                // keeps the sum from staying exactly zero, so a node is listed only once.
                if (sx[node] == 0 && sy[node] == 0 && sz[node] == 0) touched.add(node);
                sx[node] += (ax[p] - nx[node]) / d + 1e-9;
                sy[node] += (ay[p] - ny[node]) / d;
                sz[node] += (az[p] - nz[node]) / d;
            }
            // Growth stops early once no live point is attracted to any node.
            if (touched.isEmpty()) break;
            // Processes nodes in ascending index order, so new node indexes follow a fixed order.
            Collections.sort(touched);
            int first = nodes;
            for (int node : touched) {
                double l = Math.sqrt(sq(sx[node]) + sq(sy[node]) + sq(sz[node]));
                // The direction is the mean pull toward attracting points, normalised, with trop
                // added upward and a seeded wobble on each axis.
                double dx = sx[node] / l, dy = sy[node] / l + trop, dz = sz[node] / l;
                dx += wobble * (hash(node, iter, 1, 50) - 0.5);
                dy += wobble * (hash(node, iter, 2, 50) - 0.5);
                dz += wobble * (hash(node, iter, 3, 50) - 0.5);
                // Resets the accumulators so the zero test works again next round.
                sx[node] = sy[node] = sz[node] = 0;
                l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Nodes that already have four children stop branching.
                if (l < 1e-6 || nchild[node] >= 4) continue;
                double x = nx[node] + dx / l * step, y = ny[node] + dy / l * step, z = nz[node] + dz / l * step;
                // Steps landing within two of the ground or three of the grid top are dropped.
                if (y < 2 || y > height - 3) continue;
                addNode(x, y, z, node, nlimb[node], false);
            }
            // Only the new nodes need a search. Earlier nodes have already claimed or killed their
            // points.
            for (int i = first; i < nodes; i++) update.accept(i);
        }
    }

    /**
     * Maps a point to its bucket, shifting x and z by extent so coordinates are non-negative. The
     * layout must match the cell indexing inside the update lambda.
     */
    private int cell(double x, double y, double z, double di, int gx, int gy) {
        int cx = (int) Math.floor((x + extent) / di);
        int cy = (int) Math.floor(y / di);
        int cz = (int) Math.floor((z + extent) / di);
        return (cx * gy + cy) * gx + cz;
    }

    /** Murray-style radii (summed up to the roots, then capped to the parent), branch tubes and leaf clusters. */
    private void finishSkeleton(double limbR, double leaf, double flat, double holes, boolean drawSeeds) {
        // Limb weight and twig size follow the footprint.
        limbR = limbR * kl / kt;
        double twig = width == 10 ? 1.0 : tr * kl / kt;
        double e = 2.4;
        double[] acc = new double[nodes];
        // Walks backward because children always have higher indexes, so each node's sum is
        // complete before its own radius is taken. A tip gets 1. Two tip children give 2^(1/2.4),
        // about 1.34.
        for (int i = nodes - 1; i >= 0; i--) {
            nr[i] = acc[i] == 0 ? 1 : Math.pow(acc[i], 1 / e);
            if (npar[i] >= 0) acc[npar[i]] += Math.pow(nr[i], e);
        }
        double sum = 0;
        int roots = 0;
        // Chain starts are limb bases and birch stem bases. Their mean radius is the reference for
        // the scaling below.
        for (int i = 0; i < nodes; i++) if (npar[i] < 0) {
            sum += nr[i];
            roots++;
        }
        double mean = Math.max(1, sum / Math.max(1, roots));
        for (int i = 0; i < nodes; i++) {
            // Scales radii relative to that mean with exponent 1.45 and caps them at 1.2*limbR.
            nr[i] = Math.min(limbR * 1.2, limbR * Math.pow(nr[i] / mean, 1.45));
            // Seeded nodes taper linearly from 1.2*limbR at the base to 0.55*limbR at the tip.
            if (nseed[i]) nr[i] = Math.min(nr[i], limbR * (1.2 - 0.65 * nt[i]));
            // A parent has a lower index, so its radius is already final. A child is never thicker
            // than its parent.
            if (npar[i] >= 0) nr[i] = Math.min(nr[i], nr[npar[i]]);
        }
        for (int i = 0; i < nodes; i++) {
            int p = npar[i];
            if (p < 0 || nhidden[i]) continue;
            // On the giant form these thin links draw nothing and rely on the leaves. Smaller
            // trees keep a thin 0.5 radius link.
            if (nr[i] < 0.62) {
                if (width != 10) tube(nx[p], ny[p], nz[p], 0.5, nx[i], ny[i], nz[i], 0.5, LOG, 0); // thin link on small trees
                continue;
            }
            // Radii below 0.72 are raised so every drawn segment covers at least one block.
            tube(nx[p], ny[p], nz[p], Math.max(0.72, nr[p]), nx[i], ny[i], nz[i], Math.max(0.72, nr[i]), LOG, 0);
        }
        leafHoles = holes;
        for (int i = 0; i < nodes; i++) {
            // Hidden stem nodes that grew twigs get no leaves. Hidden nodes without children still
            // count as tips.
            if (nhidden[i] && nchild[i] > 0) continue; // hidden stem nodes with children get no leaves
            // Owner tag 1..120 per limb. putLeaf keeps clusters of different limbs from touching.
            int own = nlimb[i] % 120 + 1;
            if (nchild[i] == 0) {
                // Tips get a full cluster sized 0.8 to 1.2 times leaf, lifted a little by flat.
                // About 30% of thin interior nodes get a smaller cluster.
                double r = leaf * (0.8 + 0.4 * hash(i, 0, 0, 60));
                cluster(nx[i], ny[i] + r * flat * 0.3, nz[i], r, flat, own);
            } else if (nr[i] < twig && hash(i, 0, 0, 61) < 0.30) {
                cluster(nx[i], ny[i] + 1, nz[i], leaf * 0.7, flat, own);
            }
        }
    }

    private void conifer() {
        // Whorls start at 0.30 of the height and stop gap blocks below the top, one every ws
        // blocks.
        int yb = (int) (height * 0.30);
        int whorl = 0, own = 1;
        // Example: height 160 on the giant form gives round(7.0) = 7 blocks between whorls, never
        // fewer than 4.
        int ws = width == 10 ? Math.max(4, (int) Math.round(7.0 * hs)) : Math.max(4, (int) Math.round(8.0 * kd));  // whorl spacing
        int gap = width == 10 ? 7 : Math.max(4, (int) Math.round(8.0 * kd));                                       // whorl-free span below the top
        double rc = radius - 3.0 * kd;       // main-branch tip reach at the crown base
        leafHoles = 0.09;
        for (int y = yb; y < height - gap; ) {
            double rel = (double) (y - yb) / (height - gap - yb);
            // Branch length shrinks from rc at the crown base toward zero at the top, giving the
            // cone.
            double env = rc * Math.pow(1 - rel, 0.92);
            // Example: at rel 0 the lowest whorl is cut to 78% of its length. At rel 0.12 the
            // factor reaches about 0.996.
            if (rel < 0.12) env *= 0.78 + rel * 1.8; // narrower lowest whorls
            int n = 6 + random.nextInt(3);
            double base = whorl * 2.4 + random.nextDouble();
            for (int j = 0; j < n; j++) {
                double a = base + j * TAU / n + (random.nextDouble() - 0.5) * 0.5;
                double len = env * (0.78 + 0.35 * random.nextDouble());
                // Each branch leaves the trunk at a random height within its whorl, at most two
                // below the spine top.
                int yy = Math.min(spineTop - 2, y + random.nextInt(ws));
                // Branches shorter than 2.5*kd become a single leaf clump next to the trunk.
                if (len < 2.5 * kd) {
                    cluster(spineX[yy] + Math.cos(a) * 2.0 * kd, yy, spineZ[yy] + Math.sin(a) * 2.0 * kd, 2.2 * kf, 0.80, own);
                } else {
                    spruceBranch(yy, a, len, rel, own);
                }
                // The owner tag advances per branch and wraps from 120 to 1, so neighbouring
                // branches keep a gap in their foliage.
                own = own % 120 + 1;
            }
            y += ws;
            whorl++;
        }
        // The spire is a leaf cone spanning the top spire layers of the spine. It reads spineX at
        // top - spire, so the spine must reach that high.
        int top = spineTop, spire = Math.max(3, (int) Math.round(9.0 * kd));
        tube(spineX[top - spire], top - spire, spineZ[top - spire], Math.max(1.2, 3.0 * kd),
            spineX[top], top, spineZ[top], 1.0, LEAF, own);
        put((int) Math.floor(spineX[top]), Math.min(height - 1, top + 1), (int) Math.floor(spineZ[top]), LEAF);
        // In the top two layers of a 3- or 5-wide spruce, wood in a 3x3 around the axis becomes
        // leaves, so the tip reads green.
        if (width != 10) { // small trees turn the wood at the tip into leaves
            for (int y = top - 1; y <= top; y++) {
                int x0 = (int) Math.floor(spineX[y] + 0.5 - half), z0 = (int) Math.floor(spineZ[y] + 0.5 - half);
                for (int x = x0 - 1; x <= x0 + 1; x++)
                    for (int z = z0 - 1; z <= z0 + 1; z++)
                        if (inBounds(x, y, z) && wood(grid[index(x, y, z)])) grid[index(x, y, z)] = LEAF;
            }
        }
    }

    private void spruceBranch(int y, double a, double len, double rel, int own) {
        double dx = Math.cos(a), dz = Math.sin(a), r = spineR[y];
        // Branches droop less higher up, from 34% of their length at the base whorl to 14% at the
        // top. The t^4 lift turns the tip upward.
        double droop = len * (0.34 - 0.20 * rel), lift = len * 0.17;
        // Branch base radius grows with length, for example 0.9 + 26/13 = 2.9 for a 26 block
        // branch.
        double rb0 = 0.9 + len / 13.0;
        double lx = spineX[y] + dx * r * 0.5, ly = y, lz = spineZ[y] + dz * r * 0.5, lr = rb0;
        int steps = (int) (len / (1.6 * kd)) + 2;
        double wob = random.nextDouble() * TAU;
        for (int s = 1; s <= steps; s++) {
            double t = (double) s / steps;
            // The branch runs from half the trunk radius out to len plus the full trunk radius,
            // with a slight sideways wave.
            double d = r * 0.5 + (len + r * 0.5) * t;
            double side = Math.sin(t * 3.0 + wob) * len * 0.05;
            double x = spineX[y] + dx * d - dz * side, z = spineZ[y] + dz * d + dx * side;
            double yy = y - droop * Math.pow(t, 1.3) + lift * Math.pow(t, 4);
            double rr = Math.max(0.72, rb0 * (1 - t * 0.75));
            tube(lx, ly, lz, lr, x, yy, z, rr, LOG, 0);
            // The leaf sleeve starts past the first 12% of the branch, so the trunk stays bare
            // near the base.
            if (t > 0.12) tube(lx, ly, lz, (1.6 + 0.8 * (1 - t)) * kf, x, yy, z,
                (1.5 + 0.8 * (1 - t)) * kf, LEAF, own);
            // Every other step, away from both ends, throws a leaf spray to each side. It is
            // longer near the base, and sprays over 5*kd get a wooden core.
            if (s % 2 == 0 && t > 0.15 && t < 0.96) {
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    double la = a + sgn * (0.95 + 0.25 * hash(s, sgn, own, 70));
                    double ll = 1.5 * kd + len * (1 - t) * 0.42;
                    double ex = x + Math.cos(la) * ll, ez = z + Math.sin(la) * ll, ey = yy - ll * 0.45;
                    if (ll > 5.0 * kd) tube(x, yy, z, 0.72, x + Math.cos(la) * ll * 0.6, yy - ll * 0.25, z + Math.sin(la) * ll * 0.6, 0.72, LOG, 0);
                    tube(x, yy, z, 1.4 * kf, ex, ey, ez, 1.1 * kf, LEAF, own);
                    // Leaf strands up to 6*kd blocks long hang under the spray end.
                    int hang = (int) (hash(s, sgn, own, 71) * 6.0 * kd);
                    for (int k = 1; k <= hang; k++)
                        putLeaf((int) Math.floor(ex), (int) Math.floor(ey) - 1 - k, (int) Math.floor(ez), own);
                }
            }
            lx = x;
            ly = yy;
            lz = z;
            lr = rr;
        }
        cluster(lx, ly + 0.5, lz, 2.6 * kf, 0.80, own);
    }

    private void aerialRoots(int count, boolean mangrove) {
        // Candidate nodes lie between 30% and 72% of the height and between inner and 0.85 of the
        // radius from the axis. Their radius must be 0.9 to 3.2. Run only after finishSkeleton has
        // set nr.
        double minH = height * 0.30, maxH = height * 0.72;
        double inner = spineR[Math.max(spineBottom, 0)] + 7.0 * kd, spacing = sq(8.0 * kd);
        // Example: 14 roots with kd 0.707 gives 10, never fewer than 3.
        if (width != 10) count = Math.max(3, (int) Math.round(count * kd)); // small trees send fewer roots down
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < nodes; i++) {
            double d = Math.sqrt(nx[i] * nx[i] + nz[i] * nz[i]);
            if (nhidden[i] || nr[i] < 0.9 || nr[i] > 3.2 || ny[i] < minH || ny[i] > maxH
                || d < inner || d > radius * 0.85) continue;
            candidates.add(i);
        }
        // Shuffling with the seeded stream keeps the choice repeatable.
        Collections.shuffle(candidates, random);
        List<double[]> chosen = new ArrayList<>();
        for (int i : candidates) {
            if (chosen.size() >= count) break;
            boolean near = false;
            for (double[] c : chosen)
                if (sq(c[0] - nx[i]) + sq(c[1] - nz[i]) < spacing) {
                    near = true;
                    break;
                }
            if (near) continue;
            chosen.add(new double[]{nx[i], nz[i]});
            // About 72% reach the ground and are thicker. The rest are 0.72 thin and stop between
            // 35% and 75% of their start height.
            boolean ground = random.nextDouble() < 0.72;
            double r = ground ? 0.75 + random.nextDouble() * 1.4 : 0.72;
            double end = ground ? 0 : ny[i] * (0.35 + 0.4 * random.nextDouble());
            double x = nx[i], z = nz[i];
            // Descends in steps of at most 4 blocks, drifting up to 0.6 blocks sideways per step
            // from noise.
            for (double y = ny[i]; y > end; ) {
                double ny2 = Math.max(end, y - 4.0);
                double x2 = x + (noise(x * 0.3, ny2 * 0.1, z * 0.3, 91) - 0.5) * 1.2;
                double z2 = z + (noise(z * 0.3, ny2 * 0.1, x * 0.3, 92) - 0.5) * 1.2;
                tube(x, y, z, r, x2, ny2, z2, r, mangrove && (ny2 < 4 || r < 1.2) ? ROOT : LOG, 0);
                x = x2;
                z = z2;
                y = ny2;
            }
            // Thick roots that reach the ground end in a sphere 1.9 times their radius.
            if (ground && r > 1.2) sphere(x, 0.5, z, r * 1.9, mangrove ? ROOT : LOG); // splayed foot
        }
    }

    /**
     * A LOG becomes BARK when the cell above is not wood, or when the cell below is not wood and
     * it is above y = 0. Cells out of bounds read as EMPTY, so the top layer always turns to bark.
     * Ground-level logs keep their end grain.
     */
    private void barkPass() {
        for (int y = 0; y < height; y++)
            for (int x = -extent; x < extent; x++)
                for (int z = -extent; z < extent; z++) {
                    int i = index(x, y, z);
                    if (grid[i] == LOG && (!wood(at(x, y + 1, z)) || (y > 0 && !wood(at(x, y - 1, z)))))
                        grid[i] = BARK;
                }
    }

    /**
     * Starts at y = 6 and places carpet only on wood with an empty cell above. noise lies in [0,
     * 1), so a threshold near 0.7 covers only the upper tail of the noise field.
     */
    private void moss(double threshold, double maxY) {
        for (int y = 6; y < Math.min(height - 1, maxY); y++)
            for (int x = -extent; x < extent; x++)
                for (int z = -extent; z < extent; z++) {
                    if (!wood(at(x, y, z)) || at(x, y + 1, z) != EMPTY) continue;
                    if (noise(x * 0.11, y * 0.11, z * 0.11, 41) > threshold) put(x, y + 1, z, CARPET);
                }
    }

    /**
     * Scans empty cells within 1.6 trunk radii plus 3 of the spine that have wood on at least one
     * side. With density 0.34, cells whose noise exceeds 0.66 get a vine.
     */
    private void trunkVines(double density) {
        for (int y = Math.max(1, spineBottom); y <= spineTop; y++) {
            double r = spineR[y] * 1.6 + 3;
            for (int x = (int) Math.floor(spineX[y] - r); x <= (int) Math.ceil(spineX[y] + r); x++)
                for (int z = (int) Math.floor(spineZ[y] - r); z <= (int) Math.ceil(spineZ[y] + r); z++) {
                    if (!inBounds(x, y, z) || at(x, y, z) != EMPTY) continue;
                    if (!(wood(at(x + 1, y, z)) || wood(at(x - 1, y, z)) || wood(at(x, y, z + 1)) || wood(at(x, y, z - 1)))) continue;
                    if (noise(x * 0.16, y * 0.045, z * 0.16, 31) > 1.0 - density) put(x, y, z, VINE);
                }
        }
    }

    /** Hang strands of the given material below the lowest leaves of columns at least edgeFrom of the radius out. */
    private void drapes(byte material, double prob, int minLen, int maxLen, double edgeFrom, boolean beside) {
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        double scale = Math.max(0.4, hs); // shorter trees carry shorter hangings
        for (int x = -extent; x < extent; x++)
            for (int z = -extent; z < extent; z++) {
                // Column distance is relative to the crown radius, measured from the footprint
                // centre by adding half.
                double dist = Math.sqrt(sq(x + half) + sq(z + half)) / radius;
                if (dist < edgeFrom) continue;
                int low = -1;
                // Finds the lowest leaf in the column. Strands hang from there, so they start
                // under the crown's underside.
                for (int y = 1; y < height; y++) if (at(x, y, z) == LEAF) {
                    low = y;
                    break;
                }
                if (low < 3) continue;
                double clump = noise(x * 0.14, 0, z * 0.14, 33);
                // Clumped noise scales the chance from 0.4 to 1.8 times prob, so strands gather in
                // patches.
                if (hash(x, low, z, 34) >= prob * (0.4 + 1.4 * clump)) continue;
                // Example: minLen 3, maxLen 9, hash 0.5, scale 1 and clump 0.5 give (3 + 3) * 1 *
                // 1.0 = 6 blocks.
                int len = (int) Math.round((minLen + hash(x, low, z, 35) * (maxLen - minLen)) * scale * (0.6 + 0.8 * clump));
                int cx = x, cz = z, y0 = low - 1;
                // Side mode starts the strand in an empty cell next to the lowest leaf, at its
                // level, in a hashed direction.
                if (beside) {
                    int[] d = dirs[(int) (hash(x, low, z, 36) * 4)];
                    cx = x + d[0];
                    cz = z + d[1];
                    y0 = low;
                    if (!inBounds(cx, y0, cz) || at(cx, y0, cz) != EMPTY) continue;
                }
                for (int n = 0; n < len; n++) {
                    int y = y0 - n;
                    // A strand stops above y = 2 or at the first occupied cell.
                    if (y < 2 || at(cx, y, cz) != EMPTY) break;
                    put(cx, y, cz, material);
                }
            }
    }

    // --- voxel primitives -----------------------------------------------------

    private void sphere(double cx, double cy, double cz, double r, byte m) {
        // A zero-length tube: tube projects every point to t = 0, giving a plain ball.
        tube(cx, cy, cz, r, cx, cy, cz, r, m, 0);
    }

    /**
     * Fills a capsule whose radius goes linearly from ar to br, testing each cell centre against
     * its projection onto the segment. Leaf fills go through putLeaf with holes and owner checks.
     * Everything else goes through put.
     */
    private void tube(double ax, double ay, double az, double ar, double bx, double by, double bz, double br, byte m, int own) {
        double dx = bx - ax, dy = by - ay, dz = bz - az, len2 = dx * dx + dy * dy + dz * dz;
        double mr = Math.max(ar, br);
        int x0 = (int) Math.floor(Math.min(ax, bx) - mr), x1 = (int) Math.floor(Math.max(ax, bx) + mr);
        // Wood may go down to -depth. Any other material never goes below ground.
        int y0 = Math.max(wood(m) ? -depth : 0, (int) Math.floor(Math.min(ay, by) - mr)), y1 = (int) Math.floor(Math.max(ay, by) + mr);
        int z0 = (int) Math.floor(Math.min(az, bz) - mr), z1 = (int) Math.floor(Math.max(az, bz) + mr);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    // Cell centres sit at y + 0.5 and at x and z plus half, measured from the
                    // footprint centre.
                    double px = x + half - ax, py = y + 0.5 - ay, pz = z + half - az;
                    double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy + pz * dz) / len2));
                    double r = ar + (br - ar) * t;
                    if (sq(px - dx * t) + sq(py - dy * t) + sq(pz - dz * t) > r * r) continue;
                    if (m == LEAF) {
                        if (hash(x, y, z, 7) >= leafHoles) putLeaf(x, y, z, own);
                    } else put(x, y, z, m);
                }
    }

    /**
     * Draws an ellipsoid with vertical semi-axis r*flat and a noisy edge between 0.72 and 1.27 of
     * its size. The underside is squashed and random holes are cut.
     */
    private void cluster(double cx, double cy, double cz, double r, double flat, int own) {
        double ry = r * flat;
        // Lowers the centre so the top of the cluster fits under the grid ceiling.
        cy = Math.min(cy, height - 1 - ry * 0.95);
        for (int x = (int) Math.floor(cx - r * 1.3); x <= (int) Math.ceil(cx + r * 1.3); x++)
            for (int y = Math.max(0, (int) Math.floor(cy - ry * 1.3)); y <= (int) Math.ceil(cy + ry * 1.3); y++)
                for (int z = (int) Math.floor(cz - r * 1.3); z <= (int) Math.ceil(cz + r * 1.3); z++) {
                    double dx = (x + half - cx) / r, dy = (y + 0.5 - cy) / ry, dz = (z + half - cz) / r;
                    if (dy < 0) dy *= 1.35; // the underside is flatter
                    double d2 = dx * dx + dy * dy + dz * dz;
                    // Cheap rejection before the noise lookup. The noisy edge never exceeds 1.27,
                    // whose square is below 1.7.
                    if (d2 > 1.7) continue;
                    if (Math.sqrt(d2) > 0.72 + 0.55 * noise(x * 0.23, y * 0.23, z * 0.23, 11)) continue;
                    if (hash(x, y, z, 13) < leafHoles) continue;
                    putLeaf(x, y, z, own);
                }
    }

    // --- grid -----------------------------------------------------------------

    private boolean inBounds(int x, int y, int z) {
        return x >= -extent && x < extent && z >= -extent && z < extent && y >= -depth && y < height;
    }

    private int index(int x, int y, int z) {
        // Layers run from y = -depth upward, then x, then z. Example: (-extent, -depth, -extent)
        // maps to 0 and (extent-1, height-1, extent-1) to the last cell.
        return ((y + depth) * size + x + extent) * size + z + extent;
    }

    private byte at(int x, int y, int z) {
        // Anything outside the grid reads as EMPTY, so neighbour checks at the edges are
        // bounds-free.
        return inBounds(x, y, z) ? grid[index(x, y, z)] : EMPTY;
    }

    private static boolean wood(byte b) {
        return b == LOG || b == BARK || b == ROOT;
    }

    private void put(int x, int y, int z, byte m) {
        // Non-wood is never placed below ground. After underground starts, nothing at or above y =
        // 0 changes.
        if (y < (wood(m) ? -depth : 0) || (belowOnly && y >= 0)) return;
        if (!inBounds(x, y, z)) {
            clipped++;
            return;
        }
        // On small trees the square ring just outside the foot stays free of wood in the lowest
        // six layers.
        if (hasFoot && y < 6 && wood(m) && Math.max(Math.abs(x), Math.abs(z)) == width / 2 + 1) return; // 1-block ring around the foot stays clear
        int i = index(x, y, z);
        byte c = grid[i];
        // Wood replaces any non-wood cell, including leaves, vines and carpet. Non-wood only fills
        // empty cells. Later wood never overwrites earlier wood of another kind.
        if (wood(m) ? !wood(c) : c == EMPTY) grid[i] = m;
    }

    private void putLeaf(int x, int y, int z, int own) {
        if (y < 0) return;
        if (!inBounds(x, y, z)) {
            clipped++;
            return;
        }
        int i = index(x, y, z);
        // Leaves never replace anything, including earlier leaves.
        if (grid[i] != EMPTY) return;
        if (own != 0) {
            for (int[] d : NEIGHBOURS) {
                int ax = x + d[0], ay = y + d[1], az = z + d[2];
                if (!inBounds(ax, ay, az)) continue;
                int j = index(ax, ay, az);
                // A leaf is refused when a face neighbour holds a leaf of a different nonzero
                // owner. Clusters of separate limbs keep a one-block gap.
                if (grid[j] == LEAF && owner[j] != 0 && owner[j] != own) return;
            }
        }
        grid[i] = LEAF;
        owner[i] = (byte) own;
    }

    private static final int[][] NEIGHBOURS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    int count() {
        int n = 0;
        // Counts every non-empty cell, including those below ground.
        for (byte b : grid) if (b != EMPTY) n++;
        return n;
    }

    Map<StructurePos, Material> toMap(StructurePos origin, int max) {
        int n = count();
        if (n > max) throw new IllegalArgumentException("World tree exceeds " + max + " blocks");
        // Capacity n*4/3 + 16 holds n entries under the default 0.75 load factor without
        // rehashing.
        Map<StructurePos, Material> result = new LinkedHashMap<>(n * 4 / 3 + 16);
        // Iterates bottom layer first, so the linked map yields blocks from the deepest roots
        // upward.
        for (int y = -depth; y < height; y++)
            for (int x = -extent; x < extent; x++)
                for (int z = -extent; z < extent; z++) {
                    byte b = grid[index(x, y, z)];
                    if (b == EMPTY) continue;
                    // width/2 moves the grid centre onto the footprint. Example: width 10 puts x =
                    // 0 at block 5.
                    result.put(origin.add(width / 2 + x, y, width / 2 + z), palette[b]);
                }
        return result;
    }

    // --- math -----------------------------------------------------------------

    private interface Envelope {
        boolean inside(double x, double y, double z);
    }

    /** Horizontal reach of the lateral roots. */
    static int rootReach(int height, int radius) {
        // Clamped to 8..34 blocks. Example: height 160 and radius 44 give min(30.8, 41.2), which
        // rounds to 31.
        return (int) Math.round(Math.max(8, Math.min(34, Math.min(radius * 0.7, height * 0.22 + 6))));
    }

    /** Half-width of the grid around the origin: wide enough for the crown plus its roots. */
    static int extent(int height, int radius) {
        // Example: radius 44 with reach 31 gives max(56, 39) = 56.
        return Math.max(radius + 12, rootReach(height, radius) + 8);
    }

    /** How deep a 10x10 tree's roots reach below y = 0. */
    static int depth(int height, int radius) {
        // Clamped to 6..14 layers. Example: height 12 gives 4.72, rounded to 5 and raised to 6.
        // Height 192 gives 16, capped at 14.
        return (int) Math.max(6, Math.min(14, Math.round(height * 0.06 + 4)));
    }

    private static double sq(double v) {
        return v * v;
    }

    private static double ridge(int lobes, double angle) {
        // Ranges from -1 to 1. The value is 1 on each of the lobes ridge lines and -1 midway
        // between them, and the 2.2 power narrows the ridges.
        return 2 * Math.pow((1 + Math.cos(lobes * angle)) / 2, 2.2) - 1;
    }

    private static double[] bezier(double[] a, double[] b, double[] c, double[] d, double t) {
        // Cubic Bernstein weights. t = 0 returns a, t = 1 returns d, and the weights always sum to
        // 1.
        double u = 1 - t, w0 = u * u * u, w1 = 3 * u * u * t, w2 = 3 * u * t * t, w3 = t * t * t;
        return new double[]{a[0] * w0 + b[0] * w1 + c[0] * w2 + d[0] * w3, a[1] * w0 + b[1] * w1 + c[1] * w2 + d[1] * w3, a[2] * w0 + b[2] * w1 + c[2] * w2 + d[2] * w3};
    }

    private static long mix(long h) {
        // Alternating xor-shifts and multiplies spread each input bit across the whole word, so
        // neighbouring coordinates give unrelated values.
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return h;
    }

    private double hash(int x, int y, int z, int salt) {
        // Each coordinate and the salt get their own odd multiplier before mixing, so (x, y, z)
        // and (y, x, z) hash differently.
        long h = seed + x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L + salt * 0x27D4EB2F165667C5L;
        // The top 53 bits of the mixed value become a double in [0, 1).
        return (mix(h) >>> 11) * (1.0 / (1L << 53));
    }

    private double noise(double x, double y, double z, int salt) {
        // Value noise: hashes at the eight surrounding lattice corners are blended trilinearly.
        // The result stays within [0, 1) and is seeded through hash.
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
        double fx = x - xi, fy = y - yi, fz = z - zi;
        // The smoothstep weights 3f^2 - 2f^3 give zero slope at lattice points, so the noise has
        // no creases along cell edges.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double c00 = lerp(hash(xi, yi, zi, salt), hash(xi + 1, yi, zi, salt), fx);
        double c10 = lerp(hash(xi, yi + 1, zi, salt), hash(xi + 1, yi + 1, zi, salt), fx);
        double c01 = lerp(hash(xi, yi, zi + 1, salt), hash(xi + 1, yi, zi + 1, salt), fx);
        double c11 = lerp(hash(xi, yi + 1, zi + 1, salt), hash(xi + 1, yi + 1, zi + 1, salt), fx);
        return lerp(lerp(c00, c10, fy), lerp(c01, c11, fy), fz);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
