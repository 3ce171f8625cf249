// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the text screens players have open, used by console clicks.
package Vystorm.vystorm_core._uiMethods.autoGui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

import paperstandin.StandinServer;

/**
 * Panels and dialogs are shown as chat lines; the console verb {@code click <player> <what...>} reaches the
 * player's open screen through one click hook per server, so a re-enabled Core does not add a second one.
 */
public final class Screens {
    /** A screen shown as chat lines. */
    public interface Screen {
        /** Acts on the clicked words; false when none of its elements has that word. */
        boolean click(String what);

        /** The player left the screen with the word {@code close}. */
        default void escaped() {}
    }

    private static Screens current;
    private final Server server;
    private final Map<UUID, Screen> open = new HashMap<>();
    private final Map<String, BiPredicate<Player, String>> verbs = new HashMap<>();

    private Screens(Server server) {
        this.server = server;
        ((StandinServer) server).addClickHook(this::click);
    }

    public static Screens get() {
        if (current == null || current.server != Bukkit.getServer()) current = new Screens(Bukkit.getServer());
        return current;
    }

    /** Shows a screen in place of the player's previous screen and open chest, as a client would. */
    public void show(Player player, Screen screen) {
        open.put(player.getUniqueId(), screen);
        player.closeInventory();
    }

    public boolean isOpen(Player player, Screen screen) {
        return open.get(player.getUniqueId()) == screen;
    }

    /** Closes the given screen, or any screen of the player for null. */
    public void close(Player player, Screen screen) {
        if (screen == null) open.remove(player.getUniqueId());
        else open.remove(player.getUniqueId(), screen);
    }

    public void closeAll(Predicate<Screen> which) {
        open.values().removeIf(which);
    }

    /** A click word that works without a screen, e.g. {@code player-menu <name>}; the rest of the line is passed on. */
    public void verb(String word, BiPredicate<Player, String> action) {
        verbs.put(word, action);
    }

    private boolean click(Player player, String what) {
        String line = what.trim();
        Screen screen = open.get(player.getUniqueId());
        if (screen != null && screen.click(line)) return true;
        if (screen != null && line.equalsIgnoreCase("close")) {
            open.remove(player.getUniqueId());
            screen.escaped();
            return true;
        }
        String[] words = line.split("\\s+", 2);
        BiPredicate<Player, String> verb = verbs.get(words[0]);
        return verb != null && verb.test(player, words.length > 1 ? words[1] : "");
    }
}
