// Stand-in for vystorm_core (replacement written from CustomTrees' calls): gui().playerMenu().
package Vystorm.vystorm_core.playermenu;

import org.bukkit.plugin.Plugin;

public interface PlayerMenuInterface {
    /** Adds an entry to the menu shown about a target player (an entry with the same plug-in and id is replaced). */
    void register(Plugin owner, PlayerMenuEntry entry);
}
