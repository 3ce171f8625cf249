// Stand-in for the Paper API (not Paper): what a player looks at: a chest (top) over the own inventory (bottom).
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    Player getPlayer();
}
