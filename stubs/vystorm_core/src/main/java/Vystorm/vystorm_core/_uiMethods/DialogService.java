// Stand-in for vystorm_core (replacement written from CustomTrees' calls): dialogs(), dialogs shown as chat lines.
package Vystorm.vystorm_core._uiMethods;

import Vystorm.vystorm_core._uiMethods.autoGui.Screens;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.DialogResponse;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A dialog is sent as its title, body lines, inputs and buttons. {@code click <player> <input key> <text...>}
 * fills an input, {@code click <player> <button label>} presses a button (after which the dialog is closed)
 * and {@code click <player> close} leaves it, running its back action.
 */
public final class DialogService {
    public void open(Plugin owner, Player player, DialogRequest request) {
        if (request.valid().test(player)) new Dialog(owner, player, request).show();
    }

    /** Closes the owner's open dialogs without running their back actions. */
    public void removeAll(Plugin owner) {
        Screens.get().closeAll(screen -> screen instanceof Dialog dialog && dialog.owner == owner);
    }

    public void close() {
        Screens.get().closeAll(screen -> screen instanceof Dialog);
    }

    private static String plain(Component component) {
        StringBuilder out = new StringBuilder(component instanceof TextComponent text ? text.content() : "");
        component.children().forEach(child -> out.append(plain(child)));
        return out.toString();
    }

    private static final class Dialog implements Screens.Screen {
        final Plugin owner;
        private final Player player;
        private final DialogRequest request;
        private final Map<String, String> texts = new HashMap<>();

        Dialog(Plugin owner, Player player, DialogRequest request) {
            this.owner = owner;
            this.player = player;
            this.request = request;
            request.inputs().forEach(input -> texts.put(input.key(), input.initial()));
        }

        void show() {
            Screens.get().show(player, this);
            player.sendMessage("== " + plain(request.title()) + " ==");
            for (DialogBody body : request.body()) player.sendMessage(plain(body.message()));
            for (DialogInput input : request.inputs()) {
                player.sendMessage(plain(input.label()) + ": \"" + texts.get(input.key()) + "\" (click " + input.key() + " <text>)");
            }
            for (DialogButton button : request.buttons()) {
                player.sendMessage("[" + plain(button.label()) + "] (click " + plain(button.label()) + ")");
            }
            player.sendMessage("-- click " + player.getName() + " <word> [text], or close --");
        }

        @Override
        public boolean click(String what) {
            String[] words = what.split("\\s+", 2);
            if (texts.containsKey(words[0])) {
                texts.put(words[0], words.length > 1 ? words[1] : "");
                player.sendMessage(words[0] + ": \"" + texts.get(words[0]) + "\"");
                return true;
            }
            for (DialogButton button : request.buttons()) {
                if (!plain(button.label()).equalsIgnoreCase(what)) continue;
                Screens.get().close(player, this);
                // The dialog may have turned invalid while it was open (e.g. the feature was switched off).
                if (owner.isEnabled() && request.valid().test(player)) {
                    button.action().accept(player, new DialogResponse(texts));
                }
                return true;
            }
            return false;
        }

        @Override
        public void escaped() {
            if (request.back() != null) request.back().run();
        }
    }
}
