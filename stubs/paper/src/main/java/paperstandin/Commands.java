// Stand-in for the Paper server (not Paper): the command map; commands are found by name, alias or prefix:name.
package paperstandin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class Commands implements CommandMap {
    private final Map<String, Command> byLabel = new ConcurrentHashMap<>();

    /** Registers name, aliases and their "prefix:" forms; false when the plain name was taken already. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).strip() + ":";
        boolean free = byLabel.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command) == null;
        byLabel.put(prefix + command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            byLabel.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            byLabel.put(prefix + alias.toLowerCase(Locale.ROOT), command);
        }
        return free;
    }

    /** What a client's tab key offers for the last word of the typed line ("" after a space: the next word). */
    List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        Command command = byLabel.get(words[0].toLowerCase(Locale.ROOT));
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split("\\s+");
        Command command = byLabel.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return false;
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException failure) {
            new PluginLogger("Server").log(Level.SEVERE, "Command /" + line + " failed", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
