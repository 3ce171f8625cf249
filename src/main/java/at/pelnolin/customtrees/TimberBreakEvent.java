package at.pelnolin.customtrees;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

/** Block break event for timber-felled blocks; drops no experience. */
public final class TimberBreakEvent extends BlockBreakEvent {
    public TimberBreakEvent(Block block, Player player) {
        super(block, player);
        // Experience is zeroed at construction. Listeners can still set it before the break
        // completes.
        setExpToDrop(0);
    }
}
