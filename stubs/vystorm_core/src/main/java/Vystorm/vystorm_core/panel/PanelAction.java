// Stand-in for vystorm_core (replacement written from CustomTrees' calls): what a panel callback gets.
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public interface PanelAction {
    Player player();

    /** Renders the panel again (and sends it) once the callback returned. */
    void refresh();

    /** Once the callback returned with success: closes the panel, then runs the action. */
    void closeAndThen(Consumer<Player> action);
}
