// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the settings screen, preferences and config editor.
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.Lang;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import paperstandin.StandinServer;

/**
 * Sections are shown as lines. Console clicks: "click <player> settings" lists the sections,
 * "settings <plugin:id>" shows one, "settings <plugin:id> <key>" explains a setting and
 * "settings <plugin:id> <key> <value>" changes it.
 */
public final class SettingsService {
    private record Shown(String id, List<String> lines) {}

    private final Map<String, SettingsSection> sections = new ConcurrentSkipListMap<>();
    /** The section each player looked at last, as shown. */
    private final Map<UUID, Shown> viewing = new ConcurrentHashMap<>();
    private final PlayerPrefs prefs;
    private final ConfigEditor config;
    private volatile boolean closed;

    public SettingsService(CorePlugin core) {
        prefs = new PlayerPrefs(new File(core.getDataFolder(), "player-prefs.yml"), core.getLogger());
        config = new ConfigEditor(core.getLogger());
        ((StandinServer) Bukkit.getServer()).addClickHook(this::click);
    }

    /** Adds the section as "<plugin>:<id>", replacing one of that id. */
    public void register(Plugin plugin, SettingsSection section) {
        sections.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + section.id, section);
    }

    public ConfigEditorInterface config() {
        return config;
    }

    public PlayerPrefsInterface prefs() {
        return prefs;
    }

    /** Shows a section again to players looking at it when its values changed (plugin null = any plug-in). */
    public void changed(Plugin plugin) {
        String prefix = plugin == null ? "" : plugin.getName().toLowerCase(Locale.ROOT) + ":";
        viewing.forEach((id, shown) -> {
            Player player = Bukkit.getPlayer(id);
            if (player == null) viewing.remove(id);
            else if (shown.id().startsWith(prefix) && !shown.lines().equals(render(player, shown.id()))) open(player, shown.id());
        });
    }

    /** Shows the section "<plugin>:<id>"; false when there is none the player may see. */
    public boolean open(Player player, String fullId) {
        List<String> lines = render(player, fullId);
        if (lines == null) return false;
        viewing.put(player.getUniqueId(), new Shown(fullId, lines));
        lines.forEach(player::sendMessage);
        return true;
    }

    private List<String> render(Player player, String fullId) {
        SettingsSection section = sections.get(fullId);
        if (closed || section == null || !allowed(player, section.permission)) return null;
        List<String> lines = new ArrayList<>();
        lines.add("== " + Lang.resolveRef(section.title, player) + " [" + fullId + "] ==");
        lines.add(Lang.resolveRef(section.description, player));
        for (Setting setting : section.settings) if (allowed(player, setting.permission)) lines.add(line(player, setting));
        lines.add("Change with: click " + player.getName() + " settings " + fullId + " <key> <value>");
        return lines;
    }

    public void close() {
        closed = true;
        sections.clear();
        viewing.clear();
    }

    private static boolean allowed(Player player, String permission) {
        return permission == null || player.hasPermission(permission);
    }

    private boolean click(Player player, String what) {
        String[] words = what.strip().split("\\s+", 4);
        if (closed || !words[0].equals("settings")) return false;
        if (words.length == 1) {
            sections.forEach((id, section) -> {
                if (allowed(player, section.permission)) {
                    player.sendMessage(" " + id + ": " + Lang.resolveRef(section.title, player));
                }
            });
            player.sendMessage("Open with: click " + player.getName() + " settings <section>");
            return true;
        }
        if (words.length == 2) {
            if (!open(player, words[1])) player.sendMessage("No settings " + words[1] + " for you.");
            return true;
        }
        SettingsSection section = sections.get(words[1]);
        Setting setting = null;
        if (section != null && allowed(player, section.permission)) {
            for (Setting candidate : section.settings) {
                if (candidate.key.equals(words[2]) && allowed(player, candidate.permission)) setting = candidate;
            }
        }
        if (setting == null) {
            player.sendMessage("No setting " + words[2] + " in " + words[1] + " for you.");
        } else if (words.length == 3) {
            player.sendMessage(line(player, setting));
            player.sendMessage(Lang.resolveRef(setting.description, player));
        } else {
            String refused = setting.set.apply(player, words[3].strip());
            if (refused != null) {
                player.sendMessage(Lang.resolveRef(refused, player));
            } else {
                player.sendMessage("Set:" + line(player, setting));
                section.saved.accept(player);
            }
        }
        return true;
    }

    private static String line(Player player, Setting setting) {
        return " " + setting.key + " = " + setting.get.apply(player) + "  [" + setting.hint(player) + "] "
                + Lang.resolveRef(setting.label, player);
    }
}
