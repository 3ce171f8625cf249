// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a section of the settings screen.
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.List;
import java.util.function.Consumer;
import org.bukkit.entity.Player;

/** A server section (from {@link ConfigSettings}) saves after each change; a player section keeps values per player. */
public final class SettingsSection {
    final String id;
    final String title;
    final String description;
    final String permission;
    final List<Setting> settings;
    final Consumer<Player> saved;

    SettingsSection(String id, String title, String description, String permission, List<Setting> settings,
            Consumer<Player> saved) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.permission = permission;
        this.settings = List.copyOf(settings);
        this.saved = saved;
    }

    public static SettingsSection player(String id, String title, String description, List<Setting> settings) {
        return new SettingsSection(id, title, description, null, settings, player -> {});
    }
}
