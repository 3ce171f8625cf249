package at.pelnolin.customtrees;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Appends the 1.51.0 config sections ({@code forest-mix} and
 * {@code ground-cover}) to an existing {@code config.yml}, keeps a
 * copy of the old file and reports the settings that still apply.
 */
final class ConfigUpdate {
    /**
     * Opens the block taken from the jar's config.
     */
    static final String BEGIN =
            "# --- forest mix and ground cover (1.51.0) ---";
    /**
     * Closes the appended block.
     */
    static final String END = "# --- end of 1.51.0 sections ---";
    /**
     * File name the old config.yml is copied to.
     */
    static final String ASIDE = "config.yml.before-1.51.0";

    private ConfigUpdate() {
    }

    /**
     * Outcome of one update start.
     *
     * @param text config content to write, or {@code null} for no-op
     * @param messages admin-facing notes (empty for no-op)
     */
    record Result(String text, List<String> messages) {
        boolean changed() {
            return text != null;
        }
    }

    /**
     * Appends the packaged 1.51.0 block, taken from the jar's
     * config, when the old file does not have the sections yet, and
     * words for the settings that still count.
     *
     * @param oldText the existing config.yml content
     * @param jarText the jar's default config.yml content
     * @return the update, or a no-op result
     */
    static Result update(String oldText, String jarText) {
        // If either section header already exists, nothing is appended, so a second run is a
        // no-op. Null text is a no-op too.
        if (oldText == null || hasSection(oldText, "forest-mix")
                || hasSection(oldText, "ground-cover")) {
            return new Result(null, List.of());
        }
        int from = jarText.indexOf(BEGIN);
        int to = jarText.indexOf(END);
        // Missing markers, or the first END lying before BEGIN, also give a no-op.
        if (from < 0 || to < from) {
            return new Result(null, List.of());
        }
        // The block runs from BEGIN through the end of END, without the line break after it.
        String block = jarText.substring(from, to + END.length());
        // end the admin's file first, then reuse its line separator
        String newline = oldText.contains("\r\n") ? "\r\n" : "\n";
        // Normalised to \n first so CRLF lines from the jar do not become \r\r\n.
        block = block.replace("\r\n", "\n").replace("\n", newline);
        StringBuilder text = new StringBuilder(oldText);
        // Ends an unterminated last line, so the block starts on its own line after one blank
        // line.
        if (!oldText.endsWith("\n")) {
            text.append(newline);
        }
        text.append(newline).append(block).append(newline);

        List<String> messages = new ArrayList<>();
        messages.add("config.yml updated for 1.51.0: added the sections forest-mix and "
                + "ground-cover; nothing you set was changed. The old file is kept as "
                + ASIDE + ".");
        YamlConfiguration added = new YamlConfiguration();
        YamlConfiguration old = new YamlConfiguration();
        try {
            added.loadFromString(block);
            // Parsed only for the notes; the text to write is already final.
            old.loadFromString(oldText);
        } catch (InvalidConfigurationException broken) {
            // text that does not parse gets no further notes
            return new Result(text.toString(), messages);
        }

        messages.add("Forest mix: new chunks keep part of the world generator's own trees: "
                + summary(added) + ".");
        // An absent value reads as 1.0, which draws no note.
        double chance = old.getDouble("settings.replacement-chance", 1.0);
        if (chance != 1.0) {
            messages.add(String.format(Locale.ROOT,
                    "Your settings.replacement-chance %.2f still counts: it applies to the "
                            + "trees the forest mix does not keep.", chance));
        }
        ConfigurationSection profiles = old.getConfigurationSection("biome-profiles");
        if (profiles != null) {
            for (String id : profiles.getKeys(false)) {
                ConfigurationSection p = profiles.getConfigurationSection(id);
                // Entries that are not sections are skipped.
                if (p == null) {
                    continue;
                }
                if (p.isSet("replacement-chance")) {
                    messages.add(String.format(Locale.ROOT,
                            "Your biome profile %s keeps replacement-chance %.2f; it applies "
                                    + "to the trees the forest mix does not keep in its "
                                    + "biomes.", id, p.getDouble("replacement-chance")));
                }
                // RANDOM in any letter case counts as the default and draws no note.
                if (p.isSet("crown-form") && !"RANDOM".equalsIgnoreCase(
                        p.getString("crown-form"))) {
                    messages.add("Your biome profile " + id + " keeps crown-form "
                            + p.getString("crown-form") + " for its other trees; replaced "
                            + "spruces, jungle trees and acacias in new chunks use the "
                            + "forest forms (forest-mix.natural-forms: false = your crown "
                            + "form again).");
                }
            }
        }
        // Reports on when the block lacks the switch.
        messages.add("Ground cover: " + (added.getBoolean("ground-cover.enabled", true)
                ? "on" : "off") + " (bushes on the floor of new chunks in forests, taigas "
                + "and savannas; ground-cover.enabled: false switches it off).");
        return new Result(text.toString(), messages);
    }

    /**
     * Compact number description for the admin message.
     *
     * @param added the loaded added config
     * @return one line with every group and the "other biomes" share
     */
    private static String summary(YamlConfiguration added) {
        ConfigurationSection groups = added.getConfigurationSection("forest-mix.groups");
        List<String> parts = new ArrayList<>();
        if (groups != null) {
            for (String id : groups.getKeys(false)) {
                ConfigurationSection g = groups.getConfigurationSection(id);
                if (g == null) {
                    continue;
                }
                // Rounded to a whole percent. A min-spacing of 0, or none, leaves out the spacing
                // clause.
                parts.add(String.format(Locale.ROOT, "%s %.0f %% vanilla%s", id,
                        g.getDouble("vanilla-percent"),
                        g.getInt("min-spacing") > 0
                                ? ", replaced trees " + g.getInt("min-spacing")
                                + "+ blocks apart" : ""));
            }
        }
        // Always the last part; a missing value shows as 0.
        parts.add(String.format(Locale.ROOT, "other biomes %.0f %% vanilla",
                added.getDouble("forest-mix.vanilla-percent")));
        return String.join("; ", parts);
    }

    /**
     * Whether a top-level YAML section exists, regardless of what
     * it contains.
     *
     * @param text raw config text
     * @param key the section key without the colon (e.g. {@code forest-mix})
     * @return whether such a section header is present
     */
    static boolean hasSection(String text, String key) {
        // Only headers starting in the first column count, so nested keys and comments do not. The
        // colon must follow the key directly, so a longer key with the same prefix does not match.
        for (String line : text.split("\r?\n")) {
            if (line.startsWith(key + ":")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the config on disk and logs the notes.
     *
     * @param dataFolder the plugin's data folder
     * @param jarConfig the jar resource {@code config.yml}
     * @param log the plugin logger
     * @return whether the file was rewritten
     */
    static boolean apply(Path dataFolder, InputStream jarConfig, Logger log) {
        Path file = dataFolder.resolve("config.yml");
        // A null resource is allowed here and is not closed; on every other path the stream is
        // closed.
        try (InputStream in = jarConfig) {
            if (in == null || !Files.isRegularFile(file)) {
                return false;
            }
            String oldText = Files.readString(file, StandardCharsets.UTF_8);
            Result result = update(oldText, new String(in.readAllBytes(),
                    StandardCharsets.UTF_8));
            if (!result.changed()) {
                return false;
            }
            Path aside = dataFolder.resolve(ASIDE);
            // An existing copy is never overwritten, so it keeps the file as it was before the
            // first update.
            if (!Files.exists(aside)) {
                // Written before the config, so a failure here leaves config.yml untouched.
                Files.writeString(aside, oldText, StandardCharsets.UTF_8);
            }
            Files.writeString(file, result.text(), StandardCharsets.UTF_8);
            // Notes are logged only after the new file has been written.
            for (String message : result.messages()) {
                log.info(message);
            }
            return true;
        } catch (IOException failure) {
            // Any read or write failure returns false. The copy may already exist while config.yml
            // is unchanged.
            log.warning("config.yml could not be updated for 1.51.0 ("
                    + failure.getMessage()
                    + "); the new sections use their defaults until it is.");
            return false;
        }
    }
}
