/*
 * Records the leaves of grown trees per owner so that owners can prune leaves, and later regrows
 * them. Pruning takes up to 16 present leaves around the leaf a player looks at, sets a regrowth
 * deadline on each, and then removes the blocks. A timer that runs every 20 server ticks restores
 * due leaves, with at most 16 attempts per run across all trees. Block and world events drop
 * affected leaves, or drop the whole record when the root is hit. The store, the ownBreak flag and
 * the fullReported flag are the state these paths share.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.region.RegionShape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** Persistence and world events for keep-foliage gardens. */
final class GardenTrees implements Listener {
    private final CustomTreesPlugin plugin;
    private final GardenState store;
    /**
     * Set only while prune fires its own test BlockBreakEvent, so that forget ignores that event;
     * the finally block clears it even if a listener throws.
     */
    private boolean ownBreak;
    // Warn once per full-store episode; a later successful registration re-arms the notice.
    private boolean fullReported;

    /**
     * Records live in garden-trees.properties in the plugin data folder. An unhealthy store is
     * only logged here; every later path checks healthy() itself. The regrowth timer starts after
     * 20 ticks and repeats every 20, and it is scheduled under plugin.owner().
     */
    GardenTrees(CustomTreesPlugin plugin) {
        this.plugin = plugin;
        this.store = new GardenState(plugin.getDataFolder().toPath().resolve("garden-trees.properties"));
        if (!store.healthy()) {
            plugin.getLogger().warning("Garden tree records are invalid; pruning and regrowth are disabled, file preserved.");
        }
        Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::tick, 20L, 20L);
    }

    int maxTrees() {
        // The configured value, 128 by default, passes through GardenState.clampMaxTrees, so
        // status, full and register all compare against the same cap.
        return GardenState.clampMaxTrees(plugin.getConfig().getLong("settings.garden-max-trees", 128));
    }

    /** Status snapshot: records in use versus the configured cap. */
    String status() {
        return "gardens: trees=" + store.size() + "/" + maxTrees()
                + ", healthy=" + store.healthy();
    }

    /** Report a full store once per episode, naming why no new tree is registered. */
    private void reportFull(String reason) {
        if (fullReported) {
            return;
        }
        // Cleared again only by register, and only once the count is below the cap.
        fullReported = true;
        plugin.getLogger().warning("Garden trees are full (" + reason
                + "): newly grown profile trees are not registered for pruning."
                + " Existing garden trees keep working.");
    }

    boolean full() {
        return store.size() >= maxTrees();
    }

    /**
     * Records nothing while the store is unhealthy or full, or when the committed blocks contain
     * no log or no leaves. The root is the first log in the committed order. Each leaf is stored
     * with its current block data string and a due time of 0, which means present. Example: with a
     * cap of 128 and 128 records, only the full warning is logged.
     */
    void register(UUID owner, List<Block> committed) {
        if (!store.healthy()) {
            return;
        }
        int max = maxTrees();
        if (store.size() >= max) {
            // The tree itself still grows; it is only not recorded for pruning.
            reportFull(store.size() + " of " + max + " trees; settings.garden-max-trees"
                    + " in config.yml allows up to 1024");
            return;
        }
        // Re-arms the full warning as soon as a slot is free, so a later full episode warns again.
        fullReported = false;
        Block root = committed.stream().filter(b -> TreeSpecies.isLog(b.getType())).findFirst().orElse(null);
        if (root == null) {
            return;
        }
        // At most 512 distinct leaf blocks are kept per tree; leaves past that are never pruned or
        // regrown.
        List<GardenState.Leaf> leaves = committed.stream().filter(b -> TreeSpecies.isLeaves(b.getType())).distinct().limit(512)
                .map(b -> new GardenState.Leaf(pos(b), b.getBlockData().getAsString(), 0L)).toList();
        if (leaves.isEmpty()) {
            return;
        }
        try {
            store.put(new GardenState.Tree(UUID.randomUUID(), owner, root.getWorld().getUID(), pos(root),
                    root.getType().name(), leaves), max);
        } catch (GardenState.FullException full) {
            reportFull("garden-trees.properties would exceed 8 MB with " + store.size() + " trees");
        } catch (Exception failure) {
            report(failure);
        }
    }

    /**
     * The player must hold the permission, pass the garden flag and world exclusion, and look at a
     * recorded leaf of their own tree whose root still has its recorded material. Otherwise their
     * present leaves are highlighted instead.
     */
    void prune(Player player) {
        if (!player.hasPermission("customtrees.garden") || !store.healthy()) {
            plugin.message(player, "garden.unavailable");
            return;
        }
        if (!CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TREE_GARDEN, player, player.getLocation())) {
            return;
        }
        // Gardens are unavailable in worlds excluded for the garden feature.
        if (plugin.worldExcluded("garden", player.getWorld().getName())) {
            plugin.message(player, "garden.unavailable");
            return;
        }
        Block target = lookedAt(player);
        GardenState.Tree tree = target == null ? null : store.trees().stream()
                .filter(t -> t.world().equals(target.getWorld().getUID()) && t.owner().equals(player.getUniqueId())
                        && t.leaves().stream().anyMatch(l -> l.pos().equals(pos(target))))
                .findFirst().orElse(null);
        if (tree == null || !rootPresent(tree, target.getWorld())) {
            highlight(player);
            plugin.message(player, "garden.no-tree");
            return;
        }
        Set<GardenState.Pos> selected = new HashSet<>();
        for (GardenState.Leaf leaf : tree.leaves()) {
            // Caps one prune at 16 leaves, taken in stored order.
            if (selected.size() >= 16) {
                break;
            }
            GardenState.Pos p = leaf.pos();
            // Only present leaves (due 0) within one block on each axis of the target count, which
            // is the 3×3×3 cube of at most 27 positions.
            if (leaf.dueMillis() == 0 && Math.abs(p.x() - target.getX()) <= 1
                    && Math.abs(p.y() - target.getY()) <= 1 && Math.abs(p.z() - target.getZ()) <= 1) {
                Block block = loaded(target.getWorld(), p);
                // Block data must still match the record, so a block that has since been swapped
                // is never removed.
                if (block != null && block.getBlockData().getAsString().equals(leaf.blockData()) && may(player, block, "BREAK")) {
                    // The test break, with no drops or experience, lets other listeners veto it;
                    // firing it removes nothing, because the block is cleared later with setType.
                    BlockBreakEvent event = new BlockBreakEvent(block, player);
                    event.setDropItems(false);
                    event.setExpToDrop(0);
                    ownBreak = true;
                    try {
                        Bukkit.getPluginManager().callEvent(event);
                    } finally {
                        ownBreak = false;
                    }
                    // Rechecked because a listener may have changed the block while handling the
                    // event.
                    if (!event.isCancelled() && block.getBlockData().getAsString().equals(leaf.blockData())) {
                        selected.add(p);
                    }
                }
            }
        }
        if (selected.isEmpty()) {
            plugin.message(player, "garden.denied");
            return;
        }
        // The delay is clamped to 10–86400 seconds; with the default of 300, due is now + 300000
        // ms.
        long due = System.currentTimeMillis() + Math.clamp(plugin.getConfig().getLong("settings.garden-regrowth-seconds", 300), 10, 86400) * 1000L;
        List<GardenState.Leaf> changed = tree.leaves().stream()
                .map(l -> selected.contains(l.pos()) ? new GardenState.Leaf(l.pos(), l.blockData(), due) : l).toList();
        try {
            // Deadlines are persisted before any block is removed, so a failed write leaves every
            // leaf in place and the player is told the feature is unavailable.
            store.put(copy(tree, changed));
        } catch (Exception failure) {
            report(failure);
            plugin.message(player, "garden.unavailable");
            return;
        }
        int count = 0;
        for (GardenState.Leaf leaf : changed) {
            if (selected.contains(leaf.pos())) {
                Block block = loaded(target.getWorld(), leaf.pos());
                if (block != null && block.getBlockData().getAsString().equals(leaf.blockData())) {
                    plugin.fireGuard().unmark(block);
                    // The false argument skips physics, so neighbours are not updated by the
                    // removal.
                    block.setType(Material.AIR, false);
                    count++;
                }
            }
        }
        // Integer division on the remaining milliseconds, so a 300 s delay is usually shown as
        // 299.
        plugin.message(player, "garden.pruned", "count", count, "seconds", (due - System.currentTimeMillis()) / 1000L);
    }

    /**
     * Trees are skipped when nothing is due, when the world is missing or excluded, when the owner
     * is offline or lacks permission, or when the root is gone. Only leaves in loaded chunks use
     * up the shared budget.
     */
    private void tick() {
        if (!store.healthy() || !CustomTreesPlugin.enabled(plugin, Feature.GARDEN)) {
            return;
        }
        int budget = 16;
        long now = System.currentTimeMillis();
        for (GardenState.Tree tree : store.trees()) {
            if (budget <= 0) {
                break;
            }
            // Skip trees with nothing due before any world or player lookups.
            if (!hasDueLeaf(tree, now)) {
                continue;
            }
            World world = Bukkit.getWorld(tree.world());
            Player owner = Bukkit.getPlayer(tree.owner());
            if (world == null || plugin.worldExcluded("garden", world.getName())
                    || owner == null || !owner.isOnline() || !owner.hasPermission("customtrees.garden") || !rootPresent(tree, world)) {
                continue;
            }
            List<GardenState.Leaf> changed = new ArrayList<>(tree.leaves());
            boolean dirty = false;
            for (int index = 0; index < changed.size() && budget > 0; index++) {
                GardenState.Leaf leaf = changed.get(index);
                if (leaf.dueMillis() == 0 || leaf.dueMillis() > now) {
                    continue;
                }
                Block block = loaded(world, leaf.pos());
                if (block == null) {
                    continue;
                }
                budget--;
                // Postpone the next attempt by a minute in case this one does not succeed.
                changed.set(index, new GardenState.Leaf(leaf.pos(), leaf.blockData(), now + 60_000L));
                dirty = true;
                // If something occupies the spot, the leaf is marked present again with no retry;
                // prune's data check keeps a foreign block there from being removed.
                if (!air(block.getType())) {
                    changed.set(index, new GardenState.Leaf(leaf.pos(), leaf.blockData(), 0L));
                    dirty = true;
                    continue;
                }
                if (!may(owner, block, "BUILD")) {
                    continue;
                }
                BlockState state = block.getState();
                try {
                    state.setBlockData(Bukkit.createBlockData(leaf.blockData()));
                } catch (RuntimeException invalid) {
                    continue;
                }
                if (!TreeSpecies.isLeaves(state.getType())) {
                    continue;
                }
                List<BlockState> states = new ArrayList<>(List.of(state));
                // A grow event that holds only this leaf lets other plugins cancel it or drop the
                // block from its list.
                StructureGrowEvent event = new StructureGrowEvent(block.getLocation(), TreeType.TREE, false, owner, states);
                Bukkit.getPluginManager().callEvent(event);
                // The leaf counts as kept only if a state at the same world and coordinates with
                // the recorded data is still in the event's list.
                boolean retained = event.getBlocks().stream()
                        .anyMatch(s -> s.getWorld().equals(world) && s.getX() == block.getX() && s.getY() == block.getY()
                                && s.getZ() == block.getZ() && s.getBlockData().getAsString().equals(leaf.blockData()));
                // Air and build rights are checked again because listeners ran in between. The
                // update is forced, without physics, and a false return leaves the retry in place.
                if (event.isCancelled() || !retained || !air(block.getType()) || !may(owner, block, "BUILD")
                        || !state.update(true, false)) {
                    continue;
                }
                // The counterpart of the unmark done before a pruned leaf is removed.
                plugin.fireGuard().mark(block);
                changed.set(index, new GardenState.Leaf(leaf.pos(), leaf.blockData(), 0L));
                dirty = true;
            }
            // Only trees with changed leaves are written. A write failure ends the whole run, and
            // the remaining trees wait for the next timer run.
            if (dirty) {
                try {
                    store.put(copy(tree, changed));
                } catch (Exception failure) {
                    report(failure);
                    return;
                }
            }
        }
    }

    /**
     * Any protected region covering the block denies. The claim plugin is optional: when it is
     * absent, access is allowed, and when it is present but disabled, access is denied. Its
     * service is found by class name and called through reflection as allowed(UUID, Location,
     * right). Only Boolean.TRUE allows, so a missing service, a null result or any reflective or
     * runtime failure denies.
     */
    boolean may(Player player, Block block, String right) {
        // The column query at x and z narrows the regions first; contains then tests the exact
        // block, including y.
        List<RegionShape> shapes = ProtectedRegions.within(plugin.core().area().regions(), block.getWorld().getUID(), block.getX(), block.getZ(), block.getX(), block.getZ());
        if (ProtectedRegions.contains(shapes, block.getWorld().getUID(), block.getX(), block.getY(), block.getZ())) {
            return false;
        }
        Plugin city = Bukkit.getPluginManager().getPlugin("VystormCityClaim");
        if (city == null) {
            return true;
        }
        if (!city.isEnabled()) {
            return false;
        }
        try {
            for (Class<?> api : Bukkit.getServicesManager().getKnownServices()) {
                if (api.getName().equals("at.pelnolin.stadtclaim.VystormCityApi")) {
                    Object provider = Bukkit.getServicesManager().load(api);
                    return Boolean.TRUE.equals(api.getMethod("allowed", UUID.class, Location.class, String.class)
                            .invoke(provider, player.getUniqueId(), block.getLocation(), right));
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Shows particles on up to 16 present leaves of the player's trees in the current world. Each
     * leaf must lie within 24 blocks (576 is 24 squared) and still match its recorded data.
     */
    private void highlight(Player player) {
        World world = player.getWorld();
        Location viewer = player.getLocation();
        int shown = 0;
        for (GardenState.Tree tree : store.trees()) {
            if (!tree.owner().equals(player.getUniqueId()) || !tree.world().equals(world.getUID())) {
                continue;
            }
            for (GardenState.Leaf leaf : tree.leaves()) {
                GardenState.Pos p = leaf.pos();
                Location at = new Location(world, p.x() + .5, p.y() + .5, p.z() + .5);
                if (leaf.dueMillis() != 0 || viewer.distanceSquared(at) > 576.0) {
                    continue;
                }
                if (loaded(world, p) != null && loaded(world, p).getBlockData().getAsString().equals(leaf.blockData())) {
                    player.spawnParticle(Particle.HAPPY_VILLAGER, at, 4, .3, .3, .3, 0);
                    if (++shown == 16) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Samples the view ray every 0.2 blocks out to 6 blocks and returns the first block that is
     * not a kind of air. It returns null when a sample falls in an unloaded chunk or nothing is
     * hit, and it never loads chunks. Liquids and other non-air blocks stop the ray.
     */
    static Block lookedAt(Player player) {
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection();
        for (double d = 0; d <= 6.0; d += .2) {
            Location at = eye.clone().add(dir.clone().multiply(d));
            World world = at.getWorld();
            if (!world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                return null;
            }
            Block block = world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
            if (!air(block.getType())) {
                return block;
            }
        }
        return null;
    }

    /** Whether a record has a regrowth deadline at or before {@code now} (O(leaves)). */
    static boolean hasDueLeaf(GardenState.Tree tree, long now) {
        for (GardenState.Leaf leaf : tree.leaves()) {
            // A due time of 0 marks a present leaf, so it never counts as due even though 0 ≤ now.
            if (leaf.dueMillis() != 0 && leaf.dueMillis() <= now) {
                return true;
            }
        }
        return false;
    }

    private boolean rootPresent(GardenState.Tree tree, World world) {
        // An unloaded root reads as missing, so trees in unloaded chunks are neither pruned nor
        // regrown.
        Block root = loaded(world, tree.root());
        return root != null && root.getType().name().equals(tree.rootMaterial());
    }

    private static Block loaded(World world, GardenState.Pos p) {
        // Returns null outside the world height range [min, max) or in an unloaded chunk. The
        // shift floors negative coordinates, so x = -1 falls in chunk -1.
        return p.y() < world.getMinHeight() || p.y() >= world.getMaxHeight()
                || !world.isChunkLoaded(p.x() >> 4, p.z() >> 4) ? null
                : world.getBlockAt(p.x(), p.y(), p.z());
    }

    private static boolean air(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }

    private static GardenState.Pos pos(Block block) {
        return new GardenState.Pos(block.getX(), block.getY(), block.getZ());
    }

    /**
     * Keeps the record id and the other fields, so put replaces the existing record rather than
     * adding one.
     */
    private static GardenState.Tree copy(GardenState.Tree tree, List<GardenState.Leaf> leaves) {
        return new GardenState.Tree(tree.id(), tree.owner(), tree.world(), tree.root(), tree.rootMaterial(), leaves);
    }

    /**
     * For each tree, positions of the given blocks in the same world are matched. A hit on the
     * root drops the record; otherwise the matching leaves are dropped, and the record goes when
     * none remain. A record is written only when its leaf count changed. Placing a block on a
     * pruned spot also drops that leaf, so it is never regrown there. The first store failure
     * stops the whole pass.
     */
    private void forget(Collection<Block> blocks) {
        if (!store.healthy() || ownBreak) {
            return;
        }
        for (GardenState.Tree tree : store.trees()) {
            Set<GardenState.Pos> affected = new HashSet<>();
            for (Block b : blocks) {
                if (tree.world().equals(b.getWorld().getUID())) {
                    affected.add(pos(b));
                }
            }
            try {
                if (affected.contains(tree.root())) {
                    store.remove(tree.id());
                } else {
                    List<GardenState.Leaf> leaves = tree.leaves().stream().filter(l -> !affected.contains(l.pos())).toList();
                    if (leaves.size() != tree.leaves().size()) {
                        if (leaves.isEmpty()) {
                            store.remove(tree.id());
                        } else {
                            store.put(copy(tree, leaves));
                        }
                    }
                }
            } catch (Exception failure) {
                report(failure);
                return;
            }
        }
    }

    /**
     * Registers the block-lifecycle forgetting handlers (garden records are forgotten on break/place).
     */
    void handleBlockEvents(Plugin owner, EventStages stages) {
        stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::broken);
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, this::placed);
    }

    public void broken(BlockBreakEvent e) {
        forget(List.of(e.getBlock()));
    }

    public void placed(BlockPlaceEvent e) {
        forget(List.of(e.getBlock()));
    }

    /**
     * Registers the non-player world-change handlers (fire, entity changes, explosions, pistons).
     */
    void handleWorldEvents(Plugin owner, EventStages stages) {
        stages.handle(owner, BlockBurnEvent.class, EventStage.OBSERVE, this::burn);
        stages.handle(owner, EntityChangeBlockEvent.class, EventStage.OBSERVE, this::entityChange);
        stages.handle(owner, BlockExplodeEvent.class, EventStage.OBSERVE, this::explode);
        stages.handle(owner, EntityExplodeEvent.class, EventStage.OBSERVE, this::explode);
        stages.handle(owner, BlockPistonExtendEvent.class, EventStage.OBSERVE, this::piston);
        stages.handle(owner, BlockPistonRetractEvent.class, EventStage.OBSERVE, this::piston);
    }

    public void burn(BlockBurnEvent e) {
        forget(List.of(e.getBlock()));
    }

    /**
     * Unlike the stage registrations, this handler is reached through the Bukkit annotation.
     * MONITOR with ignoreCancelled means only decays that go ahead drop the leaf.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void decay(LeavesDecayEvent e) {
        forget(List.of(e.getBlock()));
    }

    public void entityChange(EntityChangeBlockEvent e) {
        forget(List.of(e.getBlock()));
    }

    public void explode(BlockExplodeEvent e) {
        forget(e.blockList());
    }

    public void explode(EntityExplodeEvent e) {
        forget(e.blockList());
    }

    /**
     * Moved blocks are forgotten at their current positions, so a leaf pushed by a piston is no
     * longer tracked.
     */
    public void piston(BlockPistonExtendEvent e) {
        forget(e.getBlocks());
    }

    public void piston(BlockPistonRetractEvent e) {
        forget(e.getBlocks());
    }

    private void report(Exception failure) {
        // Logged with the stack trace; the caller decides whether to stop.
        plugin.getLogger().log(Level.WARNING, "Garden tree persistence failed; world edits are halted if the store is unhealthy.", failure);
    }
}
