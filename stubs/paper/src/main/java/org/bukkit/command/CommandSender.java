// Stand-in for the Paper API (not Paper): who runs a command; an Adventure audience as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
