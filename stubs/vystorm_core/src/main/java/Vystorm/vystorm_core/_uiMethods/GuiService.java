// Stand-in for vystorm_core (replacement written from CustomTrees' calls): gui(), menus, chest GUIs, panels, player menu, tutorials.
package Vystorm.vystorm_core._uiMethods;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core._uiMethods.autoGui.Screens;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelRegistry;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Menus are known by their full id {@code <plugin name lower case>:<id>}. */
public final class GuiService implements Listener {
    private record Menu(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
                        Consumer<Player> open, String group, String descriptionRef) {}

    private record Chest(Plugin owner, UUID viewer, GuiCallbacks callbacks) {}

    private final Map<String, Menu> menus = new LinkedHashMap<>();
    private final Map<Inventory, Chest> chests = new WeakHashMap<>();
    private final PanelRegistry panels = new PanelRegistry();
    private final PlayerMenu playerMenu;
    private final CorePlugin core;

    public GuiService(CorePlugin core) {
        this.core = core;
        playerMenu = new PlayerMenu(this, core);
        Bukkit.getPluginManager().registerEvents(this, core);
    }

    public void close() {
        menus.clear();
        chests.clear();
        playerMenu.clear();
        Screens.get().closeAll(screen -> true);
    }

    private static String fullId(Plugin owner, String id) {
        return owner.getName().toLowerCase(Locale.ROOT) + ":" + id;
    }

    public void registerMenu(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String descriptionRef) {
        menus.put(fullId(owner, id), new Menu(owner, id, titleRef, icon, visible, open, group, descriptionRef));
    }

    public void unregisterMenu(Plugin owner, String id) {
        menus.remove(fullId(owner, id));
    }

    public void unregisterMenus(Plugin owner) {
        menus.values().removeIf(menu -> menu.owner == owner);
    }

    /** False when there is no such menu or the player may not see it. */
    public boolean openMenu(Player player, String fullId) {
        Menu menu = menus.get(fullId.toLowerCase(Locale.ROOT));
        if (menu == null || !menu.owner.isEnabled() || !menu.visible.test(player)) return false;
        menu.open.accept(player);
        return true;
    }

    public PlayerMenuInterface playerMenu() {
        return playerMenu;
    }

    public PanelRegistry panels() {
        return panels;
    }

    /** A chest whose clicks by the viewer reach the callbacks while the owner is enabled; others' clicks are cancelled. */
    public Inventory createInventory(Plugin owner, InventoryHolder parent, UUID viewer, int size, String title,
                                     GuiCallbacks callbacks) {
        Inventory inventory = Bukkit.createInventory(parent, size, title);
        chests.put(inventory, new Chest(owner, viewer, callbacks));
        return inventory;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Chest chest = chests.get(event.getInventory());
        if (chest == null) return;
        if (chest.owner.isEnabled() && event.getWhoClicked().getUniqueId().equals(chest.viewer)) chest.callbacks.click(event);
        else event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Screens.get().close(event.getPlayer(), null);
    }

    /**
     * The menu {@code <plugin>:tutorial}: a page (a panel of Core's own) with a button for each other menu of the
     * plug-in that the player may open, in sections by menu group.
     */
    public void registerTutorial(Plugin owner) {
        String title = owner.getName() + " tutorial";
        String id = fullId(owner, "tutorial");
        panels.of(core).register(id, PanelSpec.builder(title).render(ctx -> tutorial(owner, title, ctx.player())).build());
        registerMenu(owner, "tutorial", title, Material.BOOK, player -> true,
                player -> panels.of(core).open(player, id), "help", title);
    }

    private Panel tutorial(Plugin owner, String title, Player player) {
        Panel page = Panel.page(title).subtitle("Menus of " + owner.getName() + ":").icon(Ui.item(Material.BOOK));
        Map<String, Ui.Section> groups = new LinkedHashMap<>();
        for (Menu menu : menus.values()) {
            if (menu.owner != owner || menu.id.equals("tutorial") || !menu.visible.test(player)) continue;
            String id = fullId(owner, menu.id);
            groups.computeIfAbsent(menu.group, group -> {
                Ui.Section section = Ui.section(group);
                page.child(section);
                return section;
            }).child(Ui.button(menu.id).label(Lang.resolveRef(menu.titleRef, player)).icon(Ui.item(menu.icon))
                    .tooltip(Lang.resolveRef(menu.descriptionRef, player))
                    .onClick(action -> {
                        action.closeAndThen(p -> openMenu(p, id));
                        return Result.ok();
                    }));
        }
        if (groups.isEmpty()) page.child(Ui.text("There is nothing to open yet."));
        return page;
    }
}
