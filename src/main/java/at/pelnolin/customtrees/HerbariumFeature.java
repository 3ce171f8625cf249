/*
 * Records which plant forms each player has grown and saves that record as YAML in the plugin data
 * folder. It pays out rank-up notices and commands, and shows progress as a chest menu, chat lines
 * or a recipe card. start loads the file, registers two notice toggles and schedules a repeating
 * save, and stop closes that timer and saves once more. Growth callbacks write into the shared
 * Herbarium held in data. save writes it only when it is dirty and never while the broken flag
 * marks a failed load. Options live in one volatile field that apply swaps whole.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Collection survey: per-player form trackers, rank rewards, and a view-only recipe card. */
final class HerbariumFeature {
    /**
     * File name resolved inside the plugin data folder; read also looks for siblings named this
     * plus ".broken-" to decide whether a missing file means a first run or a paused store.
     */
    static final String FILE = "herbarium.yml";
    static final String MENU = "customtrees:herbarium";

    /**
     * Slot layout of the 54-slot chest: 4 is the top-row middle, 45 and 53 are the bottom-row
     * corners, and 49 (the hub tile, written as a literal below) lies between them.
     */
    private static final int SUMMARY_SLOT = 4;
    private static final int TOP_SLOT = 45;
    private static final int PLANTING_SLOT = 53;
    /**
     * Two rows of six tree slots. The fungus slots leave 31 empty between two pairs.
     */
    private static final int[] TREE_SLOTS = {10, 11, 12, 13, 14, 15, 16, 20, 21, 22, 23, 24};
    private static final int[] FUNGUS_SLOTS = {29, 30, 32, 33};

    /**
     * Gives each plant, in array order, the next free slot of its kind. For example, [tree,
     * fungus, tree] yields [10, 29, 11]. More than 12 trees or 4 fungi would index past the slot
     * arrays, so the available plants must stay within those counts.
     */
    static int[] plantSlots(Herbarium.Plant[] plants) {
        int[] out = new int[plants.length];
        int trees = 0, fungi = 0;
        for (int i = 0; i < plants.length; i++) {
            out[i] = plants[i].fungus() ? FUNGUS_SLOTS[fungi++] : TREE_SLOTS[trees++];
        }
        return out;
    }

    private final CustomTreesPlugin plugin;
    private final Lang lang;
    private final Path file;

    /**
     * Replaced by load. While broken is set it is an empty placeholder, so menus still work but
     * save never writes it.
     */
    private Herbarium data = new Herbarium();
    private boolean broken;
    /**
     * Volatile because apply may swap it while callbacks read it; it starts from whatever
     * Options.read yields for an empty configuration.
     */
    private volatile Herbarium.Options options = Herbarium.Options.read(new YamlConfiguration());
    /**
     * Null until start, which is why stop checks it.
     */
    private TaskGroup tasks;

    HerbariumFeature(CustomTreesPlugin plugin, Lang lang) {
        this.plugin = plugin;
        this.lang = lang;
        this.file = plugin.getDataFolder().toPath().resolve(FILE);
    }

    void start() {
        // Loads before the timer is scheduled, so no save can run against the empty initial data.
        load();
        // Personal and server notice preferences; both default on.
        try {
            // If the settings service rejects the section, only the toggles are lost; the feature
            // keeps running and the failure is logged.
            plugin.core().settings().register(plugin.owner(), SettingsSection.player("herbarium-notices",
                    lang.ref("herbarium.menu-title"), lang.ref("herbarium.menu-description"),
                    List.of(noticeSetting("personal-notices"), noticeSetting("server-notices"))));
        } catch (RuntimeException unavailable) {
            DebugMessages.mid("[CustomTrees] Herbarium preferences unavailable: " + unavailable);
        }
        tasks = plugin.core().tasks().of(plugin.owner(), "herbarium");
        // Repeating save with initial delay and period of 1200; a clean store makes each run
        // return at once.
        tasks.timer(1200L, 1200L, this::save);
    }

    private Setting noticeSetting(String key) {
        String label = lang.ref("herbarium." + key);
        // Toggle reads the stored preference (default true) and writes changes back under the same
        // key. The setter lambda returns null only because its functional type expects a value.
        return Setting.toggle(key, label, label, p -> notices(p, key),
                (p, v) -> { plugin.core().settings().prefs().setBool(plugin.owner(), p, key, v); return null; });
    }

    private boolean notices(Player player, String key) {
        // Missing preferences count as on, so players get notices until they opt out.
        return plugin.core().settings().prefs().bool(plugin.owner(), player, key, true);
    }

    void stop() {
        // The timer is closed before the final save, so no periodic save is left running after
        // shutdown.
        if (tasks != null) tasks.close();
        save();
    }

    void recover() {
        // Reloads only a paused store and only once a regular file is back in place; reloading a
        // healthy store would drop records not yet saved.
        if (broken && Files.isRegularFile(file)) load();
    }

    void apply(Herbarium.Options options) {
        this.options = options;
    }

    Herbarium.Options options() {
        return options;
    }

    boolean healthy() {
        return !broken;
    }

    boolean enabled() {
        return options.enabled();
    }

    Herbarium data() {
        return data;
    }

    private void load() {
        Herbarium loaded = read(file, plugin.getLogger());
        // A null result from read means paused. The flag blocks saves and most recording until a
        // later successful load clears it.
        broken = loaded == null;
        data = loaded == null ? new Herbarium() : loaded;
    }

    /** Loads the personal survey data, pausing awards instead of overwriting a broken file. */
    static Herbarium read(Path file, Logger logger) {
        // A missing file normally means a first run and yields an empty survey. If a ".broken-*"
        // sibling exists, an earlier failed load moved the file aside, so this returns null and
        // stays paused instead of starting a fresh file that would bury the old data.
        if (Files.notExists(file)) {
            Path folder = file.toAbsolutePath().getParent();
            if (Files.notExists(folder)) return new Herbarium();
            // Glob on the same folder, so only backups of this exact file name count.
            try (DirectoryStream<Path> backups = Files.newDirectoryStream(folder, file.getFileName() + ".broken-*")) {
                if (!backups.iterator().hasNext()) return new Herbarium();
                logger.severe("The Herbarium is paused. Restore herbarium.yml from its backup and reload CustomTrees.");
            } catch (IOException | DirectoryIteratorException unreadable) {
                // When the folder cannot be listed, the code cannot tell a first run from a
                // moved-aside file, so it falls through to the paused result.
                logger.severe("Cannot check the Herbarium recovery files: " + unreadable);
            }
            return null;
        }
        // Covers a path that exists but is a directory or other non-regular file; it is left where
        // it is and the store pauses.
        if (!Files.isRegularFile(file)) {
            logger.severe("Cannot open herbarium.yml as a regular file. Restore it and reload.");
            return null;
        }
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            // The whole file is read as UTF-8 and parsed from the string, so a read error and a
            // syntax error both land in the catch below.
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            return Herbarium.fromYaml(yaml);
        } catch (IOException | InvalidConfigurationException | RuntimeException broken) {
            // Suffix is the local time to the second in yyyyMMdd-HHmmss form.
            Path aside = file.resolveSibling(file.getFileName() + ".broken-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            // Move the unreadable file aside before any save can replace it.
            String kept = file.getFileName().toString();
            // If the move fails, for example because a backup with the same second already exists,
            // kept stays the original name and the log points there instead.
            try {
                Files.move(file, aside);
                kept = aside.getFileName().toString();
            } catch (IOException ignored) {
            }
            logger.severe(file.getFileName() + " could not be read (" + broken + "). It was kept as " + kept
                    + ". Restore " + file.getFileName() + " and reload CustomTrees to resume awards.");
            return null;
        }
    }

    void save() {
        // Skips the write when paused, so the placeholder never overwrites a file, and when
        // nothing changed since the last successful save.
        if (broken || !data.dirty()) return;
        try {
            // Recreates the data folder in case it was removed while running.
            Files.createDirectories(file.getParent());
            plugin.core().data().files().write(file, data.toYaml().saveToString().getBytes(StandardCharsets.UTF_8));
            // Only marked saved after a successful write, so a failed save is retried by the
            // next timer run or the shutdown save.
            data.saved();
        } catch (IOException | RuntimeException failure) {
            DebugMessages.high("[CustomTrees] herbarium.yml could not be saved: " + failure);
        }
    }

    void grown(Player player, Herbarium.Plant plant, Herbarium.Stage stage, boolean luminous) {
        // Null arguments are dropped silently. A paused store tells the player instead of
        // recording.
        if (player == null || plant == null || stage == null) return;
        if (broken) {
            // Storage is paused after a failed load; nothing is recorded until it is restored.
            lang.send(player, "herbarium.storage-paused");
            return;
        }
        // A luminous growth records its stage and LUMINOUS in one call, so both new forms share
        // one notice and one rank check.
        record(player, plant, luminous ? List.of(stage, Herbarium.Stage.LUMINOUS) : List.of(stage));
    }

    /** Records growth for an owner without an online {@link Player}, under the stored identity. */
    void offlineGrowth(java.util.UUID owner, String name, Herbarium.Plant plant, Herbarium.Stage stage) {
        // Offline paths check only the pause flag and enabled, not permissions. They ignore the
        // result, so no notice, broadcast or rank command runs for these entries.
        if (broken || !options.enabled()) return;
        data.record(owner, name, plant, stage);
    }

    void offlineMaster(java.util.UUID owner, String name, String species) {
        if (broken || !options.enabled()) return;
        data.recordMaster(owner, name, species);
    }

    /** Records a world-tree or fungus form from the grown plant material and its width. */
    void worldGrown(Player player, Material plantMaterial, int width) {
        // Plant.of returning null means the material is not a tracked plant and nothing happens.
        Herbarium.Plant plant = Herbarium.Plant.of(plantMaterial);
        if (player == null || plant == null) return;
        if (broken) {
            lang.send(player, "herbarium.storage-paused");
            return;
        }
        // Fungi map width through Stage.fungus, while a tree counts only at width 10, as WORLD.
        // Any other tree width, or a null fungus stage, records nothing.
        Herbarium.Stage stage = plant.fungus() ? Herbarium.Stage.fungus(width)
                : width == 10 ? Herbarium.Stage.WORLD : null;
        if (stage != null) record(player, plant, List.of(stage));
    }

    /** Records a completed giant tree. */
    void giantGrown(Player player) {
        // Goes straight to the store without checking enabled or permissions and without any
        // message.
        if (player == null || broken) return;
        data.giantGrown(player.getUniqueId(), player.getName());
    }

    /** Records a completed master species into the survey. */
    void masterGrown(Player player, String species) {
        // Needs both the herbarium and master permissions; without them the growth is ignored
        // without a message.
        if (player == null || !options.enabled() || !player.hasPermission("customtrees.herbarium")
                || !player.hasPermission("customtrees.master")) return;
        if (broken) {
            lang.send(player, "herbarium.storage-paused");
            return;
        }
        // The entry message appears only when recordMaster returns true.
        if (data.recordMaster(player.getUniqueId(), player.getName(), species))
            lang.send(player, "master.herbarium-entry",
                    "species", lang.plain(player, "master.species." + species));
    }

    /**
     * Giant credit counts three tree stages: GIANT, COLOSSAL and WORLD. Fungus forms never count,
     * nor does a null plant.
     */
    static boolean countsAsGiant(Herbarium.Plant plant, Herbarium.Stage stage) {
        return plant != null && !plant.fungus()
                && (stage == Herbarium.Stage.GIANT || stage == Herbarium.Stage.COLOSSAL || stage == Herbarium.Stage.WORLD);
    }

    private void record(Player player, Herbarium.Plant plant, List<Herbarium.Stage> stages) {
        // Reads the volatile options once, so every check and reward in this award uses the same
        // settings even if apply runs meanwhile.
        Herbarium.Options current = options;
        if (!current.enabled() || !player.hasPermission("customtrees.herbarium")) return;
        List<String> discoveries = new ArrayList<>();
        Herbarium.Rank rank = null;
        for (Herbarium.Stage stage : stages) {
            Herbarium.Recorded recorded = data.record(player.getUniqueId(), player.getName(), plant, stage);
            // Forms the player already had are skipped, so repeat growth produces no notice.
            if (!recorded.added()) continue;
            discoveries.add(stageName(player, stage));
            // If both stages of a luminous growth raise the rank, the later one is kept and
            // announced once.
            if (recorded.rankUp() != null) rank = recorded.rankUp();
        }
        // Nothing new was found, so no message, sound or reward follows.
        if (discoveries.isEmpty()) return;
        // Personal notice and rank-up sound, gated by the player's personal-notices preference.
        if (notices(player, "personal-notices")) {
            // The notice carries the new stage names joined by commas, the running count against
            // Herbarium.TOTAL, and a clickable suffix that runs the herbarium command.
            plugin.core().compat().platform().sendMessage(player, lang.component(player, "herbarium.new-entry",
                    "plant", plantName(player, plant),
                    "stage", String.join(", ", discoveries),
                    "count", data.found(player.getUniqueId()), "total", Herbarium.TOTAL)
                    .append(Component.space())
                    .append(lang.component(player, "herbarium.open")
                            .clickEvent(ClickEvent.runCommand("/customtrees herbarium"))));
            if (rank != null) {
                lang.send(player, "herbarium.rank-up", "rank", rankName(player, rank));
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.2f);
            }
        }
        // Everything below runs on a rank-up even when the player turned personal notices off.
        if (rank == null) return;
        // The server broadcast lands on other players, so it is gated by each recipient's
        // server-notices preference instead.
        if (current.announceRanks())
            for (Player other : Bukkit.getOnlinePlayers())
                if (other != player && notices(other, "server-notices"))
                    lang.send(other, "herbarium.rank-broadcast", "player", player.getName(), "rank", rankName(other, rank));
        // Configured rank commands run from the console with {player} replaced.
        for (String command : current.rankCommands().getOrDefault(rank, List.of())) {
            try {
                // Each command is dispatched separately, so one failure is logged and the
                // remaining commands still run.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()));
            } catch (RuntimeException failure) {
                DebugMessages.high("[CustomTrees] Herbarium rank command failed (" + command + "): " + failure);
            }
        }
    }

    String plantName(CommandSender viewer, Herbarium.Plant plant) {
        // Display names come from language keys built from the id, so each plant, stage and rank
        // needs a matching entry.
        return lang.plain(viewer, "herbarium.plant." + plant.id());
    }

    String stageName(CommandSender viewer, Herbarium.Stage stage) {
        return lang.plain(viewer, "herbarium.stage." + stage.id);
    }

    String rankName(CommandSender viewer, Herbarium.Rank rank) {
        return lang.plain(viewer, "herbarium.rank." + rank.id());
    }

    /**
     * Checks run in order: feature on, then permission, then argument count. args[1] is either
     * "top" or a player name.
     */
    void command(CommandSender sender, String[] args) {
        if (!enabled()) {
            lang.send(sender, "feature-off");
            return;
        }
        if (!sender.hasPermission("customtrees.herbarium")) {
            lang.send(sender, "command.no-permission");
            return;
        }
        if (args.length > 2) {
            lang.send(sender, "herbarium.usage");
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("top")) {
            sendTop(sender);
            return;
        }
        if (sender instanceof Player p) {
            if (args.length == 1) {
                open(p, p.getUniqueId(), p.getName());
                return;
            }
            // An exact online name wins; otherwise the stored survey is searched by name, which
            // also finds offline players.
            Player online = Bukkit.getPlayerExact(args[1]);
            UUID target = online != null ? online.getUniqueId() : data.find(args[1]);
            if (target == null) {
                lang.send(sender, "herbarium.unknown-player", "player", args[1]);
                return;
            }
            // The display name comes from the online player or, for offline targets, from the
            // stored record.
            open(p, target, online != null ? online.getName() : data.name(target));
            return;
        }
        // Non-player senders have no survey of their own and must name a player.
        if (args.length == 1) {
            lang.send(sender, "herbarium.usage");
            return;
        }
        sendSummary(sender, args[1]);
    }

    private void sendSummary(CommandSender sender, String name) {
        // Console lookup uses stored data only and reports the rank derived from the found count.
        UUID target = data.find(name);
        if (target == null) {
            lang.send(sender, "herbarium.unknown-player", "player", name);
            return;
        }
        int found = data.found(target);
        lang.send(sender, "herbarium.summary",
                "player", data.name(target), "rank", rankName(sender, Herbarium.Rank.of(found)));
        lang.send(sender, "herbarium.summary-progress", "count", found, "total", Herbarium.TOTAL);
    }

    /** Opens the collectors menu for players; other senders get the top ten as chat lines. */
    void sendTop(CommandSender sender) {
        if (sender instanceof Player p) {
            // Players get the collectors menu; its back action reopens their own herbarium.
            TreeMenus.collectors(plugin, p, null, 0, () -> open(p, p.getUniqueId(), p.getName()));
            return;
        }
        // Chat fallback lists at most ten standings, numbered from 1.
        List<Herbarium.Standing> top = data.top(10);
        if (top.isEmpty()) {
            lang.send(sender, "herbarium.top-empty");
            return;
        }
        lang.send(sender, "herbarium.top-header", "total", Herbarium.TOTAL);
        for (int i = 0; i < top.size(); i++) {
            Herbarium.Standing standing = top.get(i);
            lang.send(sender, "herbarium.top-line",
                    "place", i + 1, "player", standing.name(), "count", standing.found(),
                    "rank", rankName(sender, Herbarium.Rank.of(standing.found())));
        }
    }

    /** Recipe card only: it suggests material without consuming anything. */
    void suggest(Player player, String input) {
        if (!player.hasPermission("customtrees.herbarium")) {
            lang.send(player, "command.no-permission");
            return;
        }
        if (!enabled()) {
            lang.send(player, "feature-off");
            return;
        }
        Herbarium.Plant plant = null;
        if (input != null) {
            // Case-insensitive id match; no input means data.next picks the plant.
            for (Herbarium.Plant candidate : Herbarium.Plant.available())
                if (candidate.id().equalsIgnoreCase(input)) plant = candidate;
            if (plant == null) {
                lang.send(player, "herbarium.next-unknown", "plant", input);
                return;
            }
        }
        // Feature switches are read once and feed the predicate telling data.next which stages can
        // currently be grown.
        boolean singles = CustomTreesPlugin.enabled(plugin, Feature.CUSTOM_GROWTH);
        boolean worlds = CustomTreesPlugin.enabled(plugin, Feature.WORLD_TREES);
        Herbarium.Suggestion next = data.next(player.getUniqueId(), plant, (species, stage) -> switch (stage) {
            // An azalea single form also needs a wild form from the plugin.
            case SINGLE -> singles && (species != Herbarium.Plant.AZALEA || plugin.hasWildForm(species));
            case MEDIUM -> singles;
            case LUMINOUS -> singles
                    && CustomTreesPlugin.enabled(plugin, Feature.GLOWSTONE);
            case GIANT -> CustomTreesPlugin.enabled(plugin, Feature.GIANT_BONEMEAL);
            case COLOSSAL -> CustomTreesPlugin.enabled(plugin, Feature.COLOSSAL_BONEMEAL);
            // A hedge needs both CUSTOM_GROWTH and SHRUBS_HEDGES.
            case HEDGE -> singles && CustomTreesPlugin.enabled(plugin, Feature.SHRUBS_HEDGES);
            // Java binds && before ||, so this reads worlds or (singles and a wild form).
            case FUNGUS_1 -> worlds || singles && plugin.hasWildForm(species);
            case WORLD, FUNGUS_2, FUNGUS_3, FUNGUS_5, FUNGUS_10 -> worlds;
        });
        if (next == null) {
            // The overload without the predicate separates a finished survey, where it returns
            // null, from one whose remaining forms are all switched off.
            lang.send(player, data.next(player.getUniqueId(), plant) == null
                    ? "herbarium.next-complete" : "herbarium.next-unavailable");
            return;
        }
        lang.send(player, "herbarium.next-form",
                "plant", plantName(player, next.plant()), "stage", stageName(player, next.stage()));
        // The recipe text is chosen by key from next.recipe() and filled with the plant count and
        // width.
        lang.send(player, "herbarium.recipe." + next.recipe(),
                "count", next.plants(), "width", next.width());
        lang.send(player, "herbarium.next-rules");
    }

    boolean usable(Player player) {
        return enabled() && player.hasPermission("customtrees.herbarium");
    }

    void open(Player viewer, UUID target, String targetName) {
        // Falls back to the chest menu when the panel cannot be opened.
        if (!usable(viewer)) {
            lang.send(viewer, enabled() ? "command.no-permission" : "feature-off");
            return;
        }
        // The panel is tried first; the chest menu opens only when openHerbariumPanel returns
        // false.
        if (!plugin.openHerbariumPanel(viewer, target, targetName)) openChest(viewer, target, targetName);
    }

    void openChest(Player viewer, UUID target, String targetName) {
        if (!usable(viewer)) {
            lang.send(viewer, enabled() ? "command.no-permission" : "feature-off");
            return;
        }
        // A null target name shows the viewer's own name in the title and summary.
        String name = targetName == null ? viewer.getName() : targetName;
        // Clicks are always cancelled; plant slots open the recipe card, the others navigate.
        Inventory inventory = plugin.core().gui().createInventory(plugin.owner(), null,
                viewer.getUniqueId(), 54,
                lang.text(viewer, "herbarium.title", "player", name), new GuiCallbacks() {
                    @Override
                    public void click(InventoryClickEvent event) {
            // Every click is cancelled, so no item can be taken from the menu.
            event.setCancelled(true);
            // Clicks in the player's own inventory below are ignored.
            if (event.getClickedInventory() != plugin.core().compat().inventory().top(event.getView())) return;
            int slot = event.getRawSlot();
            // Slots are recomputed per click with the same mapping used to place the icons, so
            // slot i maps back to plant i.
            int[] slots = plantSlots(Herbarium.Plant.available());
            for (int i = 0; i < slots.length; i++)
                if (slot == slots[i]) {
                    String plant = Herbarium.Plant.available()[i].id();
                    // Closing and the follow-up menu or card run in a scheduled task rather than
                    // inside the click event.
                    Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                        viewer.closeInventory();
                        suggest(viewer, plant);
                    });
                    return;
                }
            // Slot 49 is not part of the if/else chain below, but the slots differ, so a click
            // opens at most one screen.
            if (slot == 49) Bukkit.getScheduler().runTask(plugin.owner(), () -> plugin.commandHub(viewer));
            // Sub-menus get a back action that rebuilds this chest for the same target.
            if (slot == TOP_SLOT) Bukkit.getScheduler().runTask(plugin.owner(), () -> TreeMenus.collectors(
                    plugin, viewer, null, 0, () -> openChest(viewer, target, targetName)));
            else if (slot == PLANTING_SLOT && plugin.planting() != null && plugin.planting().usable(viewer))
                Bukkit.getScheduler().runTask(plugin.owner(), () -> plugin.planting().openChest(viewer,
                        () -> openChest(viewer, target, targetName)));
                    }
                });
        int found = data.found(target);
        Herbarium.Rank rank = Herbarium.Rank.of(found);
        List<Component> summary = new ArrayList<>();
        summary.add(line(viewer, "herbarium.summary-progress", "count", found, "total", Herbarium.TOTAL));
        // next is null at the top rank, which shows the max line in place of the points still
        // needed.
        Herbarium.Rank next = rank.next();
        summary.add(next == null ? line(viewer, "herbarium.summary-max")
                : line(viewer, "herbarium.summary-next",
                "rank", rankName(viewer, next), "needed", next.needed()));
        TreeMenus.tile(plugin, viewer, inventory, 49, Material.COMPASS, "qol.hub");
        // The summary book glints only at the KEEPER rank.
        inventory.setItem(SUMMARY_SLOT, item(plugin.core().compat().platform(), Material.BOOK,
                lang.component(viewer, "herbarium.summary", "player", name, "rank", rankName(viewer, rank)),
                summary, rank == Herbarium.Rank.KEEPER));
        Herbarium.Plant[] plants = Herbarium.Plant.available();
        for (int i = 0; i < plants.length; i++) {
            Herbarium.Plant plant = plants[i];
            List<Component> lore = new ArrayList<>();
            int plantFound = data.found(target, plant);
            lore.add(line(viewer, "herbarium.plant-progress",
                    "count", plantFound, "total", plant.stages().size()));
            lore.add(line(viewer, "herbarium.next-click"));
            for (Herbarium.Stage stage : plant.stages())
                lore.add(line(viewer,
                        data.has(target, plant, stage) ? "herbarium.found" : "herbarium.missing",
                        "stage", stageName(viewer, stage)));
            ItemStack icon = item(plugin.core().compat().platform(), plant.icon,
                    Component.text(plantName(viewer, plant)), lore, plantFound == plant.stages().size());
            // Stack size shows the forms found, with 1 as the floor so an empty plant still shows
            // an icon.
            icon.setAmount(Math.max(1, plantFound)); // 1..total always fits a stack
            inventory.setItem(plantSlots(plants)[i], icon);
        }
        List<Component> topLore = new ArrayList<>();
        // The leaderboard button previews the top five, or an empty-list line.
        List<Herbarium.Standing> top = data.top(5);
        for (int i = 0; i < top.size(); i++)
            topLore.add(line(viewer, "herbarium.top-line",
                    "place", i + 1, "player", top.get(i).name(),
                    "count", top.get(i).found(),
                    "rank", rankName(viewer, Herbarium.Rank.of(top.get(i).found()))));
        if (top.isEmpty()) topLore.add(line(viewer, "herbarium.top-empty"));
        inventory.setItem(TOP_SLOT, item(plugin.core().compat().platform(), Material.GOLDEN_HOE,
                lang.component(viewer, "herbarium.top-button"), topLore, false));
        // The planting button appears only when that feature exists and the viewer may use it; the
        // click handler repeats the same check.
        if (plugin.planting() != null && plugin.planting().usable(viewer))
            inventory.setItem(PLANTING_SLOT, item(plugin.core().compat().platform(), Material.OAK_SAPLING,
                    lang.component(viewer, "herbarium.planting-button"),
                    List.of(line(viewer, "planting.menu-description")), false));
        viewer.openInventory(inventory);
    }

    /**
     * Lore and names are set non-italic because Minecraft shows custom item text in italics by
     * default.
     */
    private Component line(Player viewer, String key, Object... placeholders) {
        return lang.component(viewer, key, placeholders)
                .decoration(TextDecoration.ITALIC, false);
    }

    static ItemStack item(PlatformCompatInterface platform, Material material, Component name,
            List<Component> lore, boolean glint) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials without meta are returned as plain items with no name or lore.
        if (meta == null) return item;
        platform.displayName(meta, name.decoration(TextDecoration.ITALIC, false));
        platform.lore(meta, lore);
        if (glint) meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    static String statusLine(Herbarium.Options options, int collectors, int keepers) {
        // Locale.ROOT keeps the numbers in a fixed format. rank-commands sums the commands across
        // all ranks, not the number of ranks.
        return String.format(Locale.ROOT,
                "CustomTrees herbarium: enabled=%s, forms=%d, collectors=%d, all-forms=%d, announce-ranks=%s, rank-commands=%d",
                options.enabled(), Herbarium.TOTAL, collectors, keepers,
                options.announceRanks(), options.rankCommands().values().stream().mapToInt(List::size).sum());
    }

    String status() {
        // Collector and keeper counts come from the current data, which is an empty placeholder
        // while paused.
        return statusLine(options, data.collectors(), data.keepers());
    }
}
