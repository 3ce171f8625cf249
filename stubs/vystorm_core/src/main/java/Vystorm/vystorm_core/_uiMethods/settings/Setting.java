// Stand-in for vystorm_core (replacement written from CustomTrees' calls): one entry of a settings section.
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.lang.Lang;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Reads its value for a player as text and takes a new one as text. {@code set} answers null when
 * it took the value, else the reason (a Lang ref or plain text).
 */
public final class Setting {
    final String key;
    final String label;
    final String description;
    private final String hint;
    private final Map<String, String> options;
    final Function<Player, String> get;
    final BiFunction<Player, String, String> set;
    String permission;

    Setting(String key, String label, String description, String hint, Map<String, String> options,
            Function<Player, String> get, BiFunction<Player, String, String> set) {
        this.key = key;
        this.label = label;
        this.description = description;
        this.hint = hint;
        this.options = options;
        this.get = get;
        this.set = set;
    }

    public static Setting toggle(String key, String label, String description, Predicate<Player> get,
            BiFunction<Player, Boolean, String> set) {
        return new Setting(key, label, description, "true|false", null, player -> String.valueOf(get.test(player)),
                (player, text) -> text.equals("true") || text.equals("false")
                        ? set.apply(player, Boolean.parseBoolean(text)) : "Expected true or false.");
    }

    /** {@code options} maps each value to its label, in display order. */
    public static Setting choice(String key, String label, String description, Map<String, String> options,
            Function<Player, String> get, BiFunction<Player, String, String> set) {
        Map<String, String> copy = new LinkedHashMap<>(options);
        return new Setting(key, label, description, null, copy, get,
                (player, text) -> copy.containsKey(text) ? set.apply(player, text) : "Expected one of " + copy.keySet() + ".");
    }

    /** Only players with this permission see and change the setting. */
    public Setting permission(String permission) {
        this.permission = permission;
        return this;
    }

    /** The accepted values as shown to the viewer. */
    String hint(Player viewer) {
        return options == null ? hint : choices(options, viewer);
    }

    /** The number in text when it lies in min..max on a step from min (whole: an integer), else NaN. */
    static double inRange(String text, boolean whole, double min, double max, double step) {
        try {
            double value = whole ? Integer.parseInt(text) : Double.parseDouble(text);
            double steps = (value - min) / step;
            return value >= min && value <= max && Math.abs(steps - Math.rint(steps)) < 1e-6 ? value : Double.NaN;
        } catch (NumberFormatException notNumber) {
            return Double.NaN;
        }
    }

    /** "value (label)|..." with the labels in the viewer's language. */
    static String choices(Map<String, String> options, CommandSender viewer) {
        StringBuilder out = new StringBuilder();
        options.forEach((value, label) -> out.append(out.isEmpty() ? "" : "|").append(value)
                .append(" (").append(Lang.resolveRef(label, viewer)).append(')'));
        return out.toString();
    }
}
