// Stand-in for vystorm_core (replacement written from CustomTrees' calls): clickable chat buttons.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._uiMethods.GuiService;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.lang.Lang;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import paperstandin.StandinServer;

/**
 * A button shows as "[label]" (the label in the server language). The stand-in server has no chat
 * clicks, so the console verb "click <player> <label>" presses the newest button with that label.
 */
public final class ChatButtons {
    private record Button(String permission, Consumer<Player> action) {}

    private final Lang messages;
    private final GuiService gui;
    private final SettingsService settings;
    private final Map<String, Button> byLabel = new ConcurrentHashMap<>();

    ChatButtons(Lang messages, GuiService gui, SettingsService settings) {
        this.messages = messages;
        this.gui = gui;
        this.settings = settings;
        ((StandinServer) Bukkit.getServer()).addClickHook(this::click);
    }

    /** Opens the settings section "<plugin>:<id>". */
    public Component settings(String labelRef, String sectionFullId) {
        return button(labelRef, labelRef, null, player -> settings.open(player, sectionFullId));
    }

    /** Opens the Core menu "<plugin>:<id>". */
    public Component menu(String labelRef, String menuFullId) {
        return button(labelRef, labelRef, null, player -> gui.openMenu(player, menuFullId));
    }

    /** Runs the action for the clicking player when the permission (null = none) allows it. */
    public Component button(String labelRef, String hoverRef, String permission, Consumer<Player> action) {
        String label = Lang.resolveRef(labelRef, null);
        byLabel.put(key(label), new Button(permission, action));
        return Component.text(label.startsWith("[") ? label : "[" + label + "]")
                .hoverEvent(HoverEvent.showText(Component.text(Lang.resolveRef(hoverRef, null))));
    }

    private boolean click(Player player, String what) {
        Button button = byLabel.get(key(what));
        if (button == null) return false;
        if (button.permission() != null && !player.hasPermission(button.permission())) {
            messages.send(player, "no-permission");
        } else {
            button.action().accept(player);
        }
        return true;
    }

    /** "[Retry]", "retry" and "Retry" name the same button. */
    private static String key(String label) {
        return label.replaceAll("^[\\s\\[]+|[\\s\\]]+$", "").toLowerCase(Locale.ROOT);
    }
}
