// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a dialog to show.
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** valid is tested on open and again before a button runs; back (may be null) runs when the player leaves the dialog. */
public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                            List<DialogButton> buttons, Predicate<Player> valid, Runnable back) {
}
