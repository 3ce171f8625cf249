// Stand-in for the Paper API (not Paper).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
