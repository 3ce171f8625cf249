package at.pelnolin.customtrees;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.settings.PlayerPrefsInterface;
import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Hangable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The timber part of the plugin: chopping one log of a tree
 * fells the rest, either dropping it in place or letting it
 * fall as block displays.
 * <p>
 * Trees are scanned on chunk snapshots off the main thread;
 * protection checks, block removal and the fall animation are
 * spread over ticks under per-tick budgets. The feature also
 * owns the personal timber settings section and the matching
 * personal command, and pauses when another timber plugin is
 * enabled and the config says so.
 */
final class TimberFeature implements Listener {

    /** Other plugins that also chop trees. */
    static final List<String> OTHER_TIMBER_PLUGINS = List.of(
            "SmoothTimber", "UltimateTimber", "TreeAssist",
            "TreeCapitator", "TreeFeller", "Timber",
            "TimberX", "Lumberjack", "LumberJack",
            "TreeTimber", "FastTreeFeller");
    /** Permission for the feature. */
    static final String PERMISSION = "customtrees.timber";
    /** settings prefs key: personal on/off. */
    static final String PREF_USE = "timber-use";
    /** settings prefs key: personal mode override. */
    static final String PREF_MODE = "timber-mode";
    /** Settings section id. */
    static final String SECTION_ID = "timber";
    /** Snapshot radius around the chopped block for the first scan. */
    private static final int SMALL_RADIUS = 12;
    /** Crown margin beyond the scan radius: leaves reach a few blocks farther. */
    private static final int CROWN_MARGIN = 8;
    /** Chunk snapshots built per tick. */
    private static final int SNAPSHOTS_PER_TICK = 16;
    /** Crowns up to this size get one break event per block; beyond it one event per cell. */
    private static final int PER_BLOCK_CHECK_LIMIT = 4096;
    /** Soft limit of leaf drop lookups per tree. */
    private static final int LEAF_DROP_SAMPLE = 600;
    /** Drop aggregation cell size in blocks. */
    private static final int DROP_CELL = 3;
    /** Drop lists above this are merged immediately. */
    private static final int MERGE_AT = 256;
    /** Blocks sampled for the fall obstacle check. */
    private static final int OBSTACLE_SAMPLE = 300;

    private final CustomTreesPlugin plugin;
    private final Lang lang;

    /** Options read from config at every apply. */
    private volatile TimberOptions options = TimberOptions.DEFAULTS;
    /** Chop progress for the percent trigger. */
    private final ChopProgress progress = new ChopProgress();
    /** Concurrency limits. */
    private final TimberGuards.Limits limits = new TimberGuards.Limits();
    /** Block claims: one fell per tree. */
    private final TimberClaims claims = new TimberClaims();
    /** Block history from CoreProtect. */
    private final TimberCoreProtect coreProtect = new TimberCoreProtect();

    /** Scans collecting snapshots or waiting for their async reply. */
    private final List<Scan> scans = new ArrayList<>();
    /** Running fells, animated or dropped. */
    private final List<Fell> fells = new ArrayList<>();

    /** What the ticks cost and what the fells produced. */
    private final TimberCost cost = new TimberCost();

    /** Another timber plugin that is active now, or null. */
    private volatile String conflict;
    /** Conflict state last reported to the log. */
    private String reportedConflict = "";
    /** Reason of the last refusal. */
    private String lastRefusal = "none";
    /** Per-tick task. */
    private BukkitTask ticker;
    /** The personal settings section is registered. */
    private boolean settingsRegistered;

    /**
     * Lifetime counters shown by status(); only the main thread changes them.
     */
    private long felled;
    private long blocksRemoved;
    private long displaysSpawned;
    private long refused;
    private long replanted;
    /** Fells that dropped instead of falling because a fall cap was full. */
    private long straightOverCap;
    /** Of those, fells where the player's own cap was full. */
    private long straightOverPlayer;
    /** Fells larger than max-fall-blocks that dropped instead. */
    private long straightTooBig;
    /** Snow layers taken off above removed blocks. */
    private long snowRemoved;
    /** Timber displays taken away after a reload or crash. */
    private long leftoversRemoved;

    TimberFeature(CustomTreesPlugin plugin, Lang lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    TimberOptions options() {
        return options;
    }

    /** Takes in new options and checks again for other timber plugins. */
    void apply(TimberOptions next) {
        this.options = next;
        // Before start() there is no check here; start() schedules one.
        if (ticker != null) {
            checkConflicts();
        }
    }

    /** Listener, per-tick task and personal settings, only now. */
    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin.owner());
        ticker = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::tick, 1L, 1L);
        // Displays left over from a reload or crash are removed before any fell runs.
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            removed += TimberGuards.cleanup(world.getEntitiesByClass(BlockDisplay.class));
        }
        leftoversRemoved += removed;
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + " leftover timber displays");
        }
        // Runs on the next tick, once the server ticks and plugins loaded after this one are
        // enabled.
        Bukkit.getScheduler().runTask(plugin.owner(), this::checkConflicts);
        registerSettings();
    }

    /** Server stop: finish what can be finished at once and take the displays. */
    void stop() {
        // Iterates over a copy because finishing a fell takes it off the list.
        for (Fell fell : new ArrayList<>(fells)) {
            finishNow(fell);
        }
        fells.clear();
        scans.clear();
        clearIdleAxeMarks();
        progress.clear();
        limits.clear();
        claims.clear();
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        for (World world : Bukkit.getWorlds()) {
            TimberGuards.cleanup(world.getEntitiesByClass(BlockDisplay.class));
        }
    }

    /**
     * Registers the personal timber settings as a player section
     * on the shared settings page, once. A failure only disables
     * the personal settings, not the feature.
     */
    private void registerSettings() {
        if (settingsRegistered) {
            return;
        }
        try {
            LinkedHashMap<String, String> modes = new LinkedHashMap<>();
            modes.put("server", lang.ref("timber.player.mode-server"));
            modes.put("drop", lang.ref("timber.player.mode-drop"));
            modes.put("fall", lang.ref("timber.player.mode-fall"));
            SettingsSection section = SettingsSection.player(SECTION_ID,
                    lang.ref("timber.player.title"),
                    lang.ref("timber.player.description"),
                    List.of(
                            Setting.toggle(PREF_USE, lang.ref("timber.player.use.label"),
                                    lang.ref("timber.player.use.description"),
                                    this::personalPreference,
                                    (player, value) -> {
                                        if (!options.playerChoice()) {
                                            // personal choice is switched off in config.
                                            return lang.ref("timber.player.locked");
                                        }
                                        plugin.core().settings().prefs().setBool(
                                                plugin.owner(), player, PREF_USE, value);
                                        if (value) {
                                            singleLogHint(player);
                                        }
                                        return null;
                                    }).permission(PERMISSION),
                            Setting.choice(PREF_MODE, lang.ref("timber.player.mode.label"),
                                    lang.ref("timber.player.mode.description"), modes,
                                    player -> TimberOptions.PlayerMode.parse(plugin.core().settings()
                                            .prefs().text(plugin.owner(), player, PREF_MODE, "server"))
                                            .id(),
                                    (player, value) -> {
                                        if (!options.playerChoice()) {
                                            return lang.ref("timber.player.locked");
                                        }
                                        plugin.core().settings().prefs().setText(
                                                plugin.owner(), player, PREF_MODE,
                                                TimberOptions.PlayerMode.parse(value).id());
                                        return null;
                                    }).permission(PERMISSION),
                            Setting.toggle("inventory-saplings",
                                    lang.ref("timber.inventory-saplings"),
                                    lang.ref("timber.inventory-saplings-help"),
                                    this::inventorySaplings,
                                    (player, value) -> {
                                        plugin.core().settings().prefs().setBool(
                                                plugin.owner(), player, "inventory-saplings", value);
                                        return null;
                                    }).permission(PERMISSION)));
            plugin.core().settings().register(plugin.owner(), section);
            settingsRegistered = true;
        } catch (RuntimeException failure) {
            DebugMessages.mid("[CustomTrees/Timber] Personal timber settings unavailable: " + failure);
        }
    }

    /**
     * Persistent-data marker set on a player's first join: their
     * first timber chop then gets the single-log hint.
     */
    private static final NamespacedKey FIRST_CUT =
            new NamespacedKey("customtrees", "first_timber_cut");

    /**
     * Arms the first-chop hint at join time, so that the first
     * chop is recognizable later through the FIRST_CUT marker.
     */
    @EventHandler
    public void onFirstJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only a player's very first join arms the hint, and only while timber and personal choice
        // are on.
        if (!player.hasPlayedBefore() && options.enabled() && options.playerChoice()) {
            player.getPersistentDataContainer().set(FIRST_CUT, PersistentDataType.BYTE, (byte) 1);
        }
    }

    /**
     * Hints at chopping a single log, only where timber needs
     * the player to stand and sneaking therefore makes a
     * difference.
     */
    private void singleLogHint(Player player) {
        if (options.sneaking() == TimberOptions.Sneaking.STANDING) {
            lang.send(player, "timber.single-log");
        }
    }

    /** Persistent-data key holding the id of a marked axe. */
    private static final NamespacedKey AXE_ID =
            new NamespacedKey("customtrees", "timber_axe");

    /**
     * Time until which the player gets no further refusal hint
     * for foreign blocks or soil, so that repeated chops give
     * one hint, not one per chop.
     */
    private final java.util.Map<UUID, Long> refusalTimes = new java.util.HashMap<>();

    private static String axeId(ItemStack tool) {
        if (tool == null || !tool.hasItemMeta()) {
            return null;
        }
        return tool.getItemMeta().getPersistentDataContainer().get(AXE_ID, PersistentDataType.STRING);
    }

    /** Marked axe id to the player who holds it. */
    private final Map<String, UUID> markedAxes = new HashMap<>();
    /** Ticks since the idle axe marks were last cleared. */
    private int markerTicks;

    /**
     * Marks the axe once a chop passed the gates, so that the
     * tool wear later finds the same axe by its id wherever it
     * sits in the inventory. Marks are cleared again once no
     * scan or fell of that axe is running.
     */
    private void identifyAxe(Player player, ItemStack tool) {
        // Creative players, no tool wear or a non-axe tool leave nothing to find again later, so
        // no mark is set.
        if (player.getGameMode() == GameMode.CREATIVE
                || options.durabilityPerLog() <= 0 || !TimberBlocks.axe(tool.getType())) {
            return;
        }
        String id = axeId(tool);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ItemMeta meta = tool.getItemMeta();
            meta.getPersistentDataContainer().set(AXE_ID, PersistentDataType.STRING, id);
            // The meta goes back into the stack and the stack back into the hand. onBreak clones
            // the tool afterwards, so scans and fells hold the id.
            tool.setItemMeta(meta);
            player.getInventory().setItemInMainHand(tool);
        }
        markedAxes.put(id, player.getUniqueId());
    }

    /** Drops the marks of axes without a running scan or fell. */
    private void clearIdleAxeMarks() {
        if (markedAxes.isEmpty()) {
            return;
        }
        // Unmarked tools add null here, which matches no mark.
        java.util.Set<String> active = new java.util.HashSet<>();
        for (Scan scan : scans) {
            active.add(axeId(scan.tool));
        }
        for (Fell fell : fells) {
            active.add(axeId(fell.tool));
        }
        // Marks of players now offline are forgotten without touching their item.
        markedAxes.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) {
                return false;
            }
            Player player = Bukkit.getPlayer(entry.getValue());
            if (player != null) {
                int slot = axeSlot(player, entry.getKey());
                if (slot >= 0) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    ItemMeta meta = stack.getItemMeta();
                    meta.getPersistentDataContainer().remove(AXE_ID);
                    stack.setItemMeta(meta);
                    player.getInventory().setItem(slot, stack);
                }
            }
            return true;
        });
    }

    /** Slot of the axe with the given id in the player's inventory, or -1. */
    private static int axeSlot(Player player, String id) {
        if (id == null) {
            return -1;
        }
        PlayerInventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getSize(); i++) {
            if (id.equals(axeId(inventory.getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** Whether inventory saplings may be used for replanting, by player preference. */
    private boolean inventorySaplings(Player player) {
        return plugin.core().settings().prefs().bool(
                plugin.owner(), player, "inventory-saplings", false);
    }

    /** Saved personal on/off, default on. */
    private boolean personalPreference(Player player) {
        player.getPersistentDataContainer();
        boolean fallback = true;
        try {
            return plugin.core().settings().prefs().bool(
                    plugin.owner(), player, PREF_USE, fallback);
        } catch (RuntimeException unavailable) {
            return fallback;
        }
    }

    /** Always on without personal choice, otherwise the saved preference. */
    private boolean personallyEnabled(Player player) {
        if (!options.playerChoice()) {
            return true;
        }
        return personalPreference(player);
    }

    /** Personal mode override, default server mode. */
    private TimberOptions.PlayerMode personalMode(Player player) {
        if (!options.playerChoice()) {
            return TimberOptions.PlayerMode.SERVER;
        }
        try {
            return TimberOptions.PlayerMode.parse(
                    plugin.core().settings().prefs().text(
                            plugin.owner(), player, PREF_MODE, "server"));
        } catch (RuntimeException failure) {
            return TimberOptions.PlayerMode.SERVER;
        }
    }

    /** Chat words accepted by the personal command. */
    static final List<String> PERSONAL_WORDS = List.of("on", "off", "fall", "drop", "server");

    /**
     * Personal switch or mode by command, the same preferences
     * as the settings section: "on"/"off" toggle, "fall"/"drop"/
     * "server" choose the mode and switch timber on. Without a
     * word it only tells the current state. When personal choice
     * is off in config a change is refused; every call reports
     * what the player has now.
     */
    void personalCommand(Player player, String word) {
        // Case and surrounding spaces are ignored.
        String value = word == null ? null : word.trim().toLowerCase(Locale.ROOT);
        if (value != null && !PERSONAL_WORDS.contains(value)) {
            lang.send(player, "timber.player.usage");
            return;
        }
        if (value != null) {
            if (!options.playerChoice()) {
                lang.send(player, "timber.player.locked-chat");
                return;
            }
            PlayerPrefsInterface prefs = plugin.core().settings().prefs();
            switch (value) {
                case "on" -> prefs.setBool(plugin.owner(), player, PREF_USE, true);
                case "off" -> prefs.setBool(plugin.owner(), player, PREF_USE, false);
                default -> {
                    // a mode word enables timber too.
                    prefs.setBool(plugin.owner(), player, PREF_USE, true);
                    prefs.setText(plugin.owner(), player, PREF_MODE,
                            TimberOptions.PlayerMode.parse(value).id());
                }
            }
        }
        // Every change except off repeats the hint.
        if (value != null && !"off".equals(value)) {
            singleLogHint(player);
        }
        // The reply is read back from the stored preferences after any change.
        String key = !personallyEnabled(player) ? "timber.player.state-off"
                : switch (personalMode(player)) {
                    case DROP -> "timber.player.mode-drop";
                    case FALL -> "timber.player.mode-fall";
                    case SERVER -> "timber.player.mode-server";
                };
        String state = lang.plain(player, key);
        lang.send(player, "timber.player.now", "state", state);
    }

    /** First enabled other timber plugin, or null. */
    static String otherTimber() {
        for (String name : OTHER_TIMBER_PLUGINS) {
            Plugin other = Bukkit.getPluginManager().getPlugin(name);
            if (other != null && other.isEnabled()) {
                return other.getName();
            }
        }
        return null;
    }

    /** Re-checks for other timber plugins and logs a changed conflict once. */
    private void checkConflicts() {
        String found = otherTimber();
        this.conflict = found;
        // Pause and enabled are part of the key, so a config change with the same plugin logs
        // again.
        String key = found == null ? ""
                : found + "/" + options.pauseForOtherTimber() + "/" + options.enabled();
        if (key.equals(reportedConflict)) {
            return;
        }
        this.reportedConflict = key;
        if (found != null && options.enabled()) {
            if (options.pauseForOtherTimber()) {
                plugin.getLogger().warning(found + " is installed, so the built-in CustomTrees timber is paused (" +
                        "timber.other-timber-plugins: pause). Remove " + found + " or set run-both to use the " +
                        "built-in timber.");
            } else {
                plugin.getLogger().warning(found + " and the built-in CustomTrees timber both run (" +
                        "timber.other-timber-plugins: run-both); both may react to the same chop. Pick one of them.");
            }
        }
    }

    /** Whether another timber plugin wins right now. */
    boolean paused() {
        return conflict != null && options.pauseForOtherTimber();
    }

    /** A plugin may appear after CustomTrees. */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // ticker is null before start(), and this plugin's own enable is ignored.
        if (ticker != null && event.getPlugin() != plugin.owner()) {
            checkConflicts();
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Same check when a plugin goes away, which may lift a pause. The plugin still reports
        // enabled during its own disable event, so the check runs a tick later.
        if (ticker != null && event.getPlugin() != plugin.owner()) {
            Bukkit.getScheduler().runTask(plugin.owner(), this::checkConflicts);
        }
    }

    /** One-line status with settings and counters. */
    String status() {
        TimberOptions o = options;
        return String.format(Locale.ROOT,
                "CustomTrees timber: enabled=%s, mode=%s, trigger=%s%s, paused-by=%s, "
                        + "felled=%d, blocks=%d, displays=%d, refused=%d, replanted=%d, running=%d, "
                        + "animated=%d/%d total, per-player-limit=%d, "
                        + "straight-over-cap=%d (player limit %d), chopping=%d, falling-per-player=%s",
                o.enabled(), o.mode().id(), o.trigger().id(),
                o.trigger() == TimberOptions.Trigger.PERCENT ? " " + o.trunkPercent() + "%" : "",
                paused() ? conflict : "none",
                felled, blocksRemoved, displaysSpawned, refused, replanted,
                fells.size() + scans.size(), limits.active(), o.maxFallingTrees(), o.playerFallLimit(),
                straightOverCap, straightOverPlayer, progress.size(),
                perPlayerLine(limits.perPlayer(), id -> {
                    Player online = Bukkit.getPlayer(id);
                    return online == null ? null : online.getName();
                })) + String.format(Locale.ROOT,
                ", straight-too-big=%d, last-refusal=%s, peak-timber-tick=%.2fms, "
                        + "snow-taken-off=%d, leftover-displays-removed=%d",
                straightTooBig, lastRefusal, cost.peakTickMs(), snowRemoved, leftoversRemoved)
                + (cost.newest() == null ? "" : ", last-fell: " + cost.newest().line());
    }

    /**
     * Renders the running falls per online player, sorted by name.
     */
    static String perPlayerLine(Map<UUID, Integer> counts, java.util.function.Function<UUID, String> onlineName) {
        // Case-insensitive order; equal names are summed.
        var named = new java.util.TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        counts.forEach((id, count) -> {
            String name = onlineName.apply(id);
            // Offline players and zero counts are left out.
            if (name != null && count > 0) {
                named.merge(name, count, Integer::sum);
            }
        });
        if (named.isEmpty()) {
            return "none";
        }
        StringBuilder line = new StringBuilder();
        named.forEach((name, count) -> line.append(line.isEmpty() ? "" : " ")
                .append(name).append('=').append(count));
        return line.toString();
    }

    // ---- trigger ----

    /** Routes block breaks to onBreak through the core's event stages. */
    void handleBlockEvents(Plugin owner, EventStages stages) {
        stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::onBreak);
    }

    public void onBreak(BlockBreakEvent event) {
        // our own protection checks fire TimberBreakEvent; they are skipped here.
        if (event instanceof TimberBreakEvent) {
            return;
        }
        TimberOptions o = options;
        if (!o.enabled() || paused()) {
            return;
        }
        Block block = event.getBlock();
        if (TimberBlocks.family(block.getType()) == null) {
            return;
        }
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR || !player.hasPermission(PERMISSION)) {
            return;
        }
        World world = block.getWorld();
        if (!o.worldAllowed(world.getName()) || !o.sneaking().allows(player.isSneaking())) {
            return;
        }
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (o.requireAxe() && !TimberBlocks.axe(tool.getType())) {
            return;
        }
        if (!personallyEnabled(player)) {
            return;
        }
        // one-time hint for new players, on their first chop.
        PersistentDataContainer data = player.getPersistentDataContainer();
        // Byte.valueOf on the left copes with a missing value.
        if (data != null && Byte.valueOf((byte) 1).equals(data.get(FIRST_CUT, PersistentDataType.BYTE))) {
            data.set(FIRST_CUT, PersistentDataType.BYTE, (byte) 0);
            singleLogHint(player);
        }
        // blocks covered by a master plan are left alone.
        if (plugin.masters() != null
                && plugin.masters().covers(world, block.getX(), block.getY(), block.getZ())) {
            return;
        }
        long position = TimberScanner.pack(block.getX(), block.getY(), block.getZ());
        // A block already inside a running fell is left to that fell.
        if (claims.claimed(world.getUID(), position)) {
            return;
        }
        if (!CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TIMBER,
                player, block.getLocation())) {
            return;
        }
        // the axe is marked only now that the chop passed all the gates.
        identifyAxe(player, tool);
        long now = System.currentTimeMillis();
        if (o.trigger() == TimberOptions.Trigger.PERCENT) {
            // A cut is already in progress for this block: the chop counts towards it and no new
            // scan starts.
            ChopProgress.Cut cut = progress.find(world.getUID(), position, now);
            if (cut != null) {
                progress.chop(cut, position, now, o.percentMemorySeconds() * 1000L);
                plugin.actionBar(player, "timber.progress",
                        "chopped", cut.chopped(), "required", cut.required);
                if (cut.ready()) {
                    fell(player, tool.clone(), world, cut.plan);
                }
                return;
            }
        }
        // The first scan looks at most 12 blocks around, or less when max-radius is smaller.
        scans.add(new Scan(player, world, block, tool.clone(), o.trigger(),
                Math.min(SMALL_RADIUS, o.maxRadius())));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        refusalTimes.remove(id);
        // scans still collecting snapshots are dropped; async ones come back and are refused.
        Iterator<Scan> it = scans.iterator();
        while (it.hasNext()) {
            Scan scan = it.next();
            // Async scans stay; their reply finds the player offline and is refused.
            if (scan.playerId.equals(id) && !scan.async) {
                it.remove();
            }
        }
        // running fells of the player end at once.
        for (Fell fell : new ArrayList<>(fells)) {
            if (fell.playerId.equals(id)) {
                endBroken(fell);
            }
        }
    }

    // ---- scan ----

    /**
     * One started chop: snapshot collection on the main thread,
     * scan on an async thread, and one retry with the full radius
     * when the tree reached outside the first view.
     */
    private final class Scan {
        final Player player;
        final UUID playerId;
        final World world;
        final int ox;
        final int oy;
        final int oz;
        /** Origin block as it was before the break. */
        final TimberScanner.Cell origin;
        final ItemStack tool;
        final TimberOptions.Trigger trigger;
        int radius;

        /** Packed key (cx, cz) to snapshot of this chunk column. */
        final Map<Long, ChunkSnapshot> snapshots = new HashMap<>();
        /** Packed chunk key to guard-marked positions in that chunk. */
        final Map<Long, Set<Integer>> marks = new HashMap<>();
        /** Chunk columns still waiting for a snapshot. */
        final List<long[]> pending = new ArrayList<>();
        /** Scan is sent to the async thread. */
        boolean async;
        /** Main-thread time spent on this scan. */
        long mainNanos;
        long mainPeakNanos;
        int mainTicks;

        Scan(Player player, World world, Block block, ItemStack tool,
             TimberOptions.Trigger trigger, int radius) {
            this.player = player;
            this.playerId = player.getUniqueId();
            this.world = world;
            this.ox = block.getX();
            this.oy = block.getY();
            this.oz = block.getZ();
            this.origin = TimberFeature.cell(block.getBlockData(), false);
            this.tool = tool;
            this.trigger = trigger;
            plan(radius);
        }

        /** Queues every chunk column around the origin that has no snapshot yet. */
        void plan(int newRadius) {
            this.radius = newRadius;
            int reach = radius + CROWN_MARGIN;
            // Arithmetic shift floors, so negative block coordinates map to the right chunk.
            // Example: radius 12 plus margin 8 gives a reach of 20, and with ox 5 the columns run
            // from -15 >> 4 = -1 to 25 >> 4 = 1, three columns per axis.
            for (int cx = (ox - reach) >> 4; cx <= (ox + reach) >> 4; cx++) {
                for (int cz = (oz - reach) >> 4; cz <= (oz + reach) >> 4; cz++) {
                    // Columns already collected stay, so the full-radius retry only queues the
                    // outer ring.
                    if (!snapshots.containsKey(chunkKey(cx, cz))) {
                        pending.add(new long[]{cx, cz});
                    }
                }
            }
        }
    }

    /** Visual identity of a block for grouping displays: leaves by material, oriented blocks with their axis. */
    static String look(BlockData data) {
        // Leaves group by material alone, so distance and persistence do not split them.
        if (data instanceof Leaves) {
            return data.getMaterial().name();
        }
        if (data instanceof Orientable o) {
            return data.getMaterial().name() + "|" + o.getAxis();
        }
        return data.getAsString();
    }

    static long chunkKey(int cx, int cz) {
        // The column x goes to the high 32 bits and z is masked to the low 32, so a negative z
        // cannot sign-extend over x. For example, cx 1 and cz -1 give 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Flat snapshot of one block state, as the pure scanner sees it. */
    static TimberScanner.Cell cell(BlockData data, boolean marked) {
        Material type = data.getMaterial();
        Axis axis = data instanceof Orientable o ? o.getAxis() : null;
        if (data instanceof Leaves leaves) {
            return new TimberScanner.Cell(type, axis,
                    leaves.isPersistent(), leaves.getDistance(), marked);
        }
        boolean hanging = data instanceof Hangable hangable && hangable.isHanging();
        // Non-leaves get 7, the largest leaf distance.
        return new TimberScanner.Cell(type, axis, false, 7, marked, hanging);
    }

    /** Material left on a cut spot: water for waterlogged blocks, air otherwise. */
    static Material leftBehind(BlockData data) {
        return data instanceof Waterlogged wet && wet.isWaterlogged()
                ? Material.WATER : Material.AIR;
    }

    /**
     * Presents chunk snapshots as a world to the async scanner,
     * so live block changes cannot alter a scan midway.
     */
    private static final class SnapshotView implements TimberScanner.View {
        private final Map<Long, ChunkSnapshot> chunks;
        private final Map<Long, Set<Integer>> marks;
        private final long origin;
        private final TimberScanner.Cell originCell;
        private final int minY;
        private final int maxY;

        SnapshotView(Map<Long, ChunkSnapshot> chunks, Map<Long, Set<Integer>> marks, long origin, TimberScanner.Cell originCell,
                     int minY, int maxY) {
            this.chunks = chunks;
            this.marks = marks;
            this.origin = origin;
            this.originCell = originCell;
            this.minY = minY;
            this.maxY = maxY;
        }

        @Override
        public TimberScanner.Cell at(int x, int y, int z) {
            // The world's max height is exclusive, so a y equal to it is already outside.
            if (y < minY || y >= maxY) {
                // outside the world height reads as void air.
                return TimberScanner.Cell.of(Material.VOID_AIR);
            }
            if (TimberScanner.pack(x, y, z) == origin) {
                // the broken origin reads as it was before the break.
                return originCell;
            }
            long key = chunkKey(x >> 4, z >> 4);
            ChunkSnapshot snapshot = chunks.get(key);
            // A column without a snapshot, because it was unloaded or lies beyond the collected
            // reach, answers null instead of a guessed block.
            if (snapshot == null) {
                return null;
            }
            Set<Integer> marked = marks.get(key);
            // The mask gives the local 0..15 coordinate for negative positions too: x -1 lies in
            // chunk -1 at local 15.
            return cell(snapshot.getBlockData(x & 0xF, y, z & 0xF),
                    marked != null && marked.contains(TreeFireGuard.pack(x, y, z)));
        }
    }

    /** Cost lines of recent fells. */
    List<String> costLines() {
        return cost.lines();
    }

    /** Wall-clock deadline for the current tick's work. */
    private long deadline = Long.MAX_VALUE;

    /** Whether the current tick's time budget is spent. */
    private boolean overTime() {
        return System.nanoTime() > deadline;
    }

    private void tick() {
        // Idle axe marks are cleared once every 20 ticks.
        if (++markerTicks == 20) {
            markerTicks = 0;
            clearIdleAxeMarks();
        }
        long tickStart = System.nanoTime();
        // Example: a 2 ms budget puts the deadline 2,000,000 ns after the tick start.
        this.deadline = tickStart + options.tickBudgetMillis() * 1_000_000L;
        try {
            // snapshot collection, one budget shared by all scans.
            int snapshotBudget = SNAPSHOTS_PER_TICK;
            for (Scan scan : new ArrayList<>(scans)) {
                if (scan.async) {
                    continue;
                }
                if (!scan.player.isOnline()) {
                    scans.remove(scan);
                    continue;
                }
                long scanStart = System.nanoTime();
                // The first snapshot of a tick is taken even past the deadline, so collection
                // advances by at least one chunk per tick. After that, the shared budget of 16 and
                // the deadline both stop it.
                while (!scan.pending.isEmpty() && snapshotBudget > 0
                        && (snapshotBudget == SNAPSHOTS_PER_TICK || !overTime())) {
                    long[] chunk = scan.pending.removeLast();
                    int cx = (int) chunk[0];
                    int cz = (int) chunk[1];
                    if (!scan.world.isChunkLoaded(cx, cz)) {
                        // unloaded chunks are skipped, not loaded.
                        continue;
                    }
                    Chunk loaded = scan.world.getChunkAt(cx, cz);
                    long key = chunkKey(cx, cz);
                    // Only block data is read, so heightmap and biome data are left out of the
                    // snapshot.
                    scan.snapshots.put(key, loaded.getChunkSnapshot(false, false, false));
                    // guard marks are read here on the main thread and handed to the scan.
                    Set<Integer> marked = new java.util.HashSet<>();
                    if (plugin.fireGuard() != null) {
                        marked.addAll(plugin.fireGuard().markedPositions(loaded));
                    }
                    // glowstone tracked by its guard counts as marked too.
                    GlowstoneGuard glow = plugin.glowstoneGuard();
                    if (glow != null) {
                        marked.addAll(glow.trackedPositions(loaded));
                    }
                    if (!marked.isEmpty()) {
                        scan.marks.put(key, marked);
                    }
                    snapshotBudget--;
                }
                long scanSpent = System.nanoTime() - scanStart;
                scan.mainNanos += scanSpent;
                scan.mainPeakNanos = Math.max(scan.mainPeakNanos, scanSpent);
                scan.mainTicks++;
                // This is also reached when every queued column was unloaded; the scan then runs
                // on whatever was collected.
                if (scan.pending.isEmpty()) {
                    launch(scan);
                }
            }

            // felling and animation; leftover budgets carry over to the next fell.
            int checks = options.checksPerTick();
            int blocks = options.blocksPerTick();
            int shown = options.displaysPerTick();
            for (Fell fell : new ArrayList<>(fells)) {
                // One array per fell: step() spends from it, and what is left becomes the next
                // fell's budget. Index 0 holds checks, 1 blocks and 2 displays.
                int[] budgets = {checks, blocks, shown};
                Phase before = fell.phase;
                fell.tickUpdates = 0;
                fell.landing = 0L;
                long start = System.nanoTime();
                try {
                    // one broken fell must not stop every other fell.
                    fell.step(budgets);
                } catch (RuntimeException failure) {
                    DebugMessages.high("[CustomTrees/Timber] Fell failed, finishing it at once: " + failure);
                    endBroken(fell);
                    continue;
                }
                long spent = System.nanoTime() - start - fell.landing;
                if (before == Phase.ANIMATE) {
                    fell.stats.anim(spent, fell.tickUpdates);
                } else if (before != Phase.DONE) {
                    fell.stats.chop(before.ordinal(), spent);
                }
                checks = budgets[0];
                blocks = budgets[1];
                shown = budgets[2];
            }
        } catch (RuntimeException failure) {
            // a throwing tick body would cancel the repeating task and freeze every fell and scan.
            DebugMessages.high("[CustomTrees/Timber] Tick failed: " + failure);
        }
        // idle ticks are not counted.
        if (!fells.isEmpty() || !scans.isEmpty()) {
            cost.tick(System.nanoTime() - tickStart);
        }
    }

    /**
     * Runs the scan on an async thread over the collected
     * snapshots, plus the CoreProtect history lookup when asked
     * for; the result comes back to the main thread.
     */
    private void launch(Scan scan) {
        // Set before scheduling, so tick() stops collecting for this scan and onQuit no longer
        // drops it, and the reply always finds it.
        scan.async = true;
        TimberOptions o = options;
        TimberScanner.Limits scanLimits = new TimberScanner.Limits(
                o.maxBlocks(), scan.radius, o.maxHeight(),
                o.minLeaves(), o.naturalGround(), o.maxRadius());
        // Frozen copies, because a retry later refills the scan's own maps while this thread may
        // still be reading.
        SnapshotView view = new SnapshotView(Map.copyOf(scan.snapshots), Map.copyOf(scan.marks),
                TimberScanner.pack(scan.ox, scan.oy, scan.oz), scan.origin,
                scan.world.getMinHeight(), scan.world.getMaxHeight());
        boolean lookup = o.coreProtectCheck() || o.onlyGeneratedTrees();
        Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), () -> {
            TimberGuards.History history = TimberGuards.History.UNKNOWN;
            TimberScanner.Result result;
            try {
                result = TimberScanner.scan(view, scan.ox, scan.oy, scan.oz, scan.trigger, scanLimits);
                if (result.tree() && lookup && coreProtect.available()) {
                    // history of a sample of the cut slice and the logs.
                    List<Long> sample = new ArrayList<>(result.slice());
                    sample.addAll(TimberMath.sample(result.logs(), 24));
                    history = coreProtect.history(scan.world, TimberMath.sample(sample, 48));
                }
            } catch (RuntimeException failure) {
                // a failing scan still answers, as a refusal.
                DebugMessages.high("[CustomTrees/Timber] Tree scan failed: " + failure);
                result = TimberScanner.Result.rejected(TimberScanner.Verdict.NOT_A_LOG);
            }
            final TimberScanner.Result done = result;
            final TimberGuards.History known = history;
            // A disabled plugin cannot schedule tasks, so the reply is dropped.
            if (!plugin.isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(plugin.owner(), () -> scanned(scan, done, known));
        });
    }

    /** Scan reply on the main thread: widens the view or fells the tree. */
    private void scanned(Scan scan, TimberScanner.Result result, TimberGuards.History history) {
        TimberOptions o = options;
        // After the retry the radius equals max-radius, so a second OUTSIDE_VIEW falls through to
        // the refusal below. There is at most one retry per scan.
        if (result.verdict() == TimberScanner.Verdict.OUTSIDE_VIEW && scan.radius < o.maxRadius()) {
            // the tree reached beyond the snapshots: collect the full radius and scan again.
            scan.async = false;
            scan.plan(o.maxRadius());
            return;
        }
        scans.remove(scan);
        Player player = scan.player;
        if (result.tree() && player.isOnline()
                && TimberGuards.originAccepted(result.markedBlocks(), history,
                        o.coreProtectCheck(), o.onlyGeneratedTrees())) {
            // A null mode means timber does not run for this player at this size.
            if (decide(player, result.size()) == null) {
                return;
            }
            // another fell may have claimed parts of the tree meanwhile.
            if (claims.anyClaimed(scan.world.getUID(), result.logs())) {
                return;
            }
            long origin = TimberScanner.pack(scan.ox, scan.oy, scan.oz);
            // With the percent trigger, the first scan only starts the progress; the fell waits
            // until enough of the trunk is cut.
            if (scan.trigger == TimberOptions.Trigger.PERCENT) {
                ChopProgress.Cut cut = progress.start(scan.world.getUID(), result, origin,
                        o.trunkPercent(), System.currentTimeMillis(), o.percentMemorySeconds() * 1000L);
                plugin.actionBar(player, "timber.progress",
                        "chopped", cut.chopped(), "required", cut.required);
                if (!cut.ready()) {
                    return;
                }
            }
            Fell started = fell(player, scan.tool, scan.world, result);
            if (started != null) {
                // the scan's main-thread cost is counted with the fell.
                started.stats.scan(scan.mainNanos, scan.mainPeakNanos, scan.mainTicks);
            }
            return;
        }
        refused++;
        // The reason is the scan verdict when no tree was found, OFFLINE for a player gone, and
        // ORIGIN when the origin check refused.
        lastRefusal = !result.tree() ? result.verdict().name()
                : !player.isOnline() ? "OFFLINE" : "ORIGIN";
        if (player.isOnline() && (result.verdict() == TimberScanner.Verdict.TOO_LARGE
                || result.verdict() == TimberScanner.Verdict.OUTSIDE_VIEW)) {
            plugin.actionBar(player, "timber.too-large");
        } else if (player.isOnline()
                && (result.verdict() == TimberScanner.Verdict.FOREIGN_BLOCK
                || result.verdict() == TimberScanner.Verdict.NOT_GROUNDED)
                && System.currentTimeMillis() >= refusalTimes.getOrDefault(player.getUniqueId(), 0L)) {
            // one hint per player per five seconds.
            refusalTimes.put(player.getUniqueId(), System.currentTimeMillis() + 5_000L);
            plugin.actionBar(player,
                    result.verdict() == TimberScanner.Verdict.FOREIGN_BLOCK
                            ? "timber.built" : "timber.soil");
        }
    }

    // ---- felling ----

    /** Fell phase, advanced once per tick under the budgets. */
    private enum Phase { CHECK, SPAWN, REMOVE, ANIMATE, DONE }

    /**
     * One block that passed protections.
     *
     * @param pos                absolute position
     * @param data               captured block state
     * @param part               0 log, 1 crown, 2 attachment
     * @param drops              protection said this block drops
     * @param logToCoreProtect   log the removal to CoreProtect; set for crown blocks approved
     *                           by a cell decision without their own break event
     */
    private record Approved(long pos, BlockData data, int part, boolean drops,
                            boolean logToCoreProtect) {}

    /**
     * Fall geometry planned off the main thread. It reads only a
     * frozen copy of the approved blocks plus plain numbers; the
     * result is plain data handed to planned().
     *
     * @param frames keyframes (tick offsets from animation start)
     * @param pieces batched block display model, local coordinates
     * @param removal indices into the approved list in removal
     *                order; the blocks covered by a piece are
     *                removed right after that piece is spawned
     * @param pieceEnd cumulative removal counts per piece
     */
    private record FallPlan(int[] frames, List<TimberMath.Piece> pieces,
                            int[] removal, int[] pieceEnd) {
        static FallPlan make(List<Approved> approved, int total, double finalAngle,
                             double radius, double pivotX, double pivotY, double pivotZ, int budget) {
            int[] frames = TimberMath.keyframes(total, finalAngle, 2.0,
                    TimberMath.maxSegmentDegrees(radius, 0.3));
            int bx = (int) Math.floor(pivotX);
            int bz = (int) Math.floor(pivotZ);
            List<int[]> blocks = new ArrayList<>(approved.size());
            // one look index per distinct appearance, numbered in order of first sighting.
            var looks = new HashMap<String, Integer>();
            for (Approved a : approved) {
                // Positions are relative to the floored pivot column and the integer pivot height,
                // the same base spawnPiece adds back.
                blocks.add(new int[]{TimberScanner.x(a.pos()) - bx, TimberScanner.y(a.pos()) - (int) pivotY,
                        TimberScanner.z(a.pos()) - bz, a.part(),
                        looks.computeIfAbsent(look(a.data()), key -> looks.size())});
            }
            List<TimberMath.Piece> pieces = TimberMath.pieces(blocks, budget);
            // removal order follows the pieces: each piece's blocks are removed when it spawns.
            boolean[] covered = new boolean[approved.size()];
            int[] removal = new int[approved.size()];
            int[] pieceEnd = new int[pieces.size()];
            int n = 0;
            for (int k = 0; k < pieces.size(); k++) {
                for (int i : pieces.get(k).covers()) {
                    if (!covered[i]) {
                        covered[i] = true;
                        removal[n++] = i;
                    }
                }
                pieceEnd[k] = n;
            }
            // every approved block is removed, even if no piece covers it.
            for (int i = 0; i < covered.length; i++) {
                if (!covered[i]) {
                    removal[n++] = i;
                }
            }
            return new FallPlan(frames, pieces, removal, pieceEnd);
        }
    }

    /** Mode decision from config, permission and the personal settings. */
    private TimberOptions.Mode decide(Player player, TimberOptions.SizeClass size) {
        return options.decide(player.hasPermission(PERMISSION), personallyEnabled(player),
                personalMode(player), size);
    }

    /**
     * Starts a fell that drops the tree (DROP) or lets it fall
     * (FALL). Returns the running fell, or null when nothing was
     * started.
     */
    private Fell fell(Player player, ItemStack tool, World world, TimberScanner.Result plan) {
        TimberOptions o = options;
        TimberOptions.Mode mode = decide(player, plan.size());
        if (mode == null) {
            return null;
        }
        // another fell may have claimed the logs meanwhile.
        UUID worldId = world.getUID();
        if (claims.anyClaimed(worldId, plan.logs())) {
            return null;
        }
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        // One log fewer than the plan holds, never below zero; the chopped log itself already went
        // through the player's own break.
        int damage = creative ? 0
                : TimberDrops.damage(Math.max(0, plan.logs().size() - 1), o.durabilityPerLog());
        // a marked axe that is no longer in the inventory cannot pay for the fell.
        int startingAxeSlot = axeSlot(player, axeId(tool));
        // Only a marked axe can be found again at landing. With its mark gone from the inventory
        // there is nothing to wear, so the fell does not start.
        if (damage > 0 && axeId(tool) != null && startingAxeSlot < 0) {
            return null;
        }
        // tool preservation: a tree that would break the tool is refused before any block goes.
        if (o.spareTool() && damage > 0 && !toolSurvives(
                // a marked axe is checked as it sits in the inventory now, not as the clone.
                startingAxeSlot < 0 ? tool : player.getInventory().getItem(startingAxeSlot), damage)) {
            plugin.actionBar(player, "timber.tool-spared");
            return null;
        }
        // trees over max-fall-blocks drop instead of falling.
        if (mode == TimberOptions.Mode.FALL && o.maxFallBlocks() > 0
                && plan.blocks() > o.maxFallBlocks()) {
            mode = TimberOptions.Mode.DROP;
            straightTooBig++;
            plugin.actionBar(player, "timber.too-big-to-fall");
        }
        // reserve display units against the global and per-player caps; over a cap the tree drops.
        int units = TimberMath.fallUnits(plan.blocks(), o.maxDisplays());
        TimberGuards.Slot admitted = limits.admit(mode, worldId, player.getUniqueId(),
                fallLimit(player, o), o, units);
        boolean slot = admitted == TimberGuards.Slot.GRANTED;
        // A null answer admits the fell without holding a slot. slot then stays false, and
        // releaseSlots frees no units for it.
        if (admitted != null && !slot) {
            mode = TimberOptions.Mode.DROP;
            straightOverCap++;
            // the hint names the cap that was hit.
            if (admitted == TimberGuards.Slot.PLAYER_FULL) {
                straightOverPlayer++;
            }
            plugin.actionBar(player, admitted == TimberGuards.Slot.PLAYER_FULL
                    ? "timber.busy-player" : "timber.busy");
        }
        Fell fell = new Fell(player, tool, world, plan,
                claims.free(worldId, plan.crown()), claims.free(worldId, plan.attachments()),
                mode, slot, creative, o);
        // Set before the fell runs, so releaseSlots hands back exactly the units reserved here.
        fell.units = units;
        // claim every block of the fell at once, trunk first.
        claims.claim(fell, worldId, fell.order);
        fells.add(fell);
        return fell;
    }

    /** Falling-tree cap for this player. */
    static int fallLimit(Player player, TimberOptions o) {
        return o.playerFallLimit();
    }

    /**
     * Whether the tool survives the given damage, counting
     * Unbreaking and unbreakable items; items without durability
     * always survive.
     */
    private static boolean toolSurvives(ItemStack tool, int damage) {
        ItemMeta meta = tool.getItemMeta();
        if (meta instanceof Damageable damageable) {
            // the item's own max damage wins over the material default.
            int max = damageable.hasMaxDamage() ? damageable.getMaxDamage()
                    : tool.getType().getMaxDurability();
            return TimberDrops.toolSurvives(max, damageable.getDamage() + 1, damage,
                    tool.getEnchantmentLevel(Enchantment.UNBREAKING), meta.isUnbreakable());
        }
        return true;
    }

    /** One running fell. */
    private final class Fell {
        final Player player;
        final UUID playerId;
        final String playerName;

        final ItemStack tool;
        final World world;
        final TimberScanner.Result plan;
        final TimberOptions.Mode mode;
        final boolean slot;
        final boolean creative;
        final TimberOptions o;
        /** Still free crown and attachment blocks, as claimed. */
        final List<Long> crown;
        final List<Long> attachments;
        /** Every block this fell may touch, trunk first. */
        final List<Long> order = new ArrayList<>();

        /** Regions that intersect the blocks, looked up once. */
        final List<Region> regions;
        final Map<Long, Boolean> cellDecision = new HashMap<>();
        final boolean batched;
        final List<Approved> approved = new ArrayList<>();
        /** Removed blocks not yet unmarked at the fire guard. */
        final List<Block> unmark = new ArrayList<>();
        /** Drops keyed by drop cell (or a single key when falling). */
        final Map<Long, List<ItemStack>> drops = new HashMap<>();
        final Map<BlockData, Collection<ItemStack>> logDrops = new HashMap<>();
        final int leafEvery;

        Phase phase = Phase.CHECK;
        int index;
        int leafIndex;

        int logsRemoved;

        // animation state
        final List<BlockDisplay> displays = new ArrayList<>();
        /** Display offsets relative to the pivot, plus scale. */
        final List<float[]> offsets = new ArrayList<>();
        double pivotX;
        double pivotY;
        double pivotZ;
        double finalAngle;
        double[] axis;
        int fallTick;
        int fallTotal;
        /** Landing points of the fallen tree, for particles and drops. */
        List<double[]> impact = List.of();
        /** Cost and output of this fell. */
        final TimberCost.Fell stats = new TimberCost.Fell();
        /** Display entity updates sent in the current tick. */
        int tickUpdates;
        /** Landing time inside the current tick, which is not animation cost. */
        long landing;

        /** Units this fell occupies in the fall caps. */
        int units = 1;

        // batched display model that spawns piece by piece while the covered blocks are removed.
        List<TimberMath.Piece> pieces = List.of();
        /** Approved indices in the order they are removed. */
        int[] removal = new int[0];
        /** Cumulative removal counts per piece. */
        int[] pieceEnd = new int[0];
        int pieceCursor;
        int removeCursor;
        int removeUntil;

        // keyframes of the fall animation.
        int[] frames = {0, 1};
        int frame;
        Location anchor;
        float viewRange = 1.0f;
        /** With a view distance set, only these players see the displays. */
        List<Player> viewers = List.of();
        /** A fall plan is being computed off the main thread. */
        boolean planning;

        /** Snow layers cleared by this fell. */
        int snowCleared;

        Fell(Player player, ItemStack tool, World world, TimberScanner.Result plan,
             List<Long> crown, List<Long> attachments,
             TimberOptions.Mode mode, boolean slot, boolean creative, TimberOptions o) {
            this.player = player;
            this.playerId = player.getUniqueId();
            this.playerName = player.getName();
            this.tool = tool;
            this.world = world;
            this.plan = plan;
            this.crown = crown;
            this.attachments = attachments;
            this.mode = mode;
            this.slot = slot;
            this.creative = creative;
            this.o = o;
            order.addAll(plan.logs());
            order.addAll(crown);
            order.addAll(attachments);
            // Above 4096 crown blocks, one break event decides all crown blocks of its 4x4x4 cell.
            this.batched = crown.size() > PER_BLOCK_CHECK_LIMIT;
            // Example: a crown of 1500 gives ceil(1500 / 600) = 3, so every third leaf is looked
            // up and its drops tripled. Up to 600 leaves, every leaf is looked up.
            this.leafEvery = Math.max(1, (int) Math.ceil(crown.size()
                    / (double) LEAF_DROP_SAMPLE));
            // Bounding box of all blocks, for the single region lookup below. An empty order would
            // leave min above max, which the isEmpty test avoids.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (long p : order) {
                minX = Math.min(minX, TimberScanner.x(p));
                maxX = Math.max(maxX, TimberScanner.x(p));
                minZ = Math.min(minZ, TimberScanner.z(p));
                maxZ = Math.max(maxZ, TimberScanner.z(p));
            }
            // a failing region lookup must not stop the fell.
            List<Region> found;
            try {
                found = order.isEmpty() ? List.of()
                        : plugin.core().area().regions().intersecting(
                        world.getUID(), minX, minZ, maxX, maxZ);
            } catch (RuntimeException failure) {
                found = List.of();
            }
            this.regions = found;
            this.pivotX = plan.pivotX();
            this.pivotY = plan.cutY();
            this.pivotZ = plan.pivotZ();
        }

        /** Part of an order index: 0 trunk, 1 crown, 2 attachment. */
        int part(int i) {
            int logs = plan.logs().size();
            int leaves = crown.size();
            // This holds because order lists logs, then crown, then attachments. With 10 logs and
            // 50 crown blocks, index 9 is trunk, 10 is crown and 60 is attachment.
            return i < logs ? 0
                    : i < logs + leaves ? 1 : 2;
        }

        /** Whether the block still fits its part; it may have changed since the scan. */
        boolean matches(int part, Material type) {
            return switch (part) {
                case 0 -> TimberBlocks.trunk(plan.family(), type);
                case 1 -> TimberBlocks.leaves(type) || TimberBlocks.cap(type);
                default -> TimberBlocks.attachment(type) || type == Material.GLOWSTONE
                        || TimberBlocks.rootOf(type, plan.family())
                        || type == org.bukkit.Material.MANGROVE_PROPAGULE
                        || TimberBlocks.carpet(type);
            };
        }

        /** Whether regions of the protected kinds deny this block. */
        boolean regionDenied(int x, int y, int z) {
            if (regions.isEmpty()) {
                return false;
            }
            List<Region> containing = new ArrayList<>(2);
            for (Region region : regions) {
                if (region.shape().contains(world.getUID(), x, y, z)) {
                    containing.add(region);
                }
            }
            return TimberGuards.regionDenies(containing, o.protectedRegionKinds());
        }

        void step(int[] budgets) {
            switch (phase) {
                case CHECK -> check(budgets);
                // while the plan is computed off-thread the spawn phase waits.
                case SPAWN -> { if (!planning && budgets[2] > 0) spawn(); }
                case REMOVE -> remove(budgets);
                case ANIMATE -> animate();
                case DONE -> { }
            }
        }

        /**
         * Checks regions and protections batch by batch; a denied
         * log stops the whole fell.
         */
        void check(int[] budgets) {
            if (!player.isOnline()) {
                abort();
                return;
            }
            // skipped blocks cost no event; visits bound the loop besides the check budget.
            int visits = budgets[0] * 4;
            int work = 0;
            while (index < order.size() && budgets[0] > 0 && visits-- > 0) {
                work++;
                // The clock is read only every sixteenth visit.
                if ((work & 15) == 0 && overTime()) {
                    break;
                }
                int i = index++;
                long p = order.get(i);
                int part = part(i);
                int x = TimberScanner.x(p);
                int y = TimberScanner.y(p);
                int z = TimberScanner.z(p);
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                Block block = world.getBlockAt(x, y, z);
                if (!matches(part, block.getType())) {
                    continue;
                }
                if (regionDenied(x, y, z)) {
                    // a denied log stops everything, a denied other block is only skipped.
                    if (part == 0) {
                        plugin.actionBar(player, "timber.protected");
                        abort();
                        return;
                    }
                    continue;
                }
                // big crowns: one event decides a 4x4x4 cell of crown blocks.
                long cell = TimberScanner.pack(x >> 2, y >> 2, z >> 2);
                Boolean decided = batched && part == 1
                        ? cellDecision.get(cell) : null;
                if (decided != null) {
                    if (decided) {
                        // Blocks decided by their cell had no break event of their own, so they
                        // are approved as dropping and marked for CoreProtect logging.
                        approved.add(new Approved(p, block.getBlockData(), part, true, true));
                    }
                    continue;
                }
                // Only a fired event spends the check budget.
                budgets[0]--;
                BlockData data = block.getBlockData();
                TimberBreakEvent event = new TimberBreakEvent(block, player);
                Bukkit.getPluginManager().callEvent(event);
                // A listener may have changed the block, so an approval also needs the same
                // material after the event.
                boolean allowed = !event.isCancelled() && block.getType() == data.getMaterial();
                if (batched && part == 1) {
                    cellDecision.put(cell, allowed);
                }
                if (!allowed) {
                    // a protected log stops the fell, other blocks are skipped.
                    if (part == 0) {
                        plugin.actionBar(player, "timber.protected");
                        abort();
                        return;
                    }
                    continue;
                }
                approved.add(new Approved(p, data, part, event.isDropItems(), false));
            }
            if (index < order.size()) {
                return;
            }
            // Without an approved log there is nothing to fell. The abort leaves every block
            // standing, since none was removed yet.
            if (approved.stream().noneMatch(a -> a.part() == 0)) {
                abort();
                return;
            }
            // the claim shrinks to the approved blocks.
            List<Long> kept = new ArrayList<>(approved.size());
            for (Approved a : approved) {
                kept.add(a.pos());
            }
            claims.shrink(this, world.getUID(), kept);
            // index is reused as the removal cursor in DROP mode.
            index = 0;
            if (mode == TimberOptions.Mode.DROP) {
                // DROP removes from the lowest layer upwards. The sort is stable, so the check
                // order holds within a layer.
                approved.sort((a, b) -> Integer.compare(TimberScanner.y(a.pos()), TimberScanner.y(b.pos())));
                phase = Phase.REMOVE;
            } else {
                phase = Phase.SPAWN;
            }
        }

        /**
         * Works out the fall direction, stop angle and landing
         * points on the main thread, then computes the display
         * model off-thread and hands it to planned().
         */
        void spawn() {
            TimberMath.Blocked blocked = blockedCheck();
            // With the player offline, the position falls back to the pivot and the yaw to 0.
            double[] direction = TimberMath.fallDirection(
                    player.isOnline() ? player.getLocation().getX() : pivotX,
                    player.isOnline() ? player.getLocation().getZ() : pivotZ,
                    player.isOnline() ? player.getLocation().getYaw() : 0.0f,
                    pivotX, pivotZ);
            this.axis = TimberMath.axis(direction);
            List<double[]> points = new ArrayList<>();
            for (Approved a : TimberMath.sample(approved, OBSTACLE_SAMPLE)) {
                points.add(new double[]{TimberScanner.x(a.pos()) + 0.5 - pivotX,
                        TimberScanner.y(a.pos()) + 0.5 - pivotY,
                        TimberScanner.z(a.pos()) + 0.5 - pivotZ});
            }
            this.finalAngle = TimberMath.stopAngle(points, new double[]{pivotX, pivotY, pivotZ},
                    axis, 90.0, 5.0, blocked);
            // the fall duration follows the tree height and the stop angle.
            int top = 0;
            for (Approved a : approved) {
                // Height above the cut, counting the top block itself: a top block 9 above the
                // pivot gives 10.
                top = Math.max(top, TimberScanner.y(a.pos()) - (int) pivotY + 1);
            }
            this.fallTotal = TimberMath.fallTicks(finalAngle, TimberMath.fullFallTicks(o.fallTicks(), top));
            // landing points: the sampled blocks rotated to the stop angle.
            List<double[]> landing = new ArrayList<>();
            double radians = Math.toRadians(finalAngle);
            for (double[] point : TimberMath.sample(points, 64)) {
                double[] moved = TimberMath.rotate(point, axis, radians);
                landing.add(new double[]{pivotX + moved[0], pivotY + moved[1] + 0.5, pivotZ + moved[2]});
            }
            this.impact = landing;
            // model radius around the pivot, for the keyframe segment size.
            double radius = 1.0;
            for (double[] point : points) {
                // The radius is the farthest sampled block centre plus one, and at least 1.
                radius = Math.max(radius, Math.sqrt(point[0] * point[0] + point[1] * point[1]
                        + point[2] * point[2]) + 1.0);
            }
            planning = true;
            // Everything the worker needs is copied into locals, so it reads no field of the
            // running fell.
            List<Approved> fixed = List.copyOf(approved);
            int total = fallTotal;
            int budget = o.maxDisplays();
            double angle = finalAngle;
            double reach = radius;
            double px = pivotX;
            double py = pivotY;
            double pz = pivotZ;
            Runnable work = () -> {
                long start = System.nanoTime();
                FallPlan made;
                try {
                    made = FallPlan.make(fixed, total, angle, reach, px, py, pz, budget);
                } catch (RuntimeException failure) {
                    // a failed plan still comes back, so the fell ends instead of waiting forever.
                    DebugMessages.high("[CustomTrees/Timber] Fall plan failed: " + failure);
                    made = null;
                }
                final FallPlan done = made;
                long spent = System.nanoTime() - start;
                if (!plugin.isEnabled()) {
                    return;
                }
                Bukkit.getScheduler().runTask(plugin.owner(), () -> planned(done, spent));
            };
            try {
                Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), work);
            } catch (RuntimeException | LinkageError noScheduler) {
                work.run();
            }
        }

        /**
         * Main-thread entry for an off-thread built plan; its main
         * thread time is counted as spawn cost. A fell that already
         * ended is not reopened.
         */
        void planned(FallPlan made, long workerNanos) {
            long mainStart = System.nanoTime();
            try {
                take(made, workerNanos);
            } finally {
                // A fell that ended meanwhile adds no spawn cost.
                if (phase != Phase.DONE) {
                    stats.chop(Phase.SPAWN.ordinal(), System.nanoTime() - mainStart);
                }
            }
        }

        private void take(FallPlan made, long workerNanos) {
            planning = false;
            // the fell may have ended in the meantime (disconnect, server stop): no reopening.
            if (phase != Phase.SPAWN || !fells.contains(this)) {
                return;
            }
            if (made == null) { // plan error: end the fell instead of leaving it waiting
                abort();
                return;
            }
            stats.workerNanos = workerNanos;
            frames = made.frames();
            frame = 0;
            pieces = made.pieces();
            removal = made.removal();
            pieceEnd = made.pieceEnd();
            removeUntil = 0;
            removeCursor = 0;
            pieceCursor = 0;
            // displays sit at the pivot and move only through their transformations.
            this.anchor = new Location(world, pivotX, pivotY, pivotZ);
            // the view range grows with the tree size, between 1 and 4.
            this.viewRange = (float) Math.clamp(plan.blocks() / 400.0, 1.0, 4.0);
            // with a view distance set, only nearby players get to see the displays.
            this.viewers = o.viewDistance() > 0 ? nearby(anchor, o.viewDistance()) : List.of();
            stats.blocks = approved.size();
            stats.viewers = o.viewDistance() > 0 ? viewers.size() : viewers(anchor);
            world.playSound(anchor, Sound.ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR, 0.8f, 0.5f);
            phase = Phase.REMOVE;
        }

        /** Spawns the display of one piece. */
        void spawnPiece(TimberMath.Piece piece, int bx, int bz) {
            // Piece x and z are relative to the floored pivot. Adding the floor back and taking
            // the exact pivot leaves the offset from the pivot: pivot 10.5, floor 10 and piece x 2
            // give 1.5.
            float[] offset = {(float) (piece.x() + bx - pivotX),
                    piece.y(),
                    (float) (piece.z() + bz - pivotZ),
                    piece.size()};
            BlockData data = approved.get(piece.source()).data();
            boolean hide = o.viewDistance() > 0;
            BlockDisplay display = null;
            try {
                display = world.spawn(anchor, BlockDisplay.class, d -> {
                    // The display is not saved with the chunk. The scoreboard tag lets leftovers
                    // be found after a reload or crash.
                    d.setPersistent(false);
                    d.addScoreboardTag(TimberGuards.DISPLAY_TAG);
                    if (hide) {
                        d.setVisibleByDefault(false);
                    }
                    d.setBlock(data);
                    d.setViewRange(viewRange);
                    // With zero interpolation the display appears upright at angle 0, without
                    // moving.
                    d.setInterpolationDelay(0);
                    d.setInterpolationDuration(0);
                    d.setTransformation(transform(offset, 0));
                });
                displays.add(display);
                offsets.add(offset);
                displaysSpawned++;
                stats.displays++;
                stats.spawnUpdates++;
                // a default-hidden display has to be shown to each viewer individually.
                for (Player viewer : viewers) {
                    if (viewer.isOnline()) {
                        viewer.showEntity(plugin.owner(), display);
                    }
                }
            } catch (RuntimeException failure) {
                // a failed spawn stops further pieces and takes the half-set-up display along.
                DebugMessages.mid("[CustomTrees/Timber] Display not spawned: " + failure);
                // A display already in the list is left for the normal removal with the rest.
                if (display != null && !displays.contains(display)) {
                    display.remove();
                }
                // No further pieces spawn, but the loop still removes every remaining block, only
                // without displays.
                pieceCursor = pieces.size();
            }
        }

        /**
         * FALL removal: each piece is spawned, then the blocks it
         * covers are removed, under the block and display budgets;
         * uncovered blocks are removed last.
         */
        void removeFalling(int[] budgets) {
            int bx = (int) Math.floor(pivotX);
            int bz = (int) Math.floor(pivotZ);
            int removedNow = 0;
            int work = 0;
            while (true) {
                work++;
                if ((work & 15) == 0 && overTime()) {
                    break;
                }
                // Removals of the current piece come first, then the next piece, then the
                // uncovered tail.
                if (removeCursor < removeUntil) {
                    if (budgets[1] <= 0) {
                        break;
                    }
                    if (removeOne(approved.get(removal[removeCursor++]))) {
                        removedNow++;
                    }
                    budgets[1]--;
                    continue;
                }
                if (pieceCursor < pieces.size()) {
                    if (budgets[2] <= 0) {
                        break;
                    }
                    spawnPiece(pieces.get(pieceCursor), bx, bz);
                    budgets[2]--;
                    removeUntil = pieceCursor < pieceEnd.length
                            ? pieceEnd[pieceCursor] : removal.length;
                    pieceCursor++;
                    continue;
                }
                // All pieces are out, so the limit is raised to take the uncovered blocks too.
                if (removeUntil < removal.length) {
                    removeUntil = removal.length;
                    continue;
                }
                break;
            }
            flushUnmark();
            // The fall starts only after every display is out and every block is removed.
            if (pieceCursor >= pieces.size() && removeCursor >= removal.length) {
                // everything spawned and removed: the fall starts.
                phase = Phase.ANIMATE;
                fallTick = 0;
            }
        }

        /** Players within the given distance of a location. */
        List<Player> nearby(Location at, int distance) {
            List<Player> near = new ArrayList<>();
            double square = (double) distance * distance;
            for (Player online : world.getPlayers()) {
                if (online.getLocation().distanceSquared(at) <= square) {
                    near.add(online);
                }
            }
            return near;
        }

        /**
         * Obstacle check for the fall: the tree's own blocks and
         * claimed blocks never block, solid terrain does, and
         * unloaded chunks and positions below the world count as
         * blocked.
         */
        TimberMath.Blocked blockedCheck() {
            java.util.Set<Long> own = new java.util.HashSet<>(approved.size() * 2);
            for (Approved a : approved) {
                own.add(a.pos());
            }
            int minY = world.getMinHeight();
            int maxY = world.getMaxHeight();
            UUID worldId = world.getUID();
            return (x, y, z) -> {
                // Below the world counts as solid ground; above it counts as open air.
                if (y < minY) {
                    return true;
                }
                long p = TimberScanner.pack(x, y, z);
                if (y >= maxY || own.contains(p) || claims.claimed(worldId, p)) {
                    return false;
                }
                // Unknown terrain counts as solid, so the tree stops short rather than passing
                // through it.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    return true;
                }
                Material type = world.getBlockAt(x, y, z).getType();
                // Open blocks, water, lava and caps let the tree pass.
                return !TimberBlocks.open(type) && type != Material.WATER && type != Material.LAVA
                        && !TimberBlocks.cap(type);
            };
        }

        /** Transformation of a display rotated around the pivot by the given angle. */
        Transformation transform(float[] offset, double degrees) {
            return transform(offset, rotation(degrees));
        }

        /** Rotation by the given angle around the fall axis. */
        Quaternionf rotation(double degrees) {
            // Until spawn() sets an axis, the x axis is used.
            float[] quat = TimberMath.quaternion(axis == null ? new double[]{1, 0, 0} : axis,
                    Math.toRadians(degrees));
            return new Quaternionf(quat[0], quat[1], quat[2], quat[3]);
        }

        /** Transformation of a display with a precomputed rotation. */
        Transformation transform(float[] offset, Quaternionf rotation) {
            // Rotating the translation too turns each display around the pivot instead of around
            // its own corner.
            Vector3f translation = new Vector3f(offset[0], offset[1], offset[2]).rotate(rotation);
            // The rotation is copied because one instance is shared by all displays of a keyframe.
            return new Transformation(translation, new Quaternionf(rotation),
                    new Vector3f(offset[3], offset[3], offset[3]), new Quaternionf());
        }

        /** Removes approved blocks under budget control. */
        void remove(int[] budgets) {
            if (mode == TimberOptions.Mode.FALL) {
                removeFalling(budgets);
                return;
            }
            int perTick = budgets[1];
            if (mode == TimberOptions.Mode.DROP) {
                // spread the tree over about twenty ticks, at least 32 blocks per tick.
                perTick = Math.min(perTick, Math.max(32, (int) Math.ceil(approved.size() / 20.0)));
            }
            int removedNow = 0;
            int work = 0;
            while (index < approved.size() && removedNow < perTick) {
                work++;
                if ((work & 15) == 0 && overTime()) {
                    break;
                }
                Approved a = approved.get(index++);
                if (removeOne(a)) {
                    removedNow++;
                }
                // Particles appear at removals 1, 13, 25 and so on. A skipped block leaves the
                // count unchanged, so a particle can repeat there.
                if (mode == TimberOptions.Mode.DROP && removedNow % 12 == 1) {
                    Location particle = new Location(world, TimberScanner.x(a.pos()) + 0.5,
                            TimberScanner.y(a.pos()) + 0.5, TimberScanner.z(a.pos()) + 0.5);
                    world.spawnParticle(Particle.BLOCK, particle, 6, 0.3, 0.3, 0.3, 0,
                            a.data());
                }
            }
            // Only successful removals spend the shared block budget.
            budgets[1] -= removedNow;
            flushUnmark();
            if (mode == TimberOptions.Mode.DROP && removedNow > 0
                    && ThreadLocalRandom.current().nextInt(3) == 0) {
                // an occasional break sound at the last removed block.
                Approved a = approved.get(Math.max(0, index - 1));
                world.playSound(new Location(world, TimberScanner.x(a.pos()), TimberScanner.y(a.pos()),
                        TimberScanner.z(a.pos())),
                        a.part() == 0 ? Sound.BLOCK_WOOD_BREAK : Sound.BLOCK_AZALEA_LEAVES_BREAK,
                        0.8f, 0.8f);
            }
            if (index < approved.size()) {
                return;
            }
            if (mode == TimberOptions.Mode.FALL) {
                phase = Phase.ANIMATE;
                fallTick = 0;
            } else {
                finish();
            }
        }

        /** Removes one approved block; false when its chunk is unloaded or the block changed. */
        boolean removeOne(Approved a) {
            int x = TimberScanner.x(a.pos());
            int y = TimberScanner.y(a.pos());
            int z = TimberScanner.z(a.pos());
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return false;
            }
            Block block = world.getBlockAt(x, y, z);
            if (block.getType() != a.data().getMaterial()) {
                return false;
            }
            // Drops are read while the block is still in place.
            collectDrops(block, a);
            // With physics off, no neighbour updates run for each removed block.
            block.setType(TimberFeature.leftBehind(block.getBlockData()), false);
            snowCleared += clearSnowAbove(block);
            if (a.logToCoreProtect()) {
                coreProtect.logRemoval(playerName, block, a.data());
            }
            unmark.add(block);
            if (a.part() == 0) {
                logsRemoved++;
            }
            blocksRemoved++;
            return true;
        }

        /** Clears snow left above emptied spots of the tree. */
        void sweepSnow() {
            for (Approved a : approved) {
                int x = TimberScanner.x(a.pos());
                int y = TimberScanner.y(a.pos());
                int z = TimberScanner.z(a.pos());
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                Block block = world.getBlockAt(x, y, z);
                // Only emptied spots are swept; a spot refilled since then stays as it is.
                if (block.getType().isAir()) {
                    snowCleared += clearSnowAbove(block);
                }
            }
        }

        /** Tells the fire guard to forget the removed blocks. */
        void flushUnmark() {
            if (unmark.isEmpty()) {
                return;
            }
            if (plugin.fireGuard() != null) {
                plugin.fireGuard().unmarkAll(unmark);
            }
            unmark.clear();
        }

        /** Collects the block's drops per drop cell or into one list. */
        void collectDrops(Block block, Approved a) {
            if (creative || !a.drops()
                    || (a.part() == 1 && !o.leafDrops())) {
                return;
            }
            // big crowns: only every leafEvery-th leaf is looked up, with its drops scaled up.
            int scale = 1;
            if (a.part() == 1 && leafEvery > 1) {
                // Leaves 0, leafEvery, 2 * leafEvery and so on are looked up.
                if (leafIndex++ % leafEvery != 0) {
                    return;
                }
                scale = leafEvery;
            }
            // log drops are cached per block state; the lookup time is measured.
            long dropStart = System.nanoTime();
            Collection<ItemStack> items;
            try {
                if (a.part() == 0) {
                    // Equal block states share one lookup.
                    Collection<ItemStack> known = logDrops.get(a.data());
                    if (known == null) {
                        // With the player offline, drops are computed without them.
                        known = block.getDrops(tool, player.isOnline() ? player : null);
                        logDrops.put(a.data(), known);
                    }
                    items = known;
                } else {
                    items = block.getDrops(tool, player.isOnline() ? player : null);
                }
            } catch (RuntimeException failure) {
                // A failing lookup gives this block no drops; its time is still counted.
                return;
            } finally {
                stats.dropNanos += System.nanoTime() - dropStart;
            }
            // DROP groups drops by 3x3 columns with floorDiv, so x -1 lands in cell -1 and x 5 in
            // cell 1. FALL collects everything in one list.
            long bucket = mode == TimberOptions.Mode.DROP
                    ? TimberScanner.pack(Math.floorDiv(block.getX(), DROP_CELL), 0,
                    Math.floorDiv(block.getZ(), DROP_CELL))
                    : 0L;
            List<ItemStack> list = drops.computeIfAbsent(bucket, ignored -> new ArrayList<>());
            for (ItemStack item : items) {
                if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                    // Copied so that scaling and merging leave the cached log drops and the
                    // looked-up stacks unchanged.
                    ItemStack copy = item.clone();
                    if (scale > 1) {
                        copy.setAmount(item.getAmount() * scale);
                    }
                    list.add(copy);
                }
            }
            // big trees would otherwise collect hundreds of entries per list.
            if (list.size() > MERGE_AT) {
                List<ItemStack> merged = TimberFeature.merge(list);
                list.clear();
                list.addAll(merged);
            }
        }

        /** Advances the fall animation from keyframe to keyframe. */
        void animate() {
            fallTick++;
            int now = fallTick - 1;
            // Example: frames 0, 4, 10 give a move to the tick-4 angle over 4 ticks at tick 0,
            // then a move to the tick-10 angle over 6 ticks at tick 4.
            if (frame < frames.length - 1 && now >= frames[frame]) {
                int target = frames[frame + 1];
                frame++;
                double degrees = TimberMath.angleAt(target, fallTotal, finalAngle);
                int duration = Math.max(1, target - now);
                Quaternionf rotation = rotation(degrees);
                for (int i = 0; i < displays.size(); i++) {
                    BlockDisplay display = displays.get(i);
                    if (display.isValid()) {
                        display.setInterpolationDelay(0);
                        display.setInterpolationDuration(duration);
                        display.setTransformation(transform(offsets.get(i), rotation));
                        tickUpdates++;
                    }
                }
                stats.keyframes++;
            }
            // Two ticks past the fall time, so the last interpolation can end before the displays
            // go.
            if (fallTick >= fallTotal + 2) {
                finish();
            }
        }

        /** Lands the fell and records its cost. */
        void finish() {
            // The landing runs once; later calls, also after an abort, do nothing.
            if (phase == Phase.DONE) {
                return;
            }
            long landingStart = System.nanoTime();
            try {
                land();
            } finally {
                landing = System.nanoTime() - landingStart;
                stats.landingNanos = landing;
                stats.mode = mode.id();
                if (stats.blocks == 0) {
                    // a fell that never planned a model counts its approved blocks.
                    stats.blocks = approved.size();
                }
                cost.finished(stats);
            }
        }

        /** Removes the displays, replants, delivers drops, plays the landing and wears the tool. */
        private void land() {
            // Marked done and taken off the list first, so a failure further down cannot run the
            // landing again.
            phase = Phase.DONE;
            fells.remove(this);
            releaseSlots();
            felled++;
            for (BlockDisplay display : displays) {
                display.remove();
                stats.removeUpdates++;
            }
            displays.clear();
            flushUnmark();
            sweepSnow();
            // fire regions are re-checked once per touched chunk.
            var fire = plugin.fireRegions();
            if (fire != null && !approved.isEmpty()) {
                var seen = new java.util.HashSet<Long>();
                for (var a : approved) {
                    int ax = TimberScanner.x(a.pos());
                    int az = TimberScanner.z(a.pos());
                    // One check per chunk key of the touched columns.
                    if (seen.add(MasterPlan.chunkKey(ax, az))) {
                        fire.check(world.getUID(), ax, az, pos -> TreeFireRegions.wood(world, pos));
                    }
                }
            }
            snowRemoved += snowCleared;
            // particle data for the landing.
            BlockData logData = approved.isEmpty() ? Material.OAK_LOG.createBlockData()
                    : approved.getFirst().data();
            long t0 = System.nanoTime();
            // Only small trees are replanted, and the sapling follows the first approved block.
            boolean replantedByPlayer = o.replant() && plan.size() == TimberOptions.SizeClass.SMALL
                    && !approved.isEmpty()
                    && replant(approved.getFirst().data().getMaterial());
            var regrowth = plugin.regrowth();
            // The cancel offer goes only to an online player, and only when the regrowth took the
            // felled tree.
            if (regrowth != null && !approved.isEmpty() && regrowth.felled(world, plan.size(),
                    plan.logs(), approved.getFirst().data().getMaterial(), replantedByPlayer)
                    && player.isOnline()) {
                regrowth.offerCancel(player);
            }
            long t1 = System.nanoTime();
            stats.landParts[0] += t1 - t0;
            if (mode == TimberOptions.Mode.FALL) {
                List<double[]> spots = impact.isEmpty()
                        ? List.of(new double[]{pivotX, pivotY + 0.5, pivotZ}) : impact;
                for (double[] spot : TimberMath.sample(spots, 24)) {
                    Location particle = new Location(world, spot[0], spot[1], spot[2]);
                    world.spawnParticle(Particle.BLOCK, particle, 10, 0.6, 0.4, 0.6, 0, logData);
                    world.spawnParticle(Particle.POOF, particle, 2, 0.5, 0.3, 0.5, 0.02);
                }
                // The middle landing point of the list.
                Location crash = new Location(world, spots.get(spots.size() / 2)[0],
                        spots.get(spots.size() / 2)[1], spots.get(spots.size() / 2)[2]);
                world.playSound(crash, Sound.BLOCK_WOOD_BREAK, 1.4f, 0.55f);
                world.playSound(crash, Sound.ENTITY_PLAYER_BIG_FALL, 1.2f, 0.6f);
                world.playSound(crash, Sound.BLOCK_AZALEA_LEAVES_BREAK, 1.0f, 0.7f);
                List<ItemStack> all = new ArrayList<>();
                for (List<ItemStack> list : drops.values()) {
                    all.addAll(list);
                }
                deliver(TimberFeature.merge(all), spots);
            } else {
                for (Map.Entry<Long, List<ItemStack>> bucket : drops.entrySet()) {
                    // Cell centre: cell 1 gives (1 + 0.5) * 3 = 4.5.
                    double x = (TimberScanner.x(bucket.getKey()) + 0.5) * DROP_CELL;
                    double z = (TimberScanner.z(bucket.getKey()) + 0.5) * DROP_CELL;
                    deliver(TimberFeature.merge(bucket.getValue()), List.of(new double[]{x, groundY(x, z), z}));
                }
            }
            drops.clear();
            stats.landParts[1] += System.nanoTime() - t1;
            // Wear follows the logs actually removed, not the planned ones.
            int damage = TimberDrops.damage(Math.max(0, logsRemoved), o.durabilityPerLog());
            if (!creative && damage > 0 && player.isOnline()) {
                // the marked axe may have moved inside the inventory: it is found again by its id.
                int slot = axeSlot(player, axeId(tool));
                if (slot >= 0) {
                    PlayerInventory inventory = player.getInventory();
                    try {
                        // In the hand, the platform call wears the held item directly. Elsewhere,
                        // the stack from the slot is worn and written back.
                        if (slot == inventory.getHeldItemSlot()) {
                            plugin.core().compat().gameplay().damageItemStack(
                                    player, EquipmentSlot.HAND, damage);
                        } else {
                            // not in the hand: damage the stack from its slot and write it back
                            // only while the same axe still sits there.
                            ItemStack axe = inventory.getItem(slot);
                            plugin.core().compat().gameplay().damage(axe, damage, player);
                            // The axe may have moved during the damage call, so the write-back
                            // needs the same id in that slot.
                            if (axeId(tool).equals(axeId(inventory.getItem(slot)))) {
                                inventory.setItem(slot, axe);
                            }
                        }
                    } catch (RuntimeException | LinkageError failure) {
                        DebugMessages.mid("[CustomTrees/Timber] Tool wear failed: " + failure);
                    }
                } else if (axeId(tool) == null && !TimberBlocks.axe(tool.getType())
                        // an unmarked non-axe tool is only damaged while the same stack is still in hand.
                        && tool.isSimilar(player.getInventory().getItemInMainHand())) {
                    // identifyAxe never marks non-axe tools, so an equal stack in the hand is the
                    // only way to find them.
                    plugin.core().compat().gameplay().damageItemStack(player, EquipmentSlot.HAND, damage);
                }
            }
        }

        /**
         * Replants saplings at the trunk spots, on the ground
         * below them. Saplings come from the drops and, by
         * preference, the inventory; every placement passes a
         * replant event and a cancelled one undoes them all.
         * Returns whether the replant happened.
         */
        boolean replant(Material log) {
            Material sapling = TimberReplant.sapling(log);
            if (sapling == Material.OAK_SAPLING) {
                // oak logs may belong to an azalea tree: the crown decides.
                EnumMap<Material, Integer> crown = new EnumMap<>(Material.class);
                for (Approved a : approved) {
                    if (a.part() != 0) {
                        crown.merge(a.data().getMaterial(), 1, Integer::sum);
                    }
                }
                // without crown blocks of its own, the blocks next to the logs are counted.
                if (TimberReplant.leafCount(crown) == 0) {
                    for (long pos : plan.logs()) {
                        // The five faces around each log, without the one below.
                        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.NORTH,
                                BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                            int x = TimberScanner.x(pos) + face.getModX();
                            int y = TimberScanner.y(pos) + face.getModY();
                            int z = TimberScanner.z(pos) + face.getModZ();
                            if (world.isChunkLoaded(x >> 4, z >> 4)) {
                                crown.merge(world.getBlockAt(x, y, z).getType(), 1, Integer::sum);
                            }
                        }
                    }
                }
                sapling = TimberReplant.oakOrAzalea(crown);
            }
            List<Long> spots = TimberReplant.spots(plan.logs());
            // The player must be online and in the felled world.
            if (sapling == null || spots.isEmpty()
                    || !player.isOnline() || !player.getWorld().equals(world)) {
                return false;
            }
            BlockData data = sapling.createBlockData();
            // every spot is worked out before the first block changes.
            List<Block> blocks = new ArrayList<>(spots.size());
            List<BlockData> datas = new ArrayList<>(spots.size());
            // Sinking saplings may go up to 16 blocks down, through water. Others plant at the
            // first supported spot.
            int depth = TimberReplant.sinks(sapling) ? 16 : 0;
            for (long pos : spots) {
                int x = TimberScanner.x(pos);
                int y = TimberScanner.y(pos);
                int z = TimberScanner.z(pos);
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    return false;
                }
                int plantY = TimberReplant.plantY(y, depth, world.getMinHeight(),
                        yy -> {
                            Material type = world.getBlockAt(x, yy, z).getType();
                            return type.isAir() || depth > 0 && type == Material.WATER;
                        },
                        yy -> data.isSupported(world.getBlockAt(x, yy, z)));
                // A column with no plantable height abandons the whole replant before any block
                // has changed.
                if (plantY == Integer.MIN_VALUE) {
                    return false;
                }
                Block block = world.getBlockAt(x, plantY, z);
                BlockData placed = data.clone();
                if (block.getType() == Material.WATER && placed instanceof Waterlogged wet) {
                    // a sapling placed in water keeps the water.
                    wet.setWaterlogged(true);
                }
                blocks.add(block);
                datas.add(placed);
            }
            int need = blocks.size();
            // Saplings are counted before any placement, so a short supply changes nothing.
            if (!creative && countSaplings(sapling) < need) {
                return false;
            }
            List<BlockState> placed = new ArrayList<>(need);
            for (int k = 0; k < blocks.size(); k++) {
                Block block = blocks.get(k);
                // The old state is kept for the undo.
                BlockState before = block.getState();
                block.setBlockData(datas.get(k), false);
                placed.add(before);
                TimberReplantEvent event = new TimberReplantEvent(
                        block, before, new ItemStack(sapling), player);
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled() || !event.canBuild()) {
                    // undo every placement, newest first.
                    for (int i = placed.size() - 1; i >= 0; i--) {
                        // Forced restore, without physics.
                        placed.get(i).update(true, false);
                    }
                    return false;
                }
            }
            if (!creative) {
                // Saplings are taken only after every placement stood.
                takeSaplings(sapling, need);
            }
            replanted++;
            world.playSound(blocks.getFirst().getLocation().add(0.5, 0.5, 0.5),
                    Sound.BLOCK_GRASS_PLACE, 0.8f, 1.0f);
            return true;
        }

        /** Plain saplings of the material among the collected drops plus, by preference, the inventory. */
        int countSaplings(Material sapling) {
            int count = 0;
            for (List<ItemStack> list : drops.values()) {
                for (ItemStack item : list) {
                    // Only plain saplings count, matching what takeSaplings and removeItem take.
                    if (item.getType() == sapling && !item.hasItemMeta()) {
                        count += item.getAmount();
                    }
                }
            }
            if (!TimberFeature.this.inventorySaplings(player)) {
                return count;
            }
            // Storage contents only, so armour and off-hand items are not counted.
            for (ItemStack item : player.getInventory().getStorageContents()) {
                if (item != null && item.getType() == sapling && !item.hasItemMeta()) {
                    count += item.getAmount();
                }
            }
            return count;
        }

        /** Takes saplings from the drops first, the rest from the inventory. */
        void takeSaplings(Material sapling, int amount) {
            int left = amount;
            for (List<ItemStack> list : drops.values()) {
                java.util.Iterator<ItemStack> it = list.iterator();
                while (it.hasNext() && left > 0) {
                    ItemStack item = it.next();
                    if (item.getType() != sapling || item.hasItemMeta()) {
                        continue;
                    }
                    int take = Math.min(left, item.getAmount());
                    left -= take;
                    if (take == item.getAmount()) {
                        it.remove();
                    } else {
                        item.setAmount(item.getAmount() - take);
                    }
                }
            }
            if (left > 0) {
                // countSaplings already counted this rest, so the inventory holds it.
                player.getInventory().removeItem(new ItemStack(sapling, left));
            }
        }

        /** Drop height of a column: just above the first solid block near pivot height. */
        double groundY(double x, double z) {
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            if (!world.isChunkLoaded(bx >> 4, bz >> 4)) {
                return pivotY + 0.5;
            }
            // Example: with pivot height 64, the column is probed from 66 down to 41, never below
            // the world floor. The item lands 0.2 above the first block that is neither open nor
            // water.
            for (int y = (int) pivotY + 2; y > Math.max(world.getMinHeight(), (int) pivotY - 24); y--) {
                Material below = world.getBlockAt(bx, y - 1, bz).getType();
                if (!TimberBlocks.open(below) && below != Material.WATER) {
                    return y + 0.2;
                }
            }
            return pivotY + 0.5;
        }

        /** Hands drops into the inventory or drops them spread across the given spots. */
        void deliver(List<ItemStack> stacks, List<double[]> spots) {
            List<ItemStack> left = stacks;
            // addItem returns what did not fit, and only that is dropped.
            if (o.intoInventory() && player.isOnline()) {
                left = new ArrayList<>(player.getInventory()
                        .addItem(stacks.toArray(ItemStack[]::new)).values());
            }
            int i = 0;
            for (ItemStack stack : left) {
                // Leftover stacks are dealt out over the spots in turn.
                double[] spot = spots.get(i++ % spots.size());
                world.dropItem(new Location(world, spot[0], spot[1], spot[2]), stack);
            }
        }

        /** Stops without drops, because of a protection or a missing player. */
        void abort() {
            if (phase == Phase.DONE) {
                return;
            }
            // No drops are delivered, and blocks already removed stay removed.
            phase = Phase.DONE;
            fells.remove(this);
            releaseSlots();
            refused++;
            for (BlockDisplay display : displays) {
                display.remove();
            }
            displays.clear();
        }

        /** Releases the fall slot and the claim of the fell. */
        void releaseSlots() {
            if (slot) {
                // Units go back only where a slot was granted.
                limits.release(world.getUID(), playerId, units);
            }
            claims.release(this);
        }

        /** Players within 128 blocks, for the cost stats. */
        int viewers(Location at) {
            int count = 0;
            for (Player online : world.getPlayers()) {
                // 16384 is 128 squared.
                if (online.getLocation().distanceSquared(at) < 16384) {
                    count++;
                }
            }
            return count;
        }

        /** Whether the pivot lies in the given chunk. */
        boolean touches(int cx, int cz) {
            return (int) Math.floor(pivotX) >> 4 == cx && (int) Math.floor(pivotZ) >> 4 == cz;
        }
    }

    // ---- chunk unload, load and shutdown ----

    /** Removes snow stacked above a removed block, at most 16 layers. */
    static int clearSnowAbove(Block below) {
        return clearSnowAbove(below, 16);
    }

    /** Removes snow above a block, up to the given limit and never more than 16 layers. */
    static int clearSnowAbove(Block below, int limit) {
        int cleared = 0;
        Block up = below.getRelative(BlockFace.UP);
        // Stops at 16 layers, at the world top, or at the first block that is not snow.
        while (cleared < Math.min(16, limit)
                && up.getY() < up.getWorld().getMaxHeight()
                && up.getType() == Material.SNOW) {
            up.setType(Material.AIR, false);
            cleared++;
            up = up.getRelative(BlockFace.UP);
        }
        return cleared;
    }

    /** Merges similar stacks up to their maximum stack size. */
    private static List<ItemStack> merge(List<ItemStack> items) {
        return TimberDrops.merge(items, ItemStack::isSimilar, ItemStack::getAmount,
                ItemStack::getMaxStackSize, (item, amount) -> {
                    ItemStack copy = item.clone();
                    copy.setAmount(amount);
                    return copy;
                });
    }

    /**
     * Ends a fell at once: completes what can be completed,
     * otherwise aborts it, and always takes its displays along so
     * no leftovers stay in the world.
     */
    private void endBroken(Fell fell) {
        try {
            finishNow(fell);
        } catch (RuntimeException again) {
            DebugMessages.high("[CustomTrees/Timber] Fell could not land, removed: " + again);
            fell.abort();
        } finally {
            // finish and abort already take the fell off the list and release it. Only a fell
            // still listed is released here, so nothing is released twice.
            if (fells.remove(fell)) {
                fell.releaseSlots();
            }
            for (BlockDisplay display : fell.displays) {
                display.remove();
            }
            fell.displays.clear();
        }
    }

    private void finishNow(Fell fell) {
        // CHECK and SPAWN have removed nothing, so they abort. REMOVE takes the rest at once,
        // ignoring budgets, and then REMOVE and ANIMATE both land.
        if (fell.phase != Phase.CHECK && fell.phase != Phase.DONE) {
            if (fell.phase == Phase.SPAWN) {
                // nothing is removed yet: abort leaves the tree standing.
                fell.abort();
                return;
            }
            if (fell.phase == Phase.REMOVE) {
                if (fell.mode == TimberOptions.Mode.FALL) {
                    while (fell.removeCursor < fell.removal.length) {
                        fell.removeOne(fell.approved.get(fell.removal[fell.removeCursor++]));
                    }
                } else {
                    while (fell.index < fell.approved.size()) {
                        fell.removeOne(fell.approved.get(fell.index++));
                    }
                }
            }
            fell.finish();
        } else {
            fell.abort();
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // fells pivoting in the unloading chunk end at once.
        int cx = event.getChunk().getX();
        int cz = event.getChunk().getZ();
        for (Fell fell : new ArrayList<>(fells)) {
            // Only the chunk holding the pivot counts.
            if (fell.world.equals(event.getWorld()) && fell.touches(cx, cz)) {
                endBroken(fell);
            }
        }
        leftoversRemoved += TimberGuards.cleanup(List.of(event.getChunk().getEntities()));
    }

    /**
     * Ids of timber displays in the world that match the
     * location filter and belong to no running fell.
     */
    Set<UUID> leftoverIds(World world, java.util.function.Predicate<Location> where) {
        java.util.Set<org.bukkit.entity.Entity> running = new java.util.HashSet<>();
        for (Fell fell : fells) {
            running.addAll(fell.displays);
        }
        java.util.Set<UUID> found = new java.util.HashSet<>();
        for (BlockDisplay display : world.getEntitiesByClass(BlockDisplay.class)) {
            if (TimberGuards.isTimberDisplay(display) && !running.contains(display)
                    && where.test(display.getLocation())) {
                found.add(display.getUniqueId());
            }
        }
        return found;
    }

    /**
     * Removes leftover timber displays, but only those that the
     * given preview listed and that are still leftovers now.
     */
    int removeLeftovers(World world, java.util.Set<UUID> preview,
                        java.util.function.Predicate<Location> where) {
        if (preview.isEmpty()) {
            return 0;
        }
        int removed = 0;
        // Leftovers are collected again now, so a display that joined a running fell after the
        // preview is spared.
        for (UUID id : leftoverIds(world, where)) {
            if (!preview.contains(id)) {
                continue;
            }
            // the entity is looked up again by its id before removal.
            var entity = plugin.core().compat().platform().getEntity(world, id);
            if (entity != null) {
                entity.remove();
                removed++;
            }
        }
        leftoversRemoved += removed;
        return removed;
    }

    @EventHandler
    public void onEntitiesLoad(org.bukkit.event.world.EntitiesLoadEvent event) {
        List<org.bukkit.entity.Entity> stale = new ArrayList<>();
        for (org.bukkit.entity.Entity entity : event.getEntities()) {
            if (TimberGuards.isTimberDisplay(entity)) {
                stale.add(entity);
            }
        }
        if (stale.isEmpty()) {
            return;
        }
        // displays of running fells are kept.
        java.util.Set<org.bukkit.entity.Entity> running = new java.util.HashSet<>();
        for (Fell fell : fells) {
            running.addAll(fell.displays);
        }
        stale.removeIf(running::contains);
        leftoversRemoved += TimberGuards.cleanup(stale);
    }
}
