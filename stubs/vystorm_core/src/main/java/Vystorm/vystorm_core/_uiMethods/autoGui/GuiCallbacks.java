// Stand-in for vystorm_core (replacement written from CustomTrees' calls): callbacks of a chest GUI.
package Vystorm.vystorm_core._uiMethods.autoGui;

import org.bukkit.event.inventory.InventoryClickEvent;

/** Receives the clicks of a chest made by {@code gui().createInventory}. */
public interface GuiCallbacks {
    void click(InventoryClickEvent event);
}
