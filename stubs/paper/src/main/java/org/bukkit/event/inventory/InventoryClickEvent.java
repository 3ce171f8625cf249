// Stand-in for the Paper API (not Paper): a player clicks a slot of the open view (raw slots: top inventory first).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final InventoryView view;
    private final int rawSlot;
    private final boolean rightClick;

    /**
     * Bukkit's constructor also takes a slot type, click type and action; here only a right-click
     * flag is kept.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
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

    public InventoryView getView() {
        return view;
    }

    /** The top inventory. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public Inventory getClickedInventory() {
        int top = view.getTopInventory().getSize();
        return rawSlot < 0 ? null : rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    /**
     * Typed as Player here, while Bukkit declares HumanEntity.
     */
    public Player getWhoClicked() {
        return view.getPlayer();
    }
}
