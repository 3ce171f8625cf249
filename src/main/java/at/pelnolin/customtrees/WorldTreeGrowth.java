/*
 * Grows a giant tree or fungus instantly when a player right-clicks a square of identical saplings
 * or fungi with bone meal, then writes it a few blocks per tick. interact finds the formation,
 * checks world, permission, item and size, and either queues the request or starts a Job.
 * loadChunks loads and tickets the footprint chunks, plan builds the block map off the main
 * thread, and a repeating task calls step. step first checks every planned block without writing,
 * fires a StructureGrowEvent, then commits the accepted states. Only one Job runs at a time;
 * finish releases it and starts the next queued request.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.FungusPlan;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureGeneratorInterface;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.WorldTreePlan;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/** Instant bone-meal growth of world trees and giant fungi from square sapling or fungus formations. */
final class WorldTreeGrowth implements AutoCloseable {
    /**
     * Upper bound on footprint chunks one growth may load; start refuses larger shapes with a
     * too-large message instead of loading them.
     */
    static final int MAX_CHUNKS = 400;
    /**
     * Limit for all footprint chunk futures together; on timeout the combined future fails and the
     * job ends through the load-failed path.
     */
    static final long CHUNK_LOAD_TIMEOUT_SECONDS = 60L;
    private final CustomTreesPlugin plugin;
    /**
     * Logs the placed wood blocks shortly after each commit batch.
     */
    private final CoreProtectBridge coreProtect;

    /** A square of planted blocks; the short form is the full 10x10 formation. */
    record Formation(World world, StructurePos origin, Material plant, int width) {
        Formation(World world, StructurePos origin, Material plant) {
            this(world, origin, plant, 10);
        }
    }

    /** The fitted height and radius; shrunk when the requested shape did not fit. */
    record Size(int height, int radius, boolean shrunk) {}

    /** A remembered obstruction warning; its seed is reused so a repeated attempt grows the same tree. */
    private record ObstructionQuote(Formation formation, int percent, long seed, long expires) {}

    /**
     * One obstruction warning per player. validate replaces or removes it, plan reads its seed,
     * and expired entries are pruned whenever a new warning is checked.
     */
    private final Map<UUID, ObstructionQuote> quotes = new HashMap<>();
    /**
     * Requests made while a job runs, in insertion order. The player id is the key, so a second
     * click replaces that player's formation but keeps their original queue position.
     */
    private final LinkedHashMap<UUID, Formation> waiting = new LinkedHashMap<>();
    /**
     * Set by close so finish no longer schedules queued requests and next stops draining.
     */
    private boolean stopping;
    /**
     * The single running growth. Async callbacks compare their own job against this field and drop
     * their work once it has changed.
     */
    private Job job;
    /**
     * Counts growths that finished complete with nothing skipped during commit.
     */
    private long grownTotal;
    /**
     * Counts growths that wrote at least one block but were not complete.
     */
    private long partialTotal;
    /**
     * True only while validate dispatches its own StructureGrowEvent, so listeners can tell it
     * apart from foreign growth through ownsEvent.
     */
    private boolean firing;

    /** Trees grown completely since start. */
    long grownTotal() { return grownTotal; }
    /** Growths that placed only part of their blocks. */
    long partialTotal() { return partialTotal; }
    /** Whether a tree is growing right now. */
    boolean growing() { return job != null; }

    WorldTreeGrowth(CustomTreesPlugin plugin) {
        this.plugin = plugin;
        this.coreProtect = new CoreProtectBridge(plugin);
    }

    /** Whether the running StructureGrowEvent was ours (anything else is foreign and passes through). */
    boolean ownsEvent() {
        return firing;
    }

    /** Whether natural growth of this tree block must be intercepted. */
    boolean interceptNatural(Block block) {
        // Only full 10-wide squares are looked for here, so natural growth of smaller squares
        // passes through.
        return enabled(block.getWorld()) && find(block, 10) != null;
    }

    private boolean enabled(World world) {
        // Requires the world-tree setting on, an overworld or Nether environment, and either an
        // empty world list or the lower-cased world name in it.
        return plugin.worldTreeSettings().enabled()
                && (world.getEnvironment() == World.Environment.NORMAL || world.getEnvironment() == World.Environment.NETHER)
                && (plugin.treeSettings().enabledWorlds().isEmpty()
                || plugin.treeSettings().enabledWorlds().contains(world.getName().toLowerCase(Locale.ROOT)));
    }

    boolean interact(PlayerInteractEvent event) {
        // Returns false when the click is not a world-tree action, so other handlers may take it.
        // Returns true once the click is claimed, even when only a message was sent.
        Block block = event.getClickedBlock();
        if (block == null || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND
                || !enabled(block.getWorld()) || !event.getPlayer().hasPermission("customtrees.grow")) return false;
        Material item = event.getItem() == null ? Material.AIR : event.getItem().getType();
        // Sneaking with an empty hand asks for a size preview instead of growth.
        boolean preview = event.getPlayer().isSneaking() && item == Material.AIR;
        if (preview && !CustomTreesPlugin.enabled(plugin, Feature.PREVIEW)) return false;
        // Coal and glowstone dust get through here only so a formation receives the bone-meal hint
        // further down; they never start growth.
        if (!preview && item != Material.BONE_MEAL && item != Material.COAL && item != Material.GLOWSTONE_DUST) return false;
        Formation formation = find(block);
        if (formation == null) return false;
        // smaller formations only take bone meal, and only on fitting soil
        if (formation.width() < 10 && !preview && (item != Material.BONE_MEAL || !validSoil(formation))) return false;
        // A single plant that the wild growth feature takes for this world is left to that
        // feature.
        if (formation.width() == 1 && !preview && plugin.wildGrowth() != null
                && plugin.wildGrowth().takesSingle(formation.plant(), formation.world())) return false;
        // A preview checks the garden flag and tells the player when it is denied. Growth checks
        // the growth flag silently. Either denial claims the click without cancelling the event.
        if (preview ? !CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TREE_GARDEN, event.getPlayer(), block.getLocation())
                : !CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH, block.getLocation())) return true;
        // From here the click is consumed, so neither the held item nor the clicked block is used.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);
        event.setUseInteractedBlock(Event.Result.DENY);
        Player player = event.getPlayer();
        WorldTreeSettings settings = plugin.worldTreeSettings();
        // Height depends on plant, environment and width, and radius on plant and width; fit may
        // shrink both or return null.
        Size size = fit(formation, settings.height(formation.plant(), formation.world().getEnvironment(), formation.width()),
                settings.radius(formation.plant(), formation.width()));
        if (size == null) {
            plugin.message(player, "world-tree.too-high");
            return true;
        }
        if (preview) {
            plugin.message(player, "world-tree.preview", "size", formation.width(), "height", size.height(),
                    "radius", size.radius());
            return true;
        }
        if (item != Material.BONE_MEAL) {
            plugin.message(player, "world-tree.bonemeal");
            return true;
        }
        // While another job runs, the request is only queued. next recomputes its size and
        // re-checks it when it is dequeued.
        if (job != null) {
            waiting.put(player.getUniqueId(), formation);
            plugin.message(player, "world-tree.queued");
            return true;
        }
        return start(player, formation, settings, size);
    }

    private boolean start(Player player, Formation formation, WorldTreeSettings settings, Size size) {
        // Soil is checked here for every width, full formations included. Queued formations
        // started by next pass through this check too.
        if (!validSoil(formation)) {
            plugin.message(player, "world-tree.no-room");
            return true;
        }
        // refuse when a member belongs to a tagged planting
        for (StructurePos pos : members(formation)) {
            GrowthPlanting.Planted tagged = plugin.plantings() == null ? null
                    : plugin.plantings().at(formation.world().getBlockAt(pos.x(), pos.y(), pos.z()));
            if (tagged != null) {
                // The message reports the planting's square side and its fillers. For example,
                // side 3 gives 8 fillers.
                int side = tagged.spec().growthClass().side;
                plugin.message(player, "growth.footprint", "side", side, "fillers", side * side - 1);
                return true;
            }
        }
        if (size.shrunk()) {
            plugin.message(player, "world-tree.shrunk", "height", size.height(), "radius", size.radius());
        }
        // The chunk count grows with the square of the extent. For example, extent 40 around
        // centre x 0 spans chunks -3 to 2, so 6 by 6 gives 36 chunks.
        List<long[]> chunks = footprintChunks(formation, size.height(), size.radius());
        if (chunks.size() > MAX_CHUNKS) {
            plugin.message(player, "world-tree.too-large");
            return true;
        }
        Job started = new Job(formation, player, settings, size);
        // job is set before any chunk loads, so clicks made during loading are queued rather than
        // starting a second job.
        job = started;
        plugin.message(player, "world-tree.planning");
        plugin.actionBar(player, "world-tree.keep-meal");
        loadChunks(started, chunks);
        return true;
    }

    /** Loads the footprint chunks, then plans the tree on the main thread. */
    void loadChunks(Job started, List<long[]> chunks) {
        World world = started.formation.world();
        CompletableFuture<?>[] futures = new CompletableFuture<?>[chunks.size()];
        for (int i = 0; i < futures.length; i++) {
            long[] c = chunks.get(i);
            CompletableFuture<Chunk> future;
            try {
                // A synchronous throw or a null future is turned into a failed future, so allOf
                // still completes and the failure branch below ends the job.
                future = plugin.core().compat().platform().getChunkAtAsync(world, (int) c[0], (int) c[1], true);
            } catch (RuntimeException | LinkageError failure) {
                future = CompletableFuture.failedFuture(failure);
            }
            futures[i] = future == null
                    ? CompletableFuture.failedFuture(new IllegalStateException("no chunk future")) : future;
        }
        // The callback may run on any thread. resume runs directly on the main thread, or is
        // scheduled there; when the plugin is disabled it is dropped.
        CompletableFuture.allOf(futures).orTimeout(CHUNK_LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS).whenComplete((ignored, failure) -> {
            Runnable resume = () -> {
                // A job that was finished or replaced meanwhile, for example by close, ignores the
                // late completion.
                if (job != started) return;
                try {
                    if (failure != null) throw new CompletionException(failure);
                    for (long[] chunk : chunks) {
                        // Tickets keep the chunks loaded for the rest of the job. Each ticket is
                        // recorded so that finish removes exactly these.
                        world.addPluginChunkTicket((int) chunk[0], (int) chunk[1], plugin.owner());
                        started.tickets.add(chunk);
                    }
                    plan(started);
                } catch (RuntimeException | LinkageError unavailable) {
                    // the footprint chunks could not be loaded: end the job without the usual report
                    plugin.getLogger().warning("World-tree footprint unavailable: " + unavailable);
                    if (started.player.isOnline()) plugin.message(started.player, "world-tree.load-failed");
                    finish(started, false, false);
                }
            };
            if (Bukkit.isPrimaryThread()) resume.run();
            else if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin.owner(), resume);
        });
    }

    private void plan(Job started) {
        Formation formation = started.formation;
        int height = started.size.height();
        int radius = started.size.radius();
        ObstructionQuote quote = quotes.get(started.player.getUniqueId());
        // A live quote for the same formation reuses its seed, so a retry plans the same shape the
        // warning measured. Otherwise the seed mixes world seed, origin hash and game time, so
        // each fresh attempt differs.
        long seed = quote != null && quote.formation().equals(formation)
                && quote.expires() >= System.currentTimeMillis() ? quote.seed()
                : formation.world().getSeed() ^ formation.origin().hashCode() ^ formation.world().getGameTime();
        started.seed = seed;
        StructureGeneratorInterface generator = plugin.core().structureGenerator();
        // Generation runs off the main thread; only the finished map is handed back to the main
        // thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), () -> {
            try {
                Map<StructurePos, Material> plan = new LinkedHashMap<>(
                        plugin.core().structureGenerator().supportsFungus(formation.plant())
                        ? generator.fungus(formation.plant(), formation.origin(), seed,
                        formation.width(), height, radius)
                        : generator.worldTree(formation.plant(), formation.origin(), seed, height, radius));
                // every member is in the plan, cleared where the shape leaves it out
                members(formation).forEach(p -> plan.putIfAbsent(p, Material.AIR));
                // The plan is installed on the main thread. Stepping starts one tick later and
                // repeats every tick until finish cancels the task.
                if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                    if (job != started) return;
                    decorateTrunk(started, plan, seed);
                    started.plan = plan;
                    // The iterator walks the plan in insertion order. Members the shape left out
                    // were appended at the end as air.
                    started.iterator = plan.entrySet().iterator();
                    started.task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> step(started), 1L, 1L);
                });
            } catch (RuntimeException e) {
                plugin.getLogger().warning("World-tree planning failed: " + e.getMessage());
                if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                    // Planning errors end the job with the usual report, but only if it is still
                    // the current one.
                    if (job == started) finish(started, false);
                });
            }
        });
    }

    /** Adds trunk extras to the plan of full-size tree formations; a failure only skips the extras. */
    private void decorateTrunk(Job job, Map<StructurePos, Material> plan, long seed) {
        TreeSpecies species = TreeSpecies.fromSapling(job.formation.plant());
        if (species == null) return;                    // fungi: no trunk extras
        if (job.formation.width() != 10) return;        // smaller formations: no extras
        try {
            TreeExtras.Options options = plugin.treeSettings().extras();
            // The extras draw from their own Random derived from the growth seed, so a reused seed
            // also repeats the extras.
            decorate(job, plan, species, options, new Random(TreeExtras.seed(seed)));
        } catch (RuntimeException | LinkageError failure) {
            DebugMessages.mid("[CustomTrees] World-tree trunk decoration skipped: " + failure);
        }
    }

    /**
     * Bridges TreeExtras to the plan. The view reads planned materials first and loaded world
     * blocks otherwise. The writer edits the plan and keeps the full block data in special, which
     * data applies later.
     */
    static TreeExtras.Placed decorate(Job job, Map<StructurePos, Material> plan,
                                      TreeSpecies species, TreeExtras.Options options, Random random) {
        World world = job.formation.world();
        StructurePos origin = job.formation.origin();
        TreeExtras.View view = new TreeExtras.View() {
            @Override public Material type(int x, int y, int z) {
                Material planned = plan.get(new StructurePos(x, y, z));
                if (planned != null) return planned;
                // Unplanned positions in unloaded chunks read as air instead of loading the chunk.
                return world != null && world.isChunkLoaded(x >> 4, z >> 4)
                        ? world.getBlockAt(x, y, z).getType() : Material.AIR;
            }
            @Override public boolean own(int x, int y, int z) {
                Material planned = plan.get(new StructurePos(x, y, z));
                // Only non-air planned blocks count as the tree's own, so cleared members do not.
                return planned != null && planned != Material.AIR;
            }
            @Override public boolean upright(int x, int y, int z) { return true; }
        };
        TreeExtras.Writer writer = new TreeExtras.Writer() {
            @Override public void put(StructurePos pos, BlockData data) {
                plan.put(pos, data.getMaterial());
                job.special.put(pos, data);
            }
            @Override public void clear(StructurePos pos) {
                plan.remove(pos);
                job.special.remove(pos);
            }
        };
        // The position list is a snapshot, so the writer may add or remove plan entries while
        // TreeExtras works through it.
        return TreeExtras.decorate(view, List.copyOf(plan.keySet()),
                new TreeExtras.Trunk(origin.x(), origin.z(), job.formation.width(), origin.y()),
                species.log, true, options, random, 0, writer);
    }

    /** Largest formation first; smaller widths only for plants the fungus plan supports. */
    static Formation find(Block member) {
        // Widths are tried from largest to smallest, so a block inside a full 10 by 10 square is
        // read as full even though smaller squares also match it.
        for (int width : FungusPlan.supports(member.getType()) ? new int[]{10, 5, 3, 2, 1} : new int[]{10})
            {
            Formation found = find(member, width);
            if (found != null) return found;
        }
        return null;
    }

    static Formation find(Block member, int width) {
        Material plant = member.getType();
        if (!WorldTreePlan.supports(plant)) return null;
        World world = member.getWorld();
        int y = member.getY();
        // Every origin that puts the clicked block inside a width by width square is tried, each
        // checked in full. For example, width 2 at block (5,5) tries origins (5,5), (5,4), (4,5)
        // and (4,4).
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < width; dz++) {
                int x = member.getX() - dx;
                int z = member.getZ() - dz;
                boolean matches = true;
                for (int ax = 0; ax < width && matches; ax++) {
                    for (int bz = 0; bz < width; bz++) {
                        // Unloaded chunks fail the match instead of being loaded. In x + ax >> 4
                        // the addition binds first, so the sum is shifted.
                        if (!world.isChunkLoaded(x + ax >> 4, z + bz >> 4)
                                || world.getBlockAt(x + ax, y, z + bz).getType() != plant) {
                            matches = false;
                            break;
                        }
                    }
                }
                if (matches) {
                    // The origin is the corner with the lowest x and z, at the clicked block's y.
                    return new Formation(world, new StructurePos(x, y, z), plant, width);
                }
            }
        }
        return null;
    }

    static Set<StructurePos> members(Formation f) {
        // Ordered by x, then z, so members iterate in the same order every time.
        Set<StructurePos> result = new LinkedHashSet<>();
        for (int x = 0; x < f.width(); x++)
            for (int z = 0; z < f.width(); z++)
                result.add(f.origin().add(x, 0, z));
        return result;
    }

    // every member needs a fitting soil block below it
    private static boolean validSoil(Formation f) {
        for (StructurePos pos : members(f)) {
            // A member at the world bottom has no soil block below it and fails the whole
            // formation.
            if (pos.y() <= f.world().getMinHeight()) return false;
            Material soil = f.world().getBlockAt(pos.x(), pos.y() - 1, pos.z()).getType();
            boolean valid = switch (f.plant()) {
                case CRIMSON_FUNGUS -> soil == Material.CRIMSON_NYLIUM;
                case WARPED_FUNGUS -> soil == Material.WARPED_NYLIUM;
                // Saplings, mushrooms and any other plant accept the scanner's soils plus
                // mycelium.
                default -> GeneratedTreeScanner.SOILS.contains(soil) || soil == Material.MYCELIUM;
            };
            if (!valid) return false;
        }
        return true;
    }

    /** Highest y a tree may reach; in the Nether the logical height caps trees planted below it. */
    static int topLimit(World world, int originY) {
        int top = world.getMaxHeight();
        int logical = world.getLogicalHeight();
        // Only a Nether tree planted below the logical ceiling is capped at it. For example, with
        // bottom 0 and logical height 128, origin 70 gets top 128, while origin 130 keeps the full
        // build height.
        if (world.getEnvironment() == World.Environment.NETHER && logical > 0 && originY < world.getMinHeight() + logical)
            top = Math.min(top, world.getMinHeight() + logical);
        return top;
    }

    /** How deep the roots reach below the origin; only full formations have roots. */
    static int rootDepth(Formation f, int height, int radius) {
        // Smaller formations reach no depth, so fit never lowers their height for roots.
        if (f.width() != 10) return 0;
        return WorldTreePlan.depth(f.plant(), height, radius);
    }

    /** Fits the shape between the world bottom and the top limit, shrinking it where needed;
     * null when not even the minimum height fits. */
    static Size fit(Formation f, int height, int radius) {
        boolean full = f.width() == 10;
        // Full formations need at least height 32 and radius 12; smaller ones need height 6 and
        // radius 2.
        int minHeight = full ? 32 : 6;
        int minRadius = full ? 12 : 2;
        int y = f.origin().y();
        // Space left above the origin before the top limit.
        int available = topLimit(f.world(), y) - y;
        int fitHeight = Math.min(height, available);
        if (fitHeight < minHeight) return null;
        // lower the height until the roots fit above the world bottom, if the minimum fits at all
        int below = y - f.world().getMinHeight();
        // The height is lowered for roots only when the minimum height's roots fit; otherwise the
        // fitted height is kept unchanged.
        if (rootDepth(f, minHeight, radius) <= below)
            while (fitHeight > minHeight && rootDepth(f, fitHeight, radius) > below) fitHeight--;
        // An unchanged height keeps the requested radius and is not reported as shrunk.
        if (fitHeight == height) return new Size(height, radius, false);
        // The radius scales with the height cut and is clamped to the minimum. For example, height
        // 60 and radius 20 fitted to 45 gives round(20*45/60) = 15.
        int reduced = Math.max(minRadius, Math.min(radius,
                (int) Math.round((double) radius * fitHeight / height)));
        return new Size(fitHeight, reduced, true);
    }

    /** Chunks around the formation centre that the grown shape can reach. */
    static List<long[]> footprintChunks(Formation f, int height, int radius) {
        int extent = f.width() == 10 ? WorldTreePlan.footprint(f.plant(), height, radius)
                : Math.max(14, radius) + f.width() + 1;
        // The centre sits half a width in from the origin, for example 5 blocks for a full square.
        int cx = f.origin().x() + f.width() / 2;
        int cz = f.origin().z() + f.width() / 2;
        List<long[]> result = new ArrayList<>();
        // Block bounds are shifted by 4 into chunk coordinates. The shift floors negatives, for
        // example -18 >> 4 is -2.
        for (int x = cx - extent >> 4; x <= cx + extent >> 4; x++)
            for (int z = cz - extent >> 4; z <= cz + extent >> 4; z++) result.add(new long[]{x, z});
        return result;
    }

    enum Fit { PLACE, SKIP }

    /**
     * Vegetation, snow, moss and loose ground that growth writes over as if it were air.
     */
    private static final Set<Material> COVER = PaperCompat.materials(
            Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN,
            Material.VINE, Material.SNOW, Material.SNOW_BLOCK, Material.POWDER_SNOW, Material.DEAD_BUSH,
            Material.GLOW_LICHEN, Material.HANGING_ROOTS, PaperCompat.material("PALE_HANGING_MOSS"),
            Material.MOSS_CARPET, PaperCompat.material("PALE_MOSS_CARPET"), Material.MOSS_BLOCK,
            PaperCompat.material("PALE_MOSS_BLOCK"), PaperCompat.material("SHORT_DRY_GRASS"),
            PaperCompat.material("TALL_DRY_GRASS"), PaperCompat.material("BUSH"),
            PaperCompat.material("LEAF_LITTER"), PaperCompat.material("FIREFLY_BUSH"),
            // flowers
            Material.DANDELION, Material.POPPY, Material.BLUE_ORCHID, Material.ALLIUM,
            Material.AZURE_BLUET, Material.RED_TULIP, Material.ORANGE_TULIP, Material.WHITE_TULIP,
            Material.PINK_TULIP, Material.OXEYE_DAISY, Material.CORNFLOWER, Material.LILY_OF_THE_VALLEY,
            Material.SUNFLOWER, Material.LILAC, Material.ROSE_BUSH, Material.PEONY, Material.PINK_PETALS,
            PaperCompat.material("WILDFLOWERS"), Material.TORCHFLOWER, Material.PITCHER_PLANT,
            PaperCompat.material("OPEN_EYEBLOSSOM"), PaperCompat.material("CLOSED_EYEBLOSSOM"),
            PaperCompat.material("CACTUS_FLOWER"), Material.WITHER_ROSE, Material.SPORE_BLOSSOM,
            // other plants, mushrooms and nether growth
            Material.AZALEA, Material.FLOWERING_AZALEA, Material.SMALL_DRIPLEAF, Material.BIG_DRIPLEAF,
            Material.BIG_DRIPLEAF_STEM, Material.CAVE_VINES, Material.CAVE_VINES_PLANT, Material.LILY_PAD, Material.SWEET_BERRY_BUSH,
            Material.BROWN_MUSHROOM, Material.RED_MUSHROOM, Material.MANGROVE_PROPAGULE,
            Material.CRIMSON_ROOTS, Material.WARPED_ROOTS, Material.NETHER_SPROUTS,
            Material.CRIMSON_FUNGUS, Material.WARPED_FUNGUS,
            Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT, Material.TWISTING_VINES,
            Material.TWISTING_VINES_PLANT,
            // soil and ground cover are replaced like air
            Material.DIRT, Material.GRASS_BLOCK, Material.COARSE_DIRT, Material.ROOTED_DIRT,
            Material.PODZOL, Material.MYCELIUM, Material.DIRT_PATH, Material.SAND, Material.RED_SAND,
            Material.GRAVEL, Material.CLAY, Material.MUD, Material.MUDDY_MANGROVE_ROOTS
    );

    /**
     * Replaced only when the settings allow stone replacement.
     */
    private static final Set<Material> STONE = EnumSet.of(
            Material.STONE, Material.DEEPSLATE, Material.ANDESITE, Material.DIORITE, Material.GRANITE,
            Material.TUFF, Material.CALCITE, Material.SANDSTONE, Material.RED_SANDSTONE,
            Material.TERRACOTTA, Material.WHITE_TERRACOTTA, Material.ORANGE_TERRACOTTA,
            Material.YELLOW_TERRACOTTA, Material.BROWN_TERRACOTTA, Material.RED_TERRACOTTA,
            Material.LIGHT_GRAY_TERRACOTTA);

    // water blocks: only roots may replace them
    private static final Set<Material> WATER = EnumSet.of(
            Material.WATER, Material.BUBBLE_COLUMN, Material.SEAGRASS, Material.TALL_SEAGRASS,
            Material.KELP, Material.KELP_PLANT, Material.SEA_PICKLE);

    /** Instant growth treats old foliage like air: the write replaces it. */
    static Fit fit(Material old, boolean waterlogged, boolean member, Material plant, boolean root,
                   boolean replaceStone) {
        // A member still holding the formation's plant is replaced by the tree, and any of the
        // three air kinds is always free.
        if ((member && old == plant) || old == Material.AIR || old == Material.CAVE_AIR
                || old == Material.VOID_AIR) return Fit.PLACE;
        // roots may grow into water; nothing else replaces water or waterlogged blocks
        if (root && WATER.contains(old)) return Fit.PLACE;
        // && binds tighter than ||, so a waterlogged block is skipped unless this is a root. Water
        // itself was already allowed for roots above.
        if (WATER.contains(old) || waterlogged && !root) return Fit.SKIP;
        // Leaves and saplings are matched by name suffix, which covers every wood type.
        if (COVER.contains(old) || old.name().endsWith("_LEAVES") || old.name().endsWith("_SAPLING"))
            return Fit.PLACE;
        if (replaceStone && STONE.contains(old)) return Fit.PLACE;
        return Fit.SKIP;
    }

    static boolean woodLike(Material material) {
        String name = material.name();
        // Logs, wood, stems and mangrove roots all count, matched by suffix or exact material.
        return name.endsWith("_LOG") || name.endsWith("_WOOD") || material == Material.MANGROVE_ROOTS
                || material == Material.MUSHROOM_STEM || material == Material.CRIMSON_STEM
                || material == Material.WARPED_STEM;
    }

    /** Wood planned no higher than one above the origin level counts as root. */
    static boolean rootBlock(StructurePos pos, Material planned, int originY) {
        // For example, with origin y 64, wood at y 65 is root, while wood at y 66 is trunk and
        // cannot enter water.
        return pos.y() <= originY + 1 && woodLike(planned);
    }

    /** Faces a planned vine attaches to: the first solid side neighbour up its vine column,
     *  or the block directly above the vine itself. */
    static Set<BlockFace> vineFaces(Map<StructurePos, Material> plan, StructurePos pos) {
        // Walks up the vine column in the plan; the first level with a solid planned side
        // neighbour supplies the faces. UP is used only when the solid block sits right above the
        // starting vine; a solid block higher up ends the walk with no face.
        Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
        StructurePos cursor = pos;
        // The walk ends once the cursor leaves the planned vine column.
        while (plan.get(cursor) == Material.VINE) {
            for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Material side = plan.get(cursor.add(face.getModX(), 0, face.getModZ()));
                if (side != null && side != Material.VINE && side != Material.AIR
                        && side != PaperCompat.PALE_HANGING_MOSS) faces.add(face);
            }
            if (!faces.isEmpty()) return faces;
            Material above = plan.get(cursor.add(0, 1, 0));
            if (above != null && above != Material.VINE && above != Material.AIR) {
                if (cursor.equals(pos)) faces.add(BlockFace.UP);
                return faces;
            }
            cursor = cursor.add(0, 1, 0);
        }
        return faces;
    }

    private static BlockData data(Job j, StructurePos pos, Material material) {
        // decorations carry their own block state; use it while the material still matches
        BlockData decoration = j.special.get(pos);
        if (decoration != null && decoration.getMaterial() == material) return decoration;
        // Vines are built from the planned neighbours; with no face, null tells validate to drop
        // the vine.
        if (material == Material.VINE) {
            Set<BlockFace> faces = vineFaces(j.plan, pos);
            if (faces.isEmpty()) return null;   // nothing to hang on
            MultipleFacing vine = (MultipleFacing) material.createBlockData();
            faces.forEach(face -> vine.setFace(face, true));
            return vine;
        }
        if (material == PaperCompat.PALE_HANGING_MOSS) {
            // the flag marks the bottom block of a moss column
            return PaperCompat.blocks().hangingMoss(material, j.plan.get(pos.add(0, -1, 0)) != PaperCompat.PALE_HANGING_MOSS);
        }
        // One block data per material is cached on the job. Leaves are made persistent with
        // distance 1 so they do not decay after placement.
        return j.data.computeIfAbsent(material, m -> {
            BlockData data = m.createBlockData();
            if (data instanceof Leaves leaves) {
                leaves.setPersistent(true);
                leaves.setDistance(1);
            }
            return data;
        });
    }

    private static boolean loaded(World world, StructurePos p) {
        // Positions outside the build height or in unloaded chunks count as unplaceable.
        return p.y() >= world.getMinHeight() && p.y() < world.getMaxHeight()
                && world.isChunkLoaded(p.x() >> 4, p.z() >> 4);
    }

    private void step(Job current) {
        try {
            // Before committing, the player must still be online, in the formation's world and
            // permitted, and the world still enabled. Once bone meal is paid and committing is
            // set, the commit runs to its end regardless.
            if (!current.committing && (!current.player.isOnline()
                    || !current.player.getWorld().equals(current.formation.world())
                    || !current.player.hasPermission("customtrees.grow")
                    || !enabled(current.formation.world()))) {
                finish(current, false);
                return;
            }
            if (!current.committing) validate(current);
            else commit(current);
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("World-tree growth stopped: " + failure.getMessage());
            // Any runtime error ends the job with the usual report and cancels the timer.
            finish(current, false);
        }
    }

    private void validate(Job j) {
        // Dry validation only: no block changes while the plan is checked.
        World world = j.formation.world();
        int originY = j.formation.origin().y();
        // Handles at most blocksPerTick plan entries per tick; the iterator keeps its place
        // between ticks.
        for (int i = 0; i < j.settings.blocksPerTick() && j.iterator.hasNext(); i++) {
            Map.Entry<StructurePos, Material> entry = j.iterator.next();
            StructurePos pos = entry.getKey();
            boolean member = j.members.contains(pos);
            // Unloaded, out-of-height and out-of-border positions count against the obstruction
            // share.
            if (!loaded(world, pos) || !world.getWorldBorder().isInside(new Location(world, pos.x() + 0.5, pos.y(), pos.z() + 0.5))) {
                j.skippedPlan++;
                continue;
            }
            Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
            // Marked orchard saplings outside the formation are kept, never replaced.
            if (!member && orchardSapling(block)) {
                j.skippedPlan++;
                continue;
            }
            BlockData current = block.getBlockData();
            // Only block data that declares waterlogging can be waterlogged; everything else
            // counts as dry.
            boolean waterlogged = current instanceof Waterlogged w && w.isWaterlogged();
            Fit fit = fit(block.getType(), waterlogged, member, j.formation.plant(),
                    rootBlock(pos, entry.getValue(), originY), j.settings.replaceStone());
            if (fit == Fit.SKIP) {
                j.skippedPlan++;
                continue;
            }
            BlockData data = data(j, pos, entry.getValue());
            // A member whose vine cannot hang is cleared to air instead, so every member still
            // gets a state for the members check below.
            if (data == null && member) data = data(j, pos, Material.AIR);
            if (data == null) {           // an unsupported vine is left out
                j.skippedPlan++;
                continue;
            }
            // The original data is snapshotted so commit can skip blocks that changed after
            // validation.
            j.originals.put(pos, current.clone());
            BlockState state = block.getState();
            state.setBlockData(data);
            // States are only collected here; nothing in the world is written until commit.
            j.states.add(state);
        }
        // The checks below run once, after the whole plan has been walked.
        if (j.iterator.hasNext()) return;
        // Too much skipped aborts. For example, with 1000 planned and a 40 percent limit, 401
        // skipped gives 40100 > 40000.
        if (j.skippedPlan * 100L > (long) j.plan.size() * j.settings.maxSkippedPercent()) {
            finish(j, false);
            return;
        }
        // A mostly obstructed full tree first only warns; a repeated attempt on the same
        // formation with no worse obstruction goes ahead with the warned seed.
        if (j.formation.width() == 10 && j.skippedPlan * 2L > j.plan.size()) {
            long now = System.currentTimeMillis();
            // Rounded up, for example 501 of 1000 skipped gives 51 percent.
            int percent = (int) Math.ceil(j.skippedPlan * 100.0 / j.plan.size());
            // drop expired warnings
            quotes.values().removeIf(q -> q.expires() < now);
            // The prior quote is removed in every case, so one warning allows exactly one retry.
            ObstructionQuote prior = quotes.remove(j.player.getUniqueId());
            // A different formation or a higher obstruction earns a new warning and ends the job;
            // an equal or lower share on the same formation lets growth go ahead.
            if (prior == null || !prior.formation().equals(j.formation) || prior.percent() < percent) {
                quotes.put(j.player.getUniqueId(), new ObstructionQuote(j.formation, percent, j.seed, now + 120_000L));
                plugin.message(j.player, "world-tree.obstructed", "percent", percent);
                finish(j, false, false);
                return;
            }
        }
        // The formation and soil are checked again, since validation spanned several ticks.
        if (!matches(j.formation) || !validSoil(j.formation)) {
            finish(j, false);
            return;
        }
        StructurePos origin = j.formation.origin();
        StructureGrowEvent event = new StructureGrowEvent(new Location(world, origin.x(), origin.y(), origin.z()),
                treeType(j.formation.plant()), true, j.player, j.states);
        // Reset in finally so a throwing listener cannot leave later foreign events marked as
        // ours.
        firing = true;
        try {
            Bukkit.getPluginManager().callEvent(event);
        } finally {
            firing = false;
        }
        // Cancelled events and events whose listeners removed every block end the job.
        if (event.isCancelled() || event.getBlocks().isEmpty()) {
            finish(j, false);
            return;
        }
        Set<StructurePos> seen = new HashSet<>();
        j.accepted = new ArrayList<>();
        // Only states for positions validated here are kept, each position once, in the event's
        // order. Listeners may drop entries, but added positions are ignored.
        for (BlockState state : event.getBlocks()) {
            StructurePos p = new StructurePos(state.getX(), state.getY(), state.getZ());
            if (!world.equals(state.getWorld()) || !j.originals.containsKey(p) || !seen.add(p)) continue;
            j.accepted.add(state);
        }
        // If a listener removed any member, the saplings would survive the growth, so the job
        // ends.
        if (!seen.containsAll(j.members)) {
            finish(j, false);
            return;
        }
        // Bone meal is checked again only now, after the event, just before it is taken.
        ItemStack hand = j.player.getInventory().getItemInMainHand();
        if (hand.getType() != Material.BONE_MEAL || hand.getAmount() < 1) {
            plugin.message(j.player, "world-tree.keep-meal");
            finish(j, false, false);
            return;
        }
        // The orchard returns an action that finish runs once any block was written.
        if (plugin.fruitTrees() != null) j.orchardCommit = plugin.fruitTrees().afterGrowth(event);
        // Creative players pay nothing. Others lose one bone meal now, and a one-item refund is
        // kept for finish in case nothing ends up written.
        if (j.player.getGameMode() != GameMode.CREATIVE) {
            j.refund = hand.clone();
            j.refund.setAmount(1);
            ItemStack before = hand.clone();
            hand.setAmount(hand.getAmount() - 1);
            // The use is reported to the core's inventory events with the stack as it was before
            // the decrement.
            plugin.core().inventoryEvents().observeUse(j.player, j.player.getInventory().getHeldItemSlot(), before, () -> true);
        }
        // From the next tick, step commits instead of validating, and leave or permission checks
        // no longer stop it.
        j.committing = true;
        plugin.message(j.player, "world-tree.growing", "blocks", j.accepted.size());
    }

    /**
     * Writes up to blocksPerTick accepted states per tick, forcing the type change without
     * physics. A block that changed since validation, or an orchard sapling that appeared
     * meanwhile, is skipped rather than overwritten.
     */
    private void commit(Job j) {
        List<Block> marked = new ArrayList<>();
        List<StructurePos> logs = new ArrayList<>();
        for (int i = 0; i < j.settings.blocksPerTick() && j.index < j.accepted.size(); i++) {
            BlockState state = j.accepted.get(j.index++);
            World world = j.formation.world();
            StructurePos p = new StructurePos(state.getX(), state.getY(), state.getZ());
            if (!loaded(world, p)) {
                j.skipped++;
                continue;
            }
            Block block = world.getBlockAt(p.x(), p.y(), p.z());
            if ((!j.members.contains(p) && orchardSapling(block)) || !block.getBlockData().equals(j.originals.get(p))) {
                j.skipped++;
                continue;
            }
            if (state.update(true, false)) {
                j.written++;
                marked.add(block);
                // Written chunk keys and the height span feed the fire region registration in
                // finish.
                j.chunks.add(MasterPlan.chunkKey(p.x(), p.z()));
                j.minY = Math.min(j.minY, p.y());
                j.maxY = Math.max(j.maxY, p.y());
                if (woodLike(state.getType())) logs.add(p);
            } else j.skipped++;
        }
        if (plugin.fireGuard() != null) plugin.fireGuard().markAll(marked);
        // Wood placements are logged 20 ticks after each batch.
        if (!logs.isEmpty()) Bukkit.getScheduler().runTaskLater(
                plugin.owner(), () -> coreProtect.logPlacements(j.formation.world(), logs), 20L);
        // Commit is complete once every accepted state has been tried, whether written or skipped.
        if (j.index >= j.accepted.size()) finish(j, true);
    }

    private boolean orchardSapling(Block block) {
        FruitTrees orchard = plugin.fruitTrees();
        // Only saplings of a known species that the orchard has marked count.
        return orchard != null && TreeSpecies.fromSapling(block.getType()) != null && orchard.marked(block);
    }

    static boolean matches(Formation f) {
        for (StructurePos p : members(f)) {
            // An unloaded member counts as broken, so the formation no longer matches.
            if (!loaded(f.world(), p) || f.world().getBlockAt(p.x(), p.y(), p.z()).getType() != f.plant()) return false;
        }
        return true;
    }

    private static TreeType treeType(Material plant) {
        // The tree type is reported in the event; plants not listed, oak included, report
        // BIG_TREE.
        return switch (plant.name()) {
            case "RED_MUSHROOM" -> TreeType.RED_MUSHROOM;
            case "BROWN_MUSHROOM" -> TreeType.BROWN_MUSHROOM;
            case "CRIMSON_FUNGUS" -> TreeType.CRIMSON_FUNGUS;
            case "WARPED_FUNGUS" -> TreeType.WARPED_FUNGUS;
            case "SPRUCE_SAPLING" -> TreeType.MEGA_REDWOOD;
            case "BIRCH_SAPLING" -> TreeType.TALL_BIRCH;
            case "JUNGLE_SAPLING" -> TreeType.JUNGLE;
            case "ACACIA_SAPLING" -> TreeType.ACACIA;
            case "DARK_OAK_SAPLING" -> TreeType.DARK_OAK;
            case "MANGROVE_PROPAGULE" -> TreeType.TALL_MANGROVE;
            case "CHERRY_SAPLING" -> TreeType.CHERRY;
            case "PALE_OAK_SAPLING" -> PaperCompat.treeType("PALE_OAK", TreeType.DARK_OAK);
            case "POPLAR_SAPLING" -> PaperCompat.treeType("POPLAR", TreeType.BIG_TREE);
            default -> TreeType.BIG_TREE;
        };
    }

    private void finish(Job j, boolean complete) {
        finish(j, complete, true);
    }

    /**
     * Idempotent through the finished flag: the first call wins, so the timer, failure paths and
     * close may all reach it.
     */
    private void finish(Job j, boolean complete, boolean report) {
        if (j.finished) return;
        j.finished = true;
        if (j.task != null) j.task.cancel();
        // the orchard registers partial growths too, as soon as any block was written
        if (j.written > 0 && j.orchardCommit != null) {
            try {
                j.orchardCommit.run();
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Could not register orchard growth: " + failure);
            }
        }
        for (long[] c : j.tickets) {
            // Ticket removal errors are ignored so the remaining tickets are still removed.
            try { j.formation.world().removePluginChunkTicket((int) c[0], (int) c[1], plugin.owner()); }
            catch (RuntimeException ignored) {}
        }
        j.tickets.clear();
        // The refund is given only when nothing was written; items that do not fit are dropped at
        // the player's feet.
        if (j.written == 0 && j.refund != null && j.player.isOnline())
            j.player.getInventory().addItem(j.refund).values().forEach(item -> j.player.getWorld().dropItemNaturally(j.player.getLocation(), item));
        // Complete with nothing skipped counts as grown; anything else that wrote blocks counts as
        // partial.
        if (complete && j.skipped == 0) grownTotal++;
        else if (j.written > 0) partialTotal++;
        // The report is complete, partial, or no-room when nothing was written.
        if (report && j.player.isOnline())
            plugin.message(j.player, complete && j.skipped == 0 ? "world-tree.complete"
                    : j.written > 0 ? "world-tree.partial" : "world-tree.no-room");
        if (complete && j.written > 0 && plugin.herbarium() != null) try {
            // Only full formations of plants that count as giant grant the giant entry.
            if (j.formation.width() == 10
                    && HerbariumFeature.countsAsGiant(Herbarium.Plant.of(j.formation.plant()), Herbarium.Stage.WORLD))
                plugin.herbarium().giantGrown(j.player);
            if (j.player.isOnline()) plugin.herbarium().worldGrown(j.player, j.formation.plant(), j.formation.width());
            // the player went offline during growth: hold the grant until they return
            else if (j.collector) {
                Herbarium.Plant plant = Herbarium.Plant.of(j.formation.plant());
                plugin.herbarium().offlineGrowth(j.player.getUniqueId(), j.player.getName(), plant,
                        plant != null && plant.fungus() ? Herbarium.Stage.fungus(j.formation.width()) : Herbarium.Stage.WORLD);
            }
        } catch (RuntimeException failure) {
            DebugMessages.mid("[CustomTrees] Herbarium update failed: " + failure);
        }
        // Registered for full formations only, with the name trimmed, for example dark_oak_sapling
        // becomes dark_oak.
        if (complete && j.written > 0 && j.formation.width() == 10 && plugin.fireRegions() != null
                && TreeFireRegions.wanted("world", j.formation.plant().name().toLowerCase(Locale.ROOT))) try {
            List<Long> base = new ArrayList<>();
            for (StructurePos s : j.members) base.add(MasterRegistry.pos(s.x(), s.y(), s.z()));
            plugin.fireRegions().grown("world", j.formation.world(),
                    j.formation.plant().name().toLowerCase(Locale.ROOT).replace("_sapling", "").replace("_propagule", ""),
                    j.chunks, j.minY, j.maxY, base);
        } catch (RuntimeException | LinkageError failure) {
            DebugMessages.mid("[CustomTrees] Fire region failed: " + failure);
        }
        // Only the current job clears the field. The queue is drained on a later tick, not from
        // inside finish.
        if (job == j) {
            job = null;
            if (!stopping && !waiting.isEmpty()) Bukkit.getScheduler().runTask(plugin.owner(), this::next);
        }
    }

    private void next() {
        // Drops each queued request that no longer qualifies and starts the first one that does. A
        // successful start sets job, which ends the loop; a start refused early leaves job null
        // and the loop continues.
        while (!stopping && job == null && !waiting.isEmpty()) {
            var request = waiting.pollFirstEntry();
            Player player = Bukkit.getPlayer(request.getKey());
            Formation f = request.getValue();
            if (player == null) continue;
            Location spot = new Location(f.world(), f.origin().x(), f.origin().y(), f.origin().z());
            // The player must be within 32 blocks of the origin, since 32 squared is 1024.
            if (!player.getWorld().equals(f.world()) || player.getLocation().distanceSquared(spot) > 1024.0
                    || !player.hasPermission("customtrees.grow") || !enabled(f.world()) || !matches(f)
                    || !CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH, spot)) {
                plugin.message(player, "world-tree.no-room");
                continue;
            }
            if (player.getInventory().getItemInMainHand().getType() != Material.BONE_MEAL) {
                plugin.message(player, "world-tree.keep-meal");
                continue;
            }
            WorldTreeSettings s = plugin.worldTreeSettings();
            Size size = fit(f, s.height(f.plant(), f.world().getEnvironment(), f.width()),
                    s.radius(f.plant(), f.width()));
            if (size == null) {
                plugin.message(player, "world-tree.too-high");
                continue;
            }
            start(player, f, s, size);
        }
    }

    @Override
    public void close() {
        // Setting stopping first keeps finish from scheduling the next queued request.
        stopping = true;
        waiting.clear();
        if (job != null) finish(job, false);
    }

    /**
     * Mutable state of one growth, used on the main thread. Planning fills seed, plan and
     * iterator; validation fills originals, states and accepted; commit advances index and the
     * written and skipped counts.
     */
    static final class Job {
        Runnable orchardCommit;
        long seed;
        /** Whether the player had the herbarium permission when the job started (for offline holding). */
        final boolean collector;
        final Formation formation;
        final Player player;
        final WorldTreeSettings settings;
        final Set<StructurePos> members;
        final Size size;
        /**
         * Chunk coordinate pairs ticketed for this job, removed again in finish.
         */
        final List<long[]> tickets = new ArrayList<>();
        Map<StructurePos, Material> plan;
        Iterator<Map.Entry<StructurePos, Material>> iterator;
        final Map<StructurePos, BlockData> originals = new HashMap<>();
        final List<BlockState> states = new ArrayList<>();
        /**
         * Shared block data per plain material, built lazily by data.
         */
        final Map<Material, BlockData> data = new EnumMap<>(Material.class);
        /**
         * Full block data from trunk extras, keyed by position and used while the planned material
         * still matches.
         */
        final Map<StructurePos, BlockData> special = new HashMap<>();
        List<BlockState> accepted;
        BukkitTask task;
        ItemStack refund;
        boolean committing, finished;
        /**
         * index is the next accepted state to commit. skippedPlan counts during validation,
         * skipped during commit.
         */
        int index, written, skipped, skippedPlan;
        /** Chunk keys and height span of the written blocks. */
        final Set<Long> chunks = new HashSet<>();
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

        Job(Formation f, Player p, WorldTreeSettings s, Size size) {
            formation = f;
            player = p;
            collector = p != null && p.hasPermission("customtrees.herbarium");
            settings = s;
            this.size = size;
            members = WorldTreeGrowth.members(f);
        }

        /**
         * Takes the overworld height setting and the configured radius without fitting.
         */
        Job(Formation f, Player p, WorldTreeSettings s) {
            this(f, p, s, new Size(s.height(f.plant(), World.Environment.NORMAL, f.width()),
                    s.radius(f.plant(), f.width()), false));
        }

    }
}
