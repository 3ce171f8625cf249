// Stand-in for the Paper server (not Paper): item meta: name, lore, glint, damage, data.
package paperstandin;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

public final class Meta implements Damageable {
    private final Material type;
    private Component displayName;
    private List<Component> lore;
    private Boolean glint;
    private int damage;
    private Pdc data = new Pdc();

    public Meta(Material type) {
        this.type = type;
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    /** Nothing makes a stand-in item unbreakable. */
    @Override
    public boolean isUnbreakable() {
        return false;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean glint) {
        this.glint = glint;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean hasMaxDamage() {
        return getMaxDamage() > 0;
    }

    @Override
    public int getMaxDamage() {
        // A material without durability gives 0 here, while Paper's getMaxDamage throws when
        // hasMaxDamage is false.
        return type.getMaxDurability();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether nothing was set (such meta is no meta at all). */
    public boolean isEmpty() {
        return displayName == null && lore == null && glint == null && damage == 0 && data.isEmpty();
    }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Meta m && m.type == type && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && Objects.equals(m.glint, glint)
                && m.damage == damage && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, damage);
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : "\"" + Text.plain(displayName) + "\"") + (damage > 0 ? " damage " + damage : "");
    }
}
