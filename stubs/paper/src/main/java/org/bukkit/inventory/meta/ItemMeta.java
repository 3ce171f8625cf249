// Stand-in for the Paper API (not Paper): an item's name, lore, flags and data; the stand-in's is paperstandin.Meta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    void displayName(Component name);

    List<Component> lore();

    void lore(List<Component> lore);

    boolean isUnbreakable();

    void setEnchantmentGlintOverride(Boolean glint);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
