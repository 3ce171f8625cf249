// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the panels of one plug-in.
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Panels {
    private final Plugin owner;
    private final Map<String, PanelSpec> specs = new HashMap<>();

    Panels(Plugin owner) {
        this.owner = owner;
    }

    public void register(String name, PanelSpec spec) {
        specs.put(name, spec);
    }

    /** Shows the panel to the player, unless it is unknown or the access test refuses. */
    public PanelOpenResult open(Player player, String name) {
        PanelSpec spec = specs.get(name);
        if (spec == null || !owner.isEnabled() || !spec.access.test(player)) return PanelOpenResult.NONE;
        try {
            new PanelScreen(owner, player, spec).show();
        } catch (RuntimeException failed) {
            owner.getLogger().warning("Panel " + name + " could not be shown: " + failed);
            if (spec.fallback == null) return PanelOpenResult.NONE;
            spec.fallback.accept(player);
            return PanelOpenResult.FALLBACK;
        }
        return PanelOpenResult.PANEL;
    }
}
