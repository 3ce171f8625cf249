// Stand-in for the Paper API (not Paper): a block catches fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final IgniteCause cause;
    private final Block ignitingBlock;

    public BlockIgniteEvent(Block block, IgniteCause cause, Block ignitingBlock) {
        super(block);
        this.cause = cause;
        this.ignitingBlock = ignitingBlock;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public IgniteCause getCause() {
        return cause;
    }

    public Block getIgnitingBlock() {
        return ignitingBlock;
    }

    /**
     * Only four causes exist here; Bukkit's enum also has others such as FIREBALL, EXPLOSION and
     * ARROW.
     */
    public enum IgniteCause {
        LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING
    }
}
