/*
 * Holds the percent of world trees that grow at giant or colossal size, as one global value per
 * size plus optional per-species values for each size. read builds it by seeding the built-in
 * species values and then letting entries under PATH replace them one size at a time; each entry
 * must be a whole number from 0 to 100. An unknown species or size key throws an exception that
 * lists the valid keys. percent then returns a species value when one exists and otherwise the
 * global value for that size.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Share of world trees that grow giant or colossal. The global default applies
 * unless a species entry overrides either size independently.
 */
record WorldFormShares(int giant, int colossal,
                               Map<TreeSpecies, Integer> giantBySpecies,
                               Map<TreeSpecies, Integer> colossalBySpecies) {
    static final String PATH = "settings.world-form-percent-by-species";
    static final String GIANT = "giant";
    static final String COLOSSAL = "colossal";
    /** Built-in species defaults; config overrides them. */
    private static final Map<TreeSpecies, Map<String, Integer>> BUILT_IN = Map.of(
            TreeSpecies.CHERRY, Map.of(GIANT, 0));

    /**
     * Copying into unmodifiable EnumMaps means that later changes to the caller's maps cannot
     * alter the record.
     */
    WorldFormShares {
        giantBySpecies = Collections.unmodifiableMap(new EnumMap<>(giantBySpecies));
        colossalBySpecies = Collections.unmodifiableMap(new EnumMap<>(colossalBySpecies));
    }

    int percent(TreeSpecies species, boolean giantSize) {
        Integer own = (giantSize ? giantBySpecies : colossalBySpecies).get(species);
        // Example: with the built-in entry, CHERRY with giantSize true gives 0 unless config
        // replaces it, while CHERRY with giantSize false falls back to the global colossal value.
        return own != null ? own : (giantSize ? this.giant : this.colossal);
    }

    static String key(TreeSpecies species) {
        // Config keys are lower-case with hyphens, so a constant named like DARK_OAK would be
        // written dark-oak, and CHERRY becomes cherry.
        return species.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    static WorldFormShares read(FileConfiguration config, int giant, int colossal) {
        Map<TreeSpecies, Integer> giants = new EnumMap<>(TreeSpecies.class);
        Map<TreeSpecies, Integer> colossi = new EnumMap<>(TreeSpecies.class);
        // Built-ins are seeded first so that a config entry for the same species and size
        // overwrites them; a size that config leaves out keeps its built-in value.
        for (var entry : BUILT_IN.entrySet()) {
            Integer g = entry.getValue().get(GIANT), c = entry.getValue().get(COLOSSAL);
            if (g != null) giants.put(entry.getKey(), g);
            if (c != null) colossi.put(entry.getKey(), c);
        }
        if (config.contains(PATH)) {
            ConfigurationSection section = config.getConfigurationSection(PATH);
            // The path exists but holds a scalar or list rather than a section, so it is rejected
            // as a whole.
            if (section == null) throw unknown("world-form-percent-by-species");
            for (String name : section.getKeys(false)) {
                TreeSpecies species = species(name);
                String setting = "world-form-percent-by-species." + name;
                ConfigurationSection sizes = section.getConfigurationSection(name);
                // Both an unmatched species name and a species whose value is not a nested section
                // are reported under the same setting.
                if (species == null || sizes == null) throw unknown(setting);
                for (String size : sizes.getKeys(false)) {
                    if (!size.equals(GIANT) && !size.equals(COLOSSAL)) throw unknown(setting + "." + size);
                    Object raw = sizes.get(size);
                    // The rint comparison rejects fractions such as 12.5 but accepts 50.0, which
                    // is stored as 50; the bounds keep every share within 0 to 100.
                    if (!(raw instanceof Number number) || number.doubleValue() != Math.rint(number.doubleValue())
                            || number.doubleValue() < 0 || number.doubleValue() > 100) {
                        throw new TreeSettingsException(
                                "validation.world-form-percent",
                                "setting", setting + "." + size,
                                "min", 0, "max", 100);
                    }
                    (size.equals(GIANT) ? giants : colossi).put(species, number.intValue());
                }
            }
        }
        return new WorldFormShares(giant, colossal, giants, colossi);
    }

    private static TreeSpecies species(String name) {
        // Matching is exact against the hyphenated lower-case key, so Cherry or cherry_tree find
        // nothing and return null.
        for (TreeSpecies species : TreeSpecies.values()) if (key(species).equals(name)) return species;
        return null;
    }

    private static TreeSettingsException unknown(String setting) {
        List<String> names = new ArrayList<>();
        for (TreeSpecies species : TreeSpecies.values()) names.add(key(species));
        // The message lists every species key joined by commas, so the user sees all valid
        // choices.
        return new TreeSettingsException("validation.world-form-species",
                "setting", setting, "species", String.join(", ", names), "sizes", "giant, colossal");
    }
}
