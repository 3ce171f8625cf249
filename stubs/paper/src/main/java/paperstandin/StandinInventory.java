// Stand-in for the Paper server (not Paper): an inventory of numbered slots (chests and the player's own).
package paperstandin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final String title;
    final ItemStack[] slots;

    public StandinInventory(int size, String title) {
        if (size <= 0 || size > 54) throw new IllegalArgumentException("Inventory size " + size);
        this.title = title;
        slots = new ItemStack[size];
    }

    String title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    /** The stored stack itself (changing it changes the slot), as Paper's mirror stacks do. */
    @Override
    public ItemStack getItem(int slot) {
        if (slots[slot] != null && (slots[slot].getAmount() <= 0 || slots[slot].getType().isAir())) slots[slot] = null;
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        // Each filled slot comes back as a copy, so editing the returned stacks leaves the
        // inventory unchanged; Paper returns mirror stacks here, whose changes go through to the
        // slots.
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) copy[i] = getItem(i) == null ? null : slots[i].clone();
        return copy;
    }

    /** Fills similar stacks first, then empty slots of the storage part; returns what did not fit by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int pass = 0; pass < 2 && rest > 0; pass++) {
                for (int s = 0; s < storageSize() && rest > 0; s++) {
                    ItemStack here = getItem(s);
                    if (pass == 0 ? here == null || !here.isSimilar(items[i]) : here != null) continue;
                    if (here == null) {
                        here = items[i].clone();
                        here.setAmount(0);
                        slots[s] = here;
                    }
                    int moved = Math.min(rest, here.getMaxStackSize() - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    rest -= moved;
                }
            }
            if (rest > 0) {
                ItemStack r = items[i].clone();
                r.setAmount(rest);
                left.put(i, r);
            }
        }
        return left;
    }

    /** Takes similar items from the slots; returns what was not found by argument index. */
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (getItem(s) == null || !slots[s].isSimilar(items[i])) continue;
                int taken = Math.min(rest, slots[s].getAmount());
                slots[s].setAmount(slots[s].getAmount() - taken);
                if (slots[s].getAmount() == 0) slots[s] = null;
                rest -= taken;
            }
            if (rest > 0) {
                ItemStack r = items[i].clone();
                r.setAmount(rest);
                left.put(i, r);
            }
        }
        return left;
    }

    int storageSize() {
        return slots.length;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }
}
