package at.pelnolin.customtrees;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A block place event for a sapling replanted by timber, placed against the
 * block below with the main hand.
 */
public final class TimberReplantEvent extends BlockPlaceEvent {
    public TimberReplantEvent(Block placed, BlockState replaced, ItemStack sapling, Player player) {
        // The block below is the one placed against. The true flag starts the event as buildable,
        // and the sapling is attributed to the main hand.
        super(placed, replaced, placed.getRelative(BlockFace.DOWN), sapling, player, true, EquipmentSlot.HAND);
    }
}
