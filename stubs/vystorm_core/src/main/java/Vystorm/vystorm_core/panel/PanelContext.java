// Stand-in for vystorm_core (replacement written from CustomTrees' calls): what a panel render gets.
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

public interface PanelContext {
    /** The key translated by the panel owner's language file in the viewer's language, with name/value placeholders. */
    String text(String key, Object... kv);

    Player player();
}
