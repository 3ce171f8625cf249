package at.pelnolin.customtrees;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Material;

final class TimberScanner {
  private TimberScanner() {}

  /** What the scanner sees for one position. */
  record Cell(
      Material type,
      Axis axis,
      boolean persistent,
      int distance,
      boolean marked,
      boolean hanging) {
    /**
     * A cell built without the last flag is not hanging.
     */
    Cell(Material type, Axis axis, boolean persistent, int distance, boolean marked) {
      this(type, axis, persistent, distance, marked, false);
    }

    static Cell of(Material type) {
      // A plain block has no axis, is not persistent, has leaf distance 7 and is unmarked.
      return new Cell(type, null, false, LEAF_REACH, false);
    }
  }

  /** Reads world blocks, or null when the position is outside the readable area. */
  interface View {
    Cell at(int x, int y, int z);
  }

  enum Verdict {
    TREE,
    NOT_A_LOG,
    NO_CROWN,
    FOREIGN_BLOCK,
    NOT_GROUNDED,
    LYING_TRUNK,
    TOO_LARGE,
    OUTSIDE_VIEW,
    BUSH
  }

  /**
   * How far the scanner is allowed to roam from the broken log; {@code fullRadius} is the widest
   * view a retry may use.
   */
  record Limits(
      int maxBlocks, int maxRadius, int maxHeight, int minLeaves, boolean naturalGround,
      int fullRadius) {
    Limits(int maxBlocks, int maxRadius, int maxHeight, int minLeaves, boolean naturalGround) {
      // Without fullRadius the wider view equals maxRadius, so widerViewHelps is always false.
      this(maxBlocks, maxRadius, maxHeight, minLeaves, naturalGround, maxRadius);
    }

    static Limits of(TimberOptions options) {
      return new Limits(
          options.maxBlocks(),
          options.maxRadius(),
          options.maxHeight(),
          options.minLeaves(),
          options.naturalGround());
    }

    /**
     * Whether a position outside the {@code maxRadius} box still lies inside the {@code fullRadius}
     * box, so a scan with the wider view could see it.
     */
    boolean widerViewHelps(int x, int z, int ox, int oz) {
      final int dx = Math.abs(x - ox);
      final int dz = Math.abs(z - oz);
      // With maxRadius 8 and fullRadius 16, dx 10 and dz 3 give true, dx 17 gives false, and dx 5
      // with dz 5 gives false.
      return (dx > maxRadius || dz > maxRadius) && dx <= fullRadius && dz <= fullRadius;
    }
  }

  record Result(
      Verdict verdict,
      String family,
      List<Long> logs,
      List<Long> crown,
      List<Long> attachments,
      List<Long> slice,
      int cutY,
      double pivotX,
      double pivotZ,
      int markedBlocks,
      TimberOptions.SizeClass size) {
    static Result rejected(Verdict verdict) {
      return new Result(
          verdict,
          null,
          List.of(),
          List.of(),
          List.of(),
          List.of(),
          0,
          0.0,
          0.0,
          0,
          TimberOptions.SizeClass.SMALL);
    }

    boolean tree() {
      return verdict == Verdict.TREE;
    }

    /**
     * The slice is part of logs and is not counted again.
     */
    int blocks() {
      return logs.size() + crown.size() + attachments.size();
    }
  }

  /** Packs a block position into one long: 26 bits for X and Z, 12 bits for Y. */
  static long pack(int x, int y, int z) {
    // X takes bits 38-63, Z bits 12-37 and Y bits 0-11. X and Z must therefore lie in
    // -33554432..33554431 and Y in -2048..2047, and values outside those ranges wrap silently.
    return (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | (y & 0xFFF);
  }

  static int x(long packed) {
    return (int) (packed >> 38);
  }

  static int y(long packed) {
    // Shifting the low 12 bits to the top and back sign-extends Y, so pack(5, -64, 7) yields -64
    // here again.
    return (int) (packed << 52 >> 52);
  }

  static int z(long packed) {
    // This uses the same trick for the 26 Z bits. x() needs only the right shift because X already
    // fills the top bits.
    return (int) (packed << 26 >> 38);
  }

  /** A column key with the height left at 0. */
  private static long column(int x, int z) {
    // Height 0 makes every block of one column share a key.
    return pack(x, 0, z);
  }

  private static final int[][] FACES = {
      {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
  };

  private static final int[][] AROUND = around();

  private static int[][] around() {
    final List<int[]> out = new ArrayList<>();
    for (int x = -1; x <= 1; x++) {
      for (int y = -1; y <= 1; y++) {
        for (int z = -1; z <= 1; z++) {
          if (x != 0 || y != 0 || z != 0) {
            out.add(new int[] {x, y, z});
          }
        }
      }
    }
    return out.toArray(new int[0][]);
  }

  /** Largest trunk slice at the cut height. */
  static final int SLICE_LIMIT = 1024;

  /**
   * This is how far below the cut logs, roots and crown may reach.
   */
  static final int ROOT_DEPTH = 16;

  /** Natural leaf range, matching vanilla's leaf distance 7. */
  static final int LEAF_REACH = 7;

  /** Reach of marked leaves. */
  static final int MARKED_LEAF_REACH = 12;

  /** Depth limit for a cap tree's crown. */
  static final int CAP_REACH = 48;

  /**
   * This caps the attachment list (roots included) and the root mass.
   */
  static final int ATTACHMENT_LIMIT = 8192;

  static final int BASE_SEARCH_LIMIT = 4096;

  /**
   * Finds the tree around the log at (ox, oy, oz): cut slice, trunk, crown, roots and attachments,
   * or the verdict that rejects it.
   */
  static Result scan(
      View view, int ox, int oy, int oz, TimberOptions.Trigger trigger, Limits limits) {
    final Cell origin = view.at(ox, oy, oz);
    final String family = origin == null ? null : TimberBlocks.family(origin.type());
    // This also covers an unread origin.
    if (family == null) {
      return Result.rejected(Verdict.NOT_A_LOG);
    }

    int baseX = ox;
    int baseY = oy;
    int baseZ = oz;
    if (trigger == TimberOptions.Trigger.FIRST_LOG) {
      final long base = findBase(view, family, ox, oy, oz, limits);
      if (base == Long.MIN_VALUE) {
        return Result.rejected(Verdict.OUTSIDE_VIEW);
      }
      baseX = x(base);
      baseY = y(base);
      baseZ = z(base);
    }
    // Without FIRST_LOG the cut lies at the broken log's own height.
    final int cutY = baseY;
    final List<Long> slice = new ArrayList<>();
    final Set<Long> sliceColumns = new HashSet<>();
    final ArrayDeque<Long> queue = new ArrayDeque<>();
    final Set<Long> seen = new HashSet<>();
    long start = pack(baseX, cutY, baseZ);
    queue.add(start);
    seen.add(start);
    while (!queue.isEmpty()) {
      final long p = queue.poll();
      slice.add(p);
      sliceColumns.add(column(x(p), z(p)));
      // The block is added before the check, so rejection comes at 1025 slice blocks.
      if (slice.size() > SLICE_LIMIT) {
        return Result.rejected(Verdict.TOO_LARGE);
      }
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          if (dx == 0 && dz == 0) {
            continue;
          }
          final int nx = x(p) + dx;
          final int nz = z(p) + dz;
          final long n = pack(nx, cutY, nz);
          if (seen.contains(n)) {
            continue;
          }
          Cell cell = view.at(nx, cutY, nz);
          // An out-of-box log of this family matters only when the wider view could see it, which
          // lets the caller retry. Otherwise the slice simply stops at the box edge.
          if (Math.abs(nx - ox) > limits.maxRadius() || Math.abs(nz - oz) > limits.maxRadius()) {
            if (cell != null
                && family.equals(TimberBlocks.family(cell.type()))
                && limits.widerViewHelps(nx, nz, ox, oz)) {
              return Result.rejected(Verdict.OUTSIDE_VIEW);
            }
            continue;
          }
          if (cell == null || !family.equals(TimberBlocks.family(cell.type()))) {
            continue;
          }
          seen.add(n);
          queue.add(n);
        }
      }
    }

    // Lying check on the slice's axes, then grounding: a ground block under the slice within 64
    // trunk blocks, unless the slice is marked or natural ground is not required.
    int lying = 0;
    int directional = 0;
    int markedBlocks = 0;
    for (long p : slice) {
      Cell cell = view.at(x(p), y(p), z(p));
      if (cell == null) {
        continue;
      }
      if (cell.marked()) {
        markedBlocks++;
      }
      if (!TimberBlocks.directional(cell.type()) || cell.axis() == null) {
        continue;
      }
      directional++;
      if (cell.axis() != Axis.Y) {
        lying++;
      }
    }
    // Rejection needs more than half of the oriented blocks lying sideways. For example, 3 of 4
    // rejects (6 > 4), while 2 of 4 is a tie and counts as upright.
    if (directional > 0 && lying * 2 > directional) {
      return Result.rejected(Verdict.LYING_TRUNK);
    }

    boolean grounded = markedBlocks > 0 || !limits.naturalGround();
    for (int i = 0; i < slice.size() && !grounded; i++) {
      final long p = slice.get(i);
      int y = cutY - 1;
      Cell below = view.at(x(p), y, z(p));
      int steps = 0;
      // Each slice column is followed down through at most 64 of this family's trunk blocks. The
      // block that ends the run must be ground.
      while (below != null && TimberBlocks.trunk(family, below.type()) && steps < 64) {
        y--;
        below = view.at(x(p), y, z(p));
        steps++;
      }
      if (below != null && TimberBlocks.ground(below.type())) {
        grounded = true;
      }
    }
    if (!grounded) {
      return Result.rejected(Verdict.NOT_GROUNDED);
    }

    // Full trunk: this family's logs 26-connected to the slice within the bounds; a non-natural
    // block on any face of a log rejects the tree.
    List<Long> logs = new ArrayList<>(slice);
    final Set<Long> logSet = new HashSet<>(slice);
    queue.clear();
    queue.addAll(slice);
    while (!queue.isEmpty()) {
      final long p = queue.poll();
      final int px = x(p);
      final int py = y(p);
      final int pz = z(p);
      for (int[] face : FACES) {
        final Cell neighbour = view.at(px + face[0], py + face[1], pz + face[2]);
        // Any read face neighbour of any log, slice logs included, that is not natural rejects the
        // whole tree. Unread neighbours are ignored here.
        if (neighbour != null && !TimberBlocks.natural(neighbour.type())) {
          return Result.rejected(Verdict.FOREIGN_BLOCK);
        }
      }
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dy == 0 && dz == 0) {
              continue;
            }
            final int nx = px + dx;
            final int ny = py + dy;
            final int nz = pz + dz;
            final long n = pack(nx, ny, nz);
            if (logSet.contains(n)) {
              continue;
            }
            final Cell cell = view.at(nx, ny, nz);
            if (cell == null) {
              // An unread position inside the box at or above the cut may hide more trunk. Below
              // the cut it is ignored.
              if (ny >= cutY && withinBounds(nx, ny, nz, ox, oz, cutY, limits)) {
                return Result.rejected(Verdict.OUTSIDE_VIEW);
              }
              continue;
            }
            if (!TimberBlocks.trunk(family, cell.type())) {
              continue;
            }
            // Logs below the cut join only within ROOT_DEPTH, outside the slice's columns and
            // where they touch an open block.
            if (ny < cutY
                && (ny < cutY - ROOT_DEPTH
                    || sliceColumns.contains(column(nx, nz))
                    || !exposed(view, nx, ny, nz))) {
              continue;
            }
            if (!withinBounds(nx, ny, nz, ox, oz, cutY, limits)) {
              // Only a log that is within the height range and still inside the wider view reports
              // OUTSIDE_VIEW for a retry. Everything else is TOO_LARGE.
              final boolean heightOk = ny - cutY <= limits.maxHeight() && ny >= cutY - ROOT_DEPTH;
              return Result.rejected(
                  heightOk && limits.widerViewHelps(nx, nz, ox, oz)
                      ? Verdict.OUTSIDE_VIEW
                      : Verdict.TOO_LARGE);
            }
            logSet.add(n);
            logs.add(n);
            if (cell.marked()) {
              markedBlocks++;
            }
            // The check comes after adding, so the trunk may hold exactly maxBlocks logs.
            if (logs.size() > limits.maxBlocks()) {
              return Result.rejected(Verdict.TOO_LARGE);
            }
            queue.add(n);
          }
        }
      }
    }

    // Fewer than three logs, with every slice block resting on a read block that is not this
    // family's trunk, makes a bush.
    if (logs.size() < 3 && onGround(view, slice, family, cutY)) {
      return Result.rejected(Verdict.BUSH);
    }

    // Crown: leaves (marked ones reach farther) or, for cap families, caps, walked out from the
    // logs.
    List<Long> crown = new ArrayList<>();
    Set<Long> crownSet = new HashSet<>();
    Map<Long, Integer> depth = new HashMap<>();
    boolean caps = TimberBlocks.capFamily(family);
    int markedLogs = markedBlocks;
    int round = 0;
    // At most one extra round, after floating twigs joined the logs.
    while (true) {
    crown = new ArrayList<>();
    crownSet = new HashSet<>();
    depth = new HashMap<>();
    // Each round walks the crown again from scratch, so the marked count restarts from the logs'
    // count, which includes any twigs added before.
    markedBlocks = markedLogs;
    ArrayDeque<Long> frontier = new ArrayDeque<>(logs);
    for (long p : logs) {
      depth.put(p, 0);
    }
    Set<Long> twigSeeds = new HashSet<>();
    while (!frontier.isEmpty()) {
      final long p = frontier.poll();
      final int d = depth.get(p) + 1;
      // Caps spread through all 26 neighbours, while leaves spread only through faces.
      for (int[] face : caps ? AROUND : FACES) {
        final int nx = x(p) + face[0];
        final int ny = y(p) + face[1];
        final int nz = z(p) + face[2];
        final long n = pack(nx, ny, nz);
        if (depth.containsKey(n)) {
          continue;
        }
        final Cell cell = view.at(nx, ny, nz);
        // The crown may reach 7 blocks past the trunk box sideways and above, but never more than
        // ROOT_DEPTH below the cut.
        if (cell == null
            || ny < cutY - ROOT_DEPTH
            || Math.abs(nx - ox) > limits.maxRadius() + 7
            || Math.abs(nz - oz) > limits.maxRadius() + 7
            || ny - cutY > limits.maxHeight() + 7) {
          continue;
        }
        boolean take;
        if (caps) {
          take = TimberBlocks.capOf(cell.type(), family) && d <= CAP_REACH;
        } else if (TimberBlocks.leaves(cell.type())) {
          take =
              cell.marked()
                  ? d <= MARKED_LEAF_REACH
                  : !cell.persistent() && d <= LEAF_REACH && cell.distance() >= Math.min(d, LEAF_REACH);
        } else {
          take = false;
          // Same-family logs met through the leaves may be a floating twig; they are checked
          // after this round.
          if (round == 0
              && d > 1
              && (cell.marked() || markedLogs > 0)
              && TimberBlocks.trunk(family, cell.type())
              && !logSet.contains(n)) {
            twigSeeds.add(n);
          }
        }
        if (take) {
          depth.put(n, d);
          crown.add(n);
          crownSet.add(n);
          if (cell.marked()) {
            markedBlocks++;
          }
          // The check comes after adding, so logs and crown together may reach maxBlocks exactly.
          if (logs.size() + crown.size() > limits.maxBlocks()) {
            return Result.rejected(Verdict.TOO_LARGE);
          }
          frontier.add(n);
        }
      }
    }
      if (round > 0 || twigSeeds.isEmpty()) {
        break;
      }
      final List<Long> twigs = floatingTwigs(view, family, twigSeeds, logSet, cutY);
      if (twigs.isEmpty()) {
        break;
      }
      // Twig logs become trunk logs, and the crown is walked once more from them.
      for (long t : twigs) {
        logs.add(t);
        logSet.add(t);
        final Cell c = view.at(x(t), y(t), z(t));
        if (c != null && c.marked()) {
          markedLogs++;
        }
      }
      if (logs.size() > limits.maxBlocks()) {
        return Result.rejected(Verdict.TOO_LARGE);
      }
      round++;
    }

    // Leaves at least as close to foreign wood as to this trunk leave the crown before the
    // minimum-leaf count looks at it.
    if (!caps) {
      final Map<Long, Integer> foreign =
          foreignDepth(view, crownSet, logSet, sliceColumns, family, cutY);
      if (!foreign.isEmpty()) {
        final List<Long> own = new ArrayList<>(crown.size());
        for (long p : crown) {
          final Integer other = foreign.get(p);
          // A leaf stays only when it is strictly nearer to this trunk. At depth 4 against a
          // foreign distance of 4 it goes, and at 3 against 4 it stays.
          if (other == null || depth.get(p) < other) {
            own.add(p);
          }
        }
        if (own.size() != crown.size()) {
          // The count from the crown walk still includes the dropped leaves, so it is rebuilt from
          // the logs and the kept crown.
          markedBlocks = 0;
          for (long p : logs) {
            final Cell c = view.at(x(p), y(p), z(p));
            if (c != null && c.marked()) {
              markedBlocks++;
            }
          }
          crown = own;
          crownSet = new HashSet<>(own);
          for (long p : own) {
            final Cell c = view.at(x(p), y(p), z(p));
            if (c != null && c.marked()) {
              markedBlocks++;
            }
          }
        }
      }
    }

    if (crown.size() < limits.minLeaves()) {
      return Result.rejected(Verdict.NO_CROWN);
    }

    // Roots: the part of the root mass nearer to this trunk than to foreign wood.
    final List<Long> roots = rootsOf(view, family, logSet, slice, cutY, ox, oz, limits);
    if (roots == null) {
      return Result.rejected(Verdict.OUTSIDE_VIEW);
    }
    final Set<Long> rootSet = new HashSet<>(roots);
    // Attachments: blocks 6-connected to logs, crown, roots or other attachments.
    final List<Long> attachments = new ArrayList<>(roots);
    final Set<Long> attachmentSet = new HashSet<>(roots);
    final ArrayDeque<Long> hanging = new ArrayDeque<>();
    hanging.addAll(logs);
    hanging.addAll(crown);
    hanging.addAll(roots);
    // Roots count toward ATTACHMENT_LIMIT because they start the list. The walk stops as soon as
    // the limit is reached, even with positions still queued.
    while (!hanging.isEmpty() && attachments.size() < ATTACHMENT_LIMIT) {
      final long p = hanging.poll();
      // Below the cut, only roots, crown blocks, attachments and blocks already below the cut
      // spread further.
      final boolean fromRoot = rootSet.contains(p);
      final boolean fromLeaf = crownSet.contains(p);
      for (int[] face : FACES) {
        final int nx = x(p) + face[0];
        final int ny = y(p) + face[1];
        final int nz = z(p) + face[2];
        final long n = pack(nx, ny, nz);
        if (attachmentSet.contains(n) || logSet.contains(n) || crownSet.contains(n)) {
          continue;
        }
        // Logs at or above the cut cannot pull in blocks below the cut. Roots, crown blocks,
        // attachments and logs already below the cut can.
        if (ny < cutY && !fromRoot && !fromLeaf && !attachmentSet.contains(p) && y(p) >= cutY) {
          continue;
        }
        final Cell cell = view.at(nx, ny, nz);
        if (cell == null) {
          continue;
        }
        final Material type = cell.type();
        final boolean take;
        if (type == Material.GLOWSTONE) {
          take = cell.marked(); // only marked glowstone
        } else if (type == Material.SNOW) {
          take = face[1] == 1; // only the layer resting on the tree
        } else if (type == Material.MANGROVE_PROPAGULE) {
          // Hanging propagules only, below the crown or below another attachment.
          take = face[1] == -1
              && cell.hanging()
              && (fromLeaf || attachmentSet.contains(p));
        } else if (TimberBlocks.carpet(type)) {
          // A carpet only when it lies on a log or a root.
          take =
              face[1] == 1
                  && (fromRoot || logSet.contains(p));
        } else {
          take = TimberBlocks.attachment(type);
        }
        if (!take) {
          continue;
        }
        attachmentSet.add(n);
        attachments.add(n);
        hanging.add(n);
      }
    }

    double sx = 0.0;
    double sz = 0.0;
    // The pivot is the mean of the slice block centres, so blocks at X 0 and 1 give pivotX 1.0.
    // The slice always holds the start block, so the division is never by zero.
    for (long p : slice) {
      sx += x(p) + 0.5;
      sz += z(p) + 0.5;
    }
    final int total = logs.size() + crown.size() + attachments.size();
    return new Result(
        Verdict.TREE,
        family,
        List.copyOf(logs),
        List.copyOf(crown),
        List.copyOf(attachments),
        List.copyOf(slice),
        cutY,
        sx / slice.size(),
        sz / slice.size(),
        markedBlocks,
        TimberOptions.SizeClass.of(slice.size(), total));
  }

  /** Largest log group that still counts as one floating twig. */
  static final int TWIG_LIMIT = 256;

  static final int TWIGS_LIMIT = 8192;

  static final int ROOT_LIMIT = 8192;

  /** Budget for the leaf walk around the crown in {@link #foreignDepth}. */
  static final int NEIGHBOUR_SEARCH_LIMIT = 200_000;

  /**
   * The same-family log groups grown from the seeds that float: no log of a group lies below the
   * cut, rests on ground, touches an unread position or a rejected group, and a group stays within
   * {@link #TWIG_LIMIT}.
   */
  static List<Long> floatingTwigs(
      View view, String family, Set<Long> seeds, Set<Long> logs, int cutY) {
    final List<Long> out = new ArrayList<>();
    final Set<Long> seen = new HashSet<>();
    final Set<Long> rejected = new HashSet<>();
    for (long seed : seeds) {
      // Seeds already taken by an earlier group are skipped. No new group starts once more than
      // TWIGS_LIMIT twig logs have been accepted.
      if (seen.contains(seed) || out.size() > TWIGS_LIMIT) {
        continue;
      }
      final List<Long> group = new ArrayList<>();
      final ArrayDeque<Long> queue = new ArrayDeque<>();
      queue.add(seed);
      seen.add(seed);
      boolean floating = true;
      // A group that reaches ground is rejected as a whole, together with what is still queued.
      while (!queue.isEmpty() && floating) {
        final long p = queue.poll();
        group.add(p);
        if (group.size() > TWIG_LIMIT || y(p) < cutY) {
          floating = false;
          break;
        }
        final Cell below = view.at(x(p), y(p) - 1, z(p));
        // A log resting on ground or on an unread position is supported.
        if (below == null || TimberBlocks.ground(below.type())) {
          floating = false;
          break;
        }
        for (int dx = -1; dx <= 1; dx++) {
          for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
              final long n = pack(x(p) + dx, y(p) + dy, z(p) + dz);
              // Touching a rejected group rejects this one. The rest of this block's neighbours
              // are still queued before the walk stops.
              if (rejected.contains(n)) {
                floating = false;
                continue;
              }
              if (seen.contains(n) || logs.contains(n)) {
                continue;
              }
              final Cell cell = view.at(x(n), y(n), z(n));
              if (cell == null) {
                // Unread positions count as support for the twig.
                floating = false;
              } else if (TimberBlocks.trunk(family, cell.type())) {
                seen.add(n);
                queue.add(n);
              }
            }
          }
        }
      }
      if (floating) {
        out.addAll(group);
      } else {
        rejected.addAll(group);
        // Queued but unvisited logs are rejected as well, so a later seed reaching them cannot
        // float.
        rejected.addAll(queue);
      }
    }
    return out;
  }

  /**
   * The root blocks of this trunk: the connected root mass touching its logs, flooded from the
   * logs and from foreign wood at once, keeping only the blocks nearer to this trunk. {@code null}
   * means the mass reached an unread or out-of-reach position that a wider view could cover.
   */
  static List<Long> rootsOf(
      View view,
      String family,
      Set<Long> logs,
      List<Long> slice,
      int cutY,
      int ox,
      int oz,
      Limits limits) {
    if (!TimberBlocks.hasRoots(family)) {
      return List.of();
    }
    // Roots only count when every slice block stands on a read block that is not this family's
    // trunk.
    for (long p : slice) {
      // This returns an empty list, not null.
      final Cell below = view.at(x(p), cutY - 1, z(p));
      if (below == null || TimberBlocks.trunk(family, below.type())) {
        return List.of();
      }
    }
    final Map<Long, Integer> owner = new HashMap<>();
    final Map<Long, Integer> dist = new HashMap<>();
    final ArrayDeque<Long> queue = new ArrayDeque<>();
    // Root blocks touching any log (diagonals count) seed the walk over the root mass.
    final Set<Long> mass = new HashSet<>();
    final ArrayDeque<Long> walk = new ArrayDeque<>();
    for (long p : logs) {
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dz = -1; dz <= 1; dz++) {
            final long n = pack(x(p) + dx, y(p) + dy, z(p) + dz);
            if (mass.contains(n)) {
              continue;
            }
            final Cell cell = view.at(x(n), y(n), z(n));
            // Only this family's root material within inReach is seeded; out-of-reach roots
            // touching a log are skipped here.
            if (cell != null
                && TimberBlocks.rootOf(cell.type(), family)
                && inReach(n, ox, oz, cutY, limits)) {
              mass.add(n);
              walk.add(n);
            }
          }
        }
      }
    }
    final Set<Long> foreign = new HashSet<>();
    while (!walk.isEmpty() && mass.size() < ATTACHMENT_LIMIT) {
      final long p = walk.poll();
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dy == 0 && dz == 0) {
              continue;
            }
            final long n = pack(x(p) + dx, y(p) + dy, z(p) + dz);
            if (mass.contains(n) || logs.contains(n)) {
              continue;
            }
            final Cell cell = view.at(x(n), y(n), z(n));
            if (cell == null) {
              // A view wider than the fitted one could hold more root mass than this flood saw.
              if (limits.maxRadius() < limits.fullRadius()
                  && limits.widerViewHelps(x(n), z(n), ox, oz)) {
                return null;
              }
            } else if (TimberBlocks.rootOf(cell.type(), family)) {
              if (inReach(n, ox, oz, cutY, limits)) {
                mass.add(n);
                walk.add(n);
              } else if (limits.maxRadius() < limits.fullRadius()
                  && limits.widerViewHelps(x(n), z(n), ox, oz)) {
                return null;
              }
            } else if (woodForLeaves(cell.type())) {
              // Foreign wood beside the mass competes for it.
              foreign.add(n);
            }
          }
        }
      }
    }
    if (mass.isEmpty()) {
      return List.of();
    }
    // Ownership: flood the mass from this trunk's logs (0) and the foreign wood (1) at once.
    for (long p : logs) {
      owner.put(p, 0);
      dist.put(p, 0);
      queue.add(p);
    }
    for (long p : foreign) {
      owner.put(p, 1);
      dist.put(p, 0);
      queue.add(p);
    }
    while (!queue.isEmpty()) {
      final long p = queue.poll();
      final int d = dist.get(p) + 1;
      // A contested block is set to -1 before it is polled, because all blocks at one distance are
      // handled before the next. It therefore passes -1 on to the blocks it reaches first.
      final int o = owner.get(p);
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dz = -1; dz <= 1; dz++) {
            final long n = pack(x(p) + dx, y(p) + dy, z(p) + dz);
            if (!mass.contains(n)) {
              continue;
            }
            final Integer old = dist.get(n);
            if (old == null) {
              dist.put(n, d);
              owner.put(n, o);
              queue.add(n);
            } else if (old == d && owner.get(n) != o) {
              owner.put(n, -1); // contested equally: belongs to neither tree
            }
          }
        }
      }
    }
    final List<Long> own = new ArrayList<>();
    for (long p : mass) {
      // Blocks that neither flood reached are not owned.
      if (owner.getOrDefault(p, -1) == 0) {
        own.add(p);
      }
    }
    // Sorting by packed value gives a fixed order instead of hash order.
    own.sort(null);
    return own;
  }

  /** Within maxRadius horizontally, from ROOT_DEPTH below the cut up to maxHeight above it. */
  private static boolean inReach(long p, int ox, int oz, int cutY, Limits limits) {
    return Math.abs(x(p) - ox) <= limits.maxRadius()
        && Math.abs(z(p) - oz) <= limits.maxRadius()
        && y(p) >= cutY - ROOT_DEPTH
        && y(p) - cutY <= limits.maxHeight();
  }

  /**
   * Distances from foreign wood to the crown blocks, walked through the leaves around the crown up
   * to {@link #MARKED_LEAF_REACH} steps; only crown blocks are returned, the foreign wood itself
   * is not.
   */
  static Map<Long, Integer> foreignDepth(
      View view,
      Set<Long> crown,
      Set<Long> logs,
      Set<Long> trunkColumns,
      String family,
      int cutY) {
    final int reach = MARKED_LEAF_REACH;
    final Map<Long, Integer> around = new HashMap<>();
    final ArrayDeque<Long> queue = new ArrayDeque<>();
    for (long p : crown) {
      around.put(p, 0);
      queue.add(p);
    }
    final Set<Long> seeds = new HashSet<>();
    // The leaf region around the crown stops growing at NEIGHBOUR_SEARCH_LIMIT positions, and this
    // trunk's logs are never entered.
    while (!queue.isEmpty() && around.size() < NEIGHBOUR_SEARCH_LIMIT) {
      final long p = queue.poll();
      final int d = around.get(p);
      for (int[] face : FACES) {
        final int nx = x(p) + face[0];
        final int ny = y(p) + face[1];
        final int nz = z(p) + face[2];
        final long n = pack(nx, ny, nz);
        if (around.containsKey(n) || logs.contains(n)) {
          continue;
        }
        final Cell cell = view.at(nx, ny, nz);
        if (cell == null) {
          continue;
        }
        if (TimberBlocks.leaves(cell.type())) {
          if (d < reach) {
            around.put(n, d + 1);
            queue.add(n);
          }
        } else if (woodForLeaves(cell.type())) {
          // foreign wood, except this family's trunk below the cut in the slice's columns
          if (ny >= cutY || !trunkColumns.contains(column(nx, nz)) || !TimberBlocks.trunk(family, cell.type())) {
            seeds.add(n);
          }
        }
      }
    }
    if (seeds.isEmpty()) {
      return Map.of();
    }
    final Map<Long, Integer> dist = new HashMap<>();
    queue.clear();
    for (long s : seeds) {
      dist.put(s, 0);
      queue.add(s);
    }
    // From the foreign wood, the walk goes through that leaf region only, up to MARKED_LEAF_REACH
    // steps.
    while (!queue.isEmpty()) {
      final long p = queue.poll();
      final int d = dist.get(p) + 1;
      if (d > reach) {
        continue;
      }
      for (int[] face : FACES) {
        final long n = pack(x(p) + face[0], y(p) + face[1], z(p) + face[2]);
        if (around.containsKey(n) && !dist.containsKey(n)) {
          dist.put(n, d);
          queue.add(n);
        }
      }
    }
    for (long s : seeds) {
      dist.remove(s); // the foreign logs themselves are not leaves
    }
    // Leaves outside the crown served only as paths.
    dist.keySet().retainAll(crown);
    return dist;
  }

  /** Non-legacy materials named as a log, wood, stem or hyphae. */
  static boolean woodForLeaves(Material material) {
    if (material == null) {
      return false;
    }
    final String name = material.name();
    // Matching is by name suffix, so wood of any family counts, this trunk's own included.
    return !name.startsWith("LEGACY_")
        && (name.endsWith("_LOG")
            || name.endsWith("_WOOD")
            || name.endsWith("_STEM")
            || name.endsWith("_HYPHAE"));
  }

  private static boolean withinBounds(
      int x, int y, int z, int ox, int oz, int cutY, Limits limits) {
    return Math.abs(x - ox) <= limits.maxRadius()
        && Math.abs(z - oz) <= limits.maxRadius()
        && y - cutY <= limits.maxHeight()
        && y >= cutY - ROOT_DEPTH;
  }

  /**
   * This is true only when every slice block rests on a read block that is not this family's
   * trunk.
   */
  private static boolean onGround(View view, List<Long> slice, String family, int cutY) {
    for (long p : slice) {
      Cell below = view.at(x(p), cutY - 1, z(p));
      if (below == null || TimberBlocks.trunk(family, below.type())) {
        return false;
      }
    }
    return true;
  }

  /** Whether any face of the block touches an open block. */
  private static boolean exposed(View view, int x, int y, int z) {
    for (int[] face : FACES) {
      final Cell cell = view.at(x + face[0], y + face[1], z + face[2]);
      // Unread faces never count as open.
      if (cell != null && TimberBlocks.open(cell.type())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The felling point for {@link TimberOptions.Trigger#FIRST_LOG}: the bottom of the broken log's
   * column when it stands on ground, otherwise the lowest connected trunk log standing on ground
   * within the limits, or else the lowest one found. Returns {@link Long#MIN_VALUE} when the
   * column below the log is unread.
   */
  static long findBase(View view, String family, int ox, int oy, int oz, Limits limits) {
    int y = oy;
    // The column below the broken log is followed down at most maxHeight steps. An unread block on
    // the way aborts with Long.MIN_VALUE.
    for (int steps = 0; steps < limits.maxHeight(); steps++) {
      final Cell below = view.at(ox, y - 1, oz);
      if (below == null) {
        return Long.MIN_VALUE;
      }
      if (!TimberBlocks.trunk(family, below.type())) {
        break;
      }
      y--;
    }
    final Cell under = view.at(ox, y - 1, oz);
    if (under != null && TimberBlocks.ground(under.type())) {
      return pack(ox, y, oz);
    }
    // The search runs 26-connected from the broken log itself, within maxRadius and at most
    // maxHeight below it, with no upper height bound.
    final ArrayDeque<Long> queue = new ArrayDeque<>();
    final Set<Long> seen = new HashSet<>();
    long start = pack(ox, oy, oz);
    queue.add(start);
    seen.add(start);
    long best = Long.MIN_VALUE;
    // The fallback starts at the bottom of the walked column.
    long lowest = pack(ox, y, oz);
    int bestY = Integer.MAX_VALUE;
    // The search stops once BASE_SEARCH_LIMIT positions have been seen.
    while (!queue.isEmpty() && seen.size() < BASE_SEARCH_LIMIT) {
      final long p = queue.poll();
      final int px = x(p);
      final int py = y(p);
      final int pz = z(p);
      final Cell floor = view.at(px, py - 1, pz);
      // A strictly lower log wins, so among equal heights the first found stays.
      if (floor != null && TimberBlocks.ground(floor.type()) && py < bestY) {
        best = p;
        bestY = py;
      }
      if (py < y(lowest)) {
        lowest = p;
      }
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          for (int dz = -1; dz <= 1; dz++) {
            final int nx = px + dx;
            final int ny = py + dy;
            final int nz = pz + dz;
            if (Math.abs(nx - ox) > limits.maxRadius()
                || Math.abs(nz - oz) > limits.maxRadius()
                || oy - ny > limits.maxHeight()) {
              continue;
            }
            final long n = pack(nx, ny, nz);
            if (seen.contains(n)) {
              continue;
            }
            final Cell cell = view.at(nx, ny, nz);
            if (cell != null && TimberBlocks.trunk(family, cell.type())) {
              seen.add(n);
              queue.add(n);
            }
          }
        }
      }
    }
    return best != Long.MIN_VALUE ? best : lowest;
  }
}
