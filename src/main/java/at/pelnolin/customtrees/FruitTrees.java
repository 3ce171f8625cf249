/*
 * Keeps fruit-tree orchards. A player marks a sapling by right-clicking it with a listed fruit
 * item, and when that sapling grows, the grown tree becomes a Tree with its trunk root and a
 * random sample of its leaves indexed in byLeaf. A repeating task ripens fruit by elapsed cycles,
 * shows ripe fruit as item displays and forgets trees whose root block is no longer log-like; an
 * empty-hand click on an indexed block hands the fruit over. Growth runs in two steps:
 * validateFruit may cancel at HIGHEST, then grow at MONITOR queues afterGrowth's commit for the
 * next tick. Every change only calls save(), which sets a dirty flag; the timer or stop() flushes
 * it by copying state on the main thread and writing revision-numbered snapshots under a lock.
 * Break, drop and place handlers carry a mark through a sapling item by a persistent-data tag.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Fruit trees.
 * <p>
 * <b>Founding:</b> right-click a sapling with a fruit to mark it; when it grows,
 * a sample of its leaves becomes the tree's fruit leaves.
 * <p>
 * <b>Growth:</b> on a slow tick the tree ripens one fruit per growth cycle, up
 * to max-fruit; ripe fruits are shown as item display entities below the leaves.
 * <b>Harvest:</b> right-clicking the tree with an empty hand hands over every
 * ripe fruit at once.
 * <p>
 * A tree whose trunk is gone is forgotten. Orchards persist in fruittrees.yml.
 */
final class FruitTrees implements Listener {

    /**
     * At most this many grown leaf positions are kept per tree; showDisplays places at most one
     * display per kept leaf, so this also bounds the visible fruit of one tree.
     */
    static final int MAX_LEAVES = 64;

    /**
     * Marked saplings count against the same ceiling as fruit trees.
     */
    static final int MAX_TREES = 5000;

    /**
     * One founded tree: x, y and z are the trunk root block, indexed together with the kept leaves
     * in byLeaf. ripe and nextGrowth change in tick and harvest, while displays holds only the ids
     * of live entities and is never written to the save file.
     */
    static final class Tree {

        /**
         * Resolved through Bukkit.getWorld on each tick; when that returns null, the tree keeps
         * its state and only loses its displays.
         */
        final java.util.UUID world;
        /**
         * Trunk root block; tick forgets the tree once the material name here no longer ends in
         * _LOG, _WOOD or _STEM.
         */
        final int x, y, z;
        final Material fruit;

        /**
         * Block keys of the fruit leaves (fruit displays hang below them).
         */
        final List<Long> leaves;

        /**
         * Number of ripe fruits.
         */
        int ripe;

        /**
         * Epoch millis when the next fruit is due. ripen replays the whole cycles elapsed since
         * this instant, and tick advances it by the cycles it counted.
         */
        long nextGrowth;
        final List<java.util.UUID> displays = new ArrayList<>();

        Tree(java.util.UUID world, int x, int y, int z, Material fruit, List<Long> leaves, int ripe, long nextGrowth) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.fruit = fruit;
            this.leaves = leaves;
            this.ripe = ripe;
            this.nextGrowth = nextGrowth;
        }
    }

    /**
     * Feature settings read from config.yml; apply replaces the current instance on reload.
     */
    record Options(boolean enabled, long growMillis, int maxFruit, Set<Material> fruits) {

        /**
         * Names that match no item are dropped, and if none remain the four default fruits are
         * used. Minutes are clamped to 1..1440 and then turned into millis, so 15 gives 900000 and
         * 0 gives 60000; max-fruit is clamped to 1..16, so 40 becomes 16. Because growMillis is
         * always at least 60000, ripen never divides by zero.
         */
        static Options read(org.bukkit.configuration.file.FileConfiguration c) {
            Set<Material> fruits = new java.util.LinkedHashSet<>();
            for (String name : c.getStringList("fruit-trees.fruits")) {
                Material m = Material.matchMaterial(name);
                if (m != null && m.isItem()) fruits.add(m);
            }
            if (fruits.isEmpty()) fruits.addAll(List.of(Material.APPLE, Material.SWEET_BERRIES,
                    Material.GLOW_BERRIES, Material.COCOA_BEANS));
            return new Options(
                    c.getBoolean("fruit-trees.enabled", true),
                    Math.clamp(c.getInt("fruit-trees.grow-minutes", 15), 1, 1440) * 60_000L,
                    Math.clamp(c.getInt("fruit-trees.max-fruit", 6), 1, 16), fruits);
        }
    }

    private final CustomTreesPlugin plugin;
    private final java.nio.file.Path file;

    /**
     * world -> packed sapling position -> fruit kind
     */
    private final Map<java.util.UUID, Map<Long, Material>> markedWorlds = new HashMap<>();

    /**
     * Iterated by tick and counted, together with all marks, against MAX_TREES.
     */
    private final List<Tree> trees = new ArrayList<>();

    /**
     * World plus packed root-or-leaf position of a tree.
     */
    private record OrchardBlock(java.util.UUID world, long position) {
    }

    /**
     * Maps the root and each kept leaf of a tree to that tree; harvest looks clicked blocks up
     * here, so other leaves of the same tree do nothing. Entries are removed with remove(key,
     * value), so a key that now points to another tree survives.
     */
    private final Map<OrchardBlock, Tree> byLeaf = new HashMap<>();
    private Options options;
    private List<String> worlds;
    private BukkitTask task;

    /**
     * Cleared only when the save file exists but cannot be read: fruit orchards
     * are plantation state, not a cache, so they must never be forgotten by an
     * empty in-memory replacement.
     */
    private boolean healthy = true;

    /**
     * Reads options and world scope before load(), which may clear healthy when the file exists
     * but is unreadable.
     */
    FruitTrees(CustomTreesPlugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("fruittrees.yml");
        this.options = Options.read(plugin.getConfig());
        this.worlds = at.pelnolin.customtrees.WorldScope.worlds(plugin.getConfig(), "fruit-trees");
        load();
    }

    /**
     * The timer's first run is after 100 ticks and it repeats every 200 ticks, which is 5 and 10
     * seconds at 20 ticks per second.
     */
    void start() {
        // Ripening is a background flow: at most every ten seconds.
        task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            tick();
            // Flush pending changes (a no-op when nothing changed).
            if (dirty) persist(false);
        }, 100L, 200L);
    }

    /**
     * The timer is cancelled first so no tick runs during shutdown; displays are removed before
     * the final write.
     */
    void stop() {
        if (task != null) task.cancel();
        for (Tree t : trees) removeDisplays(t);
        // Synchronous: the plugin is shutting down, so no async write may be left queued.
        persist(true);
    }

    /**
     * Trees in worlds that are now excluded, or every tree when the feature is off, lose their
     * displays. tick then returns early or skips such trees, so the displays do not come back
     * until the setting allows it again.
     */
    void apply(FileConfiguration config) {
        options = Options.read(config);
        worlds = at.pelnolin.customtrees.WorldScope.worlds(config, "fruit-trees");
        for (Tree tree : trees) {
            World world = Bukkit.getWorld(tree.world);
            if (!options.enabled() || world != null && !at.pelnolin.customtrees.WorldScope.allows(worlds, world.getName())) {
                removeDisplays(tree);
            }
        }
    }

    boolean healthy() {
        return healthy;
    }

    /**
     * Marked saplings are summed over all worlds' maps.
     */
    String status() {
        return "fruit-trees: enabled=" + options.enabled() + ", trees=" + trees.size() + ", marked-saplings="
                + markedWorlds.values().stream().mapToInt(Map::size).sum();
    }

    /**
     * Packs a block position into the long used as key everywhere here: marks, kept leaves, byLeaf
     * entries and the save file.
     */
    static long key(int x, int y, int z) {
        return TimberScanner.pack(x, y, z);
    }

    /**
     * Creates the world's map on first use; read-only lookups such as marked() use get so they
     * create nothing.
     */
    private Map<Long, Material> marks(java.util.UUID world) {
        return markedWorlds.computeIfAbsent(world, w -> new HashMap<>());
    }

    boolean marked(Block block) {
        Map<Long, Material> marks = markedWorlds.get(block.getWorld().getUID());
        return marks != null && marks.containsKey(key(block.getX(), block.getY(), block.getZ()));
    }

    /**
     * The event stage that places a fruit on a sapling and the one that starts an
     * empty-hand harvest.
     */
    void handleInteract(Plugin owner, EventStages stages) {
        // mark acts only when the main hand holds a listed fruit, and harvest only when the hand
        // is empty.
        stages.handle(owner, PlayerInteractEvent.class, EventStage.ACT, true, this::mark);
        stages.handle(owner, PlayerInteractEvent.class, EventStage.ACT, true, this::harvest);
    }

    /**
     * Hold a fruit (config fruit-trees.fruits), right-click a sapling: mark that plant as a fruit tree.
     * With the same fruit already marked: confirm politely; a different one: set it to the new kind.
     */
    public void mark(PlayerInteractEvent event) {
        if (!options.enabled() || !healthy) return;
        if (event.useInteractedBlock() == Event.Result.DENY
                || event.useItemInHand() == Event.Result.DENY) return;
        // Only a main-hand right-click on a block counts, so the off-hand event for the same click
        // does nothing.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
                || event.getClickedBlock() == null) {
            return;
        }
        Block block = event.getClickedBlock();
        if (!at.pelnolin.customtrees.WorldScope.allows(worlds, block.getWorld().getName())) return;
        if (!Tag.SAPLINGS.isTagged(block.getType())) return;
        ItemStack hand = event.getPlayer().getInventory().getItemInMainHand();
        if (hand == null || !options.fruits().contains(hand.getType())) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("customtrees.fruit")) return;
        if (!at.pelnolin.customtrees.CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.FRUIT_TREES, player, block.getLocation())) return;

        // The click is cancelled as soon as it is a valid founding attempt, so the capacity and
        // already-marked replies also use up the click.
        event.setCancelled(true);
        Map<Long, Material> marks = marks(block.getWorld().getUID());
        long position = key(block.getX(), block.getY(), block.getZ());
        Material fruit = hand.getType();
        // Re-marking the same sapling never consumes capacity; a new founding
        // counts the unplanted (marked) ones against the plantation ceiling.
        if (!marks.containsKey(position) && trees.size() + markedWorlds.values().stream().mapToInt(Map::size).sum() >= MAX_TREES) {
            plugin.actionBar(player, "fruit.capacity");
            return;
        }
        // The same fruit again consumes no item and causes no save.
        if (fruit.equals(marks.get(position))) {
            plugin.actionBar(player, "fruit.already");
            return;
        }
        if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }
        // put replaces any earlier fruit at this position.
        marks.put(position, fruit);
        block.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                block.getLocation().add(0.5, 0.6, 0.5), 8, 0.3, 0.3, 0.3, 0.0);
        plugin.actionBar(player, "fruit.marked");
        save();
    }

    /**
     * Marked saplings that actually grow in this event.
     */
    private Set<Long> plantedMarks(StructureGrowEvent event, Map<Long, Material> marks) {
        // A position counts only when its mark exists, its current block is a sapling and the
        // event's new state for it is not a sapling. States from another world or in unloaded
        // chunks are skipped; shifting a block coordinate right by 4 gives its chunk coordinate.
        Set<Long> used = new HashSet<>();
        for (BlockState state : event.getBlocks()) {
            if (!state.getWorld().equals(event.getWorld())) continue;
            if (!state.getWorld().isChunkLoaded(state.getX() >> 4, state.getZ() >> 4)) continue;
            long position = key(state.getX(), state.getY(), state.getZ());
            if (marks.containsKey(position) && Tag.SAPLINGS.isTagged(state.getBlock().getType())
                    && !Tag.SAPLINGS.isTagged(state.getType())) {
                used.add(position);
            }
        }
        return used;
    }

    /**
     * Cancels growth that would found a tree from conflicting fruits or beyond
     * the plantation capacity.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
    public void validateFruit(StructureGrowEvent event) {
        // Runs at HIGHEST so that a cancellation here is seen by grow, which runs at MONITOR with
        // ignoreCancelled.
        if (!options.enabled() || !at.pelnolin.customtrees.WorldScope.allows(worlds, event.getWorld().getName())) return;
        if (plugin.masters() != null && plugin.masters().ownsEvent()) return;
        Map<Long, Material> marks = markedWorlds.get(event.getWorld().getUID());
        if (marks == null || marks.isEmpty()) return;
        Set<Long> used = plantedMarks(event, marks);
        if (used.isEmpty()) return;
        // limit(2) stops after a second distinct fruit. Example: a 2x2 planting with APPLE on
        // three saplings and COCOA_BEANS on one is a conflict and does not grow.
        boolean conflict = used.stream().map(marks::get).distinct().limit(2).count() > 1;
        // Only trees are counted here, because the marks being used were already counted when they
        // were placed.
        if (conflict || trees.size() >= MAX_TREES) {
            event.setCancelled(true);
            plugin.actionBar(event.getPlayer(), conflict ? "fruit.conflict" : "fruit.capacity");
        }
    }

    /**
     * Tag that stores the fruit name on a sapling item dropped from a marked sapling.
     */
    private static final NamespacedKey FRUIT_ITEM = new NamespacedKey("customtrees", "orchard_fruit");

    /**
     * Fruit of a marked sapling broken by a player, until its drop is tagged.
     */
    private final Map<Location, Material> harvestedMarks = new HashMap<>();

    /**
     * Returns null when the item has no meta, no tag, or a name that matches no material.
     */
    private Material itemFruit(ItemStack stack) {
        if (!stack.hasItemMeta()) return null;
        String id = stack.getItemMeta().getPersistentDataContainer().get(FRUIT_ITEM, PersistentDataType.STRING);
        return id == null ? null : Material.matchMaterial(id);
    }

    /**
     * A broken marked sapling drops as a sapling carrying its fruit; placing that
     * sapling marks it again.
     */
    void handleBlocks(Plugin owner, EventStages stages) {
        // Before placement, a fruit-tagged item is refused entirely when the mark could not be
        // kept: feature off or unhealthy, world excluded, capacity reached, no permission or
        // region flag denied. The item stays in hand.
        stages.handle(owner, BlockPlaceEvent.class, EventStage.ADJUST, event -> {
            if (itemFruit(event.getItemInHand()) == null) return;
            if (!healthy || !options.enabled() || !at.pelnolin.customtrees.WorldScope.allows(worlds, event.getBlock().getWorld().getName())
                    || trees.size() + markedWorlds.values().stream().mapToInt(Map::size).sum() >= MAX_TREES
                    || !event.getPlayer().hasPermission("customtrees.fruit")
                    || !at.pelnolin.customtrees.CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.FRUIT_TREES, event.getBlock().getLocation())) {
                event.setCancelled(true);
            }
        });
        // After placement, any old mark at this position is cleared first, even for an untagged
        // block. The tagged fruit is then recorded only if the placed block is a sapling.
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, event -> {
            Block block = event.getBlock();
            Material fruit = itemFruit(event.getItemInHand());
            Map<Long, Material> marks = markedWorlds.get(block.getWorld().getUID());
            long position = key(block.getX(), block.getY(), block.getZ());
            if (marks != null && marks.remove(position) != null) save();
            if (fruit != null && Tag.SAPLINGS.isTagged(block.getType())) {
                marks(block.getWorld().getUID()).put(position, fruit);
                save();
            }
        });
        // A broken marked sapling always loses its mark. For a survival-mode break with drops, the
        // fruit is held by location until BlockDropItemEvent. The next-tick task clears it with
        // remove(location, fruit), so only the same entry is dropped when no drop event used it.
        stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, event -> {
            Block block = event.getBlock();
            Map<Long, Material> marks = markedWorlds.get(block.getWorld().getUID());
            if (marks == null) return;
            Material fruit = marks.remove(key(block.getX(), block.getY(), block.getZ()));
            if (fruit == null) return;
            save();
            // In creative mode or without drops, the mark is removed and no tagged item is made.
            if (event.isDropItems() && event.getPlayer().getGameMode() != GameMode.CREATIVE) {
                Location location = block.getLocation();
                harvestedMarks.put(location, fruit);
                Bukkit.getScheduler().runTask(owner, () -> harvestedMarks.remove(location, fruit));
            }
        });
        // Takes the pending fruit for this location, so a second drop event at the same spot finds
        // nothing.
        stages.handle(owner, BlockDropItemEvent.class, EventStage.ADJUST, event -> {
            Material fruit = harvestedMarks.remove(event.getBlock().getLocation());
            if (fruit == null) return;
            // Tag exactly one dropped sapling with the fruit.
            for (Item drop : event.getItems()) {
                ItemStack item = drop.getItemStack();
                // Only a single-item stack of the broken block's own type is tagged; if no such
                // drop exists, the fruit is not carried on.
                if (item.getType() != event.getBlockState().getType() || item.getAmount() != 1) continue;
                // getItemMeta returns a copy, so the edited meta has to be set back on the stack.
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().set(FRUIT_ITEM, PersistentDataType.STRING, fruit.name());
                item.setItemMeta(meta);
                drop.setItemStack(item);
                break;
            }
        });
    }

    /**
     * Grow the orchard: only an actually grown marked sapling becomes a tree.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void grow(StructureGrowEvent event) {
        // Growth owned by the plugin's other growth handlers is not treated as orchard growth.
        if ((plugin.masters() != null && plugin.masters().ownsEvent())
                || (plugin.worldTrees() != null && plugin.worldTrees().ownsEvent())) {
            return;
        }
        // afterGrowth reads the event's block list now; the returned task runs one tick later,
        // when the grown blocks are in the world.
        Runnable commit = afterGrowth(event);
        // Commit on the next tick, and only if the event was not cancelled by then.
        if (commit != null) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                if (!event.isCancelled()) commit.run();
            });
        }
    }

    /**
     * Returns null when there is nothing to do; otherwise it captures the used marks, the sampled
     * leaves and the root location for the commit task.
     */
    Runnable afterGrowth(StructureGrowEvent event) {
        World world = event.getWorld();
        if (!healthy || !options.enabled() || !at.pelnolin.customtrees.WorldScope.allows(worlds, world.getName())) return null;

        Map<Long, Material> marks = markedWorlds.get(world.getUID());
        if (marks == null || marks.isEmpty()) return null;
        Map<Long, Material> used = new HashMap<>();
        for (long position : plantedMarks(event, marks)) used.put(position, marks.get(position));
        if (used.isEmpty()) return null;

        // Snapshot the grown leaves and the trunk root while the event is at hand.
        Location origin = event.getLocation();
        List<Long> leaves = new ArrayList<>();
        BlockState root = null;
        for (BlockState state : event.getBlocks()) {
            if (!world.equals(state.getWorld())) continue;
            // Leaves are recognised by a material name ending in LEAVES.
            if (state.getType().name().endsWith("LEAVES")) leaves.add(key(state.getX(), state.getY(), state.getZ()));
            // The root must be a log at the origin's height. The first such log is taken, but a
            // log exactly in the origin column always replaces it. Example: for a 2x2 trunk with
            // origin (10,64,10), the log at (10,64,10) wins over (11,64,10) whatever the order.
            if (state.getY() == origin.getBlockY() && TreeSpecies.isLog(state.getType())
                    && (root == null || state.getX() == origin.getBlockX() && state.getZ() == origin.getBlockZ())) {
                root = state;
            }
        }
        // Shuffling before the cut gives a random sample: 150 grown leaves give a random 64, and
        // 20 leaves give all 20. List.copyOf makes the kept list immutable.
        java.util.Collections.shuffle(leaves);
        List<Long> sample = List.copyOf(leaves.subList(0, Math.min(MAX_LEAVES, leaves.size())));
        Location trunk = root == null ? null : root.getLocation();
        return () -> {
            Map<Long, Material> consumed = new HashMap<>();
            // Consume only the marks of saplings that are loaded and actually gone.
            used.forEach((position, fruit) -> {
                int x = TimberScanner.x(position);
                int z = TimberScanner.z(position);
                if (!world.isChunkLoaded(x >> 4, z >> 4)) return;
                if (Tag.SAPLINGS.isTagged(world.getBlockAt(x, TimberScanner.y(position), z).getType())) return;
                if (marks.remove(position, fruit)) consumed.put(position, fruit);
            });
            if (consumed.isEmpty()) return;
            // When no tree can be founded, because the root is missing, unloaded or no longer a
            // log, no leaves were kept, capacity is full or the fruits differ, each consumed
            // mark's fruit is dropped as an item at its sapling's position instead.
            if (trunk == null || !world.isChunkLoaded(trunk.getBlockX() >> 4, trunk.getBlockZ() >> 4)
                    || !TreeSpecies.isLog(trunk.getBlock().getType())
                    || sample.isEmpty() || trees.size() >= MAX_TREES || consumed.values().stream().distinct().count() > 1) {
                consumed.forEach((position, fruit) -> world.dropItemNaturally(new Location(world,
                        TimberScanner.x(position) + 0.5, TimberScanner.y(position), TimberScanner.z(position) + 0.5), new ItemStack(fruit)));
            } else {
                // A new tree starts with nothing ripe, and its first fruit is due one full
                // growMillis later.
                Tree tree = new Tree(world.getUID(), trunk.getBlockX(), trunk.getBlockY(), trunk.getBlockZ(),
                        consumed.values().iterator().next(), sample, 0, System.currentTimeMillis() + options.growMillis());
                trees.add(tree);
                index(tree);
            }
            save();
        };
    }

    /**
     * Removes any mark at this block and, if one existed, drops its fruit item there.
     */
    void returnMark(Block block) {
        Map<Long, Material> marks = markedWorlds.get(block.getWorld().getUID());
        if (marks == null) return;
        Material fruit = marks.remove(key(block.getX(), block.getY(), block.getZ()));
        if (fruit != null) {
            save();
            block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(fruit));
        }
    }

    // -- orchard life ------------------------------------------------------

    private void index(Tree tree) {
        // The root and every kept leaf are indexed, so clicking any of them finds the tree.
        byLeaf.put(new OrchardBlock(tree.world, key(tree.x, tree.y, tree.z)), tree);
        for (long leaf : tree.leaves) byLeaf.put(new OrchardBlock(tree.world, leaf), tree);
    }

    private Tree treeAt(java.util.UUID world, long position) {
        return byLeaf.get(new OrchardBlock(world, position));
    }

    /**
     * Trees in unloaded worlds or unloaded root chunks only lose their displays and keep all their
     * state.
     */
    private void tick() {
        if (!options.enabled() || trees.isEmpty()) return;
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Tree> it = trees.iterator();
        while (it.hasNext()) {
            Tree t = it.next();
            World world = Bukkit.getWorld(t.world);
            if (world == null || !world.isChunkLoaded(t.x >> 4, t.z >> 4)) {
                removeDisplays(t);
                continue;
            }
            // Trees in excluded worlds are neither ripened nor shown, but they stay in the
            // orchard.
            if (!at.pelnolin.customtrees.WorldScope.allows(worlds, world.getName())) continue;
            Block root = world.getBlockAt(t.x, t.y, t.z);
            if (!root.getType().name().endsWith("_LOG") && !root.getType().name().endsWith("_WOOD")
                    && !root.getType().name().endsWith("_STEM")) {
                // The trunk is gone: forget the tree.
                removeDisplays(t);
                // Index entries are removed only while they still point to this tree.
                byLeaf.remove(new OrchardBlock(t.world, key(t.x, t.y, t.z)), t);
                for (long leaf : t.leaves) byLeaf.remove(new OrchardBlock(t.world, leaf), t);
                it.remove();
                changed = true;
                continue;
            }
            int grown = ripen(t.ripe, t.nextGrowth, now, options.growMillis(), options.maxFruit());
            if (grown != t.ripe) {
                // Advance the deadline by consumed cycles, not merely to now, so the
                // growth phase is kept.
                t.nextGrowth += Math.max(0, grown - t.ripe) * options.growMillis();
                t.ripe = grown;
                changed = true;
            }
            showDisplays(world, t);
        }
        if (changed) save();
    }

    /**
     * Fruit count after replaying the growth cycles elapsed since nextGrowth, capped at max.
     */
    static int ripen(int ripe, long nextGrowth, long now, long growMillis, int max) {
        // Below the cap and not yet due, ripe is returned unchanged; above the cap, for example
        // ripe 5 with max 3, it is cut to 3.
        if (ripe >= max || now < nextGrowth) return Math.min(ripe, max);
        // The +1 is the fruit due at nextGrowth itself, and each further whole cycle adds one.
        // Example: ripe 2, max 6, five whole cycles past the deadline gives 2 + 1 + min(3, 5) = 6.
        return ripe + 1 + (int) Math.min(max - ripe - 1L, (now - nextGrowth) / growMillis);
    }

    /**
     * Ids of removed or invalid entities are pruned first, surplus displays are removed from the
     * end, and then new ones are added until the ripe count is reached or the kept leaves run out.
     */
    private void showDisplays(World world, Tree t) {
        t.displays.removeIf(id -> {
            Entity entity = Bukkit.getEntity(id);
            return entity == null || !entity.isValid();
        });
        // Drop displays beyond the ripe count.
        while (t.displays.size() > t.ripe) {
            Entity e = Bukkit.getEntity(t.displays.removeLast());
            if (e != null) e.remove();
        }
        // Filling starts at the leaf index equal to the current display count. Leaves that are
        // unloaded, no longer leaves, or have no air below are passed over, so fewer displays than
        // ripe fruit may show; the ripe count itself is not affected.
        int i = t.displays.size();
        while (t.displays.size() < t.ripe && i < t.leaves.size()) {
            long leaf = t.leaves.get(i++);
            if (!world.isChunkLoaded(TimberScanner.x(leaf) >> 4, TimberScanner.z(leaf) >> 4)) continue;
            Block block = world.getBlockAt(TimberScanner.x(leaf), TimberScanner.y(leaf), TimberScanner.z(leaf));
            if (!block.getType().name().endsWith("LEAVES") || !block.getRelative(0, -1, 0).getType().isAir()) continue;
            // Older Paper exposes no ItemDisplay; a capability gap degrades to invisible fruit.
            try {
                // The display hangs a quarter block below the leaf block. Non-persistent displays
                // are not saved with the chunk.
                org.bukkit.entity.ItemDisplay display = world.spawn(block.getLocation().add(0.5, -0.25, 0.5),
                        org.bukkit.entity.ItemDisplay.class, d -> {
                            d.setPersistent(false);
                            d.setItemStack(new ItemStack(t.fruit));
                            d.setBillboard(org.bukkit.entity.Display.Billboard.CENTER);
                        });
                t.displays.add(display.getUniqueId());
            } catch (RuntimeException | LinkageError unsupported) {
                return;
            }
        }
    }

    private void removeDisplays(Tree t) {
        for (java.util.UUID id : t.displays) {
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.remove();
        }
        t.displays.clear();
    }

    /**
     * Empty-hand right-click on an orchard tree: hand over every ripe fruit.
     */
    public void harvest(PlayerInteractEvent event) {
        if (!options.enabled() || !healthy) return;
        if (event.useInteractedBlock() == Event.Result.DENY
                || event.useItemInHand() == Event.Result.DENY) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
                || event.getClickedBlock() == null) {
            return;
        }
        Block block = event.getClickedBlock();
        if (!at.pelnolin.customtrees.WorldScope.allows(worlds, block.getWorld().getName())) return;
        String type = block.getType().name();
        // Any indexed part of the tree works: leaves or the trunk root.
        if (!type.endsWith("LEAVES") && !type.endsWith("_LOG")
                && !type.endsWith("_WOOD") && !type.endsWith("_STEM")) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Any item in the main hand, fruit or otherwise, leaves the click to other handlers.
        if (hand != null && !hand.getType().isAir()) return;
        Tree t = treeAt(block.getWorld().getUID(), key(block.getX(), block.getY(), block.getZ()));
        if (t == null) return;
        if (!at.pelnolin.customtrees.CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.FRUIT_TREES, player, block.getLocation())) return;

        event.setCancelled(true);
        long now = System.currentTimeMillis();
        // Ripeness is recomputed at click time, so fruit due since the last tick is handed over
        // too.
        int amount = ripen(t.ripe, t.nextGrowth, now, options.growMillis(), options.maxFruit());
        if (amount <= 0) {
            plugin.actionBar(player, "fruit.unripe",
                    "seconds", Math.max(0, t.nextGrowth - now + 999) / 1000);
            return;
        }
        // The full cycle restarts from now, so any partial progress toward the next fruit is
        // discarded.
        t.ripe = 0;
        t.nextGrowth = now + options.growMillis();
        removeDisplays(t);
        // addItem returns whatever did not fit, and that is dropped at the player's feet.
        java.util.Map<Integer, ItemStack> rest = player.getInventory().addItem(new ItemStack(t.fruit, amount));
        rest.values().forEach(extra -> player.getWorld().dropItemNaturally(player.getLocation(), extra));
        player.playSound(player.getLocation(), "minecraft:block.sweet_berry_bush.pick_berries", 0.8f, 1.1f);
        plugin.actionBar(player, "fruit.harvested", "amount", amount);
        save();
    }

    // -- persistence -------------------------------------------------------

    private void load() {
        // Storage read errors degrade this feature into read-only safety mode too.
        if (Files.notExists(file)) return;
        // A null result clears healthy, which makes persist return at once, so the file on disk is
        // never replaced while this run lasts.
        YamlConfiguration yaml = at.pelnolin.customtrees.YamlCheck.loadData(file, Logger.getLogger("CustomTrees"));
        if (yaml == null) {
            healthy = false; // never overwrite orchards we could not read
            return;
        }
        // Each record is parsed on its own. A bad UUID or number skips and logs only that record,
        // and a tree with an unknown fruit or no leaves is dropped without a message.
        for (Map<?, ?> m : yaml.getMapList("trees")) {
            try {
                Material fruit = Material.matchMaterial(String.valueOf(m.get("fruit")));
                List<Long> leaves = new ArrayList<>();
                if (m.get("leaves") instanceof List<?> list) {
                    // snapshot writes leaf keys as strings; parsing String.valueOf accepts both
                    // strings and numbers.
                    for (Object o : list) leaves.add(Long.parseLong(String.valueOf(o)));
                }
                if (fruit == null || leaves.isEmpty()) continue;
                Tree t = new Tree(java.util.UUID.fromString(String.valueOf(m.get("world"))),
                        num(m, "x"), num(m, "y"), num(m, "z"), fruit,
                        List.copyOf(leaves), num(m, "ripe"), Long.parseLong(String.valueOf(m.get("next"))));
                trees.add(t);
                index(t);
            } catch (RuntimeException skipped) {
                DebugMessages.mid(
                        "[CustomTrees/Fruit] Skipped a broken fruit tree: " + skipped);
            }
        }
        // Broken marked-sapling entries are skipped without any message.
        for (Map<?, ?> m : yaml.getMapList("marked")) {
            try {
                Material fruit = Material.matchMaterial(String.valueOf(m.get("fruit")));
                if (fruit != null) {
                    marks(java.util.UUID.fromString(String.valueOf(m.get("world")))).put(
                            Long.parseLong(String.valueOf(m.get("at"))), fruit);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A missing field becomes the text "null", and the resulting NumberFormatException is caught
     * by the record loop in load.
     */
    private static int num(Map<?, ?> m, String field) {
        return Integer.parseInt(String.valueOf(m.get(field)));
    }

    /**
     * Copy of one tree's state for the writer.
     */
    private record SavedTree(java.util.UUID world, int x, int y, int z, Material fruit,
                             List<Long> leaves, int ripe, long nextGrowth) {
    }

    /**
     * Runs on the writer's thread and reads only the copies persist made. Packed sapling positions
     * are written as strings under "at".
     */
    private static YamlConfiguration snapshot(List<SavedTree> trees, Map<java.util.UUID, Map<Long, Material>> markedWorlds) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Fruit trees and marked saplings (fruit-trees in config.yml). Written by CustomTrees."));
        List<Map<String, Object>> records = new ArrayList<>();
        for (SavedTree t : trees) {
            records.add(Map.of("world", t.world.toString(), "x", t.x, "y", t.y, "z", t.z,
                    "fruit", t.fruit.name(), "ripe", t.ripe, "next", t.nextGrowth,
                    "leaves", t.leaves.stream().map(String::valueOf).toList()));
        }
        yaml.set("trees", records);
        List<Map<String, Object>> marks = new ArrayList<>();
        markedWorlds.forEach((world, positions) -> positions.forEach((pos, fruit) ->
                marks.add(Map.of("world", world.toString(), "at", String.valueOf(pos), "fruit", fruit.name()))));
        yaml.set("marked", marks);
        return yaml;
    }

    /**
     * writeLock serialises writers. revision numbers each persist call, and written is the highest
     * revision stored so far.
     */
    private final Object writeLock = new Object();
    /**
     * Set by save() and cleared by persist; the timer flushes whenever it is set.
     */
    private boolean dirty;
    private long revision;
    private long written;

    /**
     * Only flags a change, so any number of changes between timer runs costs a single write.
     */
    private void save() {
        dirty = true;
    }

    /**
     * Copies are made on the calling thread: each tree into a SavedTree, whose leaves list is the
     * tree's immutable list, and each world's marks into Map.copyOf. Later changes therefore
     * cannot reach an asynchronous write.
     */
    private void persist(boolean synchronous) {
        if (!healthy) return;
        dirty = false;
        long number = ++revision;
        List<SavedTree> copy = trees.stream().map(t -> new SavedTree(t.world, t.x, t.y, t.z,
                t.fruit, t.leaves, t.ripe, t.nextGrowth)).toList();
        Map<java.util.UUID, Map<Long, Material>> marked = new HashMap<>();
        markedWorlds.forEach((world, marks) -> marked.put(world, Map.copyOf(marks)));
        Runnable write = () -> {
            synchronized (writeLock) {
                // An older revision never overwrites a newer one. Example: if revisions 3 and 4
                // are queued and 4 writes first, written becomes 4 and revision 3 returns here.
                if (number <= written) return;
                try {
                    Files.createDirectories(file.getParent());
                    plugin.core().data().files().write(file, snapshot(copy, marked));
                    written = number;
                } catch (IOException | RuntimeException failure) {
                    DebugMessages.high(
                            "[CustomTrees/Fruit] fruittrees.yml not saved: " + failure);
                    // A failed asynchronous write calls save on the main thread, so the next timer
                    // run writes again; a failed synchronous write at shutdown is only logged.
                    if (!synchronous && plugin.isEnabled()) {
                        Bukkit.getScheduler().runTask(plugin.owner(), this::save);
                    }
                }
            }
        };
        if (synchronous) {
            write.run();
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), write);
        }
    }
}
