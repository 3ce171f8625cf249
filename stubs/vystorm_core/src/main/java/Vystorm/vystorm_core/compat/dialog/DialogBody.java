// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a text line of a dialog.
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public record DialogBody(Component message) {
    public static DialogBody plainMessage(Component message) {
        return new DialogBody(message);
    }
}
