// Stand-in for vystorm_core (replacement written from CustomTrees' calls): one HTTP call of a web route.
package Vystorm.vystorm_core.web;

import java.util.UUID;
import org.bukkit.plugin.Plugin;

public final class WebRequest extends WebContext {
    private final String playerName;

    WebRequest(Plugin core, UUID playerId, String playerName, String language) {
        super(core, playerId, language);
        this.playerName = playerName;
    }

    /** The name the player had when their link was made, or null for an anonymous call. */
    public String playerName() {
        return playerName;
    }
}
