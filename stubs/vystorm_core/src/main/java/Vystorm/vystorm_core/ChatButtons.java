// Stand-in for vystorm_core (replacement written from CustomTrees' calls): clickable chat buttons.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._uiMethods.GuiService;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.lang.Lang;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A button shows as "[label]" (the label in the server language); a click runs "/vystorm_core:chatbutton <id>"
 * as the clicking player, so only players who got the button press it (console: "click <player> <label>").
 */
public final class ChatButtons {
    /** Like chat callbacks, a button expires, here once this many newer ones were made. */
    private static final int KEPT = 1000;

    private record Button(String permission, Consumer<Player> action) {}

    private final GuiService gui;
    private final SettingsService settings;
    private final Map<String, Button> buttons = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    ChatButtons(Lang messages, GuiService gui, SettingsService settings) {
        this.gui = gui;
        this.settings = settings;
        Bukkit.getServer().getCommandMap().register("vystorm_core", new Command("chatbutton") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                Button button = args.length == 1 ? buttons.get(args[0]) : null;
                if (button == null || !(sender instanceof Player player)) return true;
                if (button.permission() != null && !player.hasPermission(button.permission())) {
                    messages.send(player, "no-permission");
                } else {
                    button.action().accept(player);
                }
                return true;
            }
        });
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
        int id = ids.incrementAndGet();
        buttons.put(String.valueOf(id), new Button(permission, action));
        buttons.remove(String.valueOf(id - KEPT));
        String label = Lang.resolveRef(labelRef, null);
        return Component.text(label.startsWith("[") ? label : "[" + label + "]")
                .hoverEvent(HoverEvent.showText(Component.text(Lang.resolveRef(hoverRef, null))))
                .clickEvent(ClickEvent.runCommand("/vystorm_core:chatbutton " + id));
    }
}
