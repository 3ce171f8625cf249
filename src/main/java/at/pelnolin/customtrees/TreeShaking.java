package at.pelnolin.customtrees;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.loot.LootInterface;
import Vystorm.vystorm_core.loot.LootRoll;
import Vystorm.vystorm_core.loot.LootTable;
import Vystorm.vystorm_core.loot.RollContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

/**
 * Shake a tree for loot: with an <b>empty main hand</b> and <b>not sneaking</b>, right-clicking a
 * trunk shakes the crown. Drops scatter across the leaves, leaf particles burst, and the tree
 * "rests": shaking the same trunk again within the configured cooldown shows an action-bar
 * countdown instead. Sneaking tells the player when the crown is too small to shake.
 *
 * <p>Each species has its own loot table ({@code customtrees:shaking/<species>}, see {@link
 * #lootTables()} and {@link #lootRoll(LootInterface, Options, int)}) rolled through the core loot engine.
 */
final class TreeShaking {
    /** The category tag: the fallback loot source when no table is configured. */
    static final String CATEGORY = "category:gathering_find";

    /** One possible drop: output {@code item} with relative {@code weight}; AIR just fails the roll. */
    record Loot(Material item, double weight) {}

    /** Per-species leaf block, sapling and special drop used to build the species' loot table. */
    enum Species {
        OAK(Material.OAK_LEAVES, Material.OAK_SAPLING, new Loot(Material.APPLE, 35)),
        DARK_OAK(Material.DARK_OAK_LEAVES, Material.DARK_OAK_SAPLING, new Loot(Material.APPLE, 40)),
        BIRCH(Material.BIRCH_LEAVES, Material.BIRCH_SAPLING, new Loot(Material.STICK, 10)),
        SPRUCE(Material.SPRUCE_LEAVES, Material.SPRUCE_SAPLING, new Loot(Material.SWEET_BERRIES, 20)),
        JUNGLE(Material.JUNGLE_LEAVES, Material.JUNGLE_SAPLING, new Loot(Material.COCOA_BEANS, 35)),
        ACACIA(Material.ACACIA_LEAVES, Material.ACACIA_SAPLING, new Loot(Material.STICK, 10)),
        CHERRY(Material.CHERRY_LEAVES, Material.CHERRY_SAPLING, new Loot(Material.PINK_PETALS, 45)),
        MANGROVE(Material.MANGROVE_LEAVES, Material.MANGROVE_PROPAGULE, new Loot(Material.MANGROVE_PROPAGULE, 20)),
        PALE_OAK(PaperCompat.material("PALE_OAK_LEAVES"), PaperCompat.material("PALE_OAK_SAPLING"), new Loot(PaperCompat.material("PALE_HANGING_MOSS"), 30)),
        POPLAR(PaperCompat.material("ORANGE_POPLAR_LEAVES"), PaperCompat.material("POPLAR_SAPLING"), new Loot(Material.STICK, 15));

        final Material leaves;
        /** May be null where the server lacks the material; such species get no registered table. */
        final Material sapling;
        final Loot special;

        Species(Material leaves, Material sapling, Loot special) {
            this.leaves = leaves;
            this.sapling = sapling;
            this.special = special;
        }

        /** Whether {@code m} is this species' leaf block; POPLAR also accepts the poplar leaves. */
        boolean leaf(Material m) {
            return m != null && (m == leaves || (this == POPLAR && Poplar.leaves(m)));
        }

        /** The code-defined drop table, golden apples included. */
        List<Loot> table() { return table(true); }

        /** As {@link #table()}; golden apples are only added for apple-dropping species when enabled. */
        List<Loot> table(boolean goldenApples) {
            var list = new ArrayList<>(List.of(special, new Loot(Material.STICK, 35), new Loot(sapling, 12), new Loot(Material.AIR, 15)));
            // GOLDEN_APPLE is appended last, after AIR.
            if (goldenApples && special.item() == Material.APPLE) list.add(new Loot(Material.GOLDEN_APPLE, 0.6));
            return list;
        }

        /**
         * Matches by name only: the species name plus "_" as a prefix, optionally after
         * "STRIPPED_", and a "_LOG" or "_WOOD" suffix. For example, STRIPPED_DARK_OAK_WOOD gives
         * DARK_OAK. Leaves, planks and anything else give null.
         */
        static Species of(Material log) {
            String m = log.name();
            for (var s : values())
                if ((m.startsWith(s.name() + "_") || m.startsWith("STRIPPED_" + s.name() + "_")) && (m.endsWith("_LOG") || m.endsWith("_WOOD"))) return s;
            return null;
        }
    }

    /** Shaking settings read from the {@code shaking.*} config section. */
    record Options(boolean enabled, long cooldownMillis, int maxRolls, int minLeaves, boolean goldenApples, String lootTable) {
        /**
         * Null becomes "" and whitespace is trimmed, so an empty lootTable() means no table is
         * configured.
         */
        Options { lootTable = lootTable == null ? "" : lootTable.trim(); }

        static Options read(FileConfiguration c) {
            // Cooldown seconds are clamped to 0…86400 before multiplying, so the largest value is
            // 86,400,000 ms. For example, the default 300 becomes 300,000 ms.
            return new Options(c.getBoolean("shaking.enabled", true), Math.clamp(c.getLong("shaking.cooldown-seconds", 300), 0, 86400) * 1000,
                    Math.clamp(c.getInt("shaking.max-rolls", 6), 1, 32), Math.clamp(c.getInt("shaking.min-leaves", 8), 1, 1000), c.getBoolean("shaking.golden-apples", true), c.getString("shaking.loot-table", ""));
        }
    }

    /** The refs excluded from rolls when golden apples are configured off. */
    private static final List<String> GOLDEN_APPLE_REFS = List.of("minecraft:golden_apple", "golden_apple");

    /** The table id a species rolls: {@code customtrees:shaking/<species>}. */
    static String tableId(Species s) { return "customtrees:shaking/" + s.name().toLowerCase(Locale.ROOT); }

    /** One species' loot table in the vySTORM loot format. */
    static LootTable lootTable(Species s) {
        var items = s.table(true);
        // ranks[i] lines up with items.get(i), so entry order must follow table().
        var ranks = LootTable.ranksFor(items.stream().mapToDouble(Loot::weight).toArray());
        var entries = new ArrayList<LootTable.Entry>();
        for (int i = 0; i < items.size(); i++) {
            var item = items.get(i).item();
            // AIR keeps its weighted entry but carries an empty ref.
            entries.add(new LootTable.Entry(item == Material.AIR ? "" : "minecraft:" + item.name().toLowerCase(Locale.ROOT), 1, 1, ranks[i], ranks[i]));
        }
        return new LootTable(1, 1, 1.0, entries);
    }

    /** The loot tables of every species that has a sapling. */
    static Map<String, LootTable> lootTables() {
        var tables = new LinkedHashMap<String, LootTable>();
        for (var s : Species.values())
            if (s.sapling != null) tables.put(tableId(s), lootTable(s));
        return tables;
    }

    /** Register the per-species code tables and report loot API problems as debug output. */
    static void registerLoot(LootInterface loots, Plugin plugin) {
        // All tables are handed over in one call. A failure is only logged, and shaking still
        // rolls from the chosen source.
        try {
            loots.replace(plugin, lootTables());
        } catch (RuntimeException e) {
            DebugMessages.high("[CustomTrees/Shaking] Loot tables not registered: " + e);
        }
    }

    /** Status line for /customtrees shaking info. */
    static String statusLine(Options o, long shaken, long items, long goldenDropped, int resting) {
        return String.format(Locale.ROOT, "CustomTrees shaking: enabled=%s, cooldown=%ds, max-rolls=%d, golden-apples=%s, shaken=%d, items=%d, golden-dropped=%d, resting-now=%d",
                o.enabled(), o.cooldownMillis() / 1000, o.maxRolls(), o.goldenApples(), shaken, items, goldenDropped, resting);
    }

    /** The source shake rolls start from: the configured table, or the category fallback. */
    static String lootSource(LootInterface loots, Options o) {
        return loots.choose(o.lootTable(), CATEGORY);
    }

    /** A prepared roll for {@code rolls} stacks with the configured golden apple policy applied. */
    static LootRoll lootRoll(LootInterface loots, Options o, int rolls) {
        // Stacks are capped at 27 here, even though max-rolls allows up to 32.
        var roll = loots.rolls().table(lootSource(loots, o)).rolls(Math.clamp(rolls, 0, 27));
        if (!o.goldenApples()) roll.exclude(GOLDEN_APPLE_REFS);
        return roll;
    }

    /** Problems already reported; each is reported once. */
    private final Set<String> reported = new HashSet<>();

    /** Report one configured problem to anyone with debug output enabled. */
    private void report(String problem) {
        // Duplicates are never re-reported. After 256 distinct problems, new ones are dropped
        // silently.
        if (reported.size() < 256 && reported.add(problem)) DebugMessages.high("[CustomTrees/Shaking] " + problem);
    }
    /** Guards for the crown scan. */
    private static final int TRUNK_LIMIT = 512;
    private static final int REACH = 7;
    private static final int CROWN_HEIGHT = 40;

    /** "${uuid}:x,y,z" → millis when that rested tree is ready again. */
    private final Map<String, Long> rested = new HashMap<>();
    /** Per-player input throttle: millis until that player may shake again. */
    private final Map<UUID, Long> playerPause = new HashMap<>();
    private final CustomTreesPlugin plugin;

    /** Live counters for /customtrees shaking info. */
    private long shaken, items, goldenDropped;

    /** Status snapshot for /customtrees shaking info. */
    String status(Options o) {
        long now = System.currentTimeMillis();
        // Expired entries stay in the map until pruned, so only future times are counted.
        int resting = (int) rested.values().stream().filter(t -> t > now).count();
        return statusLine(o, shaken, items, goldenDropped, resting);
    }

    TreeShaking(CustomTreesPlugin plugin) {
        this.plugin = plugin;
    }

    /** How many drop rounds a crown earns: one per 40 leaves, 1…{@code max}. */
    static int rolls(int leaves, int max) {
        // For example, 250 leaves with a max of 6 give 6; 30 leaves give 0, which is raised to 1.
        return Math.max(1, Math.min(max, leaves / 40));
    }

    /** Pick a weighted drop. {@code r} ∈ [0,1]. */
    static Material pick(List<Loot> table, double r) {
        // Walks the cumulative weights. With weights 35, 35, 12 and 15, the total is 97. For r =
        // 0.5, acc = 48.5, which drops to 13.5 and then to -21.5, so the second entry wins. r = 1
        // never goes below zero and falls through to the last entry. An empty table throws.
        double total = table.stream().mapToDouble(Loot::weight).sum(), acc = r * total;
        for (var l : table) if ((acc -= l.weight()) < 0) return l.item();
        return table.getLast().item();
    }

    /** Subscribe the right-click handler at {@link EventStage#ACT}. */
    void handleInteract(Plugin owner, EventStages stages) {
        stages.handle(owner, PlayerInteractEvent.class, EventStage.ACT, this::shake);
    }

    /** Entry point from the interact handler: validate, flag-check, rest-check, then roll. */
    public void shake(PlayerInteractEvent event) {
        var options = plugin.shakingOptions();
        if (options == null || !options.enabled()) return;
        // Interact events arrive once per hand; only the main-hand event is handled, so one click
        // shakes once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        var player = event.getPlayer();
        if (!player.getInventory().getItemInMainHand().getType().isAir() || !player.hasPermission("customtrees.shake")) return;
        var species = Species.of(event.getClickedBlock().getType());
        if (species == null) return;
        // Debounce: 1 s per player.
        long now = System.currentTimeMillis();
        if (now < playerPause.getOrDefault(player.getUniqueId(), 0L)) return;
        // Region flag check for tree shaking.
        if (!CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TREE_SHAKING, player, event.getClickedBlock().getLocation())) return;
        if (plugin.worldExcluded("shaking", event.getClickedBlock().getWorld().getName())) return;
        // The pause is only set once the permission, flag and world checks pass, so denied clicks
        // do not start it. Sneak checks are throttled too.
        playerPause.put(player.getUniqueId(), now + 1000);
        // Sneak = check the crown size against the configured minimum, without rolling loot.
        if (player.isSneaking()) {
            int leaves = crown(event.getClickedBlock(), species).size();
            if (leaves < options.minLeaves()) plugin.actionBar(player, "shaking.no-crown");
            return;
        }
        var base = trunkBase(event.getClickedBlock());
        // Keyed on the trunk base, so every log of the same trunk shares one rest entry, for
        // example "<world uid>:10,64,-3".
        var key = base.getWorld().getUID() + ":" + base.getX() + "," + base.getY() + "," + base.getZ();
        var until = rested.get(key);
        if (until != null && now < until) {
            // Seconds under a minute, minutes otherwise.
            if (until - now < 60000) plugin.actionBar(player, "shaking.rest-seconds", "seconds", (until - now + 999) / 1000);
            else plugin.actionBar(player, "shaking.resting", "minutes", Math.max(1, (until - now + 59999) / 60000));
            return;
        }
        var crown = crown(event.getClickedBlock(), species);
        // No rest entry is written here, so a tree that grows later can be shaken right away.
        if (crown.size() < options.minLeaves()) return; // sapling / sparse: stay quiet
        // The rest entry is written before rolling, so the cooldown applies even when nothing
        // drops.
        rested.put(key, now + options.cooldownMillis());
        // Expired entries are only pruned once the map exceeds 4096. If every entry is still
        // resting, the map keeps growing.
        if (rested.size() > 4096) rested.values().removeIf(t -> t < now);

        var rng = ThreadLocalRandom.current();
        World world = base.getWorld();
        int rounds = rolls(crown.size(), options.maxRolls());
        int dropped = 0;
        if (!options.lootTable().isEmpty() && !plugin.core().loot().exists(options.lootTable()))
            report("shaking.loot-table '" + options.lootTable() + "' is unknown, using " + CATEGORY);
        var result = lootRoll(plugin.core().loot(), options, rounds)
                .context(RollContext.of(player).withSelf(tableId(species)).withSource(plugin.getName()))
                .generate();
        result.problems().forEach(this::report);
        for (var stack : result.items()) {
            // Each stack drops from a randomly chosen crown leaf, centred on x and z and slightly
            // below the leaf block.
            var spot = crown.get(rng.nextInt(crown.size())).getLocation().add(0.5, -0.3, 0.5);
            world.dropItemNaturally(spot, stack); // random leaf per drop
            dropped += stack.getAmount();
            if (stack.getType() == Material.GOLDEN_APPLE) goldenDropped += stack.getAmount();
        }
        shaken++;
        this.items += dropped;
        // Burst particles from random leaves of the crown.
        for (int i = 0; i < Math.min(10, crown.size()); i++) {
            var leaf = crown.get(rng.nextInt(crown.size()));
            world.spawnParticle(Particle.BLOCK, leaf.getLocation().add(0.5, 0.5, 0.5), 8, 0.4, 0.4, 0.4, 0, leaf.getBlockData());
        }
        var at = event.getClickedBlock().getLocation().add(0.5, 0.5, 0.5);
        world.playSound(at, Sound.BLOCK_AZALEA_LEAVES_HIT, 1f, 0.8f);
        world.playSound(at, Sound.BLOCK_GRASS_BREAK, 0.6f, 1.4f);
        if (dropped == 0) plugin.actionBar(player, "shaking.nothing");
        player.swingMainHand();
        // Only a completed shake cancels the event; the sneak, resting and too-small paths leave
        // it alone.
        event.setCancelled(true);
    }

    /** Walk down the trunk to the lowest connected log, at most 64 blocks (rest locks per tree, not per log). */
    static Block trunkBase(Block start) {
        var at = start;
        // Steps straight down while the block below is any species' log, at most 64 steps.
        for (int i = 0; i < 64 && Species.of(at.getRelative(BlockFace.DOWN).getType()) != null; i++)
            at = at.getRelative(BlockFace.DOWN);
        return at;
    }

    /** The crown: all matching leaves in a box around the logs connected to the clicked block. */
    static List<Block> crown(Block clicked, Species species) {
        World world = clicked.getWorld();
        var logs = new HashSet<Block>();
        var queue = new ArrayDeque<Block>(List.of(clicked));
        int minX = clicked.getX(), maxX = minX, minY = clicked.getY(), maxY = minY, minZ = clicked.getZ(), maxZ = minZ;
        // TRUNK_LIMIT bounds the flood fill. dy only runs over 0 and 1, so logs below the clicked
        // block are never collected.
        while (!queue.isEmpty() && logs.size() < TRUNK_LIMIT) {
            var log = queue.removeFirst();
            if (!logs.add(log)) continue;
            minX = Math.min(minX, log.getX());
            maxX = Math.max(maxX, log.getX());
            minY = Math.min(minY, log.getY());
            maxY = Math.max(maxY, log.getY());
            minZ = Math.min(minZ, log.getZ());
            maxZ = Math.max(maxZ, log.getZ());
            // 3×2×3 neighborhood: diagonals catch forks, never walking downwards.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = 0; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        int x = log.getX() + dx, y = log.getY() + dy, z = log.getZ() + dz;
                        // Stops 40 blocks above the click and skips unloaded chunks, so the scan
                        // never loads one. x >> 4 floors correctly for negative coordinates.
                        if (y >= world.getMaxHeight() || y > clicked.getY() + CROWN_HEIGHT || !world.isChunkLoaded(x >> 4, z >> 4)) continue;
                        var next = world.getBlockAt(x, y, z);
                        if (Species.of(next.getType()) != null && !logs.contains(next)) queue.add(next);
                    }
        }
        var crown = new ArrayList<Block>();
        int budget = 80000; // hard cap on scanned blocks
        for (int x = minX - REACH; x <= maxX + REACH; x++)
            for (int z = minZ - REACH; z <= maxZ + REACH; z++) {
                if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                // The leaf box starts at the lowest collected log and reaches REACH / 2 + 1 = 4
                // blocks above the highest. For a single column from y 64 to 70, that is 15 × 15 ×
                // 11 = 2,475 blocks.
                for (int y = Math.max(world.getMinHeight(), minY); y <= Math.min(world.getMaxHeight() - 1, maxY + REACH / 2 + 1); y++) {
                    // When the budget runs out, the leaves found so far are returned.
                    if (--budget < 0) return crown;
                    var b = world.getBlockAt(x, y, z);
                    if (species.leaf(b.getType())) crown.add(b);
                }
            }
        return crown;
    }

    /**
     * Clears only the input throttle. Rest entries belong to trees and are kept.
     */
    void forget(UUID player) {
        playerPause.remove(player);
    }
}
