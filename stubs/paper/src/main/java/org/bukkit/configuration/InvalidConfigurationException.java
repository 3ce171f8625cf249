// Stand-in for the Bukkit configuration API (not Bukkit): text that is no valid configuration.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /** The message is the cause's text, so SnakeYAML's "line N, column M" marks stay readable. */
    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
