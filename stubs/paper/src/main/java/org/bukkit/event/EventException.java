// Stand-in for the Paper API (not Paper): wraps what a listener threw.
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
