// Stand-in for the Paper API (not Paper): an entity changes a block.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Has no entity and extends Event, whereas Bukkit's extends EntityEvent and takes the entity and
 * the new block data.
 */
public class EntityChangeBlockEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Block block;
    private final Material to;

    public EntityChangeBlockEvent(Block block, Material to) {
        this.block = block;
        this.to = to;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public Block getBlock() {
        return block;
    }

    public Material getTo() {
        return to;
    }
}
