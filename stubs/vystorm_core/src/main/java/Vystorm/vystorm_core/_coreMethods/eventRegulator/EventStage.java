// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the stages of event handling, in run order.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

public enum EventStage {
    /** May cancel. */
    PROTECT(EventPriority.LOWEST),
    /** May still cancel or change the event. */
    ADJUST(EventPriority.LOW),
    /** The feature's own action. */
    ACT(EventPriority.NORMAL),
    /** Sees what went through. */
    OBSERVE(EventPriority.HIGH),
    /** Last clean-up; MONITOR stays free for listeners that only watch. */
    FINISH(EventPriority.HIGHEST);

    final EventPriority priority;

    EventStage(EventPriority priority) {
        this.priority = priority;
    }
}
