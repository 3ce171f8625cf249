// Stand-in for vystorm_core (replacement written from CustomTrees' calls): per-player preferences of plug-ins.
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface PlayerPrefsInterface {
    boolean bool(Plugin plugin, Player player, String key, boolean def);

    void setBool(Plugin plugin, Player player, String key, boolean value);

    String text(Plugin plugin, Player player, String key, String def);

    void setText(Plugin plugin, Player player, String key, String value);
}
