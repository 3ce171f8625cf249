// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a server settings section over a config file.
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Each change is written into the config at its path, then {@code save} and the section's after-save run. */
public final class ConfigSettings {
    private final Supplier<FileConfiguration> config;
    private final Runnable save;
    private final List<Setting> settings = new ArrayList<>();

    private ConfigSettings(Supplier<FileConfiguration> config, Runnable save) {
        this.config = config;
        this.save = save;
    }

    public static ConfigSettings of(Supplier<FileConfiguration> config, Runnable save) {
        return new ConfigSettings(config, save);
    }

    public ConfigSettings toggle(String path, String label, String description) {
        settings.add(Setting.toggle(path, label, description, player -> config.get().getBoolean(path),
                (player, value) -> write(path, value)));
        return this;
    }

    public ConfigSettings integer(String path, String label, String description, int min, int max, int step) {
        settings.add(new Setting(path, label, description, min + ".." + max + " step " + step, null,
                player -> String.valueOf(config.get().getInt(path)), (player, text) -> {
                    double value = Setting.inRange(text, true, min, max, step);
                    return Double.isNaN(value)
                            ? "Expected a whole number from " + min + " to " + max + " in steps of " + step + "."
                            : write(path, (int) value);
                }));
        return this;
    }

    public ConfigSettings decimal(String path, String label, String description, double min, double max, double step) {
        settings.add(new Setting(path, label, description, min + ".." + max + " step " + step, null,
                player -> String.valueOf(config.get().getDouble(path)), (player, text) -> {
                    double value = Setting.inRange(text, false, min, max, step);
                    return Double.isNaN(value)
                            ? "Expected a number from " + min + " to " + max + " in steps of " + step + "."
                            : write(path, value);
                }));
        return this;
    }

    /** {@code afterSave} gets the player who changed a value (null when nobody did). */
    public SettingsSection section(String id, String title, String description, String permission, Consumer<Player> afterSave) {
        return new SettingsSection(id, title, description, permission, settings, player -> {
            save.run();
            afterSave.accept(player);
        });
    }

    private String write(String path, Object value) {
        config.get().set(path, value);
        return null;
    }
}
