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
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The parsed tree forms of every species in {@code forms.yml}.
 *
 * <p>Loading degrades per species and per variant: an unparsable variant falls
 * back to the built-in variant of the same id or is left out, a species with a
 * broken palette keeps its built-in forms. Blocks that do not exist on this
 * server skip the form quietly.
 */
final class TreeForms {

    static final String FILE = "forms.yml";

    private final Map<String, List<TreeForm>> species;
    private final List<String> problems;

    private TreeForms(Map<String, List<TreeForm>> species, List<String> problems) {
        this.species = species;
        this.problems = problems;
    }

    /** No forms at all. */
    static final TreeForms EMPTY = new TreeForms(Map.of(), List.of());

    private static volatile TreeForms builtIn;

    /** Every form the jar defines, parsed and validated exactly like the file. */
    static TreeForms builtIn() {
        // Racing callers may each parse the jar file; each gets a complete set, and the last write
        // is kept.
        TreeForms b = builtIn;
        if (b == null) {
            YamlConfiguration yaml = new YamlConfiguration();
            try (InputStream in = TreeForms.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in == null) {
                    throw new IllegalStateException("forms.yml missing in the jar");
                }
                yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | InvalidConfigurationException failure) {
                throw new IllegalStateException("built-in forms.yml unreadable: " + failure.getMessage(), failure);
            }
            // With a null fallback, a broken built-in variant is left out rather than repaired.
            b = read(yaml, null);
            builtIn = b;
        }
        return b;
    }

    /**
     * Load the form file, copying the built-in one there first when it is
     * missing. On a YAML error or a failed copy the built-in forms are used.
     * Every problem found is passed to {@code log}.
     */
    static TreeForms load(File folder, Consumer<String> log) {
        File file = new File(folder, FILE);
        // The built-in file is copied only when none exists; an existing file is never
        // overwritten.
        if (!file.isFile()) {
            try (InputStream in = TreeForms.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in != null) {
                    folder.mkdirs();
                    Files.copy(in, file.toPath());
                }
            } catch (IOException failure) {
                log.accept(FILE + " could not be written (" + failure.getMessage()
                        + "); the built-in forms are used.");
                return builtIn();
            }
        }
        // A non-null result is the location of a YAML syntax error; the file is not read further
        // then.
        String syntax = YamlCheck.problem(file);
        if (syntax != null) {
            log.accept(FILE + " has a YAML error at " + syntax
                    + ". The built-in forms are used until it is fixed.");
            return builtIn();
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // User forms are repaired against the built-in set, parsed first.
        TreeForms forms = read(yaml, builtIn());
        for (String problem : forms.problems) {
            log.accept(problem);
        }
        return forms;
    }

    /**
     * Read species sections into forms, repairing per species and variant
     * against {@code fallback} (null for the built-in forms themselves).
     */
    static TreeForms read(ConfigurationSection yaml, TreeForms fallback) {
        Map<String, List<TreeForm>> out = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        ConfigurationSection all = yaml.getConfigurationSection("species");
        if (all == null) {
            problems.add(FILE + ": no 'species' section; the built-in forms are used.");
            // The fallback's species are reused whole; this problem is still reported.
            return fallback == null ? new TreeForms(Map.of(), problems) : new TreeForms(fallback.species, problems);
        }
        for (String key : all.getKeys(false)) {
            // Species are stored lower case; messages keep the key as written.
            String sp = key.toLowerCase(Locale.ROOT);
            ConfigurationSection s = all.getConfigurationSection(key);
            if (s == null) {
                problems.add(FILE + ": species." + key + " must be a section.");
                continue;
            }
            TreeForm.Palette palette = null;
            try {
                if (s.isConfigurationSection("palette")) {
                    palette = TreeForm.palette(s.getConfigurationSection("palette"),
                            "species." + key + ".palette", null);
                }
            } catch (TreeForm.UnknownBlock newer) {
                // A block this server does not know: skip the species quietly.
                continue;
            } catch (TreeForm.FormException broken) {
                problems.add(FILE + ": " + broken.getMessage()
                        + "; species " + key + " uses its built-in forms.");
                // A broken palette swaps in the whole built-in species, not just its palette.
                if (fallback != null && fallback.species.containsKey(sp)) {
                    out.put(sp, fallback.species.get(sp));
                }
                continue;
            }
            ConfigurationSection variants = s.getConfigurationSection("variants");
            List<TreeForm> forms = new ArrayList<>();
            if (variants != null) {
                for (String id : variants.getKeys(false)) {
                    ConfigurationSection v = variants.getConfigurationSection(id);
                    try {
                        if (v == null) {
                            throw new TreeForm.FormException("species." + key + ".variants." + id, "must be a section");
                        }
                        forms.add(TreeForm.parse(sp, id, v, palette));
                    } catch (TreeForm.UnknownBlock block) {
                        // A block this server does not know: skip the variant quietly.
                    } catch (TreeForm.FormException broken) {
                        TreeForm known = fallback == null ? null : fallback.variant(sp, id);
                        problems.add(FILE + ": " + broken.getMessage()
                                + (known != null ? "; the built-in " + id + " is used." : "; the variant is left out."));
                        if (known != null) {
                            forms.add(known);
                        }
                    }
                }
            }
            // A species with no surviving forms gets no entry, so has() reports it absent.
            if (!forms.isEmpty()) {
                out.put(sp, List.copyOf(forms));
            }
        }
        return new TreeForms(Collections.unmodifiableMap(out), List.copyOf(problems));
    }

    /** Problems found while reading. */
    List<String> problems() {
        return problems;
    }

    boolean has(String name) {
        return species.containsKey(key(name));
    }

    List<TreeForm> variants(String name) {
        return name == null ? List.of() : species.getOrDefault(key(name), List.of());
    }

    /** One named variant of a species, or null when the id does not exist. */
    TreeForm variant(String species, String id) {
        for (TreeForm f : variants(species)) {
            if (f.id().equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** Every parsed form by species. */
    Map<String, List<TreeForm>> all() {
        return species;
    }

    /** Number of forms. */
    int count() {
        int n = 0;
        for (List<TreeForm> l : species.values()) {
            n += l.size();
        }
        return n;
    }

    /**
     * Roll one form of a species for a biome. A form's biome weight falls back
     * to its global weight. Null when nothing of the species grows here.
     */
    TreeForm pick(String species, String biome, Random random) {
        List<TreeForm> list = variants(species);
        double total = 0;
        double[] weights = new double[list.size()];
        String b = biome == null ? "" : biome.replace("minecraft:", "");
        for (int i = 0; i < list.size(); i++) {
            TreeForm f = list.get(i);
            weights[i] = f.biomes().getOrDefault(b, f.weight());
            total += weights[i];
        }
        // Also covers an empty list and all-zero weights.
        if (total <= 0) {
            return null;
        }
        // Example: weights 1, 0 and 3 give a total of 4; a roll of 2.5 passes the first two and
        // lands on the third.
        double roll = random.nextDouble() * total;
        for (int i = 0; i < list.size(); i++) {
            roll -= weights[i];
            // The weight check keeps a zero-weight form from ever being returned.
            if (roll < 0 && weights[i] > 0) {
                return list.get(i);
            }
        }
        // Floating-point subtraction can leave a tiny positive remainder; the last form with a
        // positive weight takes it.
        for (int i = list.size() - 1; i >= 0; i--) { // rounding left a remainder
            if (weights[i] > 0) {
                return list.get(i);
            }
        }
        return null;
    }

    static String key(String species) {
        return species.toLowerCase(Locale.ROOT);
    }
}
