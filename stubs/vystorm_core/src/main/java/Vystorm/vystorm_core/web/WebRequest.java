// Stand-in for vystorm_core (replacement written from CustomTrees' calls): one HTTP call of a web route.
package Vystorm.vystorm_core.web;

import java.util.UUID;
import org.bukkit.plugin.Plugin;

public final class WebRequest extends WebContext {
    private final String playerName;
    private final String body;

    WebRequest(Plugin core, UUID playerId, String playerName, String language, String body) {
        super(core, playerId, language);
        this.playerName = playerName;
        this.body = body;
    }

    /** The name the player had when their link was made, or null for an anonymous call. */
    public String playerName() {
        return playerName;
    }

    /** The request body as UTF-8 text (empty for GET), at most the route's maxBody bytes. */
    public String body() {
        return body;
    }
}
