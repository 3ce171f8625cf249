/*
 * Reads the master-tree build budgets from the config's master-trees section into an immutable
 * record. Every integer setting goes through value(), which rejects an out-of-range or non-integer
 * value by throwing TreeSettingsException instead of clamping it. limits() passes three of the
 * values on to MasterPlan.
 */
package at.pelnolin.customtrees;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Master tree build budgets from the {@code master-trees} section, each
 * value checked against its allowed range.
 */
record MasterSettings(boolean enabled, int blocksPerTick, int leavesPerTick, int maxMillisPerTick,
                      int chunksAhead, int maxBlocks, int maxCrownRadius, int minHeight,
                      int coreProtectMax, boolean decorationDrops, int saveSeconds) {

    /**
     * Holds the same numbers that load() uses as fallbacks when keys are absent.
     */
    static final MasterSettings DEFAULTS =
            new MasterSettings(true, 1024, 768, 8, 4, 750_000, 160, 80, 25_000, false, 5);

    static MasterSettings load(FileConfiguration config) {
        return new MasterSettings(
                config.getBoolean("master-trees.enabled", true),
                value(config, "blocks-per-tick", 1024, 64, 8192),
                value(config, "leaves-per-tick", 768, 32, 8192),
                value(config, "max-ms-per-tick", 8, 1, 40),
                value(config, "chunks-ahead", 4, 0, 32),
                value(config, "max-blocks", 750_000, 50_000, 3_000_000),
                value(config, "max-crown-radius", 160, 40, 400),
                value(config, "min-height", 80, 48, 384),
                value(config, "coreprotect-max-entries", 25_000, 0, 1_000_000),
                config.getBoolean("master-trees.decoration-drops", false),
                value(config, "save-seconds", 5, 1, 60));
    }

    private static int value(FileConfiguration config, String key, int fallback, int min, int max) {
        // A missing key yields the boxed fallback, and every fallback lies inside its own range,
        // so an empty section loads.
        Object raw = config.get("master-trees." + key, fallback);
        // A string such as "10" is not a Number and fails here; 2.5 fails because its intValue 2
        // differs from 2.5.
        if (!(raw instanceof Number number)
                || number.doubleValue() != number.intValue()
                || number.intValue() < min
                || number.intValue() > max) {
            throw new TreeSettingsException("master.invalid-setting",
                    "setting", key, "min", min, "max", max);
        }
        return number.intValue();
    }

    MasterPlan.Limits limits() {
        // Only the block count, crown radius and minimum height reach the planner.
        return new MasterPlan.Limits(maxBlocks, maxCrownRadius, minHeight);
    }
}
