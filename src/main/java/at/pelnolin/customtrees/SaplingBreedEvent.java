/*
 * Bukkit event for a sapling cross carrying the player, both parent stacks and the offspring
 * stack; listeners can cancel it through the Cancellable flag.
 */
package at.pelnolin.customtrees;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A cancellable event for a sapling cross. */
public final class SaplingBreedEvent extends Event implements Cancellable {
    /**
     * Bukkit looks handlers up through both the instance getHandlers and the static
     * getHandlerList, and both return this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ItemStack first;
    private final ItemStack second;
    private final ItemStack offspring;
    private boolean cancelled;

    public SaplingBreedEvent(Player player, ItemStack first, ItemStack second, ItemStack offspring) {
        this.player = player;
        // Stacks are cloned on entry and in each getter, so neither the caller's stacks nor the
        // event's copies change when a listener edits a returned stack.
        this.first = first.clone();
        this.second = second.clone();
        this.offspring = offspring.clone();
    }

    public Player getPlayer() { return player; }
    public ItemStack getFirstParent() { return first.clone(); }
    public ItemStack getSecondParent() { return second.clone(); }
    public ItemStack getOffspring() { return offspring.clone(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean value) { cancelled = value; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
