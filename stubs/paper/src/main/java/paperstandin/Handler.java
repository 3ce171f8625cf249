// Stand-in for the Paper server (not Paper): one registered listener method of a plug-in.
package paperstandin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public record Handler(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
        Plugin plugin, boolean ignoreCancelled) {
    /** Calls the executor when the event is of the registered type (a shared list also carries other types). */
    void call(Event event) throws EventException {
        if (!type.isInstance(event) || !plugin.isEnabled()
                || ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
            return;
        }
        executor.execute(listener, event);
    }
}
