// Stand-in for the Paper API (not Paper).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
