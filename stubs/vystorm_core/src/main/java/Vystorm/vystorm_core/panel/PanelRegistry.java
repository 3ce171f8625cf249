// Stand-in for vystorm_core (replacement written from CustomTrees' calls): gui().panels(), the panels of every plug-in.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.autoGui.Screens;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public final class PanelRegistry {
    private final Map<Plugin, Panels> owners = new HashMap<>();

    public Panels of(Plugin owner) {
        return owners.computeIfAbsent(owner, Panels::new);
    }

    /** Drops the owner's panels and closes those that are open. */
    public void release(Plugin owner) {
        owners.remove(owner);
        Screens.get().closeAll(screen -> screen instanceof PanelScreen panel && panel.owner == owner);
    }
}
