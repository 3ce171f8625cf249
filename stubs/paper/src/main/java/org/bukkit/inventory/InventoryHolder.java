// Stand-in for the Paper API (not Paper).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
