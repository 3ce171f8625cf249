/*
 * Holds an immutable snapshot of the plugin's tree settings, read from a Bukkit configuration
 * file. load reads each key with a default, checks numeric ranges one at a time, and throws a
 * TreeSettingsException on the first value out of range. The exception carries a validation
 * message key and its bounds as arguments. The compact constructor copies the world set and
 * rejects missing nested option objects. enablesWorld and enables answer world checks against the
 * stored, lower-cased world names.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

record TreeSettings(
        Set<String> enabledWorlds,
        boolean customPlayerGrownTrees,
        double crownScale,
        boolean replaceGeneratedTrees,
        double replacementChance,
        int scanDepth,
        boolean postProcessNewChunks,
        int postProcessDelayTicks,
        boolean giantSaplings,
        int giantMinHeight,
        int giantMaxHeight,
        int giantCanopyRadius,
        boolean naturalGiantGrowth,
        boolean bonemealGiantGrowth,
        boolean colossalSaplings,
        int colossalMinHeight,
        int colossalMaxHeight,
        int colossalCanopyRadius,
        boolean naturalColossalGrowth,
        boolean bonemealColossalGrowth,
        boolean connectedShrubsAndHedges,
        boolean mixedHedges,
        boolean glowstoneGrowth,
        int glowstoneXpCost,
        int glowstoneLeavesPerBlock,
        int glowstoneMaxBlocks,
        int glowstoneDarkLightLevel,
        boolean coalGrowth,
        int glowstoneGrowthCooldownSeconds,
        int glowstoneGrowthDailyLimit,
        int coalGrowthCooldownSeconds,
        int coalGrowthDailyLimit,
        CoalGrowthCosts coalGrowthCosts,
        boolean fireProtectTrunks,
        boolean fireProtectCrowns,
        boolean spruceGround,
        boolean spruceSnow,
        boolean spruceSnowColdOnly,
        int giantWorldFormPercent,
        int colossalWorldFormPercent,
        WorldFormShares worldFormShares,
        TreeExtras.Options extras
) {
    /** Bounds checked during validation. */
    static final int MIN_SCAN_DEPTH = 24;
    static final int MAX_SCAN_DEPTH = 160;
    static final int MAX_GLOWSTONE_XP_COST = 10_000;
    /**
     * 604,800 seconds equals seven days.
     */
    static final int MAX_CATALYST_COOLDOWN_SECONDS = 604_800;
    static final int MAX_CATALYST_DAILY_LIMIT = 1_000;

    /** Default for the giant and colossal world-form percent settings. */
    static final int DEFAULT_WORLD_FORM_PERCENT = 50;

    /**
     * Set.copyOf makes an unmodifiable copy, so changes to the caller's set do not affect these
     * settings. It throws if the set or any element is null.
     */
    TreeSettings {
        enabledWorlds = Set.copyOf(enabledWorlds);
        Objects.requireNonNull(coalGrowthCosts, "coalGrowthCosts");
        Objects.requireNonNull(worldFormShares, "worldFormShares");
        Objects.requireNonNull(extras, "extras");
    }

    /**
     * Delegates to the per-species shares that were read together with the two world-form
     * percents.
     */
    int worldFormPercent(TreeSpecies species, boolean giant) {
        return worldFormShares.percent(species, giant);
    }

    /**
     * Reads and validates before any object is built, so a bad config produces no partial
     * settings. Keys missing from the file fall back to the defaults given here.
     */
    static TreeSettings load(FileConfiguration config) {
        Set<String> worlds = new HashSet<>();
        // World names are stored lower-cased, matching the lower-casing done in enablesWorld and
        // enables.
        for (String world : config.getStringList("settings.enabled-worlds")) worlds.add(world.toLowerCase(Locale.ROOT));
        double chance = config.getDouble("settings.replacement-chance", 1);
        double crownScale = config.getDouble("settings.crown-scale", 1.35);
        // The isFinite check is needed because NaN fails every comparison and would otherwise pass
        // both bounds.
        if (!Double.isFinite(crownScale) || crownScale < 1 || crownScale > 2)
            throw new TreeSettingsException("validation.crown-scale", "min", 1, "max", 2);
        int minHeight = config.getInt("settings.giant-min-height", 36);
        int maxHeight = config.getInt("settings.giant-max-height", 48);
        int radius = config.getInt("settings.giant-canopy-radius", 11);
        int colossalMinHeight = config.getInt("settings.colossal-min-height", 52);
        int colossalMaxHeight = config.getInt("settings.colossal-max-height", 68);
        int colossalRadius = config.getInt("settings.colossal-canopy-radius", 17);
        if (!Double.isFinite(chance) || chance < 0 || chance > 1)
            throw new TreeSettingsException("validation.replacement-chance", "min", 0, "max", 1);
        // Besides the 16 to 96 bounds, the maximum must not be below the minimum. For example, a
        // minimum of 50 with a maximum of 40 fails, although the message only reports 16 and 96.
        if (minHeight < 16 || maxHeight < minHeight || maxHeight > 96)
            throw new TreeSettingsException("validation.giant-heights", "min", 16, "max", 96);
        if (radius < 5 || radius > 20)
            throw new TreeSettingsException("validation.giant-canopy-radius", "min", 5, "max", 20);
        // Same rule as for the giant heights, with bounds from 32 to 120.
        if (colossalMinHeight < 32 || colossalMaxHeight < colossalMinHeight || colossalMaxHeight > 120)
            throw new TreeSettingsException("validation.colossal-heights", "min", 32, "max", 120);
        if (colossalRadius < 10 || colossalRadius > 28)
            throw new TreeSettingsException("validation.colossal-canopy-radius", "min", 10, "max", 28);
        int glowstoneXpCost = config.getInt("settings.glowstone-xp-cost", 100);
        int glowstoneLeavesPerBlock = config.getInt("settings.glowstone-leaves-per-block", 80);
        int glowstoneMaxBlocks = config.getInt("settings.glowstone-max-blocks", 32);
        int glowstoneDarkLightLevel = config.getInt("settings.glowstone-dark-light-level", 7);
        int glowstoneCooldown = config.getInt("settings.glowstone-growth-cooldown-seconds", 0);
        int glowstoneDailyLimit = config.getInt("settings.glowstone-growth-daily-limit", 0);
        int coalCooldown = config.getInt("settings.coal-growth-cooldown-seconds", 0);
        int coalDailyLimit = config.getInt("settings.coal-growth-daily-limit", 0);
        if (glowstoneXpCost < 0 || glowstoneXpCost > MAX_GLOWSTONE_XP_COST)
            throw new TreeSettingsException("validation.glowstone-xp-cost", "min", 0, "max", MAX_GLOWSTONE_XP_COST);
        int scanDepth = config.getInt("settings.generated-tree-scan-depth", 80);
        if (scanDepth < MIN_SCAN_DEPTH || scanDepth > MAX_SCAN_DEPTH)
            throw new TreeSettingsException("validation.generated-tree-scan-depth", "min", MIN_SCAN_DEPTH, "max", MAX_SCAN_DEPTH);
        if (glowstoneLeavesPerBlock < 16 || glowstoneLeavesPerBlock > 1024)
            throw new TreeSettingsException("validation.glowstone-leaves-per-block", "min", 16, "max", 1024);
        if (glowstoneMaxBlocks < 1 || glowstoneMaxBlocks > 128)
            throw new TreeSettingsException("validation.glowstone-max-blocks", "min", 1, "max", 128);
        if (glowstoneDarkLightLevel < 0 || glowstoneDarkLightLevel > 15)
            throw new TreeSettingsException("validation.glowstone-dark-light-level", "min", 0, "max", 15);
        int postProcessDelayTicks = config.getInt("settings.new-chunk-post-process-delay-ticks", 2);
        if (postProcessDelayTicks < 1 || postProcessDelayTicks > 40)
            throw new TreeSettingsException("validation.new-chunk-post-process-delay-ticks", "min", 1, "max", 40);
        // Each catalyst's cooldown and daily limit are checked separately, and the exception names
        // which catalyst failed.
        validateCatalystLimit("glowstone", glowstoneCooldown, glowstoneDailyLimit);
        validateCatalystLimit("coal", coalCooldown, coalDailyLimit);

        // The old key is the fallback when the new one is absent.
        boolean shrubsAndHedges = config.contains("settings.connected-shrubs-and-hedges")
            ? config.getBoolean("settings.connected-shrubs-and-hedges", true)
            : config.getBoolean("settings.linear-shrubs-and-hedges", true);
        // Both percents are validated here and then passed to WorldFormShares.read below.
        int giantWorldForm = worldFormPercent(config, "giant");
        int colossalWorldForm = worldFormPercent(config, "colossal");
        // The arguments are positional and must follow the record component order exactly. Many
        // neighbouring components are booleans or ints, so swapping two of them still compiles
        // without any error.
        return new TreeSettings(
            worlds,
            config.getBoolean("settings.custom-player-grown-trees", true),
            crownScale,
            config.getBoolean("settings.replace-generated-trees", true),
            chance,
            scanDepth,
            config.getBoolean("settings.new-chunk-post-processing", true),
            postProcessDelayTicks,
            config.getBoolean("settings.giant-3x3-saplings", true),
            minHeight,
            maxHeight,
            radius,
            config.getBoolean("settings.natural-3x3-growth", true),
            config.getBoolean("settings.bonemeal-3x3-growth", true),
            config.getBoolean("settings.colossal-5x5-saplings", true),
            colossalMinHeight,
            colossalMaxHeight,
            colossalRadius,
            config.getBoolean("settings.natural-5x5-growth", true),
            config.getBoolean("settings.bonemeal-5x5-growth", true),
            shrubsAndHedges,
            config.getBoolean("settings.mixed-hedges", false),
            config.getBoolean("settings.glowstone-growth", true),
            glowstoneXpCost,
            glowstoneLeavesPerBlock,
            glowstoneMaxBlocks,
            glowstoneDarkLightLevel,
            config.getBoolean("settings.coal-growth", true),
            glowstoneCooldown,
            glowstoneDailyLimit,
            coalCooldown,
            coalDailyLimit,
            CoalGrowthCosts.load(config),
            config.getBoolean("settings.fire-protect-trunks", false),
            config.getBoolean("settings.fire-protect-crowns", false),
            config.getBoolean("settings.spruce-ground", true),
            config.getBoolean("settings.spruce-snow", true),
            config.getBoolean("settings.spruce-snow-cold-only", true),
            giantWorldForm,
            colossalWorldForm,
            WorldFormShares.read(config, giantWorldForm, colossalWorldForm),
            TreeExtras.Options.read(config)
        );
    }

    /**
     * Builds the key from the size, such as settings.giant-world-form-percent. It accepts 0 to 100
     * inclusive and defaults to 50 when the key is absent.
     */
    private static int worldFormPercent(FileConfiguration config, String size) {
        int percent = config.getInt("settings." + size + "-world-form-percent", DEFAULT_WORLD_FORM_PERCENT);
        if (percent < 0 || percent > 100)
            throw new TreeSettingsException("validation.world-form-percent", "setting", size + "-world-form-percent", "min", 0, "max", 100);
        return percent;
    }

    /**
     * Both values accept 0 as the lowest allowed value. For example, a coal cooldown of 700,000
     * exceeds 604,800 and throws validation.catalyst-cooldown with catalyst set to coal.
     */
    private static void validateCatalystLimit(String catalyst, int cooldown, int dailyLimit) {
        if (cooldown < 0 || cooldown > MAX_CATALYST_COOLDOWN_SECONDS)
            throw new TreeSettingsException("validation.catalyst-cooldown", "catalyst", catalyst,
                "min", 0, "max", MAX_CATALYST_COOLDOWN_SECONDS);
        if (dailyLimit < 0 || dailyLimit > MAX_CATALYST_DAILY_LIMIT)
            throw new TreeSettingsException("validation.catalyst-daily-limit", "catalyst", catalyst,
                "min", 0, "max", MAX_CATALYST_DAILY_LIMIT);
    }

    /**
     * An empty world list enables every world. Otherwise the name is compared case-insensitively
     * against the stored lower-case names.
     */
    boolean enablesWorld(String worldName) {
        return enabledWorlds.isEmpty() || enabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    /**
     * Also requires the normal overworld environment, so a nether or end world is rejected even
     * when its name is listed.
     */
    boolean enables(String worldName, World.Environment environment) {
        return environment == World.Environment.NORMAL
            && (enabledWorlds.isEmpty() || enabledWorlds.contains(worldName.toLowerCase(Locale.ROOT)));
    }
}
