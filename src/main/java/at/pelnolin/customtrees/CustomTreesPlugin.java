/*
 * Runs the tree features of a Bukkit plugin on top of the Vystorm Core API, for an owning
 * JavaPlugin that hands it onEnable, onDisable and the config, data folder and logger. onEnable
 * binds Core and checks config.yml; while the file does not parse, it retries on a timer. It then
 * builds each feature object, registers its event handlers, menus, placeholders, commands and web
 * guide, and loads the settings through TreeSettingsEditor, which receives applySettings as a
 * callback. applySettings reads the feature switches and builds a config view in which
 * switched-off features read false. It pushes options into each feature and publishes one
 * ActiveTreeSettings snapshot, which listeners read through suppliers. Commands come from the
 * static commandSpec, and their visibility and execution depend on the current switches. onQuit
 * and onDisable release the state held per player and per feature.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/** The CustomTrees plugin. */
public final class CustomTreesPlugin implements Listener {
    /**
     * The plugin that owns this object; the package-private accessors below only forward to it, so
     * config, data folder and logger always belong to that plugin.
     */
    private final JavaPlugin owner;
    FileConfiguration getConfig() {
        return owner.getConfig();
    }

    File getDataFolder() {
        return owner.getDataFolder();
    }

    Logger getLogger() {
        return owner.getLogger();
    }

    boolean isEnabled() {
        return owner.isEnabled();
    }

    String getName() {
        return owner.getName();
    }

    /*
     * The context keeps I/O paths and optional integrations relative to the owning JavaPlugin.
     */
    CustomTreesPlugin(JavaPlugin owner) {
        // Only stores the owner; every feature field stays null until onEnable builds it, so the
        // accessors below can return null before or after a failed start.
        this.owner = owner;
    }

    JavaPlugin owner() {
        return owner;
    }

    /**
     * Built in onEnable; onDisable stops it only when it exists.
     */
    private ForestRegrowth regrowth;

    /**
     * The field is read once into a local, and the result is null until onEnable has created the
     * sapling listener that owns the guard.
     */
    GlowstoneGuard glowstoneGuard() {
        GiantSaplingListener growth = saplingListener;
        return growth == null ? null : growth.glowstoneGuard();
    }

    HerbariumFeature herbarium() {
        return herbarium;
    }

    TimberFeature timber() {
        return timber;
    }

    PlantingHelper planting() {
        return planting;
    }

    MasterTrees masters() {
        return masters;
    }

    TreeFireRegions fireRegions() {
        // The limited big-tree fire service.
        return fireRegions;
    }

    TreeShaking.Options shakingOptions() {
        // Tree-shake chance and loot rolls start from this snapshot.
        return shakingOptions;
    }

    WorldTreeGrowth worldTrees() {
        /*
         * Current world-tree state for status output and tests.
         */
        return worldTrees;
    }

    FruitTrees fruitTrees() {
        return fruitTrees;
    }

    WorldTreeSettings worldTreeSettings() {
        return worldTreeSettings;
    }

    /**
     * Goes through currentSettings, so it returns null until the first applySettings has published
     * an ActiveTreeSettings.
     */
    TreeSettings treeSettings() {
        return currentSettings();
    }

    private WorldTreeGrowth worldTrees;
    private FruitTrees fruitTrees;
    private WorldTreeSettings worldTreeSettings;

    /**
     * Replaced as a whole by each applySettings; readers such as commandDiagnostics see either the
     * old or the new snapshot, never a mix.
     */
    private volatile TreeShaking.Options shakingOptions;
    private TreeShaking shaking;
    private HerbariumFeature herbarium;
    private PlantingHelper planting;
    private TreesPanels panels;
    private MasterTrees masters;

    private TimberFeature timber;
    private TreeFireRegions fireRegions;

    /**
     * Built together with this object rather than in onEnable, which is why onDisable can stop it
     * without a null check even when startup returned early.
     */
    private final TreesRepair repair = new TreesRepair(this);

    /*
     * The plugin's tree flags, or NONE when there is no plugin or no flags yet.
     */
    static TreeFlags flags(CustomTreesPlugin plugin) {
        // Example: before onEnable sets treeFlags, flags(plugin) returns TreeFlags.NONE, as it
        // does for a null plugin, so callers never have to handle null.
        return plugin != null && plugin.treeFlags != null ? plugin.treeFlags : TreeFlags.NONE;
    }

    ForestRegrowth regrowth() {
        return regrowth;
    }

    /**
     * The forest problems logged last; applySettings compares the new list with it by equals and
     * logs only when the list differs.
     */
    private List<String> lastForestProblems = List.of();
    GrowthPlanting plantings() {
        return plantings;
    }

    /**
     * Same role as lastForestProblems, for the problems reported while reading the tree forms.
     */
    private List<String> lastFormProblems = List.of();
    private GeneratedTreeListener generatedTreeListener;
    Lang lang() {
        return lang;
    }

    public API core() {
        // Fails fast with this message when called before onEnable has bound the Core API.
        return Objects.requireNonNull(core, "Vystorm Core API is not bound");
    }

    private GiantSaplingListener saplingListener;
    WildGrowth wildGrowth() {
        return wildGrowth;
    }

    TreeFireGuard fireGuard() {
        return fireGuard;
    }

    private WildGrowth wildGrowth;
    private TreeSettingsEditor settingsEditor;
    private TreeFireGuard fireGuard;
    private GrowthPlanting plantings;
    private GardenTrees gardens;
    GardenTrees gardens() {
        return gardens;
    }

    private API core;
    private Lang lang;
    TreeFlags treeFlags;
    private TreesWeb web;

    /**
     * Written once per applySettings. The listeners and WildGrowth read it through () ->
     * activeSettings suppliers, so they pick up each new snapshot without being registered again.
     */
    private volatile ActiveTreeSettings activeSettings;

    /**
     * Used for the guide command's suggestions, its keyword matching and commandGuide's
     * validation; "admin" is suggested only to senders with customtrees.admin.
     */
    static final List<String> GUIDE_PAGES = List.of("guide", "species", "admin");
    /**
     * Menu id used by the tutorial chat buttons and by openGuide's fallback.
     */
    static final String TUTORIAL_MENU = "customtrees:tutorial";
    /**
     * Settings section opened by the chat buttons that point to the settings.
     */
    static final String SETTINGS_SECTION = "customtrees:server";

    /**
     * 10 × 60 × 1000 = 600000 ms, so each player sees at most one tutorial hint per ten minutes.
     */
    private static final long TUTORIAL_HINT_COOLDOWN_MS = 10L * 60L * 1_000L;
    /**
     * Last hint time per player, in milliseconds; onQuit removes the entry so the map holds only
     * players who have been online.
     */
    private final Map<UUID, Long> tutorialHints = new ConcurrentHashMap<>();

    /**
     * Null until the first applySettings; until then enabled() falls back to
     * Feature.Switches.read(null).
     */
    private volatile Feature.Switches switches;

    /**
     * The switches in force when the commands were registered and after each refresh since. While
     * it is null, applySwitches neither resends command lists nor starts or stops the web guide.
     */
    private Feature.Switches commandSwitches;
    /**
     * Tracks whether the tutorial menu is registered with Core; tutorialHint shows nothing while
     * it is false.
     */
    private boolean tutorialRegistered;

    /*
     * Whether a feature is on for the given plugin; without a plugin or switches the defaults apply.
     */
    static boolean enabled(CustomTreesPlugin plugin, Feature feature) {
        Feature.Switches current = plugin == null ? null : plugin.switches;
        return (current == null ? Feature.Switches.read(null) : current).on(feature);
    }

    /*
     * Instance convenience for command and listener callers that already have the plugin.
     */
    boolean on(Feature feature) {
        return enabled(this, feature);
    }

    /**
     * Explains a disabled command to the sender.
     * Returns true when the feature is off, after sending why; false when it runs normally.
     */
    boolean off(CommandSender sender, Feature feature) {
        // Example: if TIMBER is on in the file but TREES is off, on(TIMBER) is false and TIMBER is
        // not in off(), so blocking returns TREES and the sender gets "feature-needs" naming the
        // TREES switch. If TIMBER itself is switched off, the generic "feature-off" is sent
        // instead.
        if (on(feature)) return false;
        Feature.Switches current = switches;
        Feature missing = current == null || current.off().contains(feature)
                ? null : blocking(current, feature);
        if (missing != null) {
            lang.send(sender, "feature-needs", "switch", missing.path,
                    "name", lang.plain(sender, missing.label()));
        } else {
            lang.send(sender, "feature-off");
        }
        return true;
    }

    /** What a feature waits on: the tree master switch, then the nearest required feature that is off. */
    private static Feature blocking(Feature.Switches current, Feature feature) {
        // The master switch is checked first, so a sender whose own feature and its prerequisites
        // are all set is still pointed at TREES when TREES is off.
        if (feature != Feature.TREES && !current.on(Feature.TREES)) return Feature.TREES;
        // Walks the needs chain outward and returns the first feature that is switched off.
        // Example: if A needs B and B needs C, with B on and C off, A reports C.
        for (Feature needed = feature.needs; needed != null; needed = needed.needs) {
            if (current.off().contains(needed)) return needed;
        }
        return null;
    }

    /*
     * An in-memory copy of config.yml where every switched-off feature reads back as false.
     * The file and getConfig() are left untouched.
     */
    static YamlConfiguration effective(FileConfiguration config, Feature.Switches switches) {
        // A deep copy made by writing the config to YAML text and loading it back, so the set()
        // calls below never reach getConfig().
        YamlConfiguration copy = new YamlConfiguration();
        try {
            // The text comes from an already loaded configuration, so a parse failure here is
            // turned into an IllegalStateException instead of being handled.
            copy.loadFromString(config.saveToString());
        } catch (InvalidConfigurationException impossible) {
            throw new IllegalStateException(impossible);
        }
        // Overwrites the path of each switched-off feature with false, so anything reading that
        // path sees the feature disabled whatever the file says.
        for (Feature feature : Feature.values()) {
            if (!switches.on(feature)) copy.set(feature.path, false);
        }
        return copy;
    }

    public void onEnable() {
        // Throws when Core exposes no API, so the enable fails before any feature or listener
        // exists.
        core = CoreApi.api().orElseThrow();
        DebugMessages.mid("[CustomTreesPlugin 40] Vystorm Core structure generator and inventory-use API connected");
        // Writes the bundled config.yml only if the data folder has none yet.
        owner.saveDefaultConfig();
        // readConfig returns a problem description or null. When ConfigUpdate.apply reports that
        // it changed the file, the file is read again so the in-memory config matches what is on
        // disk.
        var configProblem = YamlCheck.readConfig(owner, false);
        if (configProblem == null && ConfigUpdate.apply(getDataFolder().toPath(),
                owner.getResource("config.yml"), getLogger())) {
            configProblem = YamlCheck.readConfig(owner, false);
        }
        if (configProblem != null) {
            // Retry every 100 ticks until config.yml parses again, then enable.
            new BukkitRunnable() {
                @Override
                public void run() {
                    var file = new File(getDataFolder(), "config.yml");
                    if (!file.isFile() || YamlCheck.problem(file) != null) return;
                    cancel();
                    onEnable();
                }
            }.runTaskTimer(owner, 100L, 100L);
            // Everything below is skipped, so lang, the features and the commands stay unset until
            // the retry succeeds.
            return;
        }
        core.admin().updates().spigot(owner, 139850);
        // Registers the language bundle; applyLanguage and every feature built below receive this
        // Lang, so it has to exist first.
        lang = core.lang().register(owner);
        // Whether Core offers area flags decides which TreeFlags are created.
        treeFlags = TreeFlags.create(this, CoreApi.has("area-flags"));
        applyLanguage();
        // Logs a notice when the pale oak sapling material is missing on this server.
        if (PaperCompat.material("PALE_OAK_SAPLING") == null) {
            getLogger().info(lang.text(Bukkit.getConsoleSender(), "compat.missing-pale-oak"));
        }
        // The poplar notice appears only when the sapling material exists but Poplar.available()
        // says the species cannot be used.
        if (PaperCompat.material("POPLAR_SAPLING") != null && !Poplar.available()) {
            getLogger().info(lang.text(Bukkit.getConsoleSender(), "compat.missing-poplar"));
        }
        herbarium = new HerbariumFeature(this, lang);
        planting = new PlantingHelper(this, lang);
        masters = new MasterTrees(this, lang);
        fireRegions = new TreeFireRegions(getDataFolder(), getLogger()::warning, owner);
        // Core regions are optional; LinkageError is caught as well so that a Core without the
        // regions API still lets startup go on, and load() below runs in both cases.
        try {
            fireRegions.regions(core.area().regions());
        } catch (RuntimeException | LinkageError unavailable) {
            DebugMessages.mid("[CustomTrees] Core regions unavailable; big trees keep fire out "
                    + "without them: " + unavailable);
        }
        fireRegions.load();
        timber = new TimberFeature(this, lang);
        regrowth = new ForestRegrowth(this);
        fruitTrees = new FruitTrees(this);
        // The editor gets the config, the checked save and applySettings as callbacks.
        settingsEditor = new TreeSettingsEditor(this::getConfig, this::saveCheckedConfig,
                this::applySettings, lang,
                (player, message) -> core.compat().platform()
                .sendMessage(player, message.append(Component.text(" "))
                        .append(core.message().chat().settings(lang.ref("action.settings"), SETTINGS_SECTION))));
        // load returns an error text or null. On an error the owner is disabled here and startup
        // stops, so no listener below is registered.
        String startupError = settingsEditor.load();
        if (startupError != null) {
            // Disable the plugin on invalid settings.
            DebugMessages.high("[CustomTreesPlugin 40] CustomTrees cannot start: " + startupError);
            Bukkit.getPluginManager().disablePlugin(owner);
            return;
        }

        // Suppliers, so reloaded settings apply without registering the guard again.
        fireGuard = new TreeFireGuard(owner,
                () -> currentSettings().fireProtectTrunks(),
                () -> currentSettings().fireProtectCrowns());
        plantings = new GrowthPlanting(this);
        gardens = new GardenTrees(this);
        worldTrees = new WorldTreeGrowth(this);
        shaking = new TreeShaking(this);
        // Registers the tree-shake loot with Core's loot service under the owning plugin.
        TreeShaking.registerLoot(core.loot(), owner);
        herbarium.start();
        // All handle*Events calls below register at the priority stages Core defines.
        EventStages stages = core.priority().stages();
        Bukkit.getPluginManager().registerEvents(planting, owner);
        planting.handleBlockEvents(owner, stages);
        registerPlayerMenus();
        Bukkit.getPluginManager().registerEvents(fireGuard, owner);
        fireGuard.handleBlockEvents(owner, stages);
        fireGuard.handleWorldEvents(owner, stages);
        plantings.handleBlockEvents(owner, stages);
        plantings.handleWorldEvents(owner, stages);
        Bukkit.getPluginManager().registerEvents(gardens, owner);
        gardens.handleBlockEvents(owner, stages);
        gardens.handleWorldEvents(owner, stages);
        // Both listeners are created with a supplier of activeSettings rather than a snapshot, so
        // later reloads reach them.
        generatedTreeListener = GeneratedTreeListener.withActiveSettings(this, () -> activeSettings);
        saplingListener = GiantSaplingListener.withActiveSettings(this, () -> activeSettings);
        Bukkit.getPluginManager().registerEvents(generatedTreeListener, owner);
        generatedTreeListener.handleBlockEvents(owner, stages);
        Bukkit.getPluginManager().registerEvents(saplingListener, owner);
        wildGrowth = new WildGrowth(this, () -> activeSettings);
        Bukkit.getPluginManager().registerEvents(wildGrowth, owner);
        // The glowstone guard belongs to the sapling listener, so it can only be hooked after that
        // listener exists.
        saplingListener.glowstoneGuard().handleBlockEvents(owner, stages);
        saplingListener.glowstoneGuard().handleWorldEvents(owner, stages);
        timber.start();
        timber.handleBlockEvents(owner, stages);
        masters.handleEvents(owner, stages);
        fireRegions.handleEvents(owner, stages);
        masters.start();
        regrowth.start();
        fruitTrees.start();
        Bukkit.getPluginManager().registerEvents(fruitTrees, owner);
        fruitTrees.handleBlocks(owner, stages);
        // Called only once fruit trees, shaking and the sapling listener all exist, since it
        // registers the interact handlers of all three.
        registerGrowthClicks(owner, stages, fruitTrees, shaking, saplingListener);
        // Registers this object's own handlers for chunk unload, world load and player quit.
        Bukkit.getPluginManager().registerEvents(this, owner);
        // Deferred to the first tick, when the worlds are loaded.
        Bukkit.getScheduler().runTask(owner, this::warnUnknownWorlds);
        // The settings menu is optional; a Core without it only costs the menu entry.
        try {
            core.settings().register(owner, settingsEditor.section());
        } catch (RuntimeException settingsUnavailable) {
            DebugMessages.mid("[CustomTreesPlugin 58] Core settings menu unavailable: " + settingsUnavailable);
        }
        try {
            registerPlaceholders(core.placeholders());
        } catch (RuntimeException placeholdersUnavailable) {
            getLogger().log(Level.WARNING,
                    "Placeholders not registered", placeholdersUnavailable);
        }
        // Set before the first applyRankings. From here on, every applySwitches run by a reload
        // also refreshes the rankings.
        rankingsReady = true;
        applyRankings();
        // Also sets commandSwitches, so later applySwitches calls compare against it and manage
        // the web guide.
        registerCommands();
        try {
            // Both calls share one try, so if the editor registration throws, the feature switches
            // are not declared either.
            TreesConfigEditor.register(core.settings().config(), owner, lang, this::applyEditedConfig);
            declareSwitches();
        } catch (RuntimeException configEditorUnavailable) {
            DebugMessages.high("[CustomTreesPlugin] Config editor registration failed: "
                    + configEditorUnavailable);
        }

        // The web guide starts here only if GUIDE is on; after this, applySwitches starts or stops
        // it whenever the switch changes.
        if (on(Feature.GUIDE)) startWeb();

        DebugMessages.mid("[CustomTreesPlugin 49] Custom trees, four architecture variants, shrubs, hedges, "
                + "glowstone/coal growth, protected 3x3/5x5 trees and one-time Iris chunk "
                + "post-processing are ready.");
    }

    /*
     * Registers every right-click interaction with trees in one place.
     */
    static void registerGrowthClicks(Plugin owner, EventStages stages, FruitTrees orchard,
                                     TreeShaking shaking, GiantSaplingListener growth) {
        // Static, so the three interact handlers can be wired from explicit objects as well as
        // from onEnable.
        orchard.handleInteract(owner, stages);
        shaking.handleInteract(owner, stages);
        growth.handleInteract(owner, stages);
    }

    /**
     * Panels come first, then the two menu entries, then the herbarium player menu. Each step has
     * its own try, so one failing does not stop the others.
     */
    private void registerPlayerMenus() {
        registerPanels();
        try {
            // The herbarium entry is shown only while the feature reports itself enabled and the
            // player has customtrees.herbarium; choosing it opens the player's own herbarium.
            core.gui().registerMenu(owner, "herbarium", lang.ref("herbarium.menu-title"),
                    Material.OAK_SAPLING,
                    p -> herbarium.enabled() && p.hasPermission("customtrees.herbarium"),
                    p -> herbarium.open(p, p.getUniqueId(), p.getName()),
                    MenuCategory.CHARACTER.group(), lang.ref("herbarium.menu-description"));
            core.gui().registerMenu(owner, "planting", lang.ref("planting.menu-title"),
                    Material.DARK_OAK_SAPLING, planting::usable, planting::openMenu,
                    MenuCategory.BUILDING.group(), lang.ref("planting.menu-description"));
        } catch (RuntimeException menusUnavailable) {
            // Chest menus remain reachable through their commands.
            DebugMessages.mid("[CustomTreesPlugin] Menu entries unavailable: " + menusUnavailable);
        }
        try {
            HerbariumPlayerMenu.register(core.gui().playerMenu(), core.compat().platform(),
                    owner, herbarium, lang);
        } catch (RuntimeException e) {
            // Player panels are optional. Commands and chest menus remain complete fallbacks.
        }
    }

    /**
     * If register() throws, the new panels are closed and the exception is rethrown to the outer
     * catch. panels then stays null, and the open*Panel methods return false.
     */
    private void registerPanels() {
        // A failed registration closes the created panels and leaves the chest menus in use.
        try {
            var created = new TreesPanels(this);
            try {
                created.register();
                panels = created;
            } catch (RuntimeException failed) {
                created.close();
                throw failed;
            }
        } catch (RuntimeException panelsUnavailable) {
            DebugMessages.high("[CustomTrees] Panels unavailable; using chest menus: "
                    + panelsUnavailable);
        }
    }

    /**
     * False means no panel was shown, either because panels never registered or because opening
     * threw; a throw is logged and not passed on.
     */
    boolean openHerbariumPanel(Player viewer, UUID target, String name) {
        if (panels != null) {
            try {
                return panels.openHerbarium(viewer, target, name);
            } catch (RuntimeException failed) {
                DebugMessages.high("[CustomTrees] Herbarium panel could not open: " + failed);
                return false;
            }
        }
        return false;
    }

    /**
     * Same contract as openHerbariumPanel, for the master trees panel.
     */
    boolean openMasterPanel(Player player) {
        if (panels != null) {
            try {
                return panels.openMaster(player);
            } catch (RuntimeException failed) {
                DebugMessages.high("[CustomTrees] Master panel could not open: " + failed);
                return false;
            }
        }
        return false;
    }

    /**
     * Replaced on each applySettings with the world lists of four features, read from the
     * effective config.
     */
    private Map<String, List<String>> featureWorlds = Map.of();

    /**
     * Whether a feature's own world list excludes this world.
     */
    boolean worldExcluded(String feature, String world) {
        // A feature name missing from the map is checked against an empty list; how
        // WorldScope.allows treats an empty list decides the result.
        return !WorldScope.allows(featureWorlds.getOrDefault(feature, List.of()), world);
    }

    private List<String> lastMasterProblems = List.of();

    /**
     * The key filter drops the "poplar" recipe whenever Poplar is not available. Problems are
     * logged only when the list differs from the last one, and the recipes that were read are
     * handed to masters in every case.
     */
    private void loadMasterRecipes() {
        var problems = new ArrayList<String>();
        var read = MasterRecipes.load(getDataFolder(), problems::add,
                key -> !key.equals("poplar") || Poplar.available());
        if (!problems.equals(lastMasterProblems)) {
            lastMasterProblems = problems;
            for (String problem : problems) getLogger().warning(problem);
        }
        masters.recipes(read);
    }

    /**
     * Same contract as openHerbariumPanel, for the planting panel.
     */
    boolean openPlantingPanel(Player player) {
        if (panels != null) {
            try {
                return panels.openPlanting(player);
            } catch (RuntimeException failed) {
                DebugMessages.high("[CustomTrees] Planting panel could not open: " + failed);
                return false;
            }
        }
        return false;
    }

    private void applySettings(TreeSettings loaded, BiomeGrowthProfiles profiles) {
        /*
         * Every setting below reads either the loaded file or, when some feature is off, a copy
         * where each switched-off feature reads as false.
         */
        Feature.Switches current = Feature.Switches.read(getConfig());
        // Stored first, so that on() calls made later in this method, and in applySwitches and
        // applyRankings, already see the new switches.
        switches = current;
        // With no feature off, the loaded config and the TreeSettings passed in are used
        // unchanged. Otherwise effective() returns a new object, the identity check fails, and
        // TreeSettings is read again from the copy.
        FileConfiguration config = current.off().isEmpty() ? getConfig() : effective(getConfig(), current);
        TreeSettings settings = config == getConfig() ? loaded : TreeSettings.load(config);
        WorldTreeSettings worldSettings = WorldTreeSettings.load(config);
        worldTreeSettings = worldSettings;
        featureWorlds = Map.of(
                "shaking", WorldScope.worlds(config, "shaking"),
                "garden", WorldScope.worlds(config, "garden"),
                "planting-helper", WorldScope.worlds(config, "planting-helper"),
                "master-trees", WorldScope.worlds(config, "master-trees"));
        shakingOptions = TreeShaking.Options.read(config);
        // Each feature gets its options only once onEnable has built it.
        if (herbarium != null) herbarium.apply(Herbarium.Options.read(config));
        if (planting != null) planting.apply(PlantingStencil.Options.read(config));
        if (masters != null) {
            masters.apply(MasterSettings.load(config));
            // Master recipes are read from the data folder again on each apply, together with the
            // master settings.
            loadMasterRecipes();
        }
        // Fire regions follow the BIG_TREE_FIRE switch directly instead of reading a path from the
        // copy.
        if (fireRegions != null) fireRegions.enabled(current.on(Feature.BIG_TREE_FIRE));
        if (timber != null) timber.apply(TimberOptions.read(config));
        if (regrowth != null) regrowth.apply(config);
        if (fruitTrees != null) fruitTrees.apply(config);
        // Forest mix and ground cover check biome names with registeredBiome; their switches are
        // passed in as flags, GROUND_COVER and GROUND_HEDGES separately.
        var mix = ForestMix.load(config, BiomeGrowthProfiles::registeredBiome,
                current.on(Feature.FOREST_MIX));
        var cover = GroundCover.load(config, BiomeGrowthProfiles::registeredBiome,
                current.on(Feature.GROUND_COVER), current.on(Feature.GROUND_HEDGES));
        // Mix and cover problems are merged into one list, so a change in either logs the whole
        // list again.
        var problems = new ArrayList<String>(mix.problems());
        problems.addAll(cover.problems());
        // Problems are logged only when they change, not on every reload.
        if (!problems.equals(lastForestProblems)) {
            lastForestProblems = problems;
            for (String problem : problems) {
                getLogger().warning("config.yml: " + problem + " (entry skipped or clamped)");
            }
        }
        var formProblems = new ArrayList<String>();
        // Tree forms are read from files in the data folder, not from config.yml, so a form
        // problem does not reject the reload.
        var forms = TreeForms.load(getDataFolder(), formProblems::add);
        if (!formProblems.equals(lastFormProblems)) {
            lastFormProblems = formProblems;
            for (String problem : formProblems) getLogger().warning(problem);
        }
        // One volatile write publishes settings, biome profiles, mix, cover and forms together.
        // When BIOME_PROFILES is off, the profiles are replaced by BiomeGrowthProfiles.EMPTY.
        activeSettings = new ActiveTreeSettings(settings,
                current.on(Feature.BIOME_PROFILES) ? profiles : BiomeGrowthProfiles.EMPTY,
                mix, cover, forms);
        // Runs after the new switches and settings are in place, because command visibility, the
        // tutorial, rankings and the web guide all read them.
        applySwitches();
        // The field is read once; a guide that is already running republishes its content from the
        // new settings.
        var page = web;
        if (page != null) page.publishGuide();
    }

    /*
     * Brings commands, tutorial, rankings and the web guide in line with the current switches.
     */
    private void applySwitches() {
        // Command lists are resent only when the switches actually changed.
        if (commandSwitches != null && !commandSwitches.equals(switches)) {
            commandSwitches = switches;
            try {
                core.command().refresh();
            } catch (RuntimeException inCore) {
                DebugMessages.high("[CustomTrees] command lists could not be sent again: " + inCore);
            }
        }
        // Acts only when the registration state and the TUTORIAL switch disagree, so repeated
        // reloads do not register the tutorial twice.
        if (tutorialRegistered != on(Feature.TUTORIAL)) {
            if (on(Feature.TUTORIAL)) {
                core.registerTutorial(owner);
                tutorialRegistered = true;
            } else {
                try {
                    core.gui().unregisterMenu(owner, "tutorial");
                    tutorialRegistered = false;
                } catch (NoSuchMethodError olderCore) {
                    getLogger().fine("Core requires a restart to hide this tutorial.");
                }
            }
        }
        // False until onEnable has reached its own applyRankings, so the applySettings run during
        // startup skips the rankings.
        if (rankingsReady) applyRankings();
        // Before the commands are registered, onEnable starts the web guide itself.
        if (commandSwitches == null) return;
        // A guide whose start failed left web null, so it is tried again at the next reload while
        // GUIDE is on.
        if (on(Feature.GUIDE) && web == null) {
            startWeb();
        } else if (!on(Feature.GUIDE) && web != null) {
            web.unregister();
            web = null;
        }
    }

    private void registerCommands() {
        // Falls back to the default switches when applySettings has not stored any yet.
        commandSwitches = switches == null ? Feature.Switches.read(null) : switches;
        core.command().register(owner, lang, commandSpec(this));
    }

    private void startWeb() {
        try {
            // web is assigned before register(), and any failure clears it again, so web is
            // non-null only after a successful start.
            var page = new TreesWeb(this, lang, this::currentSettings);
            web = page;
            page.register();
        } catch (RuntimeException unavailable) {
            web = null;
            DebugMessages.mid("[CustomTreesPlugin] Web page unavailable: " + unavailable);
        }
    }

    private boolean rankingsReady;
    /*
     * Set once a refusal was logged, so the log names it once instead of on every reload.
     */
    private boolean rankingsRefused;

    private void applyRankings() {
        // Without a bound Core there is no placeholder registry to apply rankings to.
        if (core == null) return;
        // Herbarium rankings need both RANKINGS and HERBARIUM, while giant-tree rankings need only
        // RANKINGS. Lookups fall back to the raw key while lang is unset.
        var refused = rankings(CoreApi.has("placeholder-rankings"), owner,
                core::placeholders,
                on(Feature.RANKINGS) && on(Feature.HERBARIUM), on(Feature.RANKINGS),
                () -> herbarium == null ? null : herbarium.data(),
                key -> lang == null ? key : lang.ref(key));
        if (refused != null && !rankingsRefused) {
            rankingsRefused = true;
            getLogger().warning("Rankings not offered: " + refused);
        }
    }

    /*
     * Returns why the rankings could not be applied, or null.
     */
    static Throwable rankings(boolean coreHasRankings, Plugin plugin,
                              Supplier<PlaceholderInterface> registry, boolean herbariumOn, boolean giantsOn,
                              Supplier<Herbarium> data, UnaryOperator<String> ref) {
        // A Core without placeholder rankings counts as nothing to report, so no refusal is
        // logged.
        if (!coreHasRankings) return null;
        try {
            TreesRankings.apply(plugin, registry.get(), herbariumOn, giantsOn, data, ref);
            return null;
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    void registerPlaceholders(PlaceholderInterface registry) {
        // The anonymous Source reads the plugin's fields at each call, so placeholders follow
        // reloads and stay null-tolerant before the features exist.
        TreesPlaceholders.register(registry, owner, new TreesPlaceholders.Source() {
            @Override
            public boolean on(Feature feature) {
                return CustomTreesPlugin.this.on(feature);
            }

            @Override
            public Herbarium herbarium() {
                return herbarium == null ? null : herbarium.data();
            }

            @Override
            public String rankName(Player viewer, Herbarium.Rank rank) {
                return herbarium.rankName(viewer, rank);
            }

            @Override
            public long breedCooldown(Player player) {
                // The stored value is the time the player may breed again; a missing entry counts
                // as 0, and secondsLeft computes the remainder from the current time.
                var ready = player.getPersistentDataContainer()
                        .get(SaplingBreeding.COOLDOWN, PersistentDataType.LONG);
                return TreesPlaceholders.secondsLeft(ready == null ? 0L : ready, System.currentTimeMillis());
            }

            @Override
            public long[] grown() {
                // Null until the sapling listener exists. Otherwise the counts are, in order:
                // regular, giant, colossal, shrubs, hedges.
                var listener = saplingListener;
                return listener == null ? null : new long[] {
                        listener.regularTreesGrown(), listener.giantTreesGrown(),
                        listener.colossalTreesGrown(), listener.shrubsGrown(), listener.hedgesGrown()};
            }
        }, key -> lang == null ? key : lang.ref(key));
    }

    /*
     * Declares every feature switch in Core's config editor.
     */
    private void declareSwitches() {
        declareSwitches(core.settings().config(), owner, lang);
    }

    /**
     * One editor entry per Feature, using the feature's config path and the language references
     * for its label and description.
     */
    static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
        for (Feature feature : Feature.values()) {
            config.feature(plugin, feature.path, lang.ref(feature.label()),
                    lang.ref(feature.description()));
        }
    }

    boolean hasWildForm(Herbarium.Plant plant) {
        // False before the first settings are published, and for plants with no loaded form.
        return activeSettings != null && activeSettings.forms().has(plant.id());
    }

    private TreeSettings currentSettings() {
        // The volatile field is read once, so the null check and the settings() call use the same
        // snapshot.
        var active = activeSettings;
        return active == null ? null : active.settings();
    }

    private void applyLanguage() {
        // "auto" applies when config.yml has no language key.
        lang.setLanguage(getConfig().getString("language", "auto"));
    }

    void actionBar(Player player, String key, Object... placeholders) {
        // Silently does nothing while lang is unset or the player is null.
        if (lang != null && player != null) lang.actionBar(player, key, placeholders);
    }

    void message(Player player, String key, Object... placeholders) {
        if (lang != null && player != null) lang.send(player, key, placeholders);
    }

    String localized(Player player, String key) {
        // Returns the key untranslated when there is no language bundle or no player.
        return lang != null && player != null ? lang.plain(player, key) : key;
    }

    public void onDisable() {
        // Panels close first, and a failure there is only logged so the stops below still run.
        // Every feature is stopped only if it was created, while repair always exists and is
        // stopped unconditionally.
        if (panels != null) {
            try { panels.close(); } catch (RuntimeException stuck) {
                DebugMessages.high("[CustomTrees] Panel cleanup failed: " + stuck);
            }
            panels = null;
        }
        repair.stop();
        if (timber != null) timber.stop();
        if (regrowth != null) regrowth.stop();
        if (masters != null) masters.stop();
        if (worldTrees != null) worldTrees.close();
        if (fruitTrees != null) fruitTrees.stop();
        if (herbarium != null) herbarium.stop();
        if (saplingListener != null) saplingListener.clearPendingReservations();
        if (web != null) { web.unregister(); web = null; }
        // Menus and dialogs are removed from Core only if Core was bound, which is not the case
        // after a failed Core lookup.
        if (core != null) core.gui().unregisterMenus(owner);
        if (core != null) core.dialogs().removeAll(owner);
        if (core != null) DebugMessages.mid("[CustomTreesPlugin 58] CustomTrees stopped");
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Gives master trees a chance to clean archived markers in the unloading chunk.
        if (masters != null) masters.cleanArchivedMarkers(event.getChunk());
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // A newly loaded world can hold master trees to resume, so the next resume is scheduled
        // again.
        if (masters != null) masters.nextResume();
    }

    /**
     * Forgets everything held for a player who leaves.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The same player id is dropped from the panels, the hint cooldowns, the sapling listener,
        // shaking, planting and masters, each one only if it exists.
        if (panels != null) panels.forget(event.getPlayer().getUniqueId());
        tutorialHints.remove(event.getPlayer().getUniqueId());
        if (saplingListener != null) saplingListener.onPlayerQuit(event.getPlayer());
        if (shaking != null) shaking.forget(event.getPlayer().getUniqueId());
        if (planting != null) planting.forget(event.getPlayer().getUniqueId());
        if (masters != null) masters.forget(event.getPlayer().getUniqueId());
    }

    /**
     * Logs each enabled-worlds entry that names no loaded world.
     */
    private void warnUnknownWorlds() {
        // Null until settings exist, in which case there is nothing to check.
        TreeSettings current = currentSettings();
        if (current == null) return;
        for (String name : current.enabledWorlds()) {
            // Names are compared ignoring case, so an entry "World" matches a loaded world named
            // "world" and is not reported.
            boolean known = Bukkit.getWorlds().stream()
                    .map(WorldInfo::getName)
                    .anyMatch(world -> world.equalsIgnoreCase(name));
            if (!known) {
                DebugMessages.high("[CustomTreesPlugin] enabled-worlds contains unknown world '"
                        + name + "'");
            }
        }
    }

    /**
     * Shows the tutorial hint at most once per cooldown per player; a dismiss button hides it for good.
     */
    void tutorialHint(Player player) {
        // Order of checks: the tutorial must be registered, the player needs customtrees.grow, and
        // the cooldown must have passed. Example: after a hint at 0, a call at 5 minutes is
        // skipped (300000 < 600000 ms) and one at 10 minutes goes through.
        if (!tutorialRegistered) return;
        if (!player.hasPermission("customtrees.grow")) return;
        long now = System.currentTimeMillis();
        var last = tutorialHints.get(player.getUniqueId());
        if (last != null && now - last < TUTORIAL_HINT_COOLDOWN_MS) return;
        // The time is stored before the dismissed check, so a player who dismissed the hint is
        // also checked at most once per cooldown.
        tutorialHints.put(player.getUniqueId(), now);
        var dismissed = new NamespacedKey(owner, "tutorial_hint_dismissed");
        if (player.getPersistentDataContainer().has(dismissed)) return;
        // The dismiss button writes a byte flag into the player's persistent data under this
        // plugin's key, which makes the has() check above return early from then on.
        var hint = lang.component(player, "tutorial-hint")
                .append(Component.text(" "))
                .append(core.message().chat().button(lang.ref("qol.dismiss"),
                        lang.ref("qol.dismiss"), "customtrees.grow", p ->
                        p.getPersistentDataContainer().set(dismissed, PersistentDataType.BYTE, (byte) 1)))
                .append(core.message().chat().menu(lang.ref("action.tutorial"), TUTORIAL_MENU));
        // The web-guide button is added only while the guide is registered and reports itself
        // available.
        if (web != null && web.available()) {
            hint = hint.append(Component.text(" ")).append(guideButton(player, ""));
        }
        core.compat().platform().sendMessage(player, hint);
    }

    TreesStatus status() {
        var integrations = new ArrayList<String>();
        // Lists those of the three named plugins that are present and enabled, for the status
        // line.
        for (String name : new String[] {"Iris", "CoreProtect", "SmoothTimber"}) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin != null && plugin.isEnabled()) integrations.add(name);
        }
        // Reads the listener counters directly, so it is only meaningful after onEnable has
        // created both listeners.
        return new TreesStatus(owner.getDescription().getVersion(), currentSettings(),
                saplingListener.regularTreesGrown(), saplingListener.giantTreesGrown(),
                saplingListener.colossalTreesGrown(),
                saplingListener.shrubsGrown(), saplingListener.hedgesGrown(),
                saplingListener.glowstoneTreesGrown(), saplingListener.coalTreesGrown(),
                saplingListener.glowstoneBlocksPlaced(), saplingListener.coreProtectLoggedBlocks(),
                generatedTreeListener.inspectedChunks(), generatedTreeListener.replacedTrees(),
                generatedTreeListener.queuedTrees(), integrations, saplingListener.speciesTreesGrown());
    }

    String reload() {
        // Uses the default language for error text, as in the config editor path.
        return reload(null);
    }

    /*
     * Saves config.yml only while the file on disk parses as YAML.
     */
    void saveCheckedConfig() {
        // The file on disk is checked, not the in-memory config. If someone broke the file by
        // hand, the editor's change is refused so that their text is not overwritten.
        String problem = YamlCheck.problem(new File(getDataFolder(), "config.yml"));
        if (problem == null) owner.saveConfig();
        else getLogger().severe("config.yml has a YAML error at " + problem
                + "; the change was not saved. Fix the file and reload.");
    }
    private void applyEditedConfig() {
        // The config editor expects a failure as an exception, so a rejected reload is turned into
        // one carrying the reason.
        String error = reload();
        if (error != null) throw new IllegalStateException(error);
    }

    /*
     * Returns null on success, otherwise the reason the reload was rejected.
     */
    String reload(String language) {
        // The config is read again from disk first; a YAML error stops here with a localized
        // message, or a plain English one while lang is unset.
        String problem = YamlCheck.readConfig(owner, true);
        if (problem != null) {
            return lang == null ? "config.yml: " + problem
                    : lang.plain(language == null ? lang.language(null) : language,
                            "config-error", "problem", problem);
        }
        // The language is applied and the bundle reloaded before settingsEditor.load, so its error
        // text uses the new language.
        applyLanguage();
        lang.reload();
        // The herbarium is asked to recover, for example after its storage was paused, before the
        // settings are loaded again.
        if (herbarium != null) herbarium.recover();
        // This load publishes the new settings through applySettings; it returns null or the
        // reason it rejected them.
        String error = settingsEditor.load(language == null ? lang.language(null) : language);
        if (error == null) {
            DebugMessages.mid("[CustomTreesPlugin 69] Configuration reloaded");
            // A reload is the usual way a world list gets edited, re-test it then too.
            warnUnknownWorlds();
            try {
                // Tells Core's settings menu that values changed. A failure there does not change
                // the reload result.
                core.settings().changed(null);
            } catch (RuntimeException e) {
            }
        } else DebugMessages.mid("[CustomTreesPlugin 72] Configuration reload rejected: " + error);
        return error;
    }

    /*
     * Hides a subcommand from command lists while its feature is off.
     */
    static CommandSpec.Builder gate(CommandSpec.Builder sub, CustomTreesPlugin plugin, Feature feature) {
        // Without a plugin no visibility rule is attached. Otherwise visibility is worked out at
        // display time from the current switches, so a reload that flips a switch shows or hides
        // the subcommand.
        return plugin == null
                ? sub : sub.visibleWhen(() -> enabled(plugin, feature));
    }

    static CommandSpec commandSpec(CustomTreesPlugin plugin) {
        return CommandSpec.command("customtrees").aliases("vtrees")
                .executes(ctx -> {
                    CommandSender sender = ctx.sender();
                    if (sender instanceof Player p) plugin.commandHub(p);
                    else plugin.commandGuide(ctx.sender(), null);
                })
                .sub("guide", s -> gate(s, plugin, Feature.GUIDE).aliases("web")
                        .arg(Arg.word("page").optional()
                                .suggests((ctx, prefix) -> {
                                    var pages = new ArrayList<String>();
                                    for (String page : GUIDE_PAGES) {
                                        if (page.equals("admin") && !ctx.sender().hasPermission("customtrees.admin")) continue;
                                        pages.add(ctx.valueName(page));
                                    }
                                    return pages;
                                }))
                        .executes(ctx -> {
                            // ctx.keyword maps the typed word to one of the canonical pages and
                            // yields null when none matches, in which case the raw input goes on
                            // to commandGuide for validation.
                            String input = ctx.get("page");
                            String page = input == null ? null
                                    : ctx.keyword(input, GUIDE_PAGES.toArray(String[]::new));
                            // The gate only hides the subcommand; this check also refuses it when
                            // typed, and explains why.
                            if (!plugin.off(ctx.sender(), Feature.GUIDE)) {
                                plugin.commandGuide(ctx.sender(), page != null ? page : input);
                            }
                        }))
                .sub("sapling", s -> gate(s, plugin, Feature.CROWN_CHOICE).permission("customtrees.grow").playerOnly()
                        .arg(Arg.word("form").optional()
                                .suggests((ctx, prefix) -> {
                                    // Suggests "inspect" followed by each crown form name in lower
                                    // case.
                                    var forms = new ArrayList<String>();
                                    forms.add("inspect");
                                    for (GrowthSapling.CrownForm form : GrowthSapling.CrownForm.values()) {
                                        forms.add(form.name().toLowerCase(Locale.ROOT));
                                    }
                                    return forms;
                                }))
                        .arg(Arg.word("size").optional()
                                .suggests((ctx, prefix) -> {
                                    var sizes = new ArrayList<String>();
                                    for (GrowthSapling.GrowthClass size : GrowthSapling.GrowthClass.values()) {
                                        sizes.add(size.name().toLowerCase(Locale.ROOT));
                                    }
                                    return sizes;
                                }))
                        .executes(ctx -> {
                            if (!plugin.off(ctx.player(), Feature.CROWN_CHOICE)) {
                                plugin.commandSapling(ctx.player(), ctx.get("form"), ctx.get("size"));
                            }
                        }))
                .sub("breed", s -> gate(s, plugin, Feature.BREEDING).permission("customtrees.breed").playerOnly()
                        .executes(ctx -> new SaplingBreeding(plugin)
                                .breed(ctx.player())))
                .sub("prune", s -> gate(s, plugin, Feature.GARDEN).permission("customtrees.garden").playerOnly()
                .executes(ctx -> {
                    if (!plugin.off(ctx.player(), Feature.GARDEN)) plugin.commandPrune(ctx.player());
                }))
                .sub("plant", s -> gate(s, plugin, Feature.PLANTING).permission("customtrees.plant")
                        .arg(Arg.word("size").optional()
                                .suggests((ctx, prefix) -> {
                                    // Player-specific sizes come first, then "repeat", "retry" and
                                    // the localized "off" and "status".
                                    var sizes = new ArrayList<String>();
                                    if (ctx.sender() instanceof Player player && plugin.planting() != null) {
                                        sizes.addAll(plugin.planting().sizeNames(player));
                                    }
                                    sizes.add("repeat");
                                    sizes.add("retry");
                                    sizes.add(ctx.valueName("off"));
                                    sizes.add(ctx.valueName("status"));
                                    return sizes;
                                }))
                        .executes(ctx -> {
                            String size = ctx.get("size");
                            // A localized "off" or "status" becomes its canonical word; any other
                            // size goes through as typed.
                            String keyword = size == null ? null
                                    : ctx.keyword(size, "off", "status");
                            if (!plugin.off(ctx.sender(), Feature.PLANTING)) {
                                plugin.commandPlant(ctx.sender(), keyword != null ? keyword : size);
                            }
                        }))
                .sub("herbarium", s -> gate(s, plugin, Feature.HERBARIUM).permission("customtrees.herbarium")
                        .arg(Arg.word("player").optional()
                                .suggests((ctx, prefix) -> {
                                    // Suggests "top", then the online players, then saved
                                    // herbarium names not already listed. Online players are
                                    // skipped when no server is set.
                                    var options = new ArrayList<>(List.of(ctx.valueName("top")));
                                    if (Bukkit.getServer() != null) {
                                        for (Player online : Bukkit.getOnlinePlayers()) {
                                            options.add(online.getName());
                                        }
                                    }
                                    if (plugin.herbarium() != null) {
                                        for (Herbarium.Standing standing : plugin.herbarium().data().savedPlayers()) {
                                            if (!options.contains(standing.name())) options.add(standing.name());
                                        }
                                    }
                                    return options;
                                }))
                        .executes(ctx -> {
                            String target = ctx.get("player");
                            if (!plugin.off(ctx.sender(), Feature.HERBARIUM)) {
                                // A localized "top" is passed as "top"; anything else is treated
                                // as a player name.
                                plugin.commandHerbarium(ctx.sender(), target != null
                                        && ctx.keyword(target, "top") != null ? "top" : target);
                            }
                        }))
                .sub("next", s -> gate(s, plugin, Feature.HERBARIUM).permission("customtrees.herbarium").playerOnly()
                        .arg(Arg.word("plant").optional().suggests((ctx, prefix) -> Arrays.stream(Herbarium.Plant.available())
                                .map(Herbarium.Plant::id).toList()))
                        .executes(ctx -> {
                            if (!plugin.off(ctx.player(), Feature.HERBARIUM)) {
                                plugin.commandNext(ctx.player(), ctx.get("plant"));
                            }
                        }))
                .sub("timber", s -> gate(s, plugin, Feature.TIMBER).permission("customtrees.timber").playerOnly()
                        .arg(Arg.word("choice").optional().suggests((ctx, prefix) -> TimberFeature.PERSONAL_WORDS))
                        .executes(ctx -> {
                            if (!plugin.off(ctx.player(), Feature.TIMBER) && plugin.timber() != null) {
                                plugin.timber().personalCommand(ctx.player(), ctx.get("choice"));
                            }
                        }))
                .sub("master", s -> s.permission("customtrees.master")
                        .visibleWhen(() -> plugin == null || plugin.masters() == null || plugin.masters().settings().enabled())
                        .arg(Arg.word("action").optional().suggests((ctx, prefix) ->
                                List.of(ctx.valueName("remove"), ctx.valueName("list"))))
                        // "confirm" is only offered after "remove".
                        .arg(Arg.word("confirm").optional().suggests((ctx, prefix) ->
                                ctx.keyword(ctx.get("action"), "remove") != null
                                        ? List.of(ctx.valueName("confirm")) : List.of()))
                        .executes(ctx -> {
                            String action = ctx.get("action");
                            String confirm = ctx.get("confirm");
                            // Examples: "master remove confirm" calls commandMaster with "remove"
                            // and true; "master list confirm" sends the usage; "master foo"
                            // becomes "?", which commandMaster answers with the usage; no action
                            // becomes "", which opens the menu.
                            String word = action == null ? null : ctx.keyword(action, "remove", "list");
                            if (confirm != null && (!"remove".equals(word)
                                    || ctx.keyword(confirm, "confirm") == null)) {
                                plugin.lang().send(ctx.sender(), "master.usage");
                                return;
                            }
                            plugin.commandMaster(ctx.sender(),
                                    action == null ? "" : (word != null ? word : "?"),
                                    confirm != null && ctx.keyword(confirm, "confirm") != null);
                        }))
                .sub("status", s -> s.permission("customtrees.admin")
                        .arg(Arg.word("view").optional().suggests((ctx, prefix) -> List.of("details")))
                        .executes(ctx -> {
                            // Console senders always get the detailed diagnostics, because the
                            // short status view is meant for players.
                            if ("details".equalsIgnoreCase(ctx.get("view")) || !(ctx.sender() instanceof Player)) {
                                plugin.commandDiagnostics(ctx.sender());
                            } else {
                                plugin.commandStatus(ctx.sender());
                            }
                        }))
                .sub("reload", s -> s.permission("customtrees.admin")
                        .executes(ctx -> plugin.commandReload(ctx.sender())))
                .sub("repair", s -> s.permission("customtrees.admin")
                        .arg(Arg.word("scope").optional()
                                .suggests((ctx, prefix) -> List.of("64", "128", ctx.valueName("loaded"))))
                        .arg(Arg.word("apply").optional().suggests((ctx, prefix) -> List.of(ctx.valueName("apply"))))
                        .executes(ctx -> {
                            String scope = ctx.get("scope");
                            String apply = ctx.get("apply");
                            // "apply" in the scope slot means no scope was given.
                            if (scope != null && ctx.keyword(scope, "apply") != null) {
                                apply = scope;
                                scope = null;
                            }
                            // A localized "loaded" is normalized to the canonical word.
                            if (scope != null && ctx.keyword(scope, "loaded") != null) scope = "loaded";
                            boolean applying = apply != null && ctx.keyword(apply, "apply") != null;
                            // Example: "repair 64 x" fills the apply slot with a word that is not
                            // "apply", so the usage is sent and nothing is repaired.
                            if (apply != null && !applying) {
                                plugin.lang().send(ctx.sender(), "repair.usage");
                                return;
                            }
                            plugin.repair.command(ctx.sender(), scope, applying);
                        }))
                .build();
    }

    /**
     * Opens the panel hub, falling back to the chest menu.
     */
    void commandHub(Player player) {
        try {
            // openHub returning false, missing panels, or a throw all end in the chest hub below.
            if (panels != null && panels.openHub(player)) return;
        } catch (RuntimeException hubUnavailable) {
            DebugMessages.high("[CustomTrees] Hub panel could not open: " + hubUnavailable);
        }
        TreeMenus.hub(this, player);
    }

    /**
     * Same fallback pattern as commandHub: the panel if it opens, otherwise the planting helper's
     * chest menu.
     */
    void openSaplings(Player player) {
        try {
            if (panels != null && panels.openSaplings(player)) return;
        } catch (RuntimeException saplingsUnavailable) {
            DebugMessages.high("[CustomTrees] Sapling panel could not open: " + saplingsUnavailable);
        }
        planting.openSaplings(player);
    }

    void commandGuide(CommandSender sender, String page) {
        // Lower-cased with the root locale, so "Species" matches the "species" page.
        String key = page == null ? "" : page.toLowerCase(Locale.ROOT);
        // "preview" is not a guide page; it only answers with a note.
        if ("preview".equals(key)) {
            lang.send(sender, "growth.preview-note");
            return;
        }
        if (!key.isEmpty()) {
            if (!GUIDE_PAGES.contains(key)) {
                lang.send(sender, "command.usage");
                return;
            }
        }
        // "guide" and an empty page both open the guide's main page, passed as "".
        if (sender instanceof Player player) openGuide(player, key.equals("guide") ? "" : key);
        else lang.send(sender, "command.players-only");
    }

    void commandSapling(Player player, String form, String size) {
        // "inspect" with no size describes the held sapling if it carries growth data, and sends
        // the usage otherwise.
        if ("inspect".equalsIgnoreCase(form) && size == null) {
            var inHand = player.getInventory().getItemInMainHand();
            if (GrowthSapling.read(inHand).isEmpty()) lang.send(player, "garden.sapling-usage");
            else core.compat().platform().sendMessage(player, SaplingBreeding.Parents.describe(this, player, inHand));
            return;
        }
        makeSapling(player, form, size).send(this, player);
    }

    SaplingResult makeSapling(Player player, String form, String size) {
        // Checks run in order: feature switch, permission, both arguments present, then a plain
        // vanilla sapling in the main hand.
        if (!enabled(this, Feature.CROWN_CHOICE)) return new SaplingResult(false, "feature-off");
        if (!player.hasPermission("customtrees.grow")) {
            return new SaplingResult(false, "command.no-permission");
        }
        if (form == null || size == null) return new SaplingResult(false, "garden.sapling-usage");
        var inHand = player.getInventory().getItemInMainHand();
        if (TreeSpecies.fromSapling(inHand.getType()) == null || inHand.hasItemMeta()) {
            // Only plain saplings without item meta are converted.
            return new SaplingResult(false, "garden.single-sapling");
        }
        try {
            // A form or size that does not parse throws IllegalArgumentException, which the catch
            // turns into the usage message; for example, a size with no matching GrowthClass
            // constant.
            var crown = GrowthSapling.CrownForm.parseCommand(form);
            var growthClass = GrowthSapling.GrowthClass.valueOf(size.toUpperCase(Locale.ROOT));
            ItemStack sapling = GrowthSapling.create(core.compat().platform(), lang, lang.language(player),
                    TreeSpecies.fromSapling(inHand.getType()), crown, growthClass);
            // A full inventory keeps the existing stack.
            if (inHand.getAmount() == 1) player.getInventory().setItemInMainHand(sapling);
            else {
                if (!player.getInventory().addItem(sapling).isEmpty())
                    return new SaplingResult(false, "garden.inventory-full");
                inHand.setAmount(inHand.getAmount() - 1);
                player.getInventory().setItemInMainHand(inHand);
            }
            return new SaplingResult(true, "garden.sapling-ready");
        } catch (IllegalArgumentException bad) {
            return new SaplingResult(false, "garden.sapling-usage");
        }
    }

    /**
     * The action words come from commandSpec: "list", "remove", "" for none, and "?" for anything
     * unrecognized.
     */
    void commandMaster(CommandSender sender, String action, boolean confirmed) {
        if (masters == null || !masters.usable(sender)) {
            lang.send(sender, "command.no-permission");
            return;
        }
        switch (action) {
            case "list" -> masters.list(sender);
            case "remove" -> {
                if (sender instanceof Player player) masters.remove(player, confirmed);
                else lang.send(sender, "command.players-only");
            }
            case "" -> {
                if (sender instanceof Player player) masters.openMenu(player);
                else lang.send(sender, "command.players-only");
            }
            default -> lang.send(sender, "master.usage");
        }
    }

    void commandPrune(Player player) {
        gardens.prune(player);
    }

    void commandNext(Player player, String plant) {
        herbarium.suggest(player, plant);
    }

    void commandPlant(CommandSender sender, String size) {
        // Builds the argument array the planting helper's command expects, with "plant" first and
        // the size second when given.
        planting.command(sender, size == null ? new String[] {"plant"} : new String[] {"plant", size});
    }

    void commandHerbarium(CommandSender sender, String target) {
        // Same argument shape for the herbarium command, with the target second when given.
        herbarium.command(sender, target == null ? new String[] {"herbarium"} : new String[] {"herbarium", target});
    }

    void commandReload(CommandSender sender) {
        // The reload reports errors in the sender's language.
        String error = reload(lang.language(sender));
        if (error == null) {
            lang.send(sender, "command.reloaded");
            return;
        }
        // Players also get a button to the settings.
        var message = lang.component(sender, "command.reload-failed", "error", error);
        if (sender instanceof Player player) {
            core.compat().platform().sendMessage(player, message
                    .append(Component.text(" "))
                    .append(core.message().chat().settings(lang.ref("action.settings"), SETTINGS_SECTION)));
        } else {
            core.compat().platform().sendMessage(sender, message);
        }
    }

    void commandStatus(CommandSender sender) {
        // Assumes settings were published; an empty world list is shown as the localized "all
        // worlds".
        TreeSettings current = currentSettings();
        String worlds = current.enabledWorlds().isEmpty()
                ? lang.plain(sender, "command.all-worlds") : String.join(", ", current.enabledWorlds());
        // Storage files that are currently paused.
        var paused = new ArrayList<String>();
        // A storage file is listed as paused when its feature reports itself unhealthy.
        if (regrowth != null && !regrowth.healthy()) paused.add("regrowth.yml");
        if (fruitTrees != null && !fruitTrees.healthy()) paused.add("fruittrees.yml");
        if (herbarium != null && !herbarium.healthy()) paused.add("herbarium.yml");
        lang.send(sender, "command.health",
                "version", owner.getDescription().getVersion(), "worlds", worlds);
        if (!paused.isEmpty()) {
            lang.send(sender, "command.storage-paused", "files", String.join(", ", paused));
        }
    }

    /*
     * Detailed diagnostics as plain text lines.
     */
    void commandDiagnostics(CommandSender sender) {
        TreeSettings current = currentSettings();
        String worlds = current.enabledWorlds().isEmpty()
                ? lang.plain(sender, "command.all-worlds") : String.join(", ", current.enabledWorlds());
        // The status summary comes first, followed by one line per existing feature.
        core.compat().platform().sendMessage(sender, status().commandLine(worlds));
        if (worldTrees != null) {
            core.compat().platform().sendMessage(sender, String.format(Locale.ROOT,
                    "CustomTrees world-trees: enabled=%s, height=%d, radius=%d, grown=%d, partial=%d, growing-now=%s",
                    worldTreeSettings.enabled(), worldTreeSettings.treeHeight(), worldTreeSettings.treeRadius(),
                    worldTrees.grownTotal(), worldTrees.partialTotal(), worldTrees.growing()));
        }
        if (shaking != null && shakingOptions != null) {
            core.compat().platform().sendMessage(sender, shaking.status(shakingOptions));
        }
        if (herbarium != null) {
            core.compat().platform().sendMessage(sender, herbarium.status());
        }
        if (planting != null) {
            core.compat().platform().sendMessage(sender, planting.status());
        }
        if (timber != null) {
            core.compat().platform().sendMessage(sender, timber.status());
        }
        if (generatedTreeListener != null) {
            core.compat().platform().sendMessage(sender, generatedTreeListener.status());
        }
        if (regrowth != null) {
            core.compat().platform().sendMessage(sender, "CustomTrees " + regrowth.status());
        }
        if (fruitTrees != null) {
            core.compat().platform().sendMessage(sender, "CustomTrees " + fruitTrees.status());
        }
        if (gardens != null) {
            core.compat().platform().sendMessage(sender, "CustomTrees " + gardens.status());
        }
        // Chat buttons are sent to players only, since the console cannot click them.
        if (sender instanceof Player player) {
            // Settings and tutorial buttons, plus the web guide when it is available.
            Component buttons = core.message().chat().settings(lang.ref("action.settings"), SETTINGS_SECTION)
                    .append(Component.text(" "))
                    .append(core.message().chat().menu(lang.ref("action.tutorial"), TUTORIAL_MENU));
            if (web != null && web.available()) {
                buttons = buttons.append(Component.text(" ")).append(guideButton(player, "admin"));
            }
            core.compat().platform().sendMessage(player, buttons);
        }
    }

    /*
     * Opens the web guide, falling back to the tutorial menu.
     */
    private void openGuide(Player player, String page) {
        // The tutorial menu is the fallback; if even that cannot open, the player is told that the
        // guide is unavailable.
        Runnable tutorial = () -> {
            if (!core.gui().openMenu(player, TUTORIAL_MENU)) {
                lang.send(player, "command.guide-unavailable");
            }
        };
        var current = web;
        if (current == null) {
            tutorial.run();
            return;
        }
        // The fallback is handed to the web guide, so the guide decides whether to use it.
        current.open(player, page, tutorial);
    }

    /*
     * A chat button that runs the guide command for a page.
     */
    private Component guideButton(Player player, String page) {
        // Example: page "admin" runs "/customtrees guide admin", while an empty page runs
        // "/customtrees guide".
        return lang.component(player, "action.web-guide")
                .clickEvent(ClickEvent.runCommand("/customtrees guide" + (page.isEmpty() ? "" : " " + page)));
    }
}
