// Stand-in for vystorm_core (replacement written from CustomTrees' calls): registers event handlers by stage.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class EventStages {
    /** OBSERVE and FINISH see only what went through, so they skip cancelled events. */
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, Consumer<E> handler) {
        handle(plugin, type, stage, stage.compareTo(EventStage.OBSERVE) >= 0, handler);
    }

    /**
     * Registers with the server at the stage's priority. Subclasses sharing the event's handler list
     * (a plug-in's own BlockBreakEvent, say) arrive too, as the server delivers them.
     */
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, boolean ignoreCancelled,
            Consumer<E> handler) {
        Bukkit.getPluginManager().registerEvent(type, new Listener() {}, stage.priority, (listener, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, plugin, ignoreCancelled);
    }
}
