/*
 * Rewrites freshly generated chunks, replacing generated trees with custom or profile trees and
 * adding ground cover. When a new chunk loads and the pass is wanted for its world, a delayed
 * main-thread task takes a chunk snapshot. An async task then scans that snapshot for tree bases
 * and cover placements and decides which bases to replace. Back on the main thread, enqueue
 * filters the chosen bases by flags and by spacing against nearby chunks, then queues tree and
 * cover jobs. A repeating drain task runs those jobs within a per-tick time budget through a
 * PassAccess that writes only into fresh chunks outside protected regions. The FreshChunks tracker
 * is shared by all of these steps: unloads and player block edits forget chunks, and blocks the
 * pass writes are recorded in it.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.region.RegionShape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Most fields are touched only on the main thread, so they are plain collections and longs; only
 * asyncNanos is also added to from the async worker.
 */
final class GeneratedTreeListener implements Listener {

    /**
     * Drain budget of 3 ms per tick. It is checked only after each job finishes, so a single slow
     * job can overrun it.
     */
    static final long TICK_BUDGET_NANOS = 3_000_000L;

    /**
     * Caps tree and cover jobs together, not trees alone. enqueue drops jobs from the head of the
     * queue once this is exceeded.
     */
    static final int MAX_QUEUED_TREES = 4096;

    /**
     * Blocks added on each side of a tree base when collecting protected regions. A rebuilt tree
     * reaching up to this far out still sees those regions through PassAccess.contains.
     */
    private static final int PROTECTION_MARGIN = 26;

    /**
     * Most chunks whose replaced-tree spots are remembered for spacing. Beyond this, the least
     * recently accessed chunk is evicted.
     */
    static final int SPACING_MEMORY_CHUNKS = 4096;

    private final CustomTreesPlugin plugin;

    private final Supplier<ActiveTreeSettings> activeSupplier;

    /**
     * Chunks that already have a process task scheduled. Repeated load events for the same chunk
     * schedule nothing more until that task runs.
     */
    private final Set<ChunkKey> pending = new HashSet<>();

    private final FreshChunks fresh = new FreshChunks();

    /**
     * FIFO of TreeJob and CoverJob entries. It is filled by enqueue and emptied by drain, both on
     * the main thread.
     */
    private final ArrayDeque<Job> queue = new ArrayDeque<>();

    /**
     * Counters reported by status(); LongAdder lets asyncNanos be added from the worker thread
     * while the main thread reads the sums.
     */
    private final java.util.concurrent.atomic.LongAdder inspectedChunks = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.LongAdder replacedTrees = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.LongAdder keptVanilla = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.LongAdder keptBySpacing = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.LongAdder naturalForms = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.LongAdder naturalRefused = new java.util.concurrent.atomic.LongAdder();
    private final java.util.concurrent.atomic.LongAdder asyncNanos = new java.util.concurrent.atomic.LongAdder();
    // Worker thread CPU time where the JVM supports it, wall time otherwise
    private static final java.lang.management.ThreadMXBean THREADS =
            java.lang.management.ManagementFactory.getThreadMXBean();
    /**
     * Both readings of a measurement are taken on the same worker thread in process, so their
     * difference is that thread's CPU time when supported. If the support check or the read
     * throws, System.nanoTime is used instead.
     */
    private static long workerTime() {
        try {
            if (THREADS.isCurrentThreadCpuTimeSupported()) return THREADS.getCurrentThreadCpuTime();
        } catch (RuntimeException | Error hostStrippedTheTimer) {
        }
        return System.nanoTime();
    }

    /**
     * Nanoseconds spent on the main thread in process, enqueue and tree jobs; status() divides it
     * by the number of inspected chunks.
     */
    private long mainNanos;
    /**
     * Nanoseconds spent in cover jobs, kept apart from mainNanos.
     */
    private long coverNanos;
    /**
     * Placed cover count per kind id; the TreeMap keeps status() output sorted by id.
     */
    private final Map<String, Long> coverPlaced = new java.util.TreeMap<>();

    /**
     * Per chunk, the x/z spots of replacement trees kept by spacing, read by enqueue for the 24
     * neighbouring chunks. Because access order is true, each get() also refreshes that chunk's
     * recency.
     */
    private final Map<ChunkKey, java.util.List<int[]>> replacedSpots =
            new java.util.LinkedHashMap<ChunkKey, java.util.List<int[]>>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<ChunkKey, java.util.List<int[]>> eldest) {
                    // Evicts the least recently accessed chunk once more than
                    // SPACING_MEMORY_CHUNKS chunks are held.
                    return size() > SPACING_MEMORY_CHUNKS;
                }
            };

    /**
     * The repeating drain timer, or null when none runs. enqueue starts it and drain cancels it
     * when the queue is empty, so at most one timer exists.
     */
    private BukkitTask drainTask;

    /**
     * Adapts a plain settings supplier: each get() wraps fresh settings in an ActiveTreeSettings
     * with empty biome profiles.
     */
    GeneratedTreeListener(CustomTreesPlugin plugin, Supplier<TreeSettings> settingsSupplier) {
        this(plugin, () -> new ActiveTreeSettings(settingsSupplier.get(), BiomeGrowthProfiles.EMPTY), true);
    }

    private GeneratedTreeListener(
            CustomTreesPlugin plugin, Supplier<ActiveTreeSettings> activeSupplier, boolean activeSnapshot) {
        this.plugin = plugin;
        this.activeSupplier = activeSupplier;
    }

    /**
     * For callers that already supply full active settings, including forms, forest mix and ground
     * cover.
     */
    static GeneratedTreeListener withActiveSettings(
            CustomTreesPlugin plugin, Supplier<ActiveTreeSettings> activeSupplier) {
        return new GeneratedTreeListener(plugin, activeSupplier, true);
    }

    /**
     * Decides whether a new chunk in this world gets the pass at all; the same check is repeated
     * in process and cover because settings may change in between.
     */
    private static boolean passWanted(ActiveTreeSettings active, World world) {
        // A null active value and null settings inside it are both treated as "pass off".
        TreeSettings settings = active == null ? null : active.settings();
        if (settings == null || !settings.postProcessNewChunks()) {
            return false;
        }
        // In the nether the pass only turns generated fungus into wild forms
        if (netherPass(active, world)) {
            return true;
        }
        // Tree replacement and ground cover share the pass; either one alone is enough to run it
        return (settings.replaceGeneratedTrees() || active.groundCover().enabled())
                && settings.enables(world.getName(), world.getEnvironment());
    }

    /**
     * True only in nether worlds with replacement on, the world enabled by name, natural forms on,
     * and a form configured for at least one of the two fungus kinds.
     */
    static boolean netherPass(ActiveTreeSettings active, World world) {
        TreeSettings settings = active.settings();
        return world.getEnvironment() == World.Environment.NETHER
                && settings.replaceGeneratedTrees()
                && settings.enablesWorld(world.getName())
                && active.forestMix().naturalForms()
                && (active.forms().has(GeneratedTreeScanner.WildKind.CRIMSON_FUNGUS.key)
                        || active.forms().has(GeneratedTreeScanner.WildKind.WARPED_FUNGUS.key));
    }

    /**
     * Only newly generated chunks count; reloads of existing chunks return at once.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNewChunk(ChunkLoadEvent event) {
        ActiveTreeSettings active = activeSupplier.get();
        World world = event.getWorld();
        if (!event.isNewChunk() || !passWanted(active, world)) {
            return;
        }
        // Worlds generated by one of the configured generator plugins are left alone
        if (placesOwnTrees(world, plugin.getConfig().getStringList("settings.skip-generator-plugins"))) {
            return;
        }

        // Chunk coordinates, not block coordinates.
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        ChunkKey key = new ChunkKey(world.getUID(), chunkX, chunkZ);
        // Records the generation tick on every new-chunk load, including when a task is already
        // pending.
        fresh.generated(key, plugin.core().compat().platform().getCurrentTick());
        // add() returns false when the chunk is already pending, so each chunk gets at most one
        // scheduled process at a time.
        if (!pending.add(key)) {
            return;
        }
        // process runs on the main thread after postProcessDelayTicks; pending is cleared there.
        Bukkit.getScheduler().runTaskLater(plugin.owner(), () -> process(key), active.settings().postProcessDelayTicks());
    }

    /**
     * Resolves which plugin loaded the world's generator class and compares its name with the
     * configured list. For example, a generator from a plugin named "Terra" matches the list entry
     * "terra". Without a generator, with an empty list, or when the class is not provided by a
     * plugin, the world is not skipped.
     */
    static boolean placesOwnTrees(World world, java.util.Collection<String> generatorPlugins) {
        ChunkGenerator generator = world.getGenerator();
        if (generator == null || generatorPlugins.isEmpty()) {
            return false;
        }
        String owner;
        try {
            owner = JavaPlugin.getProvidingPlugin(generator.getClass()).getName();
        } catch (IllegalArgumentException | IllegalStateException notFromAPlugin) {
            return false;
        }
        return skipsGenerator(owner, generatorPlugins);
    }

    /**
     * Case-insensitive name match; an empty list never skips.
     */
    static boolean skipsGenerator(String owner, java.util.Collection<String> generatorPlugins) {
        for (String name : generatorPlugins) {
            if (name.equalsIgnoreCase(owner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the unloading chunk in the fresh tracker. A later process or PassAccess check then
     * finds it untracked or not fresh.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        fresh.forget(new ChunkKey(
                event.getWorld().getUID(), event.getChunk().getX(), event.getChunk().getZ()));
    }

    /**
     * Subscribes block place and break through the event stages; either one marks its chunk as
     * no longer fresh.
     */
    void handleBlockEvents(Plugin owner, EventStages stages) {
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, this::onBlockPlace);
        stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::onBlockBreak);
    }

    /**
     * Player placements mark the chunk as no longer fresh through touched.
     */
    public void onBlockPlace(BlockPlaceEvent event) {
        touched(event.getBlock());
    }

    /**
     * Player breaks mark the chunk as no longer fresh, just like placements.
     */
    public void onBlockBreak(BlockBreakEvent event) {
        touched(event.getBlock());
    }

    /**
     * ofBlock maps block x/z to the containing chunk's key.
     */
    private void touched(org.bukkit.block.Block block) {
        fresh.forget(ChunkKey.ofBlock(block.getWorld().getUID(), block.getX(), block.getZ()));
    }

    long inspectedChunks() {
        return inspectedChunks.sum();
    }

    long replacedTrees() {
        return replacedTrees.sum();
    }

    /**
     * Counts tree and cover jobs together.
     */
    int queuedTrees() {
        return queue.size();
    }

    /**
     * Reports counters and per-chunk millisecond averages. For example, mainNanos of 6,000,000
     * over 4 inspected chunks prints main-ms-per-chunk=1.500.
     */
    String status() {
        // Floors the divisor at 1 so averages print 0 instead of dividing by zero before any chunk
        // is inspected.
        long chunks = Math.max(1, inspectedChunks.sum());
        StringBuilder cover = new StringBuilder();
        // Builds "kind:n,kind:n" in sorted kind order.
        coverPlaced.forEach((kind, n) ->
                cover.append(cover.isEmpty() ? "" : ",").append(kind).append(':').append(n));
        return String.format(java.util.Locale.ROOT,
                "CustomTrees forest: replaced=%d, kept-vanilla=%d, kept-by-spacing=%d, "
                        + "natural-forms=%d (no room: %d), forms=%s, ground-cover=%s, "
                        + "main-ms-per-chunk=%.3f (trees and snapshot), cover-ms-per-chunk=%.3f, "
                        + "worker-cpu-ms-per-chunk=%.3f, chunks=%d",
                replacedTrees.sum(),
                keptVanilla.sum(),
                keptBySpacing.sum(),
                naturalForms.sum(),
                naturalRefused.sum(),
                formsLine(),
                cover.isEmpty() ? "none" : cover,
                mainNanos / 1_000_000.0 / chunks,
                coverNanos / 1_000_000.0 / chunks,
                asyncNanos.sum() / 1_000_000.0 / chunks,
                inspectedChunks.sum());
    }

    /**
     * Delayed main-thread step for one chunk: rechecks state, snapshots the chunk, then hands
     * scanning and deciding to an async task.
     */
    private void process(ChunkKey key) {
        long started = System.nanoTime();
        // Cleared first, so a later load of the same chunk can schedule again even when this run
        // returns early.
        pending.remove(key);

        long tick = plugin.core().compat().platform().getCurrentTick();
        // Lets the tracker drop entries older than the current tick's window before this chunk is
        // checked.
        fresh.expire(tick);

        ActiveTreeSettings active = activeSupplier.get();
        World world = Bukkit.getWorld(key.worldId());
        // Rechecks everything, because the world, the chunk's load state or the settings may have
        // changed during the delay.
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ()) || !passWanted(active, world)) {
            return;
        }
        TreeSettings settings = active.settings();

        Chunk chunk = world.getChunkAt(key.chunkX(), key.chunkZ());
        // Freshness is judged from the tracked generation tick and the chunk's inhabited time;
        // chunks that fail are skipped and not counted as inspected.
        if (!fresh.isFresh(key, tick, chunk.getInhabitedTime())) {
            return;
        }
        inspectedChunks.increment();

        // The snapshot is taken on the main thread; scanning and deciding run asynchronously from it
        ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, true, false);
        long seed = world.getSeed();
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight();
        // Block coordinates of the chunk's corner; for example, chunk x -3 gives -48.
        int startX = key.chunkX() << 4;
        int startZ = key.chunkZ() << 4;
        // Covers only the main-thread part of process; async time goes to asyncNanos.
        mainNanos += System.nanoTime() - started;

        // Evaluated here because it reads the live world and settings, which the async task does
        // not touch.
        boolean nether = netherPass(active, world);
        Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), () -> {
            long workStart = workerTime();
            SnapshotReader reader = new SnapshotReader(snapshot);
            // With replacement off, no bases are scanned and trees stays empty.
            List<Decision> trees = settings.replaceGeneratedTrees()
                    ? decide(GeneratedTreeScanner.findBases(
                                    reader, seed, startX, startZ, minHeight, maxHeight,
                                    settings.scanDepth(), 1.0, nether),
                            reader, seed, settings.replacementChance(), active.biomeProfiles(), active.forestMix())
                    : List.of();
            // Ground cover is skipped in the nether. Its seed mixes the world seed with both chunk
            // coordinates, so each chunk draws its own placements.
            List<GroundCover.Placement> cover = nether
                    ? List.of()
                    : active.groundCover().choose(reader,
                            seed ^ key.chunkX() * 25214903917L ^ key.chunkZ() * 2685821657736338717L ^ 0x6c6f7765L,
                            startX, startZ, minHeight);
            asyncNanos.add(workerTime() - workStart);
            // && binds tighter than ||, so this returns when both lists are empty, or whenever the
            // plugin has been disabled.
            if (trees.isEmpty() && cover.isEmpty() || !plugin.isEnabled()) {
                return;
            }
            // Back to the main thread, since enqueue reads flags and the world and touches
            // main-thread-only fields.
            Bukkit.getScheduler().runTask(plugin.owner(), () -> enqueue(key, seed, trees, cover));
        });
    }

    /**
     * Marker for queue entries; drain dispatches on the concrete record type.
     */
    private interface Job {
    }

    /**
     * seed is per tree: the chunk seed XOR the packed base position, used for every Random in the
     * rebuild.
     */
    private record TreeJob(
            ChunkKey chunk, GeneratedTreeScanner.TreeBase base, long seed, String biome)
            implements Job {
    }

    private record CoverJob(ChunkKey chunk, GroundCover.Placement placement) implements Job {
    }

    /**
     * A base together with the fate it was dealt. The roll is kept because spacing arbitrates on it.
     */
    record Decision(
            GeneratedTreeScanner.TreeBase base, String biome, boolean replace, double roll, int spacing) {
    }

    /** Biome lookup, so the whole decision can run against the snapshot alone. */
    interface BiomeReader {
        String biome(int x, int y, int z);
    }

    /**
     * Decides the fate of every discovered base off the tick thread, from the snapshot alone.
     */
    static List<Decision> decide(
            List<GeneratedTreeScanner.TreeBase> bases, BiomeReader biomes, long worldSeed,
            double replacementChance, BiomeGrowthProfiles profiles, ForestMix mix) {
        List<Decision> decisions = new ArrayList<>(bases.size());
        for (GeneratedTreeScanner.TreeBase base : bases) {
            StructurePos p = base.position();
            String biome = biomes.biome(p.x(), p.y(), p.z());
            // Profile lookup is skipped entirely when no biome profiles are configured.
            BiomeGrowthProfiles.Profile profile = profiles.isEmpty() ? null : profiles.forBiome(biome);
            double chance = profile != null && profile.replacementChance() != null
                    ? profile.replacementChance()
                    : replacementChance;
            double roll = GeneratedTreeScanner.replacementRoll(worldSeed, p.x(), p.y(), p.z());
            decisions.add(new Decision(base, biome, roll < mix.replacedShare(biome, chance), roll, mix.spacing(biome)));
        }
        return decisions;
    }

    /**
     * Main-thread filter: keeps bases marked for replacement whose position passes the generation
     * flag; every other base is counted as kept vanilla.
     */
    List<Decision> replacementCandidates(World world, List<Decision> decisions) {
        List<Decision> chosen = new ArrayList<>();
        for (Decision decision : decisions) {
            if (decision.replace() && generationAllowed(world, decision.base().position())) {
                chosen.add(decision);
            } else {
                keptVanilla.increment();
            }
        }
        return chosen;
    }

    /**
     * Checks the TREE_GENERATION flag at the exact block location.
     */
    private boolean generationAllowed(World world, StructurePos pos) {
        return CustomTreesPlugin.flags(plugin)
                .allowed(TreeFlags.Key.TREE_GENERATION, new org.bukkit.Location(world, pos.x(), pos.y(), pos.z()));
    }

    /**
     * Turns decisions and cover placements for one chunk into queued jobs, applying spacing
     * against neighbouring chunks, and starts the drain timer if needed.
     */
    private void enqueue(
            ChunkKey key, long worldSeed, List<Decision> decisions, List<GroundCover.Placement> cover) {
        long started = System.nanoTime();
        // Chunk seed from the world seed and chunk coordinates, mixed with fixed multipliers.
        long chunkSeed = worldSeed ^ key.chunkX() * 341873128712L ^ key.chunkZ() * 132897987541L;
        World world = Bukkit.getWorld(key.worldId());
        // The world was unloaded since scanning, so the chunk's results are dropped.
        if (world == null) {
            return;
        }
        List<Decision> chosen = replacementCandidates(world, decisions);
        if (!chosen.isEmpty()) {
            // Spots already taken by replacements in the surrounding chunks
            List<int[]> taken = new ArrayList<>();
            // Collects the 5x5 chunk neighbourhood minus the centre, i.e. up to 24 chunks; the
            // centre's own entry is overwritten below.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    List<int[]> near = replacedSpots.get(
                            new ChunkKey(key.worldId(), key.chunkX() + dx, key.chunkZ() + dz));
                    if (near != null) taken.addAll(near);
                }
            }
            // Marks where the entries spread adds to taken begin.
            int before = taken.size();
            List<ForestMix.Candidate> candidates = new ArrayList<>(chosen.size());
            for (Decision d : chosen) {
                candidates.add(new ForestMix.Candidate(
                        d.base().position().x(), d.base().position().z(), d.roll(), d.spacing()));
            }
            // Returns indexes into candidates, which line up one-to-one with chosen.
            List<Integer> kept = ForestMix.spread(candidates, taken);
            // Stores only the spots added for this chunk, copied out because subList is a view of
            // taken.
            replacedSpots.put(key, new ArrayList<>(taken.subList(before, taken.size())));
            // Candidates dropped by spacing count as kept by spacing.
            keptBySpacing.add(chosen.size() - kept.size());
            for (int i : kept) {
                Decision decision = chosen.get(i);
                StructurePos position = decision.base().position();
                long seed = chunkSeed ^ FreshChunks.pack(position.x(), position.y(), position.z());
                queue.addLast(new TreeJob(key, decision.base(), seed, decision.biome()));
            }
        }
        for (GroundCover.Placement placement : cover) {
            queue.addLast(new CoverJob(key, placement));
        }
        // On overflow the oldest jobs are dropped
        while (queue.size() > MAX_QUEUED_TREES) {
            // Drops from the head, so jobs from earlier chunks are lost first.
            queue.removeFirst();
        }
        // Starts the every-tick drain only when none is running.
        if (drainTask == null) {
            drainTask = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::drain, 1L, 1L);
        }
        mainNanos += System.nanoTime() - started;
    }

    /**
     * Runs each tick, running jobs in FIFO order until the queue is empty or the budget is spent.
     * The timer is cancelled once nothing is left.
     */
    private void drain() {
        long start = System.nanoTime();
        while (true) {
            Job job = queue.pollFirst();
            if (job == null) {
                break;
            }
            long jobStart = System.nanoTime();
            try {
                if (job instanceof TreeJob tree) {
                    replace(tree);
                } else if (job instanceof CoverJob cover) {
                    cover(cover);
                }
            } catch (RuntimeException failure) {
                DebugMessages.mid("[CustomTrees/GeneratedTreeListener] " + job + " failed: " + failure);
            }
            long spent = System.nanoTime() - jobStart;
            // Time of cover jobs goes to coverNanos; tree jobs, including failed ones, go to
            // mainNanos.
            if (job instanceof CoverJob) {
                coverNanos += spent;
            } else {
                mainNanos += spent;
            }
            // Checked after each job, so at least one job runs per tick however long it takes.
            if (System.nanoTime() - start >= TICK_BUDGET_NANOS) {
                break;
            }
        }
        if (queue.isEmpty() && drainTask != null) {
            drainTask.cancel();
            drainTask = null;
        }
    }

    /**
     * Rebuilds one queued tree in place: rechecks settings and the base, removes the generated
     * tree, tries a natural form, falls back to a generated tree, then decorates.
     */
    private void replace(TreeJob job) {
        ActiveTreeSettings active = activeSupplier.get();
        TreeSettings settings = active == null ? null : active.settings();
        World world = Bukkit.getWorld(job.chunk().worldId());
        // Settings may have changed since queueing; a world still passes when enabled normally or
        // through the nether pass.
        if (settings == null || world == null || !settings.replaceGeneratedTrees()
                || !settings.postProcessNewChunks()
                || !(settings.enables(world.getName(), world.getEnvironment())
                        || netherPass(active, world))) {
            return;
        }
        StructurePos base = job.base().position();
        // >> 4 converts block to chunk coordinates, e.g. x -1 to chunk -1.
        if (!world.isChunkLoaded(base.x() >> 4, base.z() >> 4)) {
            return;
        }
        if (!generationAllowed(world, base)) {
            return;
        }
        // Fungus bases carry a wild kind and take the form-only path with undo.
        if (job.base().wild() != null) {
            replaceWild(job, active, world);
            return;
        }

        BiomeGrowthProfiles.Profile profile =
                active.biomeProfiles().isEmpty() ? null : active.biomeProfiles().forBiome(job.biome());

        List<RegionShape> regions = ProtectedRegions.within(
                plugin.core().area().regions(),
                world.getUID(),
                base.x() - PROTECTION_MARGIN,
                base.z() - PROTECTION_MARGIN,
                base.x() + PROTECTION_MARGIN,
                base.z() + PROTECTION_MARGIN);
        // The access takes the current tick, used for its freshness checks.
        PassAccess access =
                new PassAccess(world, plugin.core().compat().platform().getCurrentTick(), regions);

        TreeSpecies species = job.base().species();
        // The base must still be in reach, not written by the pass, a log of the scanned species
        // and on soil; otherwise the world changed since the scan and the job is dropped.
        if (!access.contains(base.x(), base.y(), base.z())
                || access.isPassBlock(base.x(), base.y(), base.z())
                || TreeSpecies.fromLog(access.getType(base.x(), base.y(), base.z())) != species
                || !GeneratedTreeScanner.SOILS.contains(access.getType(base.x(), base.y() - 1, base.z()))) {
            return;
        }

        // Trunk width is measured before anything is written
        int width = trunkWidth(access, base, species);
        // The tree is measured first; removal then runs with removing set, so mayWrite lets air
        // and water overwrite blocks the pass wrote earlier.
        GeneratedTreeScanner.TreeRemoval removal =
                GeneratedTreeScanner.measure(access, job.base(), access::isPassBlock);
        access.removing = true;
        GeneratedTreeScanner.Removed cleared =
                GeneratedTreeScanner.removeCounting(access, removal, access::isPassBlock, access::wet);
        access.removing = false;
        // Read before the new tree is placed
        int vanillaHearts = cleared.hearts();
        // Removal may have recorded water; clearing placed means only the new tree's blocks count
        // as the pass's own.
        access.placed.clear();
        // Lower-case species name, used as the forms key, e.g. "oak".
        String key = species.name().toLowerCase(Locale.ROOT);
        TreeForms forms = active.forms();
        boolean wantsNatural = active.forestMix().naturalForms() && forms.has(key);
        boolean natural = false;
        // A mangrove form is planned from the floor below its water
        StructurePos foot = species == TreeSpecies.MANGROVE ? floor(access, base) : base;
        // Up to 4 attempts, each with a Random seeded from the job seed plus the attempt times a
        // fixed constant; a null pick ends the loop.
        for (int attempt = 0; wantsNatural && !natural && attempt < 4; attempt++) {
            Random random = new Random(job.seed() + attempt * -7046029254386353131L);
            TreeForm form = forms.pick(key, job.biome(), random);
            if (form == null) break;
            natural = buildForm(access, random, form, foot, width);
            if (natural) formsBuilt.merge(key + "/" + form.id(), 1L, Long::sum);
        }
        // Counted when a form was wanted but none fit.
        if (wantsNatural && !natural) naturalRefused.increment();
        if (natural) {
            naturalForms.increment();
        } else if (profile == null) {
            plugin.core().structureGenerator().tree(access, new Random(job.seed()), species)
                    .buildNormal(base);
        } else {
            CoreTreeProfiles.tree(plugin.core(), access, new Random(job.seed()), species, profile)
                    .buildNormal(base);
        }
        // Spruce ground is decorated only when the rebuild changed log or leaf blocks.
        if (species == TreeSpecies.SPRUCE && !access.changedTreeBlocks.isEmpty()) {
            SpruceGround.decorate(access, base, 4, job.seed(), settings, world::getTemperature);
        }
        // A natural form passes the measured trunk width; other trees pass 1.
        decorateTrunk(access, base, job, settings, vanillaHearts, natural ? width : 1);
        // Snow is put back on top leaves only when the removed tree had snow.
        if (cleared.snow() > 0) {
            snowTop(access, world, access.placed.keySet());
        }
        // Registers every changed log and leaf block with the fire guard when one exists.
        if (plugin.fireGuard() != null) {
            plugin.fireGuard().markAll(access.changedTreeBlocks);
        }
        replacedTrees.increment();
    }

    /**
     * Fungus variant of replace: removal is recorded for undo, and when no form fits, the original
     * blocks are restored instead of building a fallback.
     */
    private void replaceWild(TreeJob job, ActiveTreeSettings active, World world) {
        GeneratedTreeScanner.WildKind wild = job.base().wild();
        TreeForms forms = active.forms();
        // Does nothing unless natural forms are on and a form exists for this fungus kind.
        if (!active.forestMix().naturalForms() || !forms.has(wild.key)) return;

        StructurePos base = job.base().position();
        List<RegionShape> regions = ProtectedRegions.within(
                plugin.core().area().regions(), world.getUID(),
                base.x() - PROTECTION_MARGIN, base.z() - PROTECTION_MARGIN,
                base.x() + PROTECTION_MARGIN, base.z() + PROTECTION_MARGIN);
        PassAccess access =
                new PassAccess(world, plugin.core().compat().platform().getCurrentTick(), regions);

        // The base must still be in reach, not a pass block, a stem of this kind and on one of its
        // soils.
        if (!access.contains(base.x(), base.y(), base.z())
                || access.isPassBlock(base.x(), base.y(), base.z())
                || !wild.stem(access.getType(base.x(), base.y(), base.z()))
                || !wild.soils.contains(access.getType(base.x(), base.y() - 1, base.z()))) {
            return;
        }

        // Set before removal so remember captures each block's original data.
        access.undo = new java.util.LinkedHashMap<>();
        GeneratedTreeScanner.TreeRemoval removal =
                GeneratedTreeScanner.measure(access, job.base(), access::isPassBlock);
        access.removing = true;
        GeneratedTreeScanner.Removed cleared =
                GeneratedTreeScanner.removeCounting(access, removal, access::isPassBlock, access::wet);
        access.removing = false;
        access.placed.clear();

        boolean natural = false;
        for (int attempt = 0; !natural && attempt < 4; attempt++) {
            Random random = new Random(job.seed() + attempt * -7046029254386353131L);
            TreeForm form = forms.pick(wild.key, job.biome(), random);
            if (form == null) break;
            // Fungus forms always use trunk width 1.
            natural = buildForm(access, random, form, base, 1);
            if (natural) formsBuilt.merge(wild.key + "/" + form.id(), 1L, Long::sum);
        }
        // No form fit, so the removed vanilla growth is put back
        if (!natural) {
            access.restore();
            naturalRefused.increment();
            return;
        }
        naturalForms.increment();
        if (cleared.snow() > 0) {
            snowTop(access, world, access.placed.keySet());
        }
        if (plugin.fireGuard() != null) {
            plugin.fireGuard().markAll(access.changedTreeBlocks);
        }
        replacedTrees.increment();
    }

    /**
     * Returns 2 when the blocks at +x, +z and +x+z, at the base and one above, are all logs of the
     * species, otherwise 1. A 2x2 dark oak trunk gives 2; a single-log trunk gives 1 at the first
     * check.
     */
    static int trunkWidth(StructureAccess access, StructurePos base, TreeSpecies species) {
        for (int[] d : new int[][] {{1, 0}, {0, 1}, {1, 1}}) {
            if (TreeSpecies.fromLog(access.getType(base.x() + d[0], base.y(), base.z() + d[1])) != species
                    || TreeSpecies.fromLog(access.getType(base.x() + d[0], base.y() + 1, base.z() + d[1]))
                            != species) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Lists "species/formId:n" in sorted order, or "none".
     */
    private String formsLine() {
        StringBuilder s = new StringBuilder();
        formsBuilt.forEach((k, n) -> s.append(s.isEmpty() ? "" : ",").append(k).append(':').append(n));
        return s.isEmpty() ? "none" : s.toString();
    }

    /**
     * Count of successfully built forms per "kind/formId".
     */
    private final java.util.Map<String, Long> formsBuilt = new java.util.TreeMap<>();

    /**
     * The first non-air, non-water block below the base, searched at most 16 blocks down.
     */
    static StructurePos floor(StructureAccess access, StructurePos base) {
        int y = base.y();
        for (int k = 0; k < 16 && access.contains(base.x(), y - 1, base.z()); k++, y--) {
            Material below = access.getType(base.x(), y - 1, base.z());
            if (!below.isAir() && below != Material.WATER) {
                break;
            }
        }
        return new StructurePos(base.x(), y, base.z());
    }

    /**
     * Plans a form at the base and writes it only if every planned block fits.
     */
    private static boolean buildForm(
            PassAccess access, Random random, TreeForm form, StructurePos base, int width) {
        // Ground is the first block below that is not free, water or leaves
        FormGenerator.Ground ground = (x, z) -> {
            // Scans from two above the base down to 15 below; out of reach or nothing solid
            // returns Integer.MIN_VALUE.
            for (int y = base.y() + 2; y > base.y() - 16; y--) {
                if (!access.contains(x, y, z)) return Integer.MIN_VALUE;
                Material t = access.getType(x, y, z);
                // Water and leaves are looked through, so a form stands on the solid block beneath
                // them.
                if (!free(t) && t != Material.WATER && !t.name().endsWith("_LEAVES")) return y;
            }
            return Integer.MIN_VALUE;
        };
        // Space next to existing wood is denied
        FormGenerator.Space space = (x, y, z) -> {
            // Out of reach and pass blocks are never free space; the 3x3x3 check includes the cell
            // itself.
            if (!access.contains(x, y, z) || access.isPassBlock(x, y, z)) return false;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++)
                        if (access.contains(x + dx, y + dy, z + dz)
                                && TimberScanner.woodForLeaves(
                                        access.getType(x + dx, y + dy, z + dz))) return false;
            return true;
        };
        // Plans the whole form first; nothing is written until every check passes.
        BlockPlan plan = FormGenerator.build(form, random, base.x(), base.y(), base.z(), width, ground, space);
        // Plans with fewer than 4 wood blocks count as a failed attempt.
        if (plan.wood() < 4) return false;
        // A cell is the pass's to use only when it is in reach and not already written by the
        // pass.
        Predicate<FormPos> mine = p -> access.contains(p.x(), p.y(), p.z())
                && !access.isPassBlock(p.x(), p.y(), p.z());
        // Water may only be filled by roots, hanging blocks and leaves
        if (!plan.finish(
                p -> mine.test(p) && (free(access.getType(p.x(), p.y(), p.z()))
                        || access.getType(p.x(), p.y(), p.z()).name().endsWith("_LEAVES")),
                (p, kind) -> {
                    if (!mine.test(p)) return false;
                    Material t = access.getType(p.x(), p.y(), p.z());
                    return free(t) || t == Material.WATER && (kind == BlockPlan.Kind.ROOT
                            || kind == BlockPlan.Kind.HANGING || kind == BlockPlan.Kind.LEAVES);
                })) return false;
        write(access, plan, form.palette());
        return true;
    }

    /**
     * Writes form cells with block data from the palette; a cell currently holding water is
     * flagged so the data can be waterlogged, and null data is skipped.
     */
    static void write(StructureAccess access, BlockPlan plan, TreeForm.Palette palette) {
        for (java.util.Map.Entry<FormPos, BlockPlan.Cell> e : plan.cells.entrySet()) {
            FormPos p = e.getKey();
            BlockData data = FormBlocks.data(
                    plan, p, e.getValue(), palette, access.getType(p.x(), p.y(), p.z()) == Material.WATER);
            if (data != null) access.setBlockData(p.x(), p.y(), p.z(), data);
        }
    }

    /**
     * Blocks a form or tree may grow into: ground-cover replaceables plus vines, void air and
     * nether roots, sprouts and vines.
     */
    static boolean free(Material type) {
        return GroundCover.replaceable(type)
                || type == Material.VINE
                || type == org.bukkit.Material.VOID_AIR
                || type == org.bukkit.Material.CRIMSON_ROOTS
                || type == org.bukkit.Material.WARPED_ROOTS
                || type == org.bukkit.Material.NETHER_SPROUTS
                || type == org.bukkit.Material.WEEPING_VINES
                || type == org.bukkit.Material.WEEPING_VINES_PLANT
                || type == org.bukkit.Material.TWISTING_VINES
                || type == org.bukkit.Material.TWISTING_VINES_PLANT;
    }

    /**
     * Writes ground-cover shapes. Logs get their cell axis. Leaves are non-persistent, with
     * distance clamped to 1..7, e.g. 0 becomes 1 and 9 becomes 7. Every other kind becomes a vine
     * on the cell's face.
     */
    static void write(StructureAccess access, BlockPlan plan, Material log, Material leaves) {
        for (java.util.Map.Entry<FormPos, BlockPlan.Cell> e : plan.cells.entrySet()) {
            FormPos p = e.getKey();
            BlockPlan.Cell cell = e.getValue();
            BlockData data;
            switch (cell.kind()) {
                case LOG -> {
                    data = log.createBlockData();
                    if (data instanceof org.bukkit.block.data.Orientable o) o.setAxis(cell.axis());
                }
                case LEAVES, FLOWERING_LEAVES -> {
                    data = (cell.kind() == BlockPlan.Kind.FLOWERING_LEAVES
                                    ? Material.FLOWERING_AZALEA_LEAVES
                                    : leaves)
                            .createBlockData();
                    if (data instanceof org.bukkit.block.data.type.Leaves l) {
                        l.setPersistent(false);
                        l.setDistance(Math.max(1, Math.min(7, cell.distance())));
                    }
                }
                default -> {
                    data = Material.VINE.createBlockData();
                    if (data instanceof org.bukkit.block.data.MultipleFacing m)
                        m.setFace(cell.face(), true);
                }
            }
            access.setBlockData(p.x(), p.y(), p.z(), data);
        }
    }

    /**
     * Places one ground-cover placement after rechecking settings, chunk load state and the
     * generation flag one block above the ground.
     */
    private void cover(CoverJob job) {
        ActiveTreeSettings active = activeSupplier.get();
        World world = Bukkit.getWorld(job.chunk().worldId());
        if (active == null || world == null || !active.groundCover().enabled() || !passWanted(active, world)) {
            return;
        }
        GroundCover.Placement placement = job.placement();
        int x = placement.x();
        int g = placement.groundY();
        int z = placement.z();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return;
        }
        if (!generationAllowed(world, new StructurePos(x, g + 1, z))) {
            return;
        }
        // Protected regions around the whole planted area are kept out of reach
        List<RegionShape> regions =
                ProtectedRegions.within(plugin.core().area().regions(), world.getUID(), x - 4, z - 4, x + 4, z + 4);
        PassAccess access =
                new PassAccess(world, plugin.core().compat().platform().getCurrentTick(), regions);
        // Random fixed by the placement seed and a constant, so the same placement gives the same
        // result.
        Random random = new Random(placement.seed() ^ 0x42455252L);
        boolean placed;
        switch (placement.kind().shape()) {
            case BERRIES -> {
                int n = 0;
                // Up to 4 tries, the first on the placement spot and the rest up to one block away
                // in x and z; it stops once the drawn count is reached.
                for (int i = 0; i < 4 && n < 1 + random.nextInt(3); i++) {
                    int px = x + (i == 0 ? 0 : random.nextInt(3) - 1);
                    int pz = z + (i == 0 ? 0 : random.nextInt(3) - 1);
                    if (plant(access, px, g, pz, Material.SWEET_BERRY_BUSH, GroundCover.SOIL, 1 + random.nextInt(3))) {
                        n++;
                    }
                }
                placed = n > 0;
            }
            // Age -1 leaves the dead bush's block data unaged.
            case DEAD_BUSH -> placed = plant(access, x, g, z, Material.DEAD_BUSH, GroundCover.DRY_SOIL, -1);
            default -> {
                // Shape blocks are written only after finish accepts every cell that is in reach,
                // not a pass block and placeable.
                BlockPlan shape = GroundCover.shape(placement);
                placed = shape != null
                        && shape.finish(p -> access.contains(p.x(), p.y(), p.z())
                                && !access.isPassBlock(p.x(), p.y(), p.z())
                                && GroundCover.placeable(
                                        placement, p, access.getType(p.x(), p.y(), p.z())));
                if (placed) {
                    write(access, shape, placement.kind().log(), placement.kind().leaves());
                    if (placement.snowy()) {
                        snowTop(
                                access,
                                world,
                                shape.cells.keySet().stream()
                                        .map(p -> new StructurePos(p.x(), p.y(), p.z()))
                                        .toList());
                    }
                }
            }
        }
        // Counted per kind id only when something was actually placed.
        if (placed) {
            coverPlaced.merge(placement.kind().id(), 1L, Long::sum);
        }
    }

    /**
     * Plants one block above ground g. It needs both cells in reach, the upper one not written by
     * the pass, soil below and a replaceable, non-snow cell above.
     */
    private static boolean plant(
            PassAccess access, int x, int g, int z, Material plant, java.util.Set<Material> soil, int age) {
        if (!access.contains(x, g, z)
                || !access.contains(x, g + 1, z)
                || access.isPassBlock(x, g + 1, z)
                || !soil.contains(access.getType(x, g, z))
                || !GroundCover.replaceable(access.getType(x, g + 1, z))
                || access.getType(x, g + 1, z) == Material.SNOW) {
            return false;
        }
        BlockData data = plant.createBlockData();
        // A non-negative age is clamped to the block's maximum, e.g. 3 for a bush whose maximum is
        // 3 stays 3.
        if (age >= 0 && data instanceof org.bukkit.block.data.Ageable a) {
            a.setAge(Math.min(a.getMaximumAge(), age));
        }
        access.setBlockData(x, g + 1, z, data);
        return true;
    }

    /**
     * Adds trunk extras around the new tree; any runtime or linkage failure only logs and leaves
     * the tree as built.
     */
    private void decorateTrunk(
            PassAccess access,
            StructurePos base,
            TreeJob job,
            TreeSettings settings,
            int vanillaHearts,
            int width) {
        try {
            TreeExtras.decorate(
                    access.extrasView(),
                    java.util.List.copyOf(access.placed.keySet()),
                    new TreeExtras.Trunk(base.x(), base.z(), width, base.y()),
                    job.base().species().log,
                    false,
                    settings.extras(),
                    new Random(TreeExtras.seed(job.seed())),
                    vanillaHearts,
                    new TreeExtras.Writer() {
                        @Override
                        public void put(StructurePos pos, BlockData data) {
                            access.setBlockData(pos.x(), pos.y(), pos.z(), data);
                        }

                        @Override
                        public void clear(StructurePos pos) {
                            access.setType(pos.x(), pos.y(), pos.z(), Material.AIR);
                        }
                    });
        } catch (RuntimeException | LinkageError failure) {
            DebugMessages.mid("[CustomTrees/GeneratedTreeListener] Trunk decoration skipped at "
                    + base + ": " + failure);
        }
    }

    /**
     * Puts snow on leaf blocks whose block above is air and in reach and which are the highest
     * block of their column.
     */
    private static void snowTop(PassAccess access, World world, java.util.Collection<StructurePos> blocks) {
        // Copied because setType records the new snow into placed, which may be the collection
        // being iterated.
        for (StructurePos pos : java.util.List.copyOf(blocks)) {
            int x = pos.x();
            int y = pos.y();
            int z = pos.z();
            if ((!TreeSpecies.isLeaves(access.getType(x, y, z)) && !access.getType(x, y, z).name().endsWith("_LEAVES"))
                    || !access.contains(x, y + 1, z)
                    || access.getType(x, y + 1, z) != Material.AIR
                    || world.getHighestBlockYAt(x, z) != y) {
                continue;
            }
            access.setType(x, y + 1, z, Material.SNOW);
        }
    }

    /**
     * All the pass reads, served from the chunk snapshot it was handed; nothing is written back.
     */
    private record SnapshotReader(ChunkSnapshot snapshot) implements GeneratedTreeScanner.ChunkReader,
            GroundCover.Reader, BiomeReader {

        @Override
        public Material type(int x, int y, int z) {
            return snapshot.getBlockType(x & 15, y, z & 15);
        }

        @Override
        public int highestY(int x, int z) {
            return snapshot.getHighestBlockYAt(x & 15, z & 15);
        }

        @Override
        public String biome(int x, int y, int z) {
            return PaperCompat.key(snapshot.getBiome(x & 15, y, z & 15));
        }
    }

    /**
     * Works directly on the loaded world's blocks, limited to fresh chunks outside protected regions.
     */
    private final class PassAccess implements StructureAccess {

        private final World world;
        private final UUID worldId;
        private final long tick;
        private final List<RegionShape> regions;
        /**
         * Log and leaf blocks written, handed to the fire guard.
         */
        private final List<Block> changedTreeBlocks = new ArrayList<>();
        /**
         * Freshness per chunk, keyed by packed chunk coordinates, for the life of this access.
         */
        private final Map<Long, Boolean> freshChunks = new HashMap<>();
        /**
         * Null unless replaceWild sets it; when set, the first prior data of every written block
         * is kept.
         */
        private Map<StructurePos, BlockData> undo;
        /**
         * True only during removal, letting air and water overwrite pass blocks.
         */
        boolean removing;

        private PassAccess(World world, long tick, List<RegionShape> regions) {
            this.world = world;
            this.worldId = world.getUID();
            this.tick = tick;
            this.regions = regions;
        }

        /**
         * Blocks out of reach read as BARRIER.
         */
        @Override
        public org.bukkit.Material getType(int x, int y, int z) {
            return contains(x, y, z)
                    ? world.getBlockAt(x, y, z).getType()
                    : org.bukkit.Material.BARRIER;
        }

        /**
         * putIfAbsent keeps the data from before the first write, even after several writes to one
         * block.
         */
        private void remember(int x, int y, int z) {
            if (undo != null) {
                undo.putIfAbsent(new StructurePos(x, y, z), world.getBlockAt(x, y, z).getBlockData());
            }
        }

        /**
         * Puts back every block remembered since the undo map was set.
         */
        void restore() {
            if (undo == null) return;
            for (java.util.Map.Entry<StructurePos, BlockData> e : undo.entrySet()) {
                StructurePos p = e.getKey();
                world.getBlockAt(p.x(), p.y(), p.z()).setBlockData(e.getValue(), false);
            }
            undo = null;
            placed.clear();
            changedTreeBlocks.clear();
        }

        @Override
        public void setType(int x, int y, int z, org.bukkit.Material material) {
            if (contains(x, y, z) && mayWrite(x, y, z, material)) {
                remember(x, y, z);
                world.getBlockAt(x, y, z).setType(material, false);
                record(x, y, z, material);
            }
        }

        /**
         * Air and water may not overwrite pass blocks except during removal or over the pass's own
         * placed blocks. Other materials may overwrite placed blocks, never other pass blocks, and
         * never wood that supports leaves.
         */
        private boolean mayWrite(int x, int y, int z, org.bukkit.Material material) {
            if (material.isAir() || material == org.bukkit.Material.WATER) {
                return removing
                        || !isPassBlock(x, y, z)
                        || placed.containsKey(new StructurePos(x, y, z));
            }
            if (placed.containsKey(new StructurePos(x, y, z))) return true;
            if (isPassBlock(x, y, z)) return false;
            return !TimberScanner.woodForLeaves(world.getBlockAt(x, y, z).getType());
        }

        @Override
        public void setBlockData(int x, int y, int z, BlockData data) {
            if (contains(x, y, z) && mayWrite(x, y, z, data.getMaterial())) {
                remember(x, y, z);
                world.getBlockAt(x, y, z).setBlockData(data, false);
                // upright is true unless the data is orientable with an axis other than Y.
                record(
                        x, y, z, data.getMaterial(),
                        !(data instanceof org.bukkit.block.data.Orientable o)
                                || o.getAxis() == org.bukkit.Axis.Y);
            }
        }

        @Override
        public boolean contains(int x, int y, int z) {
            return y >= world.getMinHeight()
                    && y < world.getMaxHeight()
                    && isFreshChunk(x >> 4, z >> 4)
                    && (regions.isEmpty() || !ProtectedRegions.contains(regions, worldId, x, y, z));
        }

        /**
         * True only for an in-reach block whose data is waterlogged.
         */
        boolean wet(int x, int y, int z) {
            return contains(x, y, z)
                    && world.getBlockAt(x, y, z).getBlockData()
                            instanceof org.bukkit.block.data.Waterlogged w
                    && w.isWaterlogged();
        }

        /**
         * Asks the fresh tracker whether the pass already wrote this block.
         */
        boolean isPassBlock(int x, int y, int z) {
            return fresh.isPassBlock(ChunkKey.ofBlock(worldId, x, z), x, y, z);
        }

        // Blocks placed by this pass, in order; the value tells whether the block stands upright
        private final Map<StructurePos, Boolean> placed = new java.util.LinkedHashMap<>();

        /**
         * Gives TreeExtras reads through this access, plus whether a block is the pass's own and
         * upright.
         */
        TreeExtras.View extrasView() {
            return new TreeExtras.View() {
                @Override
                public org.bukkit.Material type(int x, int y, int z) {
                    return getType(x, y, z);
                }

                @Override
                public boolean own(int x, int y, int z) {
                    return placed.containsKey(new StructurePos(x, y, z));
                }

                @Override
                public boolean upright(int x, int y, int z) {
                    return Boolean.TRUE.equals(placed.get(new StructurePos(x, y, z)));
                }
            };
        }

        private void record(int x, int y, int z, org.bukkit.Material material) {
            record(x, y, z, material, true);
        }

        /**
         * Air removes the block from placed, anything else adds it. Logs and leaves are kept for
         * the fire guard, and every non-air write is recorded as a pass block.
         */
        private void record(int x, int y, int z, org.bukkit.Material material, boolean upright) {
            StructurePos pos = new StructurePos(x, y, z);
            if (material.isAir()) {
                placed.remove(pos);
            } else {
                placed.put(pos, upright);
            }
            if (TreeSpecies.isLog(material) || TreeSpecies.isLeaves(material)) {
                changedTreeBlocks.add(world.getBlockAt(x, y, z));
            }
            // Marks the block as written by this pass
            if (!material.isAir()) {
                fresh.recordPassBlock(ChunkKey.ofBlock(worldId, x, z), x, y, z);
            }
        }

        /**
         * Checks against the live world that a chunk is still tracked, loaded and fresh; cached per chunk.
         */
        private boolean isFreshChunk(int chunkX, int chunkZ) {
            // Packs both chunk coordinates into one long; for example, chunk (1, -1) gives
            // 0x00000001FFFFFFFF.
            long packed = (long) chunkX << 32 | chunkZ & 0xffff_ffffL;
            Boolean cached = freshChunks.get(packed);
            if (cached == null) {
                ChunkKey key = new ChunkKey(worldId, chunkX, chunkZ);
                // Computed once per chunk per access, so later writes in the same job see the same
                // answer.
                cached = fresh.isTracked(key)
                        && world.isChunkLoaded(chunkX, chunkZ)
                        && fresh.isFresh(key, tick, world.getChunkAt(chunkX, chunkZ).getInhabitedTime());
                freshChunks.put(packed, cached);
            }
            return cached;
        }
    }
}
