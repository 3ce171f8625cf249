// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the menu about a player, a chest of entries.
package Vystorm.vystorm_core.playermenu;

import Vystorm.vystorm_core._uiMethods.GuiService;
import Vystorm.vystorm_core._uiMethods.autoGui.Screens;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * {@code click <viewer> player-menu <target>} opens a chest holding the entries the viewer may use about that
 * online player, highest priority first; clicking a slot runs its entry on the next tick.
 */
public final class PlayerMenu implements PlayerMenuInterface {
    /** KEEP: the entry leaves the screen as its click made it; the menu is not reopened. */
    public enum Result {
        KEEP
    }

    private record Registered(Plugin owner, PlayerMenuEntry entry) {}

    private final GuiService gui;
    private final Plugin core;
    private final Map<String, Registered> entries = new LinkedHashMap<>();

    public PlayerMenu(GuiService gui, Plugin core) {
        this.gui = gui;
        this.core = core;
        Screens.get().verb("player-menu", (viewer, name) -> {
            Player target = Bukkit.getPlayerExact(name.trim());
            if (target == null) return false;
            open(viewer, target);
            return true;
        });
    }

    @Override
    public void register(Plugin owner, PlayerMenuEntry entry) {
        entries.put(owner.getName() + ":" + entry.id, new Registered(owner, entry));
    }

    /** Forgets the entries, e.g. when Core stops. */
    public void clear() {
        entries.clear();
    }

    private void open(Player viewer, Player target) {
        List<PlayerMenuEntry> shown = entries.values().stream()
                .filter(r -> r.owner.isEnabled() && r.entry.visible.test(viewer, target)).map(Registered::entry)
                .sorted(Comparator.comparingInt((PlayerMenuEntry e) -> e.priority).reversed()).toList();
        Inventory chest = gui.createInventory(core, null, viewer.getUniqueId(),
                Math.max(9, (shown.size() + 8) / 9 * 9), target.getName(), event -> {
                    event.setCancelled(true);
                    int slot = event.getRawSlot();
                    if (slot < 0 || slot >= shown.size()) return;
                    Bukkit.getScheduler().runTask(core, () -> shown.get(slot).action.click(viewer, target, event));
                });
        for (int i = 0; i < shown.size(); i++) chest.setItem(i, shown.get(i).icon.apply(viewer, target));
        viewer.openInventory(chest);
    }
}
