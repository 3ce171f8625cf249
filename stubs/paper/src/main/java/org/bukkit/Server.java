// Stand-in for the Paper API (not Paper): the server; the stand-in's is paperstandin.StandinServer.
package org.bukkit;

import org.bukkit.command.CommandMap;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    CommandMap getCommandMap();
}
