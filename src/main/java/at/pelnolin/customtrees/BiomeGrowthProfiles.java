/*
 * Reads the "biome-profiles" configuration section into a map from biome key to growth profile,
 * checking each group's id, scales, crown form, optional replacement chance and biome list before
 * anything is stored. load walks the groups in config order and builds one Profile per group. It
 * assigns that same instance to every biome the group lists and rejects a biome claimed by two
 * groups. The one-argument load checks keys against the server biome registry, while the
 * two-argument form accepts any predicate. A missing or empty section yields EMPTY, and forBiome
 * returns null for any biome not listed.
 */
package at.pelnolin.customtrees;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Biome growth groups loaded from the "biome-profiles" section. Invalid ids,
 * values or biome keys abort the load with a {@link TreeSettingsException}.
 */
record BiomeGrowthProfiles(Map<String, Profile> byBiome) {
    static final int MAX_GROUPS = 32;
    static final int MAX_BIOMES = 128;
    static final BiomeGrowthProfiles EMPTY = new BiomeGrowthProfiles(Map.of());

    BiomeGrowthProfiles {
        // Copies into a LinkedHashMap so config order is kept and later edits to the caller's map
        // do not reach the record; a null map fails here.
        byBiome = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(byBiome)));
        if (byBiome.size() > MAX_BIOMES) {
            throw new IllegalArgumentException("Too many biome profile memberships");
        }
    }

    boolean isEmpty() {
        return byBiome.isEmpty();
    }

    Profile forBiome(String biomeKey) {
        return byBiome.get(biomeKey);
    }

    static BiomeGrowthProfiles load(FileConfiguration config) {
        return load(config, BiomeGrowthProfiles::registeredBiome);
    }

    static BiomeGrowthProfiles load(FileConfiguration config,
                                    Predicate<String> knownBiome) {
        Objects.requireNonNull(config);
        Objects.requireNonNull(knownBiome);
        if (!config.contains("biome-profiles")) {
            return EMPTY;
        }
        // contains is true but the section is null when the key holds a scalar or list instead of
        // a section, for example "biome-profiles: 5".
        ConfigurationSection groups = config.getConfigurationSection("biome-profiles");
        if (groups == null) {
            throw invalid("validation.biome-profiles-root");
        }

        // getValues(false) returns only the direct children, one per group id, so the limit counts
        // groups rather than nested keys.
        Map<String, Object> entries = groups.getValues(false);
        if (entries.size() > MAX_GROUPS) {
            throw invalid("validation.biome-profiles-limit", "max", MAX_GROUPS);
        }
        Map<String, Profile> profiles = new LinkedHashMap<>();
        Set<String> assigned = new LinkedHashSet<>();
        for (String id : entries.keySet()) {
            // An id is one lowercase letter followed by up to 31 letters, digits, underscores or
            // hyphens, so 32 characters at most.
            if (id == null || !id.matches("[a-z][a-z0-9_-]{0,31}")) {
                throw invalid("validation.biome-profile-id", "id", String.valueOf(id));
            }
            ConfigurationSection group = groups.getConfigurationSection(id);
            if (group == null) {
                throw invalid("validation.biome-profile-group", "id", id);
            }
            Object rawBiomes = group.get("biomes");
            // A missing key, a non-list value and an empty list all fail the same way.
            if (!(rawBiomes instanceof List<?> biomes) || biomes.isEmpty()) {
                throw invalid("validation.biome-profile-biomes", "id", id);
            }

            double height = decimal(group, "height-scale", 1.0, id);
            double crown = decimal(group, "crown-scale", 1.0, id);
            // Both scales default to 1.0 when absent, and the bounds are inclusive: 1.5 passes and
            // 1.51 fails.
            if (height < 0.5 || height > 1.5) {
                throw invalid("validation.biome-profile-scale", "id", id,
                        "field", "height-scale", "min", 0.5, "max", 1.5);
            }
            if (crown < 0.5 || crown > 1.5) {
                throw invalid("validation.biome-profile-scale", "id", id,
                        "field", "crown-scale", "min", 0.5, "max", 1.5);
            }

            Object rawForm = group.get("crown-form", "RANDOM");
            // A missing key gives the "RANDOM" default; a number or list fails here before any
            // enum lookup.
            if (!(rawForm instanceof String formText)) {
                throw invalid("validation.biome-profile-form", "id", id,
                        "form", String.valueOf(rawForm));
            }
            CrownForm form;
            try {
                // Upper-casing makes the name case-insensitive: "open_grown" maps to OPEN_GROWN,
                // but "open-grown" still fails because the enum names use underscores.
                form = CrownForm.valueOf(formText.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException failure) {
                throw invalid("validation.biome-profile-form", "id", id, "form", formText);
            }

            // Null means the group sets no chance, which stays distinct from an explicit 0.0; when
            // set, the inclusive range 0 to 1 applies.
            Double replacementChance = null;
            if (group.contains("replacement-chance")) {
                replacementChance = decimal(group, "replacement-chance", 0.0, id);
            }
            if (replacementChance != null
                    && (replacementChance < 0.0 || replacementChance > 1.0)) {
                throw invalid("validation.biome-profile-chance", "id", id,
                        "min", 0, "max", 1);
            }

            // One Profile instance is shared by every biome in this group.
            Profile profile = new Profile(height, crown, form, replacementChance);
            for (Object rawBiome : biomes) {
                // Keys must be lowercase namespace:path, such as "minecraft:dark_forest"; an
                // uppercase key or a missing colon fails before the predicate is asked.
                if (!(rawBiome instanceof String biome)
                        || !biome.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
                    throw invalid("validation.biome-profile-biome-key", "id", id,
                            "biome", String.valueOf(rawBiome));
                }
                if (!knownBiome.test(biome)) {
                    throw invalid("validation.biome-profile-unknown-biome", "id", id,
                            "biome", biome);
                }
                // assigned spans all groups, so a biome listed twice fails instead of the later
                // group silently overwriting the earlier one.
                if (!assigned.add(biome)) {
                    throw invalid("validation.biome-profile-duplicate-biome", "biome", biome);
                }
                // Stops the load at the 129th distinct biome; the constructor repeats this limit
                // for maps built elsewhere.
                if (assigned.size() > MAX_BIOMES) {
                    throw invalid("validation.biome-profiles-biome-limit", "max", MAX_BIOMES);
                }
                profiles.put(biome, profile);
            }
        }
        return profiles.isEmpty() ? EMPTY : new BiomeGrowthProfiles(profiles);
    }

    private static double decimal(ConfigurationSection section, String path,
                                  double fallback, String id) {
        Object value = section.get(path);
        if (value == null) {
            return fallback;
        }
        // Integers are accepted and widened, while NaN, infinities and numeric strings such as
        // "1.2" are rejected.
        if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
            return number.doubleValue();
        }
        throw invalid("validation.biome-profile-number", "id", id, "field", path);
    }

    static boolean registeredBiome(String key) {
        NamespacedKey parsed = NamespacedKey.fromString(key);
        // fromString returns null for a malformed key, which is treated as unknown without
        // touching the registry.
        return parsed != null && Registry.BIOME.get(parsed) != null;
    }

    private static TreeSettingsException invalid(String key, Object... args) {
        return new TreeSettingsException(key, args);
    }

    enum CrownForm {
        RANDOM,
        OPEN_GROWN,
        FOREST,
        WINDSWEPT,
        ANCIENT
    }

    record Profile(double heightScale, double crownScale, CrownForm crownForm,
                   Double replacementChance) {
    }
}
