/*
 * Finds snow with air directly beneath it and snow lodged between two matching upright logs, then
 * removes the first kind and refills the second with the log. A command collects loaded chunks,
 * snapshots a few of them per tick on the main thread, scans the snapshots in an async task, and
 * returns to the main thread to report, store a preview, or queue changes that a timer applies in
 * batches. The single task field is shared by all three phases, so running(), the busy check and
 * stop() cover the whole pipeline. Leftover display entities from the timber feature are counted
 * before scanning and removed along with the block changes.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntBinaryOperator;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Finds and repairs floating snow and snow-filled trunk gaps in loaded chunks. */
final class TreesRepair {
    /**
     * Half-width of the square scanned around the player when no scope is given.
     */
    static final int DEFAULT_RADIUS = 64;
    /**
     * Upper bound for a numeric scope; values outside 1..MAX_RADIUS get the usage message.
     */
    static final int MAX_RADIUS = 1024;
    /**
     * Chunks snapshotted per tick, which bounds main-thread work while collecting.
     */
    static final int SNAPSHOTS_PER_TICK = 8;
    /**
     * Queued block changes run per tick during apply.
     */
    static final int CHANGES_PER_TICK = 2048;
    /**
     * How far below a column's surface the scan looks, in blocks.
     */
    static final int SCAN_DEPTH = 160;

    private final CustomTreesPlugin plugin;
    /**
     * Current phase (snapshot timer, async scan or apply timer); null when idle.
     */
    private BukkitTask task;
    /**
     * Last loaded-scope scan, kept for a later apply; it is cleared on expiry, cancel, stop or any
     * new scan.
     */
    private Preview preview;

    TreesRepair(CustomTreesPlugin plugin) {
        this.plugin = plugin;
    }

    boolean running() {
        return task != null;
    }

    /**
     * Dropping the preview means a later apply has to rescan.
     */
    void stop() {
        preview = null;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * A null scope means the default radius around the player, "loaded" in any case means every
     * loaded chunk of every world, and anything else must parse as an integer from 1 to
     * MAX_RADIUS. With apply false, only counts are reported.
     */
    void command(CommandSender sender, String scope, boolean apply) {
        Lang lang = plugin.lang();
        if (task != null) {
            lang.send(sender, "repair.busy");
            return;
        }
        boolean loaded = scope != null && scope.equalsIgnoreCase("loaded");
        int radius = DEFAULT_RADIUS;
        if (scope != null && !loaded) {
            try {
                radius = Integer.parseInt(scope);
            } catch (NumberFormatException bad) {
                lang.send(sender, "repair.usage");
                return;
            }
            if (radius < 1 || radius > MAX_RADIUS) {
                lang.send(sender, "repair.usage");
                return;
            }
        }
        // Radius scans are centred on the sender's position, so only players can use them.
        if (!loaded && !(sender instanceof Player)) {
            lang.send(sender, "repair.console");
            return;
        }

        List<Area> areas = new ArrayList<>();
        if (loaded) {
            for (World world : Bukkit.getWorlds()) {
                areas.add(new Area(world, 0, 0, -1));
            }
        } else {
            Location at = ((Player) sender).getLocation();
            areas.add(new Area(at.getWorld(), at.getBlockX(), at.getBlockZ(), radius));
        }
        // A repeated loaded-scope apply from the same sender with the same world list reuses the
        // unexpired preview instead of scanning again.
        if (loaded && apply && preview != null && preview.matches(sender, areas, System.currentTimeMillis())) {
            applyPreview(sender, preview);
            return;
        }
        // Any other request replaces the preview.
        preview = null;
        // chunks and chunkAreas are parallel: the n-th polled chunk belongs to chunkAreas.get(n).
        ArrayDeque<Chunk> chunks = new ArrayDeque<>();
        List<Area> chunkAreas = new ArrayList<>();
        for (Area area : areas) {
            if (area.radius < 0) {
                for (Chunk chunk : area.world.getLoadedChunks()) {
                    chunks.add(chunk);
                    chunkAreas.add(area);
                }
            } else {
                // The arithmetic shift floors to chunk coordinates, so negative edges round down;
                // for example, x=-10 with radius 64 gives chunks -5 (from -74>>4) to 3 (from
                // 54>>4). Unloaded chunks are skipped and never loaded.
                for (int cx = (area.x - area.radius) >> 4; cx <= ((area.x + area.radius) >> 4); cx++) {
                    for (int cz = (area.z - area.radius) >> 4; cz <= ((area.z + area.radius) >> 4); cz++) {
                        if (area.world.isChunkLoaded(cx, cz)) {
                            chunks.add(area.world.getChunkAt(cx, cz));
                            chunkAreas.add(area);
                        }
                    }
                }
            }
        }
        int displays = 0;
        TimberFeature timber = plugin.timber();
        // Display IDs are gathered now, on the main thread, for each area; without the timber
        // feature, each area gets an empty set.
        HashMap<Area, Set<UUID>> displayIds = new HashMap<>();
        for (Area area : areas) {
            Set<UUID> ids = timber == null ? Set.of() : timber.leftoverIds(area.world, area::contains);
            displayIds.put(area, ids);
            displays += ids.size();
        }
        int total = chunks.size();
        // Effectively final copy for use in the lambdas below.
        int leftoverDisplays = displays;
        lang.send(sender, "repair.started", "chunks", total);

        List<Snapshot> snapshots = new ArrayList<>(total);
        // Counter into chunkAreas; it advances for every polled chunk, including chunks unloaded
        // since collection, so the two lists stay aligned.
        int[] index = {0};
        // Runs every tick, starting one tick later; each run snapshots at most SNAPSHOTS_PER_TICK
        // chunks, so large scopes spread over many ticks.
        task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            for (int n = 0; n < SNAPSHOTS_PER_TICK && !chunks.isEmpty(); n++) {
                Chunk loadedChunk = chunks.poll();
                Area chunkArea = chunkAreas.get(index[0]++);
                if (loadedChunk.isLoaded()) {
                    // The snapshot includes only max-Y data, which highestY relies on; the world
                    // height bounds are captured here so the async scan reads only captured data.
                    snapshots.add(new Snapshot(chunkArea, loadedChunk.getX(), loadedChunk.getZ(),
                            chunkArea.world.getMinHeight(), chunkArea.world.getMaxHeight(),
                            loadedChunk.getChunkSnapshot(true, false, false)));
                }
            }
            if (!chunks.isEmpty()) {
                return;
            }
            // Snapshotting is finished, so the same task field is switched to the async scan.
            task.cancel();
            // The one-element array lets the scan lambda refer to its own task handle.
            BukkitTask[] scanTask = new BukkitTask[1];
            task = scanTask[0] = Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), () -> {
                List<Result> results = new ArrayList<>();
                for (Snapshot s : snapshots) {
                    World snapWorld = s.area.world;
                    // Chunk origin in block coordinates; the inArea callback limits the scan to
                    // columns inside the area, so the edge chunks of a radius scan are only partly
                    // scanned.
                    Found found = scan(new SnapshotColumn(s.snapshot), s.cx << 4, s.cz << 4,
                            s.minY, s.maxY, (x, z) -> s.area.contains(x, z) ? 1 : 0);
                    if (!found.floating().isEmpty() || !found.gaps().isEmpty()) {
                        results.add(new Result(snapWorld, found));
                    }
                }
                // Once the plugin is disabled, no main-thread callback is scheduled.
                if (!plugin.isEnabled()) {
                    return;
                }
                Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                    // If stop() ran or another phase replaced the task in the meantime, these
                    // results are discarded.
                    if (task != scanTask[0]) {
                        return;
                    }
                    task = null;
                    // The loaded scope always goes through a preview that stays valid for two
                    // minutes.
                    if (loaded) {
                        showLoadedPreview(sender, new Preview(sender, areas, results, displayIds,
                                System.currentTimeMillis() + 120_000L), total, leftoverDisplays, apply);
                        return;
                    }
                    // In radius mode, displays are removed here, before block changes are queued,
                    // and the reported count is the number actually removed; a dry run reports the
                    // number found.
                    int count = apply ? removeDisplays(displayIds) : leftoverDisplays;
                    finish(sender, results, total, count, apply);
                });
            });
        }, 1L, 1L);
    }

    /**
     * Stores the preview and reports per world and in total; when a player asked to apply and
     * there is anything to change, it also opens a confirmation menu.
     */
    private void showLoadedPreview(CommandSender sender, Preview scan, int chunks, int displays,
            boolean requestedApply) {
        preview = scan;
        long expires = scan.expires();
        // 2_400 ticks is 120 seconds at 20 ticks per second, matching the preview expiry;
        // comparing the expiry time keeps this timer from clearing a newer preview.
        Bukkit.getScheduler().runTaskLater(plugin.owner(), () -> {
            if (preview != null && preview.expires() == expires) {
                preview = null;
            }
        }, 2_400L);
        for (Area area : scan.areas()) {
            // Results are matched to worlds by identity.
            List<Result> results = scan.results().stream().filter(r -> r.world == area.world).toList();
            report(sender, "qol.world-scan", "world", area.world.getName(), "floating", floating(results),
                    "gaps", gaps(results), "displays", scan.displays().get(area).size());
        }
        report(sender, "repair.result", "floating", floating(scan.results()),
                "gaps", gaps(scan.results()), "displays", displays, "chunks", chunks);
        if (!scan.results().isEmpty() || displays > 0) {
            report(sender, "qol.apply-scan");
        }
        if (requestedApply && sender instanceof Player player && (!scan.results().isEmpty() || displays > 0)) {
            confirmLoaded(player, scan, plugin.lang().plain(player, "repair.result",
                    "floating", floating(scan.results()), "gaps", gaps(scan.results()),
                    "displays", displays, "chunks", chunks));
        }
    }

    private void confirmLoaded(Player player, Preview scan, String counts) {
        // Confirm applies this exact preview; cancel clears the preview only if it is still the
        // stored one; the last argument gates the action on the admin permission.
        TreeMenus.confirm(plugin, player, plugin.lang().plain(player, "qol.repair"), counts,
                () -> applyPreview(player, scan), () -> {
                    if (preview == scan) {
                        preview = null;
                    }
                }, p -> p.hasPermission("customtrees.admin"));
    }

    /**
     * Counts snow blocks, not stacks: two stacks of 3 and 1 blocks give 4.
     */
    private static int floating(List<Result> results) {
        return results.stream().mapToInt(r -> r.found.stackedFloating()).sum();
    }

    /**
     * Counts one per gap position.
     */
    private static int gaps(List<Result> results) {
        return results.stream().mapToInt(r -> r.found.gaps().size()).sum();
    }

    /**
     * Removes only the display IDs recorded during the scan, still filtered by each area, and
     * returns the total removed.
     */
    private int removeDisplays(Map<Area, Set<UUID>> ids) {
        if (plugin.timber() == null) {
            return 0;
        }
        return ids.entrySet().stream().mapToInt(entry -> plugin.timber().removeLeftovers(
                entry.getKey().world, entry.getValue(), entry.getKey()::contains)).sum();
    }

    private void applyPreview(CommandSender sender, Preview scan) {
        // The preview is checked again at apply time: it must still be the stored one, no phase
        // may be running, the sender needs admin permission, the world list must be unchanged and
        // the two minutes must not be over. Otherwise, the sender is told to rescan.
        if (scan != preview || running() || !sender.hasPermission("customtrees.admin") || !scan.matches(sender,
                Bukkit.getWorlds().stream().map(w -> new Area(w, 0, 0, -1)).toList(), System.currentTimeMillis())) {
            report(sender, "qol.rescan");
            return;
        }
        preview = null;
        // Displays are removed immediately; only the block changes are spread over ticks.
        applyResults(sender, scan.results(), removeDisplays(scan.displays()));
    }

    private void finish(CommandSender sender, List<Result> results, int chunks, int displays, boolean apply) {
        int floating = floating(results);
        int gaps = gaps(results);
        report(sender, "repair.result", "floating", floating, "gaps", gaps, "displays", displays, "chunks", chunks);
        if (!apply) {
            // The dry-run hint appears only when something was found.
            if (floating + gaps + displays > 0) {
                report(sender, "repair.dry");
            }
            return;
        }
        applyResults(sender, results, displays);
    }

    private void applyResults(CommandSender sender, List<Result> results, int displays) {
        // Each snow stack and each gap becomes one queued change; done[0] sums removed snow and
        // done[1] sums filled gaps.
        ArrayDeque<Runnable> work = new ArrayDeque<>();
        int[] done = {0, 0};
        for (Result r : results) {
            for (SnowStack stack : r.found.floating()) {
                work.add(() -> done[0] += removeFloating(r.world, stack));
            }
            for (long p : r.found.gaps()) {
                work.add(() -> done[1] += fillGap(r.world, p));
            }
        }
        // Holds the task field until the queue drains, so new commands are refused as busy in the
        // meantime.
        task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            for (int n = 0; n < CHANGES_PER_TICK && !work.isEmpty(); n++) {
                // A failing change is logged and skipped instead of stopping the batch.
                try {
                    work.poll().run();
                } catch (RuntimeException failure) {
                    DebugMessages.mid("[CustomTrees/Repair] Cell skipped: " + failure);
                }
            }
            if (!work.isEmpty()) {
                return;
            }
            task.cancel();
            task = null;
            plugin.getLogger().info(String.format(Locale.ROOT,
                    "Repair: %d floating snow layers removed, %d trunk gaps filled, %d leftover displays removed",
                    done[0], done[1], displays));
            report(sender, "repair.done", "floating", done[0], "gaps", done[1], "displays", displays);
        }, 1L, 1L);
    }

    private void report(CommandSender sender, String key, Object... args) {
        plugin.lang().send(sender, key, args);
        // Senders that are neither players nor the console also get the message written to the
        // server log as plain text.
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) {
            plugin.getLogger().info(plugin.lang().plain(sender, key, args));
        }
    }

    /**
     * Checks a recorded stack against the live world and returns how many snow blocks
     * clearSnowAbove reports removed, or 0 when the chunk is unloaded or the block under the stack
     * is no longer air.
     */
    static int removeFloating(World world, SnowStack stack) {
        long p = stack.bottom();
        int x = TimberScanner.x(p);
        int y = TimberScanner.y(p);
        int z = TimberScanner.z(p);
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return 0; // unloaded between scan and apply, never force-load
        }
        Block below = world.getBlockAt(x, y - 1, z);
        if (!TimberBlocks.air(below.getType())) {
            return 0; // the column gained support after the scan
        }
        return TimberFeature.clearSnowAbove(below, stack.layers());
    }

    /**
     * Turns one recorded snow gap into a copy of the log below it and returns 1, after checking
     * the live blocks again; any mismatch returns 0.
     */
    static int fillGap(World world, long p) {
        int x = TimberScanner.x(p);
        int y = TimberScanner.y(p);
        int z = TimberScanner.z(p);
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return 0; // unloaded between scan and apply, never force-load
        }
        Block cell = world.getBlockAt(x, y, z);
        Block below = cell.getRelative(0, -1, 0);
        Block above = cell.getRelative(0, 1, 0);
        if (cell.getType() != Material.SNOW || TimberBlocks.family(below.getType()) == null
                || above.getType() != below.getType()) {
            return 0; // the trunk changed after the scan
        }
        BlockData log = below.getBlockData();
        if (!(log instanceof Orientable belowOrientable) || belowOrientable.getAxis() != Axis.Y
                || !(above.getBlockData() instanceof Orientable aboveOrientable) || aboveOrientable.getAxis() != Axis.Y) {
            return 0; // the trunk is no longer upright
        }
        // Copies the orientation and other block state of the lower log; false skips physics
        // updates for neighbours.
        cell.setBlockData(log, false);
        return 1;
    }

    /** Read-only block view the scanner works on. */
    interface Column {
        Material type(int x, int y, int z);

        /**
         * True when the block's data is orientable along the Y axis.
         */
        boolean upright(int x, int y, int z);

        /**
         * Highest block Y of a column, which anchors the scan window.
         */
        int highestY(int x, int z);
    }

    /** Contiguous floating snow recorded by its lowest block. */
    record SnowStack(long bottom, int layers) {
    }

    /**
     * stackedFloating is the sum of all stack layers, kept next to the list so counting needs no
     * second pass.
     */
    record Found(List<SnowStack> floating, List<Long> gaps, int stackedFloating) {
    }

    /** Scans a chunk-sized block area for floating snow and snow between upright logs of one kind,
     * at most SCAN_DEPTH blocks below the local surface. */
    static Found scan(Column view, int startX, int startZ, int minY, int maxY, IntBinaryOperator inArea) {
        List<SnowStack> floating = new ArrayList<>();
        List<Long> gaps = new ArrayList<>();
        int layers = 0;
        for (int x = startX; x < startX + 16; x++) {
            for (int z = startZ; z < startZ + 16; z++) {
                if (inArea.applyAsInt(x, z) == 0) {
                    continue;
                }
                // The window spans up to SCAN_DEPTH blocks and ends one above the highest block;
                // for example, highest 70 in a world starting at -64 gives y from -63 to 71. Using
                // minY+1 keeps y-1 inside the world.
                int top = Math.min(maxY - 1, view.highestY(x, z) + 1);
                int bottom = Math.max(minY + 1, top - SCAN_DEPTH);
                for (int y = bottom; y <= top; y++) {
                    if (view.type(x, y, z) != Material.SNOW) {
                        continue;
                    }
                    Material below = view.type(x, y - 1, z);
                    // Snow with air directly below starts a floating stack: consecutive snow is
                    // counted upward, at most to top, the lowest block is recorded, and y jumps
                    // past the stack so its blocks are not counted again.
                    if (TimberBlocks.air(below)) {
                        int stack = 0;
                        while (y + stack <= top && view.type(x, y + stack, z) == Material.SNOW) {
                            stack++;
                        }
                        floating.add(new SnowStack(TimberScanner.pack(x, y, z), stack));
                        layers += stack;
                        // For a 3-block stack starting at y=50, y becomes 52 and the loop resumes
                        // at 53.
                        y += stack - 1;
                    } else if (TimberBlocks.family(below) != null && view.type(x, y + 1, z) == below
                            && view.upright(x, y - 1, z) && view.upright(x, y + 1, z)) {
                        // A gap is snow whose lower and upper neighbours are the same log type and
                        // both stand along Y.
                        gaps.add(TimberScanner.pack(x, y, z));
                    }
                }
            }
        }
        return new Found(floating, gaps, layers);
    }

    private record Snapshot(Area area, int cx, int cz, int minY, int maxY, ChunkSnapshot snapshot) {
    }

    record Result(World world, Found found) {
    }

    private record SnapshotColumn(ChunkSnapshot snapshot) implements Column {
        @Override
        public Material type(int x, int y, int z) {
            // x & 15 maps world coordinates to chunk-local 0..15, including negatives: -1 becomes
            // 15.
            return snapshot.getBlockType(x & 15, y, z & 15);
        }

        @Override
        public boolean upright(int x, int y, int z) {
            return snapshot.getBlockData(x & 15, y, z & 15) instanceof Orientable orientable
                    && orientable.getAxis() == Axis.Y;
        }

        @Override
        public int highestY(int x, int z) {
            return snapshot.getHighestBlockYAt(x & 15, z & 15);
        }
    }

    /** XZ radius, or all blocks of one world when radius is negative. */
    record Area(World world, int x, int z, int radius) {
        /**
         * A square test, not a circle: with centre (100,100) and radius 64, (164,36) is inside and
         * (165,100) is outside. A negative radius matches every position.
         */
        boolean contains(int bx, int bz) {
            return radius < 0 || Math.abs(bx - x) <= radius && Math.abs(bz - z) <= radius;
        }

        boolean contains(Location at) {
            // Worlds are compared by identity.
            return at.getWorld() == world && contains(at.getBlockX(), at.getBlockZ());
        }
    }

    record Preview(CommandSender owner, List<Area> areas, List<Result> results,
            Map<Area, Set<UUID>> displays, long expires) {
        boolean matches(CommandSender sender, List<Area> requested, long now) {
            // Areas compare as records, so a different world list or a different order fails the
            // match.
            return owner.equals(sender) && areas.equals(requested) && now <= expires;
        }
    }
}
