// Stand-in for the Paper server (not Paper): a plug-in's logger, writing "[Name] message" to the server output.
package paperstandin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class PluginLogger extends Logger {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    public PluginLogger(String name) {
        super(name, null);
        // Records go only to the server output below, never to a parent logger; Bukkit's
        // PluginLogger passes them up to the server's logger.
        setUseParentHandlers(false);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String level = r.getLevel().intValue() >= Level.WARNING.intValue() ? r.getLevel() + " " : "";
                StringBuilder line = new StringBuilder(level + "[" + name + "] " + FORMAT.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().stripTrailing());
                }
                StandinServer.log(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
