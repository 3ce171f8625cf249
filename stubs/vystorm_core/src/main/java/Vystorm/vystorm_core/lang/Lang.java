// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a plug-in's texts.
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * The texts of one plug-in: lang/<language>.yml from its jar, copied to <dataFolder>/lang/ where
 * admins may edit them (their values win over the jar's). Nested keys are joined with dots, and
 * "{name}" is filled from the name/value pairs. A missing text falls back to the server language
 * "en", then to the key itself.
 */
public final class Lang {
    private static final String DEFAULT = "en";
    private static final Pattern FILE = Pattern.compile("lang/([^/]+)\\.yml");
    private static final Pattern REF = Pattern.compile("<lang:([^:>]+):([^>]+)>");
    private static final Map<String, Lang> BY_PLUGIN = new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final String id;
    private volatile Map<String, Map<String, String>> texts = Map.of();
    private volatile String language = "auto";

    private Lang(Plugin plugin) {
        this.plugin = plugin;
        this.id = plugin.getName().toLowerCase(Locale.ROOT);
    }

    public static Lang register(Plugin plugin) {
        Lang lang = new Lang(plugin);
        lang.reload();
        BY_PLUGIN.put(lang.id, lang);
        return lang;
    }

    /** The Lang registered for that plug-in, or null. */
    public static Lang of(Plugin plugin) {
        return BY_PLUGIN.get(plugin.getName().toLowerCase(Locale.ROOT));
    }

    /** A text made by {@link #ref} in the viewer's language (null = the server language); other text as it is. */
    public static String resolveRef(String refOrPlainText, CommandSender viewer) {
        Matcher ref = refOrPlainText == null ? null : REF.matcher(refOrPlainText);
        if (ref == null || !ref.matches()) return refOrPlainText;
        Lang lang = BY_PLUGIN.get(ref.group(1));
        return lang == null ? ref.group(2) : lang.plain(viewer, ref.group(2));
    }

    /** The language of the sender's client ("de_de" gives "de"); "en" for the console or null. */
    public static String languageOf(CommandSender sender) {
        if (!(sender instanceof Player player)) return DEFAULT;
        return player.getLocale().split("_")[0].toLowerCase(Locale.ROOT);
    }

    /** A reference that Core screens resolve in each viewer's language. */
    public String ref(String key) {
        return "<lang:" + id + ":" + key + ">";
    }

    /** "auto" follows each player's client language; any other id applies to everybody. */
    public void setLanguage(String language) {
        this.language = language.toLowerCase(Locale.ROOT);
    }

    public String language(CommandSender sender) {
        if (!language.equals("auto")) return language;
        String own = languageOf(sender);
        return texts.containsKey(own) ? own : DEFAULT;
    }

    public void send(CommandSender sender, String key, Object... placeholders) {
        sender.sendMessage(plain(sender, key, placeholders));
    }

    public void actionBar(Player player, String key, Object... placeholders) {
        player.sendActionBar(component(player, key, placeholders));
    }

    public String plain(CommandSender sender, String key, Object... placeholders) {
        return plain(language(sender), key, placeholders);
    }

    public String plain(String language, String key, Object... placeholders) {
        String text = texts.getOrDefault(language, Map.of()).get(key);
        if (text == null) text = texts.getOrDefault(DEFAULT, Map.of()).getOrDefault(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return text;
    }

    /** The files hold plain text, so titles and log lines are the plain text. */
    public String text(CommandSender sender, String key, Object... placeholders) {
        return plain(sender, key, placeholders);
    }

    public Component component(CommandSender sender, String key, Object... placeholders) {
        return Component.text(plain(sender, key, placeholders));
    }

    public Component component(String language, String key, Object... placeholders) {
        return Component.text(plain(language, key, placeholders));
    }

    /** Copies jar files that are missing in the data folder, then reads every language again. */
    public void reload() {
        Map<String, Map<String, String>> loaded = new HashMap<>();
        Path folder = plugin.getDataFolder().toPath().resolve("lang");
        try {
            Files.createDirectories(folder);
            Path jar = Path.of(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    Matcher name = FILE.matcher(entry.getName());
                    if (!name.matches()) continue;
                    byte[] bytes = zip.getInputStream(entry).readAllBytes();
                    Path copy = folder.resolve(name.group(1) + ".yml");
                    if (Files.notExists(copy)) Files.write(copy, bytes);
                    loaded.put(name.group(1), parse(entry.getName(), new String(bytes, StandardCharsets.UTF_8)));
                }
            }
            try (var files = Files.newDirectoryStream(folder, "*.yml")) {
                for (Path file : files) {
                    String language = file.getFileName().toString().replaceFirst("\\.yml$", "");
                    loaded.computeIfAbsent(language, any -> new HashMap<>())
                            .putAll(parse(file.toString(), Files.readString(file)));
                }
            }
        } catch (IOException | URISyntaxException failure) {
            plugin.getLogger().warning("Language files not fully read: " + failure);
        }
        texts = loaded;
    }

    private Map<String, String> parse(String source, String yaml) {
        Map<String, String> flat = new HashMap<>();
        try {
            flatten("", new Yaml().load(yaml), flat);
        } catch (YAMLException broken) {
            plugin.getLogger().warning(source + " is not valid YAML, its texts are skipped: " + broken.getMessage());
        }
        return flat;
    }

    private static void flatten(String path, Object node, Map<String, String> into) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> flatten(path.isEmpty() ? String.valueOf(key) : path + "." + key, value, into));
        } else if (node != null) {
            into.put(path, String.valueOf(node));
        }
    }
}
