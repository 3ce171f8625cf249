/*
 * Holds one coal cost per growth class, read from settings.coal-costs. Each cost must lie between
 * 1 and 64, a bound checked both when loading and in the compact constructor, so no instance can
 * hold an out-of-range value.
 */
package at.pelnolin.customtrees;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable coal costs for the explicit coal growth trigger, one per
 * growth class, each between {@link #MIN_COST} and {@link #MAX_COST}.
 */
record CoalGrowthCosts(int normal, int medium, int giant, int colossal, int hedge) {
    static final int MIN_COST = 1;
    static final int MAX_COST = 64;

    /** Growth classes that each have their own coal cost. */
    enum GrowthClass { NORMAL, MEDIUM, GIANT, COLOSSAL, HEDGE }

    /**
     * Runs for every construction path, including defaults and load, so a bad value always ends in
     * TreeSettingsException.
     */
    CoalGrowthCosts {
        validate("normal", normal);
        validate("medium", medium);
        validate("giant", giant);
        validate("colossal", colossal);
        validate("hedge", hedge);
    }

    static CoalGrowthCosts defaults() {
        return new CoalGrowthCosts(1, 1, 1, 1, 1);
    }

    /**
     * A scalar at settings.coal-costs is rejected. A missing section leaves every read returning
     * null, which gives cost 1 for every class.
     */
    static CoalGrowthCosts load(FileConfiguration config) {
        if (config.contains("settings.coal-costs")
                && config.getConfigurationSection("settings.coal-costs") == null) {
            throw new TreeSettingsException("validation.coal-costs-section");
        }
        return new CoalGrowthCosts(read(config, "normal"), read(config, "medium"),
                read(config, "giant"), read(config, "colossal"), read(config, "hedge"));
    }

    int cost(GrowthClass growthClass) {
        return switch (Objects.requireNonNull(growthClass, "growthClass")) {
            case NORMAL -> normal;
            case MEDIUM -> medium;
            case GIANT -> giant;
            case COLOSSAL -> colossal;
            case HEDGE -> hedge;
        };
    }

    private static int read(FileConfiguration config, String growthClass) {
        String path = "settings.coal-costs." + growthClass;
        Object raw = config.get(path);
        // An absent key falls back to the lowest cost, not to an error.
        if (raw == null) return MIN_COST;
        // Strings and other non-numbers are rejected, even when they hold digits.
        if (!(raw instanceof Number number)) throw invalid(growthClass);
        double value = number.doubleValue();
        // Accepts whole-valued numbers only. Example: 3.0 becomes 3, while 2.5, NaN, 0 and 65 are
        // rejected.
        if (!Double.isFinite(value) || value != Math.rint(value) || value < MIN_COST || value > MAX_COST) {
            throw invalid(growthClass);
        }
        return (int) value;
    }

    private static void validate(String growthClass, int value) {
        if (value < MIN_COST || value > MAX_COST) throw invalid(growthClass);
    }

    /**
     * Carries the class name and both bounds as message placeholders.
     */
    private static TreeSettingsException invalid(String growthClass) {
        return new TreeSettingsException("validation.coal-growth-cost",
                "growthClass", growthClass, "min", MIN_COST, "max", MAX_COST);
    }
}
