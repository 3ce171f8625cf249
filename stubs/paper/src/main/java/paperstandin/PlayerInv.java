// Stand-in for the Paper server (not Paper): a player's inventory: 0-8 hotbar, 9-35 storage, 36-39 armour,
// 40 off hand.
package paperstandin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class PlayerInv extends StandinInventory implements PlayerInventory {
    private static final int OFF_HAND = 40;
    private int held;

    PlayerInv(StandinPlayer owner) {
        super(41, owner.getName());
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    /** Never null: an empty hand holds air, as in Paper. */
    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(held));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        // Any slot but HAND reads the off hand, here and in setItem below, armour slots included;
        // Paper uses the slot that is named.
        return slot == EquipmentSlot.HAND ? getItemInMainHand() : getItemInOffHand();
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slot == EquipmentSlot.HAND ? held : OFF_HAND, item);
    }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }
}
