/*
 * Builds the plugin's clickable menus from ordered lists of icon, label and action buttons: a hub,
 * a paged herbarium leaderboard with name search, and a paged master-tree registry that can be
 * filtered by world. Buttons collects entries and can show them as a chest inventory, where each
 * entry sits in the slot equal to its list index, or as a panel page. Paged menus compute a
 * clamped page, add that page's rows, then add previous and next buttons. Each of those buttons
 * calls the same menu method again with the new page number, so every page turn rebuilds the list
 * from current data.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

final class TreeMenus {
    static final int PAGE_SIZE = 18;

    private TreeMenus() {}

    /**
     * Clamps a requested page into the valid range. With 40 rows the last page is (40 - 1) / 18 =
     * 2, so a request of 5 gives 2 and a request of -1 gives 0. With 0 rows, (0 - 1) / 18
     * truncates to 0, so the only page is 0.
     */
    static int page(int requested, int count) {
        return Math.clamp(requested, 0, Math.max(0, (count - 1) / PAGE_SIZE));
    }

    record Button(Material icon, String label, Runnable action) {}

    /**
     * Collects buttons in display order for one viewer; the list index later becomes both the
     * inventory slot and the panel button id suffix.
     */
    static final class Buttons {
        final CustomTreesPlugin plugin;
        final Player viewer;
        final String title;
        final List<Button> entries = new ArrayList<>();

        Buttons(CustomTreesPlugin plugin, Player viewer, String title) {
            this.plugin = plugin;
            this.viewer = viewer;
            this.title = title;
        }

        /**
         * Adds a button whose label is the viewer's localized plain text for the given language
         * key.
         */
        void key(Material icon, String key, Runnable action) { add(icon, plugin.lang().plain(viewer, key), action); }
        void add(Material icon, String label, Runnable action) { entries.add(new Button(icon, label, action)); }

        /**
         * A next button appears only while rows remain beyond the current page. For example, with
         * page 1 and 36 rows, 2 * 18 = 36 is not below 36, so there is no next button.
         */
        void pages(int current, int count, IntConsumer open) {
            if (current > 0) key(Material.ARROW, "qol.previous", () -> open.accept(current - 1));
            if ((current + 1) * PAGE_SIZE < count)
                key(Material.ARROW, "qol.next", () -> open.accept(current + 1));
        }

        /**
         * The inventory size is the entry count rounded up to a whole row of 9, and it is never
         * below 9. For example, 20 entries give (28 / 9) * 9 = 27 slots, and 0 entries still give
         * 9.
         */
        void open() {
            Inventory inv = plugin.core().gui().createInventory(plugin.owner(), null, viewer.getUniqueId(),
                Math.max(9, ((entries.size() + 8) / 9) * 9), plugin.lang().text(viewer, title), new GuiCallbacks() {
                    @Override public void click(InventoryClickEvent event) {
                        // Every click is cancelled so that items can never be taken out of the
                        // menu.
                        event.setCancelled(true);
                        int slot = event.getRawSlot();
                        // Ignores clicks in the player's own inventory and on slots past the last
                        // entry. The raw slot of the top inventory equals the entry index.
                        if (event.getClickedInventory() != event.getInventory() || slot < 0 || slot >= entries.size())
                            return;
                        Button selected = entries.get(slot);
                        // Entries with a null action, such as the empty-list notices, are only
                        // labels.
                        if (selected.action == null) return;
                        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                            // Runs on a later tick and only if the viewer is still online with
                            // this same menu on top. A click on a menu that was closed or replaced
                            // in the meantime therefore triggers nothing. The inventory is closed
                            // before the action runs so that the action can open its own screen.
                            if (viewer.isOnline() && plugin.core().compat().inventory().top(viewer.getOpenInventory()) == event.getInventory()) {
                                viewer.closeInventory(); selected.action.run();
                            }
                        });
                    }
                });
            for (int i = 0; i < entries.size(); i++) { Button b = entries.get(i); inv.setItem(i, HerbariumFeature.item(plugin.core().compat().platform(), b.icon, Component.text(b.label), List.of(), false)); }
            viewer.openInventory(inv);
        }

        /**
         * Builds the same entries as a panel page. Each click closes the panel and then runs that
         * entry's action.
         */
        Panel panel(PanelContext ctx) {
            Panel panel = Panel.page(ctx.text(title));
            for (int i = 0; i < entries.size(); i++) { Button b = entries.get(i);
                panel.child(Ui.button("destination-" + i).label(b.label).icon(Ui.item(b.icon)).onClick(action -> { action.closeAndThen(p -> b.action.run()); return Result.ok(); }));
            }
            return panel;
        }
    }

    /**
     * Opens a dialog that shows the detail text with a single button labelled with the title;
     * pressing it runs accept. The valid predicate and the back callback are passed unchanged to
     * the dialog request.
     */
    static void confirm(CustomTreesPlugin plugin, Player player, String title, String detail,
                        Runnable accept, Runnable back, Predicate<Player> valid) {
        Component label = Component.text(title);
        DialogRequest request = new DialogRequest(label, List.of(DialogBody.plainMessage(Component.text(detail))), List.of(),
            List.of(new DialogButton(label, (p, response) -> accept.run())), valid, back);
        plugin.core().dialogs().open(plugin.owner(), player, request);
    }

    /**
     * Puts one item into the given slot, with its name localized from the key and its arguments.
     */
    static void tile(CustomTreesPlugin plugin, Player player, Inventory inv, int slot,
                     Material icon, String key, Object... args) {
        inv.setItem(slot, HerbariumFeature.item(plugin.core().compat().platform(), icon,
            plugin.lang().component(player, key, args), List.of(), false));
    }

    /**
     * Adds only the entries the player can use right now. The timber and guide actions check the
     * feature and permission again when clicked, because that state may have changed since the
     * menu was built.
     */
    static Buttons hubButtons(CustomTreesPlugin plugin, Player p) {
        Buttons buttons = new Buttons(plugin, p, "qol.hub");
        if (plugin.planting().usable(p)) buttons.key(Material.DARK_OAK_SAPLING, "planting.menu-title", () -> plugin.commandPlant(p, null));
        if (plugin.planting().saplingUsable(p) || plugin.planting().breedUsable(p))
            buttons.key(Material.OAK_SAPLING, "planting.sapling-tab", () -> plugin.openSaplings(p));
        if (plugin.herbarium().usable(p)) buttons.key(Material.BOOK, "herbarium.menu-title", () -> plugin.commandHerbarium(p, null));
        if (plugin.on(Feature.TIMBER) && p.hasPermission("customtrees.timber")) buttons.key(Material.IRON_AXE, "switch-names.timber", () -> { if (!plugin.off(p, Feature.TIMBER) && p.hasPermission("customtrees.timber")) plugin.timber().personalCommand(p, null); });
        if (plugin.on(Feature.GUIDE)) buttons.key(Material.WRITTEN_BOOK, "switch-names.guide", () -> { if (!plugin.off(p, Feature.GUIDE)) plugin.commandGuide(p, null); });
        return buttons;
    }

    static void hub(CustomTreesPlugin plugin, Player p) { hubButtons(plugin, p).open(); }

    /**
     * A null search shows the full leaderboard. Any other search filters saved players by a
     * case-insensitive name substring, so an empty search string matches everyone. The back
     * callback is carried through every page turn and search so that the menu can always return to
     * its caller.
     */
    static void collectors(CustomTreesPlugin plugin, Player p, String search, int requested, Runnable back) {
        HerbariumFeature feature = plugin.herbarium();
        if (!feature.usable(p)) return;
        Herbarium data = feature.data();
        List<Herbarium.Standing> rows = search == null ? data.top(Integer.MAX_VALUE) : data.savedPlayers().stream()
            .filter(row -> row.name().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))).toList();
        Buttons buttons = new Buttons(plugin, p, search == null ? "herbarium.top-button" : "qol.search");
        int current = page(requested, rows.size());
        for (int i = current * PAGE_SIZE; i < Math.min(rows.size(), (current + 1) * PAGE_SIZE); i++) {
            Herbarium.Standing row = rows.get(i);
            // The place number is the absolute row index plus one, so the first row of page 1
            // shows place 19.
            String label = plugin.lang().plain(p, "herbarium.top-line", "place", i + 1,
                "player", row.name(), "count", row.found(), "rank", feature.rankName(p, Herbarium.Rank.of(row.found())));
            buttons.add(Material.BOOK, label, () -> feature.open(p, row.id(), row.name()));
        }
        if (rows.isEmpty()) buttons.key(Material.PAPER, "herbarium.top-empty", null);
        buttons.pages(current, rows.size(), n -> collectors(plugin, p, search, n, back));
        buttons.key(Material.SPYGLASS, "qol.search", () -> {
            Component title = plugin.lang().component(p, "qol.search");
            DialogInput input = DialogInput.text("name", plugin.lang().component(p, "qol.filter"))
                .initial(search == null ? "" : search).build();
            // On submit the menu opens again at page 0 with the trimmed text, and a missing value
            // is treated as an empty search. The dialog's back callback reopens the same search
            // and page.
            DialogButton submit = new DialogButton(title, (viewer, response) -> {
                String value = response.getText("name");
                collectors(plugin, viewer, value == null ? "" : value.trim(), 0, back);
            });
            plugin.core().dialogs().open(plugin.owner(), p, new DialogRequest(title, List.of(), List.of(input),
                List.of(submit), feature::usable, () -> collectors(plugin, p, search, current, back)));
        });
        buttons.key(Material.ARROW, "qol.back", back);
        buttons.open();
    }

    /**
     * A null world lists entries from all worlds. Rows are sorted by id so that page boundaries
     * stay stable between openings.
     */
    static void registry(CustomTreesPlugin plugin, Player p, String world, int requested) {
        MasterTrees trees = plugin.masters();
        if (!trees.usable(p)) return;
        Collection<MasterRegistry.Entry> all = trees.registry().all();
        List<String> worlds = all.stream().map(entry -> entry.worldName).distinct().sorted().toList();
        List<MasterRegistry.Entry> rows = all.stream().filter(entry -> world == null || world.equals(entry.worldName))
            .sorted(Comparator.comparing(entry -> entry.id)).toList();
        Buttons buttons = new Buttons(plugin, p, "qol.registry");
        int current = page(requested, rows.size());
        MasterRegistry.Entry near = trees.nearby(p);
        for (int i = current * PAGE_SIZE; i < Math.min(rows.size(), (current + 1) * PAGE_SIZE); i++) {
            MasterRegistry.Entry e = rows.get(i);
            String line = plugin.lang().plain(p, "master.list-line", "id", e.id,
                "species", trees.speciesName(p, e.species), "world", e.worldName, "x", e.cx, "y", e.y, "z", e.cz,
                "blocks", e.placed, "status", plugin.lang().plain(p, "master.status." + e.status.name().toLowerCase(Locale.ROOT)));
            // Only the entry returned as near the player gets an axe icon and an action, which
            // reviews its removal; every other row is a label.
            buttons.add(e == near ? Material.IRON_AXE : Material.OAK_LOG, line, e != near ? null : () -> trees.reviewRemoval(p, e));
        }
        if (rows.isEmpty()) buttons.key(Material.PAPER, "master.list-empty", null);
        buttons.pages(current, rows.size(), n -> registry(plugin, p, world, n));
        // The compass button cycles through the sorted world names and then back to all worlds.
        // From null it goes to the first world, and from the last world it goes back to null. A
        // world that is no longer listed gives indexOf -1, so the next choice is the first world.
        // With no worlds at all, next is 0, which is not below the size 0, so the choice stays
        // null.
        int next = world == null ? 0 : worlds.indexOf(world) + 1;
        buttons.add(Material.COMPASS, plugin.lang().plain(p, "qol.world", "world",
            world == null ? plugin.lang().plain(p, "command.all-worlds") : world), () -> registry(plugin, p, next < worlds.size() ? worlds.get(next) : null, 0));
        buttons.key(Material.ARROW, "qol.back", () -> trees.openMenu(p));
        buttons.open();
    }
}
