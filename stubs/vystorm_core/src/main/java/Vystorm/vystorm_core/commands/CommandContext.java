// Stand-in for vystorm_core (replacement written from CustomTrees' calls): what an executor or suggestion sees.
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import java.util.Map;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandContext {
    private final CommandSender sender;
    private final Lang lang;
    private final Map<String, String> values;

    CommandContext(CommandSender sender, Lang lang, Map<String, String> values) {
        this.sender = sender;
        this.lang = lang;
        this.values = values;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender as a player, or null. */
    public Player player() {
        return sender instanceof Player player ? player : null;
    }

    /** The argument's word, or null when it was not given. */
    public String get(String argName) {
        return values.get(argName);
    }

    /** The canonical word whose own or localised form the input is (any case), or null. */
    public String keyword(String input, String... canonical) {
        if (input == null) return null;
        for (String word : canonical) {
            if (input.equalsIgnoreCase(word) || input.equalsIgnoreCase(valueName(word))) return word;
        }
        return null;
    }

    /** The localised word: the plug-in's text "command.words.<word>" in the sender's language, else the word. */
    public String valueName(String canonical) {
        String key = "command.words." + canonical;
        String word = lang.plain(sender, key);
        return word.equals(key) ? canonical : word;
    }
}
