package at.pelnolin.customtrees;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The data-driven master trees — {@code masters.yml}, one optional block set
 * per master species.
 *
 * <p>Trouble with {@code masters.yml} never breaks the plugin: invalid YAML
 * falls back to the built-in file entirely, and a broken block set falls back
 * to the built-in one for that species.
 */
final class MasterRecipes {

    /**
     * One name serves both the folder copy and the classpath resource inside the jar.
     */
    static final String FILE = "masters.yml";

    /** The fifteen master-tree species, in reading order. */
    static final List<String> KEYS = List.of("oak",
            "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "pale_oak", "poplar", "azalea", "red_mushroom",
            "brown_mushroom", "crimson_fungus", "warped_fungus");

    private final Map<String, MasterRecipe> recipes;
    private final List<String> problems;

    private MasterRecipes(Map<String, MasterRecipe> recipes, List<String> problems) {
        this.recipes = recipes;
        this.problems = problems;
    }

    /** An empty set without problems. */
    static final MasterRecipes EMPTY = new MasterRecipes(Map.of(), List.of());

    /** The jar's own {@code masters.yml}, parsed once — the fallback source.
        Volatile: a race between threads costs at most one extra parse. */
    private static volatile MasterRecipes builtIn;
    /**
     * Throws IllegalStateException when the jar resource is missing or unreadable. Nothing is
     * cached then, so the next call tries again.
     */
    static MasterRecipes builtIn() {
        MasterRecipes b = builtIn;
        if (b == null) {
            YamlConfiguration yaml = new YamlConfiguration();
            try (InputStream in = MasterRecipes.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in == null) throw new IllegalStateException("masters.yml missing in the jar");
                yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | InvalidConfigurationException failure) {
                throw new IllegalStateException(
                        "built-in " + FILE + " unreadable: " + failure.getMessage(), failure);
            }
            // A null fallback means a broken species in the jar's own file is left out. Accepting
            // every key lets later calls filter by availability each time.
            b = read(yaml, null, key -> true);
            builtIn = b; // only a successful parse is cached
        }
        return b;
    }

    /**
     * Reads the folder copy, installing the built-in one first if absent.
     * Every problem line goes to {@code log}. Only species accepted by
     * {@code available} are kept.
     */
    static MasterRecipes load(File folder, Consumer<String> log,
                              java.util.function.Predicate<String> available) {
        File file = new File(folder, FILE);
        // The copy is made only when no file exists, so an existing folder copy is never
        // overwritten.
        if (!file.isFile()) {
            try (InputStream in = MasterRecipes.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in != null) {
                    // If the folder cannot be created, that shows up as the IOException from the
                    // copy below.
                    folder.mkdirs();
                    Files.copy(in, file.toPath());
                }
            } catch (IOException failure) {
                log.accept(FILE + " could not be written (" + failure.getMessage()
                        + "); the built-in master trees are used.");
                // filter rather than read, so the result carries no problem lines of its own.
                return filter(builtIn(), available);
            }
        }
        // Checked first because YamlConfiguration.loadConfiguration logs a syntax error and
        // returns an empty configuration. That would read as "no masters section" instead of a
        // YAML error.
        String syntax = YamlCheck.problem(file);
        if (syntax != null) {
            log.accept(FILE + " has a YAML error at " + syntax
                    + ". The built-in master trees are used until it is fixed.");
            return filter(builtIn(), available);
        }
        MasterRecipes read = read(
                YamlConfiguration.loadConfiguration(file), builtIn(), available);
        // read only collects problems; this is where they reach the log.
        for (String problem : read.problems) log.accept(problem);
        return read;
    }

    /**
     * Keeps the source order and drops all problem lines.
     */
    private static MasterRecipes filter(MasterRecipes all,
                                        java.util.function.Predicate<String> available) {
        Map<String, MasterRecipe> out = new LinkedHashMap<>();
        all.recipes.forEach((k, v) -> { if (available.test(k)) out.put(k, v); });
        return new MasterRecipes(Collections.unmodifiableMap(out), List.of());
    }

    /**
     * Reads the whole file, isolating every damage: a species section that
     * does not parse keeps the built-in master tree for it ({@code fallback}
     * = the built-in set), and a {@code masters} section missing entirely
     * serves all species from the built-in set.
     */
    static MasterRecipes read(ConfigurationSection yaml, MasterRecipes fallback,
                              java.util.function.Predicate<String> available) {
        Map<String, MasterRecipe> out = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        ConfigurationSection all = yaml.getConfigurationSection("masters");
        if (all == null) {
            problems.add(FILE + ": no 'masters' section; the built-in master trees are used.");
            // Only the built-in parse itself has no fallback; it gets an empty set.
            if (fallback == null) return new MasterRecipes(Map.of(), problems);
            // filtered by availability like the regular path
            return new MasterRecipes(filter(fallback, available).recipes, problems);
        }
        // Walking KEYS fixes the result order regardless of file order. Unavailable species are
        // skipped before parsing, so their sections are never checked.
        for (String key : KEYS) {
            if (!available.test(key)) continue;
            ConfigurationSection s = all.getConfigurationSection(key);
            MasterRecipe known = fallback == null ? null : fallback.recipes.get(key);
            if (s == null) {
                // A missing section serves the species from the built-in
                // block set, if there is one.
                if (known != null) {
                    out.put(key, known);
                    problems.add(FILE + ": masters." + key + " is missing; "
                            + "the built-in " + key + " is used.");
                }
                continue;
            }
            try {
                // The path string is what appears in parse error messages.
                out.put(key, MasterRecipe.parse(key, s, "masters." + key));
            } catch (MasterRecipe.UnknownBlock deferred) {
                // A block this server does not know leaves the species out
                // without a problem line.
            } catch (MasterRecipe.RecipeException broken) {
                // Never a mixed set: a species with any bad part serves from
                // the built-in block set or is left out.
                problems.add(FILE + ": " + broken.getMessage()
                        + (known != null ? "; the built-in " + key + " is used."
                        : "; the master is left out."));
                if (known != null) out.put(key, known);
            }
        }
        // Species names that no tree uses are called out, so a mistyped
        // section never just looks like "my tree does nothing".
        for (String key : all.getKeys(false)) {
            // Known species that are merely unavailable are not reported.
            if (!KEYS.contains(key)) {
                problems.add(FILE + ": masters." + key + " is no master tree (known: "
                        + String.join(", ", KEYS) + "); ignored.");
            }
        }
        // Both results are unmodifiable.
        return new MasterRecipes(Collections.unmodifiableMap(out), List.copyOf(problems));
    }

    List<String> problems() { return problems; }

    /** Null when the species has no data-driven master. */
    MasterRecipe get(String key) {
        return recipes.get(key);
    }

    Map<String, MasterRecipe> all() {
        return recipes;
    }

    /** The master whose plant list contains the given sapling, if any. */
    MasterRecipe forPlant(org.bukkit.Material plant) {
        // When two masters list the same plant, the first in KEYS order wins.
        for (MasterRecipe r : recipes.values()) if (r.plant(plant)) return r;
        return null;
    }
}
