// Stand-in for vystorm_core (replacement written from CustomTrees' calls): debug output into the server log.
package Vystorm.vystorm_core._parsersDebuggerEtc.debugger;

import Vystorm.vystorm_core.CorePlugin;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Three levels; low shows only when the log is opened to FINE. */
public final class DebugMessages {
    private DebugMessages() {}

    public static void low(String message) {
        log(Level.FINE, message);
    }

    public static void mid(String message) {
        log(Level.INFO, message);
    }

    public static void high(String message) {
        log(Level.WARNING, message);
    }

    private static void log(Level level, String message) {
        CorePlugin core = CorePlugin.instance();
        (core != null ? core.getLogger() : Logger.getLogger("vystorm_core")).log(level, message);
    }
}
