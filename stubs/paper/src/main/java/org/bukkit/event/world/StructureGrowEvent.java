// Stand-in for the Paper API (not Paper): a sapling or mushroom is about to grow into the listed block states.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event directly, unlike Bukkit's StructureGrowEvent, which extends WorldEvent, so it is
 * not a WorldEvent here and getWorld reads the location instead.
 */
public class StructureGrowEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Location location;
    private final TreeType species;
    private final boolean bonemeal;
    private final Player player;
    private final List<BlockState> blocks;

    public StructureGrowEvent(Location location, TreeType species, boolean bonemeal, Player player,
            List<BlockState> blocks) {
        this.location = location;
        this.species = species;
        this.bonemeal = bonemeal;
        this.player = player;
        this.blocks = blocks;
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

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public TreeType getSpecies() {
        return species;
    }

    public boolean isFromBonemeal() {
        return bonemeal;
    }

    public Player getPlayer() {
        return player;
    }

    /** Mutable: the states that are set when the event is not cancelled. */
    public List<BlockState> getBlocks() {
        return blocks;
    }
}
