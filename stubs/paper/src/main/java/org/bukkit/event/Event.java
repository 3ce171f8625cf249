// Stand-in for the Paper API (not Paper): base of all events; subclasses name their HandlerList.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Paper: fires the event; false when a listener cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
