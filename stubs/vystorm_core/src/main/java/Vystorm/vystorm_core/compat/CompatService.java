// Stand-in for vystorm_core (replacement written from CustomTrees' calls): compat().platform/inventory/gameplay.
package Vystorm.vystorm_core.compat;

import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

public final class CompatService {
    public PlatformCompatInterface platform() {
        return PlatformCompatInterface.DEFAULT;
    }

    public Inventories inventory() {
        return new Inventories();
    }

    public Gameplay gameplay() {
        return new Gameplay();
    }

    public static final class Inventories {
        public Inventory top(InventoryView view) {
            return view.getTopInventory();
        }
    }

    public static final class Gameplay {
        /** Wears the item in the player's slot. */
        public void damageItemStack(Player player, EquipmentSlot slot, int amount) {
            PlayerInventory inventory = player.getInventory();
            ItemStack item = inventory.getItem(slot);
            if (item == null) return;
            damage(item, amount, player);
            inventory.setItem(slot, item.getAmount() > 0 ? item : null);
        }

        /**
         * Wears this stack in place, as a use by the player does: nothing in creative or on an
         * unbreakable item, Unbreaking may spare each point, and at its maximum damage the item
         * breaks (amount 0).
         */
        public void damage(ItemStack item, int amount, Player player) {
            if (player != null && player.getGameMode() == GameMode.CREATIVE) return;
            if (!(item.getItemMeta() instanceof Damageable meta) || meta.isUnbreakable()) return;
            int max = meta.hasMaxDamage() ? meta.getMaxDamage() : item.getType().getMaxDurability();
            if (max <= 0) return;
            int unbreaking = item.getEnchantmentLevel(Enchantment.UNBREAKING);
            int worn = 0;
            for (int i = 0; i < amount; i++) {
                if (ThreadLocalRandom.current().nextInt(unbreaking + 1) == 0) worn++;
            }
            if (meta.getDamage() + worn >= max) {
                item.setAmount(0);
                return;
            }
            meta.setDamage(meta.getDamage() + worn);
            item.setItemMeta(meta);
        }

        public boolean isReplaceable(Block block) {
            return block.isReplaceable();
        }
    }
}
