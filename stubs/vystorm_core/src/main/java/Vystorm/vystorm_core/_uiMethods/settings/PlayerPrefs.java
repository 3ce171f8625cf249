// Stand-in for vystorm_core (replacement written from CustomTrees' calls): player preferences kept in player-prefs.yml.
package Vystorm.vystorm_core._uiMethods.settings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stored as {@code <player uuid>.<plugin>.<key>}; written on every change. */
final class PlayerPrefs implements PlayerPrefsInterface {
    private final File file;
    private final Logger log;
    private final YamlConfiguration yaml;

    PlayerPrefs(File file, Logger log) {
        this.file = file;
        this.log = log;
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    private static String path(Plugin plugin, Player player, String key) {
        return player.getUniqueId() + "." + plugin.getName().toLowerCase(Locale.ROOT) + "." + key;
    }

    @Override
    public synchronized boolean bool(Plugin plugin, Player player, String key, boolean def) {
        return yaml.getBoolean(path(plugin, player, key), def);
    }

    @Override
    public void setBool(Plugin plugin, Player player, String key, boolean value) {
        set(path(plugin, player, key), value);
    }

    @Override
    public synchronized String text(Plugin plugin, Player player, String key, String def) {
        return yaml.getString(path(plugin, player, key), def);
    }

    @Override
    public void setText(Plugin plugin, Player player, String key, String value) {
        set(path(plugin, player, key), value);
    }

    private synchronized void set(String path, Object value) {
        yaml.set(path, value);
        try {
            yaml.save(file);
        } catch (IOException failure) {
            log.warning("player-prefs.yml could not be written: " + failure.getMessage());
        }
    }
}
