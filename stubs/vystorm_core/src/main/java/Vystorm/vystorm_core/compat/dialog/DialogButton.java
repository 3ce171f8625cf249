// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a dialog button.
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public record DialogButton(Component label, BiConsumer<Player, DialogResponse> action) {
}
