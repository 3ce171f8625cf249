package at.pelnolin.customtrees;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks the plugin's YAML files before they are loaded, so a broken file is
 * reported and kept instead of being replaced.
 */
final class YamlCheck {
    /** Position of a mark in a YAML error message: "line N, column M". */
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {}

    /** null when the file loads as YAML, otherwise a located, readable message. */
    static String problem(File file) {
        // A null or missing file reports no problem. An existing path that is not a regular file
        // is reported.
        if (file == null || Files.notExists(file.toPath())) return null;
        if (!file.isFile()) return "not a readable regular file";
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid);
        } catch (IOException | RuntimeException unreadable) {
            // String.valueOf keeps a null exception message from returning null, which would mean
            // the file is valid.
            return String.valueOf(unreadable.getMessage());
        }
    }

    /**
     * Reduces a multi-line YAML error to the last mark's position, followed by
     * the last message line seen before that mark.
     */
    static String describe(Throwable failure) {
        String message = String.valueOf(failure.getMessage());
        String mark = null;
        String atMark = null;
        String lastLine = null;
        for (String raw : message.split("\\R")) {
            Matcher found = MARK.matcher(raw);
            // Each mark overwrites the previous one, so the last mark wins, paired with the
            // message line seen just before it.
            if (found.find()) {
                mark = "line " + found.group(1) + ", column " + found.group(2);
                atMark = lastLine;
                continue;
            }
            // Skip empty lines, caret markers and quoted source lines (four-space indent).
            String line = raw.strip();
            // The indent test uses the unstripped line, since stripping would hide the four
            // spaces.
            if (line.isEmpty() || line.equals("^") || raw.startsWith("    ")) continue;
            // Drops a leading exception class name, for example "a.b.FooException: bad value"
            // becomes "bad value".
            lastLine = line.replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        if (mark == null) return message.strip().replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        // If no readable line came before the mark, only the position is returned.
        return atMark != null && !atMark.isBlank() ? mark + ": " + atMark : mark;
    }

    /**
     * Checks config.yml and reloads it into the plugin only when it is valid
     * YAML; otherwise logs the problem and returns it.
     */
    static String readConfig(JavaPlugin plugin, boolean reload) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        String problem = problem(file);
        if (problem == null) {
            // The plugin's config is replaced only after the check passes. On a problem the loaded
            // settings stay as they were.
            plugin.reloadConfig();
            return null;
        }
        plugin.getLogger().severe("config.yml has a YAML error at " + problem
                + ". The file was not changed; " + (reload
                ? "the last good settings stay active."
                : "world changes are paused until the corrected file is loaded.")
                + " Fix the file and reload.");
        return problem;
    }

    /**
     * Loads a data file for a store. null means it exists but could not be
     * read; the caller must not write the store. A broken file is copied first.
     */
    static YamlConfiguration loadData(Path file, Logger log) {
        YamlConfiguration yaml = new YamlConfiguration();
        // A missing file gives an empty config, which is distinct from null, meaning unreadable.
        if (file == null || Files.notExists(file)) return yaml;
        try {
            yaml.load(file.toFile());
            return yaml;
        } catch (IOException | InvalidConfigurationException
                 | RuntimeException unreadable) {
            // backup parses the file again and copies it only when a YAML problem is found. An I/O
            // failure alone leaves no copy.
            if (Files.isRegularFile(file)) backup(file, log);
            log.severe(file.getFileName() + " could not be read. Restore the file and restart to resume writes.");
            return null;
        }
    }

    /**
     * Copies a file with a YAML error beside the original and reports the copy
     * to the log. Returns the copy, or null when nothing was copied.
     */
    static Path backup(Path file, Logger log) {
        String problem = problem(file.toFile());
        if (problem == null) return null;
        // The random UUID keeps two backups in the same second from colliding. Without
        // REPLACE_EXISTING, Files.copy fails if the target exists.
        Path copy = file.resolveSibling(file.getFileName() + ".broken-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + "-" + UUID.randomUUID());
        try {
            Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
            log.severe(file.getFileName() + " has a YAML error at " + problem
                    + "; it was copied to " + copy.getFileName() + " before it is written again.");
            return copy;
        } catch (IOException failure) {
            log.severe(file.getFileName() + " has a YAML error at " + problem
                    + " and could not be copied (" + failure.getMessage() + ").");
            return null;
        }
    }
}
