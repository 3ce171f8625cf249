// Stand-in for vystorm_core (replacement written from CustomTrees' calls): one placeholder and its options.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A value of null means an invalid request: the placeholder text then stays as written. */
public final class PlaceholderValue {
    /** The viewer (null when there is none) and the "_"-separated words after the name. */
    public record Context(Player player, List<String> arguments) {
        public String argument(int index, String def) {
            return index < arguments.size() ? arguments.get(index) : def;
        }

        public int intArgument(int index, int def) {
            try {
                return Integer.parseInt(argument(index, ""));
            } catch (NumberFormatException notNumber) {
                return def;
            }
        }
    }

    private record Cached(Object value, long until) {}

    final String name;
    private final Function<Context, Object> value;
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    String usage;
    String description = "";
    boolean asyncSafe;
    private int cacheTicks;

    private PlaceholderValue(String name, Function<Context, Object> value) {
        this.name = name;
        this.value = value;
    }

    public static PlaceholderValue global(String name, Supplier<Object> value) {
        return new PlaceholderValue(name, context -> value.get());
    }

    public static PlaceholderValue of(String name, Function<Context, Object> value) {
        return new PlaceholderValue(name, value);
    }

    /** May be rendered off the main thread; others stay unresolved there. */
    public PlaceholderValue asyncSafe() {
        asyncSafe = true;
        return this;
    }

    public PlaceholderValue description(String description) {
        this.description = description;
        return this;
    }

    /** Accepts arguments after the name, e.g. "<place>_<name|found>". */
    public PlaceholderValue arguments(String usage) {
        this.usage = usage;
        return this;
    }

    /** Keeps each rendered value (per viewer and arguments) for that many ticks. */
    public PlaceholderValue cacheTicks(int ticks) {
        this.cacheTicks = ticks;
        return this;
    }

    Object render(Context context) {
        if (cacheTicks <= 0) return value.apply(context);
        long now = Bukkit.getCurrentTick();
        String key = (context.player() == null ? "" : context.player().getUniqueId()) + "|" + context.arguments();
        Cached hit = cache.get(key);
        if (hit != null && hit.until() > now) return hit.value();
        Object rendered = value.apply(context);
        if (cache.size() > 1024) cache.clear();
        cache.put(key, new Cached(rendered, now + cacheTicks));
        return rendered;
    }
}
