package at.pelnolin.customtrees;

import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A feature's tree worlds. When the per-feature list is unset and
 * settings.share-growth-worlds is on, settings.enabled-worlds applies.
 * `["*"]` means every world.
 */
final class WorldScope {
    private WorldScope() {}

    static List<String> worlds(ConfigurationSection config, String feature) {
        List<String> selected = config.getStringList(feature + ".worlds");
        // Falls back only when the feature list is unset or empty. An explicit list is used even
        // when sharing is on.
        if (selected.isEmpty() && config.getBoolean("settings.share-growth-worlds", false))
            selected = config.getStringList("settings.enabled-worlds");
        // A "*" anywhere wins over every other entry. A list with only blank entries also ends up
        // empty, which means every world.
        if (selected.contains("*")) return List.of();
        return selected.stream()
                .map(String::strip)
                .filter(value -> !value.isEmpty())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .toList();
    }

    /** Empty means every world. */
    static boolean allows(List<String> worlds, String world) {
        // Matching ignores case because both sides are lowercased.
        return worlds.isEmpty() || worlds.contains(world.toLowerCase(Locale.ROOT));
    }
}
