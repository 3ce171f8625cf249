package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.lang.Lang;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Place-and-fill tree planting.
 *
 * <p>The stencil logic lives in {@link PlantingStencil}; this class keeps the
 * CustomTrees-specific parts — the "customtrees.plant" permission, the menus and
 * the trigger event — as an adapter over the stencil.</p>
 *
 * <p>The plugin listens to {@link BlockPlaceEvent}: arm a selection with the
 * {@code plant &lt;size&gt;} command or the menu, hold a sapling of the armed
 * species in the main hand and place it to plant the whole pattern. Blocked cells
 * are marked with red dust and reported in chat.</p>
 *
 * <ul>
 *   <li>Free positions — air, or replaceable non-liquid blocks — are verified
 *       before any block is set, so a place never partially fills.</li>
 *   <li>Survival consumes plants from the inventory; creative places free.</li>
 *   <li>Each fill goes through a cancellable {@link BlockPlaceEvent}, so region
 *       protections decide whether the plot is legal.</li>
 *   <li>Selections expire after the configured timeout and players can disarm
 *       at any time.</li>
 * </ul>
 */
final class PlantingHelper implements Listener {

    /** Menu key for the planting menu. */
    static final String MENU = "customtrees:planting";

    /**
     * Holds the pattern and an absolute wall-clock deadline. Record identity marks one arming, as
     * compared in placed() and retry().
     */
    private record Armed(PlantingStencil.Pattern pattern, long expiresMillis) {}

    /** The last place of an active selection — what the retry command re-checks. */
    record Anchor(UUID world, StructurePos position, Material plant,
                  BlockFace facing, Armed selection) {}

    private final CustomTreesPlugin plugin;
    private final Lang lang;
    private final Map<UUID, Armed> armed = new HashMap<>();
    private final Map<UUID, Anchor> anchors = new HashMap<>();
    private final Map<UUID, SaplingChoice> saplingChoices = new HashMap<>();

    /**
     * A player's sapling-tile pick on the planting menu — drives the
     * "make sapling" tile.
     */
    record SaplingChoice(GrowthSapling.CrownForm form, GrowthSapling.GrowthClass size) {

        static final SaplingChoice DEFAULT = new SaplingChoice(
                GrowthSapling.CrownForm.RANDOM, GrowthSapling.GrowthClass.NORMAL);

        SaplingChoice withForm(GrowthSapling.CrownForm next) {
            return new SaplingChoice(next, size);
        }

        SaplingChoice withSize(GrowthSapling.GrowthClass next) {
            return new SaplingChoice(form, next);
        }

        SaplingChoice nextForm(int step) {
            return withForm(cycle(GrowthSapling.CrownForm.values(), form, step));
        }

        SaplingChoice nextSize(int step) {
            return withSize(cycle(GrowthSapling.GrowthClass.values(), size, step));
        }

        String formWord() {
            return form.name().toLowerCase(Locale.ROOT);
        }

        String sizeWord() {
            return size.name().toLowerCase(Locale.ROOT);
        }

        /**
         * floorMod wraps in both directions. With three values, ordinal 0 and step -1 give
         * floorMod(-1, 3) = 2, the last value, where % would give -1 and fail.
         */
        private static <E extends Enum<E>> E cycle(E[] values, E current, int step) {
            return values[Math.floorMod(current.ordinal() + step, values.length)];
        }
    }

    /**
     * Until apply() runs, the options come from an empty configuration, so the defaults of
     * Options.read apply.
     */
    private volatile PlantingStencil.Options options = PlantingStencil.Options.read(new YamlConfiguration());

    /** True while the helper fills blocks, so its own places don't re-trigger it. */
    private boolean firing;

    // --- status counters (session) ---

    private long squares;   // square stencils planted
    private long plants;    // plants placed

    PlantingHelper(CustomTreesPlugin plugin, Lang lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    /**
     * Disabling drops every selection. Otherwise selections the new limits forbid are evicted; the
     * 25×25 square is kept because allowed() gates it by master authority. Anchors stay, and retry
     * re-checks allowed().
     */
    void apply(PlantingStencil.Options options) {
        this.options = options;
        if (!options.enabled()) {
            armed.clear();
        } else {
            // A lowered limit evicts armed selections it no longer covers
            // (the 25×25 selection follows the master gates instead).
            armed.values().removeIf(entry -> {
                PlantingStencil.Pattern pattern = entry.pattern();
                return (pattern.hedge() || pattern.size() != MasterTrees.SIZE)
                        && !pattern.allowed(options);
            });
        }
    }

    boolean usable(Player player) {
        return options.enabled() && player.hasPermission("customtrees.plant");
    }

    /**
     * May {@code player} arm {@code pattern}? The 25×25 selection belongs to the
     * master authority, regular sizes and hedges to the planting options.
     */
    boolean allowed(Player player, PlantingStencil.Pattern pattern) {
        // The non-hedge 25×25 needs planting enabled and a master module; with plugin.masters()
        // null it is always refused.
        if (!pattern.hedge() && pattern.size() == MasterTrees.SIZE) {
            return options.enabled() && plugin.masters() != null && plugin.masters().usable(player);
        }
        return pattern.allowed(options);
    }

    /** The player's active selection, honouring the timeout. */
    Armed selection(Player player) {
        Armed entry = armed.get(player.getUniqueId());
        if (entry == null) {
            return null;
        }
        // Expiry is lazy: an entry stays in the map until it is read after its deadline. At
        // exactly expiresMillis it is still valid.
        if (System.currentTimeMillis() > entry.expiresMillis()) {
            armed.remove(player.getUniqueId());
            return null;
        }
        return entry;
    }

    /** Repeat mode — a stored preference overrides the global setting. */
    private boolean repeats(Player player) {
        // A stored byte (non-zero means repeat) wins over options.keepActive() once the player has
        // toggled.
        NamespacedKey key = new NamespacedKey("customtrees", "repeat_planting");
        PersistentDataContainer data = player.getPersistentDataContainer();
        return data != null && data.has(key)
                ? data.getOrDefault(key, PersistentDataType.BYTE, (byte) 0) != 0
                : options.keepActive();
    }

    /**
     * Fires only on an explicit player command. Re-runs the stencil fill on the
     * last anchor and the current inventory, so a half-stocked plot resumes
     * without re-arming, as long as the player is still within eight blocks.
     */
    private void retry(Player player) {
        Anchor a = anchors.get(player.getUniqueId());
        World world = player.getWorld();
        // The retry runs only while the same armed record is live, the chunk is loaded and the
        // anchor block still holds the plant. 64.0 is eight blocks squared, measured to the anchor
        // block's corner.
        if (a == null || !world.getUID().equals(a.world()) || selection(player) != a.selection()
                || !allowed(player, a.selection().pattern())
                || !world.isChunkLoaded(a.position().x() >> 4, a.position().z() >> 4)
                || player.getLocation().distanceSquared(new Location(world,
                        a.position().x(), a.position().y(), a.position().z())) > 64.0
                || world.getBlockAt(a.position().x(), a.position().y(), a.position().z())
                        .getType() != a.plant()) {
            lang.send(player, "planting.status-none");
            return;
        }
        fill(player, world, a.position(), a.plant(), a.facing(), a.selection().pattern());
    }

    /** Drops a player's whole planting state. */
    void forget(UUID player) {
        anchors.remove(player);
        armed.remove(player);
        saplingChoices.remove(player);
        hedgeLengths.remove(player);
    }

    /** The player's current sapling-tile pick (the default until they cycle). */
    SaplingChoice saplingChoice(Player player) {
        return saplingChoices.getOrDefault(player.getUniqueId(), SaplingChoice.DEFAULT);
    }

    void saplingChoice(Player player, SaplingChoice choice) {
        saplingChoices.put(player.getUniqueId(), choice);
    }

    /** Sapling crafting is offered only when its feature is on AND the player may. */
    boolean saplingUsable(Player player) {
        return CustomTreesPlugin.enabled(plugin, Feature.CROWN_CHOICE)
                && player.hasPermission("customtrees.grow");
    }

    /** Sapling breeding is offered only when its feature is on AND the player may. */
    boolean breedUsable(Player player) {
        return CustomTreesPlugin.enabled(plugin, Feature.BREEDING)
                && player.hasPermission("customtrees.breed");
    }

    /** Makes one growth sapling of the tile choice. */
    SaplingResult makeSapling(Player player) {
        SaplingChoice choice = saplingChoice(player);
        return plugin.makeSapling(player, choice.formWord(), choice.sizeWord());
    }

    /** Breeds the given parents. */
    SaplingResult breed(Player player, SaplingBreeding.Parents parents) {
        return new SaplingBreeding(plugin).breed(player, parents);
    }

    /**
     * The "breed" tile: reads the held parents, describes them and asks before
     * breeding.
     */
    private void confirmBreed(Player player, Runnable back) {
        if (!breedUsable(player)) {
            lang.send(player, "breeding.unavailable");
            return;
        }
        SaplingBreeding.Parents parents = SaplingBreeding.Parents.held(player);
        TreeMenus.confirm(plugin, player,
                lang.plain(player, "planting.breed"),
                parents.description(plugin, player),
                () -> breed(player, parents).send(plugin, player),
                back,
                this::breedUsable);
    }

    /** The status line over the options, session counters and active selections. @return the text */
    String status() {
        long now = System.currentTimeMillis();
        // Counts entries not yet expired with the same boundary as selection(); stale entries
        // still in the map are excluded.
        int active = (int) armed.values().stream().filter(a -> a.expiresMillis() >= now).count();
        return PlantingStencil.statusLine(options, squares, plants, active);
    }

    /** Handles the {@code plant …} command. */
    void command(org.bukkit.command.CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            lang.send(sender, "command.players-only");
            return;
        }
        if (!options.enabled()) {
            lang.send(player, "feature-off");
            return;
        }
        if (!player.hasPermission("customtrees.plant")) {
            lang.send(player, "command.no-permission");
            return;
        }
        // Planting commands respect the tree-garden flag at the player's location.
        if (!CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TREE_GARDEN, player, player.getLocation())) {
            return;
        }
        if (args.length == 1) {
            openMenu(player);
            return;
        }
        if (args.length != 2) {
            lang.send(player, "planting.usage");
            return;
        }
        if (args[1].equalsIgnoreCase("retry")) {
            retry(player);
            return;
        }
        if (args[1].equalsIgnoreCase("repeat")) {
            // The toggle flips the effective mode, including the global default, and then stores
            // it explicitly. From then on the global setting no longer applies to this player.
            boolean repeat = !repeats(player);
            player.getPersistentDataContainer().set(new NamespacedKey("customtrees", "repeat_planting"),
                    PersistentDataType.BYTE, (byte) (repeat ? 1 : 0));
            lang.send(player, repeat ? "planting.status-repeat" : "planting.status-once");
            return;
        }
        if (args[1].equalsIgnoreCase("off")) {
            disarm(player);
            return;
        }
        if (args[1].equalsIgnoreCase("status")) {
            plugin.core().compat().platform().sendMessage(player, selectionStatus(player));
            return;
        }
        PlantingStencil.Pattern pattern = PlantingStencil.Pattern.parse(args[1]);
        // The 25×25 selection is master-tree work and needs the master gates.
        if (pattern == null && args[1].replace("×", "x").equalsIgnoreCase("25x25")) {
            pattern = new PlantingStencil.Pattern(MasterTrees.SIZE, false);
        }
        if (pattern == null) {
            lang.send(player, "planting.usage");
            return;
        }
        if (!allowed(player, pattern)) {
            String limitKey = "qol.limit";
            // The reply names the setting that refused this pattern kind.
            String limitValue = pattern.hedge() ? "planting-helper.max-hedge-length"
                    : pattern.size() == MasterTrees.SIZE
                            ? "master-trees.enabled / customtrees.master" : "planting-helper.max-size";
            lang.send(player, limitKey, "setting", limitValue);
            return;
        }
        arm(player, pattern);
    }

    /** The status line shown by the {@code plant status} command. */
    String selectionStatus(Player player) {
        Armed current = selection(player);
        if (current == null) {
            return lang.plain(player, "planting.status-none");
        }
        PlantingStencil.Pattern pattern = current.pattern();
        return lang.plain(player, "planting.status-selection",
                "pattern", lang.plain(player, pattern.key("size"), "size", pattern.size()),
                "count", pattern.hedge() ? pattern.size() : pattern.size() * pattern.size(),
                "seconds", Math.max(0, (current.expiresMillis() - System.currentTimeMillis() + 999) / 1000),
                "mode", lang.plain(player, repeats(player)
                        ? "planting.status-repeat" : "planting.status-once"));
    }

    /** The [Retry] button under a blocked-place warning. */
    private void retryButton(Player player) {
        plugin.core().compat().platform().sendMessage(player,
                plugin.core().message().chat().button(lang.ref("planting.retry"), lang.ref("planting.retry"),
                        "customtrees.plant", p -> {
                            if (usable(p)) {
                                retry(p);
                            }
                        }));
    }

    /** The player's chosen hedge length, clamped to the current limit. */
    int hedgeLength(Player player) {
        // Default 4. The stored length is capped by the current limit, so a lowered limit shortens
        // it without rewriting the map.
        return Math.min(options.maxHedgeLength(),
                hedgeLengths.getOrDefault(player.getUniqueId(), 4));
    }

    void hedgeLength(Player player, int size) {
        // Out-of-range lengths are ignored silently, so ◀ at 4 or ▶ at the limit leaves the length
        // unchanged.
        if (size >= 4 && size <= options.maxHedgeLength()) {
            hedgeLengths.put(player.getUniqueId(), size);
        }
    }

    /**
     * Field initializers run before the constructor body, so forget() and hedgeLength() can use
     * this map although it is declared late.
     */
    private final Map<UUID, Integer> hedgeLengths = new HashMap<>();

    /** Arms a {@code size × size} selection for sapling-placing. */
    void arm(Player player, int size) {
        arm(player, new PlantingStencil.Pattern(size, false));
    }

    /** Arms a pattern (square or hedge) for sapling-placing. */
    void arm(Player player, PlantingStencil.Pattern pattern) {
        if (!usable(player) || !allowed(player, pattern)) {
            lang.send(player, "planting.disabled");
            return;
        }
        // Arming respects the tree-garden flag at the player's location.
        if (!CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TREE_GARDEN, player, player.getLocation())) {
            return;
        }
        // The deadline is absolute (now + timeout), and put replaces any earlier selection
        // together with its identity.
        armed.put(player.getUniqueId(), new Armed(pattern,
                System.currentTimeMillis() + options.timeoutMillis()));
        // The armed message carries [Off] and repeat buttons.
        plugin.core().compat().platform().sendMessage(player,
                lang.component(player, pattern.key("armed"), "size", pattern.size())
                        .append(net.kyori.adventure.text.Component.text(" "))
                        .append(plugin.core().message().chat().button(lang.ref("planting.off-button"),
                                lang.ref("planting.off"), "customtrees.plant", this::disarm))
                        .append(net.kyori.adventure.text.Component.space())
                        .append(plugin.core().message().chat().button(lang.ref("planting.repeat-choice"),
                                lang.ref("planting.repeat-choice"), "customtrees.plant",
                                p -> command(p, new String[] {"plant", "repeat"}))));
    }

    /**
     * The anchor is kept, but retry fails once the selection no longer matches it.
     */
    void disarm(Player player) {
        armed.remove(player.getUniqueId());
        lang.send(player, "planting.disarmed");
    }

    /** Opens the planting menu. @param player the player */
    void openMenu(Player player) {
        if (!usable(player)) {
            lang.send(player, "planting.disabled");
            return;
        }
        // The control panel; if it doesn't open, fall back to the chest below.
        if (!plugin.openPlantingPanel(player)) {
            openChest(player);
        }
    }

    /** The live options. */
    PlantingStencil.Options options() {
        return options;
    }

    /** The player's active selection pattern, or null. @param player the player */
    PlantingStencil.Pattern activePattern(Player player) {
        Armed current = selection(player);
        return current == null ? null : current.pattern();
    }

    /** The size patterns offered by the panel. @return the patterns */
    java.util.List<PlantingStencil.Pattern> menuPatterns() {
        java.util.List<PlantingStencil.Pattern> patterns = new java.util.ArrayList<>();
        for (int size : options.sizes()) {
            patterns.add(new PlantingStencil.Pattern(size, false));
        }
        // Hedge lengths run from 4 to the limit, so none are offered when the limit is below 4.
        for (int length = 4; length <= options.maxHedgeLength(); length++) {
            patterns.add(new PlantingStencil.Pattern(length, true));
        }
        return java.util.List.copyOf(patterns);
    }

    /**
     * The size tiles index this array by position, so options.sizes() must list at most four
     * sizes.
     */
    private static final int[] SIZE_SLOTS = {10, 12, 14, 16};
    private static final int OFF_SLOT = 31;
    private static final int MASTER_SLOT = 35;
    private static final int FORM_SLOT = 37;
    private static final int GROWTH_SLOT = 39;
    private static final int MAKE_SLOT = 41;
    private static final int BREED_SLOT = 43;

    /** Opens the chest menu without a back link. @param player the player */
    void openChest(Player player) {
        openChest(player, null);
    }

    /**
     * Opens the chest approximation of {@link PlantingPanel}: click a size to arm
     * it, ◀/▶ resize a hedge, {@code back} (if given) leads back. Masters open the
     * master menu right here.
     */
    void openChest(Player player, Runnable back) {
        if (!usable(player)) {
            lang.send(player, "planting.disabled");
            return;
        }
        List<Integer> sizes = options.sizes();
        boolean sapling = saplingUsable(player);
        boolean breeding = breedUsable(player);
        int length = hedgeLength(player);
        // The fifth row (slots 37–43) is needed only for sapling or breeding tiles; otherwise four
        // rows suffice.
        Inventory inventory = plugin.core().gui().createInventory(plugin.owner(), null,
                player.getUniqueId(), sapling || breeding ? 45 : 36,
                lang.text(player, "planting.title"), new GuiCallbacks() {
                    @Override public void click(InventoryClickEvent event) {
                        // Every click is cancelled so no item can be taken. Clicks in the player's
                        // own inventory end here.
                        event.setCancelled(true);
                        // For clicks in the top inventory the raw slot equals the menu slot index.
                        if (event.getClickedInventory() != plugin.core().compat().inventory().top(event.getView())) {
                            return;
                        }
                        int slot = event.getRawSlot();
                        Runnable action = null;
                        // `sizes` and `length` were captured when the menu opened; resizing
                        // reopens the menu so the tiles match again.
                        for (int i = 0; i < sizes.size(); i++) {
                            int size = sizes.get(i);
                            if (SIZE_SLOTS[i] == slot) {
                                action = () -> arm(player, size);
                            }
                        }
                        if (slot == 22 && options.maxHedgeLength() >= 4) {
                            action = () -> arm(player, new PlantingStencil.Pattern(length, true));
                        }
                        if (slot == 20 || slot == 24) {
                            if (options.maxHedgeLength() >= 4) {
                                // The new length is stored at once; the reopen only redraws the
                                // tiles.
                                hedgeLength(player, hedgeLength(player) + (slot == 20 ? -1 : 1));
                                action = () -> openChest(player, back);
                            }
                        }
                        if (slot == 27) {
                            action = back;
                        }
                        if (slot == 28) {
                            action = () -> plugin.commandHub(player);
                        }
                        if (slot == OFF_SLOT) {
                            action = () -> disarm(player);
                        }
                        if (slot == MASTER_SLOT && plugin.masters() != null
                                && plugin.masters().usable(player)) {
                            action = () -> MasterChest.open(plugin, plugin.masters(), lang, player,
                                    () -> openChest(player, back));
                        }
                        // A right click steps backward. The pick changes a tick later, and the
                        // tiles are redrawn in the same open view without closing it.
                        if (sapling && (slot == FORM_SLOT || slot == GROWTH_SLOT)) {
                            // Cycle the pick one tick later and refresh the tiles in
                            // the open view; the menu stays open.
                            int step = event.isRightClick() ? -1 : 1;
                            org.bukkit.inventory.Inventory top = event.getInventory();
                            org.bukkit.Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                                SaplingChoice current = saplingChoice(player);
                                saplingChoice(player, slot == FORM_SLOT
                                        ? current.nextForm(step) : current.nextSize(step));
                                saplingTiles(player, top);
                            });
                            return;
                        }
                        if (sapling && slot == MAKE_SLOT) {
                            action = () -> makeSapling(player).send(plugin, player);
                        }
                        if (breeding && slot == BREED_SLOT) {
                            action = () -> confirmBreed(player, () -> openChest(player, back));
                        }
                        if (action == null) {
                            return;
                        }
                        // Closing and running the action are deferred one tick; inventories are
                        // not closed or opened from inside the click event.
                        Runnable chosen = action;
                        org.bukkit.Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                            player.closeInventory();
                            chosen.run();
                        });
                    }
                });
        Armed active = selection(player);
        for (int i = 0; i < sizes.size(); i++) {
            int size = sizes.get(i);
            List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>();
            lore.add(line(player, "planting.size-count", "count", size * size));
            lore.add(line(player, "planting.size-grows", "result",
                    lang.plain(player, "planting.result." + size + "x" + size)));
            boolean isActive = active != null && active.pattern().equals(
                    new PlantingStencil.Pattern(size, false));
            if (isActive) {
                lore.add(line(player, "planting.size-active"));
            }
            org.bukkit.inventory.ItemStack icon = HerbariumFeature.item(plugin.core().compat().platform(), icon(size),
                    lang.component(player, "planting.size", "size", size), lore, isActive);
            // For example, the 5×5 tile shows a stack of 5.
            icon.setAmount(size); // stack size shows the edge length
            inventory.setItem(SIZE_SLOTS[i], icon);
        }
        if (options.maxHedgeLength() >= 4) {
            TreeMenus.tile(plugin, player, inventory, 22, org.bukkit.Material.OAK_LEAVES,
                    "qol.plant", "count", length);
            // Arrows appear only when a step in that direction is possible.
            if (length > 4) {
                TreeMenus.tile(plugin, player, inventory, 20, org.bukkit.Material.ARROW,
                        "planting.hedge-size", "size", length - 1);
            }
            if (length < options.maxHedgeLength()) {
                TreeMenus.tile(plugin, player, inventory, 24, org.bukkit.Material.ARROW,
                        "planting.hedge-size", "size", length + 1);
            }
        }
        if (back != null) {
            TreeMenus.tile(plugin, player, inventory, 27, org.bukkit.Material.ARROW, "qol.back");
        }
        TreeMenus.tile(plugin, player, inventory, 28, org.bukkit.Material.COMPASS, "qol.hub");
        inventory.setItem(OFF_SLOT,
                HerbariumFeature.item(plugin.core().compat().platform(), org.bukkit.Material.BARRIER,
                        lang.component(player, "planting.off"),
                        List.of(net.kyori.adventure.text.Component.text(selectionStatus(player))), false));
        if (plugin.masters() != null && plugin.masters().usable(player)) {
            inventory.setItem(MASTER_SLOT,
                    HerbariumFeature.item(plugin.core().compat().platform(), org.bukkit.Material.OAK_SAPLING,
                            lang.component(player, "master.menu-title"),
                            List.of(line(player, "master.menu-description")), true));
        }
        if (sapling) {
            saplingTiles(player, inventory);
        }
        if (breeding) {
            inventory.setItem(BREED_SLOT,
                    HerbariumFeature.item(plugin.core().compat().platform(), org.bukkit.Material.FLOWERING_AZALEA,
                            lang.component(player, "planting.breed"),
                            List.of(line(player, "planting.breed-how")), false));
        }
        player.openInventory(inventory);
    }

    /** The saplings tab, standalone for the hub. */
    void openSaplings(Player player) {
        boolean sapling = saplingUsable(player);
        boolean breeding = breedUsable(player);
        if (!sapling && !breeding) {
            lang.send(player, "command.no-permission");
            return;
        }
        TreeMenus.Buttons buttons = new TreeMenus.Buttons(plugin, player, "planting.sapling-tab");
        if (sapling) {
            SaplingChoice choice = saplingChoice(player);
            buttons.add(org.bukkit.Material.OAK_LEAVES,
                    lang.plain(player, "growth-sapling.form",
                            "form", lang.plain(player, "growth-sapling.crown." + choice.formWord())),
                    () -> {
                        saplingChoice(player, choice.nextForm(1));
                        openSaplings(player);
                    });
            buttons.add(org.bukkit.Material.OAK_LOG,
                    lang.plain(player, "growth-sapling.size",
                            "growthClass", lang.plain(player, "growth-sapling.class." + choice.sizeWord())),
                    () -> {
                        saplingChoice(player, choice.nextSize(1));
                        openSaplings(player);
                    });
            buttons.key(org.bukkit.Material.OAK_SAPLING, "planting.sapling-make",
                    () -> makeSapling(player).send(plugin, player));
        }
        if (breeding) {
            buttons.key(org.bukkit.Material.FLOWERING_AZALEA, "planting.breed", () -> confirmBreed(player,
                    () -> openSaplings(player)));
        }
        buttons.key(org.bukkit.Material.COMPASS, "qol.hub", () -> plugin.commandHub(player));
        buttons.open();
    }

    /** The form / size pick tiles and the make-sapling button. */
    private void saplingTiles(Player player, Inventory inventory) {
        SaplingChoice choice = saplingChoice(player);
        String language = lang.language(player);
        java.util.List<net.kyori.adventure.text.Component> cycle =
                java.util.List.of(line(player, "planting.choice-hint"));
        inventory.setItem(FORM_SLOT,
                HerbariumFeature.item(plugin.core().compat().platform(), org.bukkit.Material.OAK_LEAVES,
                        lang.component(player, "growth-sapling.form",
                                "form", lang.plain(language, "growth-sapling.crown." + choice.formWord())),
                        cycle, false));
        inventory.setItem(GROWTH_SLOT,
                HerbariumFeature.item(plugin.core().compat().platform(), org.bukkit.Material.OAK_LOG,
                        lang.component(player, "growth-sapling.size",
                                "growthClass", lang.plain(language, "growth-sapling.class." + choice.sizeWord())),
                        cycle, false));
        inventory.setItem(MAKE_SLOT,
                HerbariumFeature.item(plugin.core().compat().platform(), org.bukkit.Material.OAK_SAPLING,
                        lang.component(player, "planting.sapling-make"),
                        java.util.List.of(line(player, "planting.sapling-how")), false));
    }

    /** The icon for one size tile. @param size the stencil edge @return the material */
    static org.bukkit.Material icon(int size) {
        return switch (size) {
            case 2 -> org.bukkit.Material.BIRCH_SAPLING;
            case 3 -> org.bukkit.Material.SPRUCE_SAPLING;
            case 5 -> org.bukkit.Material.DARK_OAK_SAPLING;
            default -> org.bukkit.Material.OAK_SAPLING;
        };
    }

    /** A non-italic lore line. @param player the player @param key the key @param args replacements @return the line */
    private net.kyori.adventure.text.Component line(Player player, String key, Object... args) {
        // Item lore is italic by default, so the decoration is switched off explicitly.
        return lang.component(player, key, args)
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false);
    }

    void handleBlockEvents(org.bukkit.plugin.Plugin owner, EventStages stages) {
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, this::placed);
    }

    /** A plant placed by hand — possibly the trigger of an armed stencil. */
    public void placed(BlockPlaceEvent event) {
        // The helper's own fill raises BlockPlaceEvents synchronously, so the firing flag keeps
        // those from re-entering here. Off-hand places never trigger a stencil.
        if (firing || event instanceof TimberReplantEvent || !options.enabled() // our own fill and auto-replants are not plantings
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        Armed selected = selection(player);
        Block block = event.getBlock();
        Material plant = block.getType();
        // The block and the held item must both be the armed species.
        if (selected == null || !selected.pattern().accepts(plant)
                || event.getItemInHand().getType() != plant) {
            return; // no selection, or this is not the armed species
        }
        if (!player.hasPermission("customtrees.plant")) {
            return;
        }
        // The tree-garden flag applies at the placed block.
        if (!CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TREE_GARDEN, player, block.getLocation())) {
            return;
        }
        // Worlds excluded from the planting helper are left alone.
        if (plugin.worldExcluded("planting-helper", block.getWorld().getName())) {
            return;
        }
        // Items with meta are excluded here, as in count() and take(), so tagged saplings neither
        // trigger nor pay for a fill.
        if (event.getItemInHand().hasItemMeta()) {
            plugin.actionBar(player, "planting.tagged"); // tagged saplings don't trigger the stencil
            return;
        }
        // The stencil is laid out along the player's facing.
        BlockFace facing = player.getFacing();
        StructurePos origin = new StructurePos(block.getX(), block.getY(), block.getZ());
        org.bukkit.World world = block.getWorld();
        // Fill one tick later, after the place has gone through. Re-check everything
        // then — the chunk may have unloaded or the player disarmed meanwhile.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            // Each check compares the selection by identity, not by pattern. Re-arming, even the
            // same pattern, creates a new Armed record, so a disarm, expiry or re-arm during the
            // tick drops this fill.
            if (!player.isOnline() || !player.getWorld().equals(world)
                    || selection(player) != selected || !usable(player) || !allowed(player, selected.pattern())
                    || !world.isChunkLoaded(origin.x() >> 4, origin.z() >> 4)
                    || world.getBlockAt(origin.x(), origin.y(), origin.z()).getType() != plant) {
                return;
            }
            // The anchor lets a later retry re-run this fill.
            anchors.put(player.getUniqueId(), new Anchor(world.getUID(), origin, plant, facing, selected));
            fill(player, world, origin, plant, facing, selected.pattern());
        });
    }

    /**
     * Checks the whole field first — free positions (cells already planted with
     * the same species are skipped), the player's territory and the plant
     * supply — and fills only when everything fits. Individual places still go
     * through the cancellable {@link BlockPlaceEvent}; one refusal rolls the
     * whole fill back.
     */
    private void fill(Player player, org.bukkit.World world, StructurePos origin,
                      Material plant, BlockFace facing, PlantingStencil.Pattern pattern) {
        // Re-check the world exclusion when the fill runs.
        if (plugin.worldExcluded("planting-helper", world.getName())) {
            lang.send(player, "planting.disabled");
            return;
        }
        int size = pattern.size();
        // One shared block data for the whole field.
        BlockData data = plant.createBlockData();
        // The layout direction comes from the facing's X/Z steps, for example north gives (0, -1).
        List<StructurePos> cells = pattern.cells(origin, facing.getModX(), facing.getModZ());
        PlantingStencil.Plan plan = PlantingStencil.plan(cells,
                cell -> state(world, cell, plant, data));
        if (!plan.ready()) {
            retryButton(player);
            lang.send(player, pattern.key("blocked"), "count", plan.blocked().size(), "size", size);
            // Dust is spawned at the block centre, slightly above the base.
            for (StructurePos cell : plan.blocked()) { // mark only cells in loaded chunks
                if (!world.isChunkLoaded(cell.x() >> 4, cell.z() >> 4)) {
                    continue;
                }
                player.spawnParticle(Particle.DUST, cell.x() + 0.5, cell.y() + 0.3,
                        cell.z() + 0.5, 6, 0.25, 0.2, 0.25, 0,
                        new Particle.DustOptions(Color.RED, 1.2f));
            }
            return;
        }
        // The territory check messages the player on refusal.
        for (StructurePos cell : cells) {
            if (!CustomTreesPlugin.flags(plugin).allowedOrTell(TreeFlags.Key.TREE_GARDEN, player,
                    new Location(world, cell.x(), cell.y(), cell.z()))) {
                return;
            }
        }
        // Stock check before anything is mutated: creative ignores the supply.
        boolean free = player.getGameMode() == org.bukkit.GameMode.CREATIVE;
        // Only FREE cells cost a plant; cells already holding the species are skipped. For
        // example, a 3×3 with two cells already planted needs 7.
        int needed = plan.free().size();
        int available = free ? needed : count(player.getInventory(), plant);
        if (available < needed) {
            retryButton(player);
            lang.send(player, pattern.key("missing"), "missing", needed - available, "size", size);
            return;
        }
        List<BlockState> placed = new java.util.ArrayList<>();
        // The finally block clears the flag even if a listener throws, so later hand placements
        // are not ignored forever.
        firing = true;
        try {
            for (StructurePos cell : plan.free()) {
                Block block = world.getBlockAt(cell.x(), cell.y(), cell.z());
                // The prior state is captured before overwriting, so a refusal can restore water,
                // grass or air exactly.
                BlockState before = block.getState(); // water, tall grass, air — restored on refusal
                // With physics off, neighbours get no update while the field is placed or rolled
                // back.
                block.setBlockData(data, false); // no physics update
                placed.add(before);
                // The event reports the block below as placed-against, canBuild true and the main
                // hand, like a hand place.
                BlockPlaceEvent event = new BlockPlaceEvent(block, before,
                        block.getRelative(BlockFace.DOWN), new ItemStack(plant), player, true, EquipmentSlot.HAND);
                Bukkit.getPluginManager().callEvent(event); // protections may refuse
                if (event.isCancelled() || !event.canBuild()) {
                    // Rolling back happens in reverse order of placement, and update(true, false)
                    // forces the old type back without physics. The inventory has not been touched
                    // yet, so nothing needs refunding.
                    for (int i = placed.size() - 1; i >= 0; i--) { // all-or-nothing, back to front
                        placed.get(i).update(true, false); // a protected plot stays untouched
                    }
                    lang.send(player, "planting.not-allowed");
                    return;
                }
            }
        } finally {
            firing = false;
        }
        // Plants are taken only after every place was accepted. count() above guarantees at least
        // `needed` untagged plants.
        if (!free) {
            take(player.getInventory(), plant, needed);
        }
        // Hedges count only as plants, not as squares.
        if (!pattern.hedge()) {
            squares++;
        }
        plants += needed;
        world.playSound(player.getLocation(), "minecraft:item.bone_meal.use", 0.8f, 1.1f);
        lang.send(player, pattern.key("done"), "size", size, "count", needed);
        // After success the anchor is dropped, so retry answers "none" until the next failure.
        anchors.remove(player.getUniqueId()); // success needs no retry
        // Repeat is read after success. A failed fill keeps the selection armed, so a retry can
        // reuse it.
        if (!repeats(player)) {
            armed.remove(player.getUniqueId()); // one-shot unless repeat is on
        }
    }

    /**
     * One field position's state for the stencil planner: already planted with
     * the armed species (skip, does not consume), free for the plant, or blocked.
     * Takes the pre-created shared data object for the support check.
     */
    private PlantingStencil.Cell state(org.bukkit.World world, StructurePos cell, Material plant, BlockData data) {
        // Cells at or below the world's minimum height, at or above its exclusive maximum, or in
        // an unloaded chunk are BLOCKED.
        if (cell.y() <= world.getMinHeight() || cell.y() >= world.getMaxHeight()
                || !world.isChunkLoaded(cell.x() >> 4, cell.z() >> 4)) {
            return PlantingStencil.Cell.BLOCKED; // never force-load or place out of bounds
        }
        Block block = world.getBlockAt(cell.x(), cell.y(), cell.z());
        if (block.getType() == plant) {
            return PlantingStencil.Cell.SAME;
        }
        // Air and replaceable non-liquid blocks are free if the plant can stand there.
        boolean replaceable = block.getType().isAir()
                || plugin.core().compat().gameplay().isReplaceable(block) && !block.isLiquid();
        return replaceable && data.isSupported(block) ? PlantingStencil.Cell.FREE : PlantingStencil.Cell.BLOCKED;
    }

    /** The usable plants of {@code plant} in the inventory — items with meta excluded. */
    private static int count(PlayerInventory inventory, Material plant) {
        int count = 0;
        // Only main storage is counted, not armour or off-hand; items with meta are skipped.
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.getType() == plant && !item.hasItemMeta()) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /** Removes {@code amount} untagged plants of {@code plant} from the inventory. */
    private static void take(PlayerInventory inventory, Material plant, int amount) {
        ItemStack[] contents = inventory.getStorageContents();
        // Slots are drained in order until the amount is met. Callers must ensure enough plants
        // exist, since a shortfall is not reported.
        for (int slot = 0; slot < contents.length && amount > 0; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType() != plant || item.hasItemMeta()) {
                continue;
            }
            int used = Math.min(amount, item.getAmount());
            amount -= used;
            if (used == item.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - used);
                // The reduced stack is written back through setItem.
                inventory.setItem(slot, item);
            }
        }
    }

    /** The size names the player may arm. */
    java.util.List<String> sizeNames(org.bukkit.entity.Player player) {
        // An empty list when planting is unusable. 25x25 is appended only when the master gate
        // admits it.
        if (!usable(player)) {
            return java.util.List.of();
        }
        java.util.List<String> names = new java.util.ArrayList<>();
        for (PlantingStencil.Pattern pattern : menuPatterns()) {
            names.add(PlantingPanel.key(pattern));
        }
        if (allowed(player, new PlantingStencil.Pattern(MasterTrees.SIZE, false))) {
            names.add("25x25");
        }
        return names;
    }

}
