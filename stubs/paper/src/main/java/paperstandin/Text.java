// Stand-in for the Paper server (not Paper): plain text of Adventure components and their clickable parts.
package paperstandin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;

final class Text {
    /** A clickable part: its plain label and the command a click runs. */
    record Click(String label, String command) { }

    private Text() { }

    static String plain(Component c) {
        return text(c, true);
    }

    private static String text(Component c, boolean buttons) {
        StringBuilder out = new StringBuilder();
        append(c, out, buttons);
        return out.toString();
    }

    /** The component's text, with or without the children that are buttons of their own. */
    private static void append(Component c, StringBuilder out, boolean buttons) {
        if (c instanceof TextComponent t) out.append(t.content());
        else if (c instanceof TranslatableComponent t) out.append(t.fallback() != null ? t.fallback() : t.key());
        for (Component child : c.children()) if (buttons || child.clickEvent() == null) append(child, out, buttons);
    }

    /** Parts whose click event runs a command, with their plain labels; a child with its own click event is its own part. */
    static List<Click> clicks(Component c) {
        List<Click> out = new ArrayList<>();
        clicks(c, out);
        return out;
    }

    private static void clicks(Component c, List<Click> out) {
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            out.add(new Click(text(c, false).strip(), click.value()));
        }
        for (Component child : c.children()) clicks(child, out);
    }

    /** Drops legacy "§x" colour codes. */
    static String legacy(String message) {
        return message.replaceAll("§[0-9a-fk-orx]", "");
    }
}
