// Stand-in for the Paper API (not Paper): a world loaded (the stand-in's world loads before plug-ins enable, as
// Paper's default worlds do, so none sees it).
package org.bukkit.event.world;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class WorldLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
