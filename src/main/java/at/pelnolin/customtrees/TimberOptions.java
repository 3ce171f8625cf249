package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Tree-felling ("timber") configuration. Without a {@code timber:} section (and
 * without the legacy shared switch) {@link #read} returns {@link #DEFAULTS}.
 */
record TimberOptions(
        boolean enabled,
        Mode mode,
        Trigger trigger,
        int trunkPercent,
        Sneaking sneaking,
        boolean requireAxe,
        List<String> worlds,
        boolean playerChoice,
        Map<SizeClass, TypeMode> treeTypes,
        double durabilityPerLog,
        boolean spareTool,
        boolean leafDrops,
        boolean intoInventory,
        int maxBlocks,
        int maxRadius,
        int maxHeight,
        int minLeaves,
        boolean naturalGround,
        boolean coreProtectCheck,
        boolean onlyGeneratedTrees,
        int maxDisplays,
        int fallTicks,
        int blocksPerTick,
        int checksPerTick,
        int fallsPerWorld,
        int fallsPerPlayer,
        // Sum across ALL players.
        int maxFallingTrees,
        // How many trees each player may have felling at once.
        int maxFallingTreesPerPlayer,
        boolean pauseForOtherTimber,
        int percentMemorySeconds,
        List<String> protectedRegionKinds,
        boolean replant,
        int maxFallBlocks,
        // Display spawns per tick and the view distance for the falling-tree animation.
        int displaysPerTick,
        int viewDistance,
        // Per-tick wall-clock budget in milliseconds.
        int tickBudgetMillis
) {
    /**
     * Used only when protected-region-kinds is not a list. An explicit list whose entries are all
     * blank yields no kinds at all, not these.
     */
    static final List<String> DEFAULT_REGION_KINDS = List.of(
            "spawn", "safe", "arena", "arena-zone", "market", "dungeon", "structure");

    // Old default values that are migrated to the current defaults when found.
    static final int LEGACY_FALL_TICKS = 40;
    /**
     * These legacy values mean "never changed". A key still holding one is treated as unset.
     */
    static final int LEGACY_FALLS_PER_WORLD = 4;
    static final int LEGACY_FALLS_PER_PLAYER = 1;
    static final int LEGACY_MAX_FALLING_TREES = 32;
    // The player-facing limits and their absolute guard caps.
    static final int DEFAULT_PER_PLAYER = 6;
    /**
     * The guard caps are the upper bounds read() clamps to. They do not limit DEFAULTS, which is
     * built directly.
     */
    static final int MAX_PER_PLAYER = 64;
    static final int DEFAULT_TOTAL = 128;
    static final int MAX_TOTAL = 512;
    static final int DEFAULT_BLOCKS_PER_TICK = 500;
    /**
     * A config still holding 1500 is read as the current fallback of 500.
     */
    static final int LEGACY_BLOCKS_PER_TICK = 1500;

    // Sentinel: cap disabled.
    static final int NO_CAP = 0;

    /**
     * Arguments are positional and must follow the component order exactly. These values do not
     * pass through read()'s clamps.
     */
    static final TimberOptions DEFAULTS = new TimberOptions(
            true, Mode.FALL, Trigger.FIRST_LOG, 80, Sneaking.STANDING, true, List.of(), true,
            defaultTypes(), 1.0D, true, true, false,
            150_000, 64, 200, 4, true, true, false,
            400, 70, DEFAULT_BLOCKS_PER_TICK, 1_000,
            NO_CAP, NO_CAP, DEFAULT_TOTAL, DEFAULT_PER_PLAYER, true, 600, DEFAULT_REGION_KINDS, true, 8_000,
            150, 80, 4);

    /**
     * Copies make the record immutable. Null collections or null elements make construction throw
     * NullPointerException.
     */
    TimberOptions {
        worlds = List.copyOf(worlds);
        treeTypes = Map.copyOf(treeTypes);
        protectedRegionKinds = List.copyOf(protectedRegionKinds);
    }

    /**
     * The configured block budget, except the legacy value is rewritten to the
     * fallback; other values pass through.
     */
    static int blocksPerTick(ConfigurationSection c, int fallback) {
        int value = c.getInt("performance.blocks-per-tick", fallback);
        // For example, 1500 gives the fallback, while 1499 passes through and read() then clamps
        // it to 64..20000.
        return value == LEGACY_BLOCKS_PER_TICK ? fallback : value;
    }

    /**
     * Every size defers to the server mode, so effectiveMode never sees a missing entry from
     * DEFAULTS.
     */
    private static Map<SizeClass, TypeMode> defaultTypes() {
        Map<SizeClass, TypeMode> types = new EnumMap<>(SizeClass.class);
        for (SizeClass size : SizeClass.values()) {
            types.put(size, TypeMode.SERVER_MODE);
        }
        return types;
    }

    static TimberOptions read(ConfigurationSection root) {
        TimberOptions d = DEFAULTS;
        ConfigurationSection c = root == null ? null : root.getConfigurationSection("timber");
        if (c == null) {
            // Without a timber section the legacy shared switch still enables reading with defaults.
            if (root != null && root.getBoolean("settings.share-growth-worlds")) {
                // An empty section makes every getter below return its default, so the result
                // matches DEFAULTS apart from worlds.
                c = new YamlConfiguration();
            } else {
                return d;
            }
        }
        Map<SizeClass, TypeMode> types = new EnumMap<>(SizeClass.class);
        for (SizeClass size : SizeClass.values()) {
            String configured = c.getString("tree-types." + size.id());
            // A missing or unknown value falls back to SERVER_MODE, so the map always holds all
            // sizes.
            types.put(size, TypeMode.parse(configured, TypeMode.SERVER_MODE));
        }
        List<String> worlds = WorldScope.worlds(root, "timber");
        List<String> kinds = new ArrayList<>();
        if (c.isList("protected-region-kinds")) {
            for (String kind : c.getStringList("protected-region-kinds")) {
                // Kinds are trimmed and lower-cased so later matching is case-insensitive.
                if (kind != null && !kind.isBlank()) kinds.add(kind.trim().toLowerCase(Locale.ROOT));
            }
        } else {
            kinds.addAll(DEFAULT_REGION_KINDS);
        }
        double durability = c.getDouble("tool.durability-per-log", d.durabilityPerLog());
        // NaN or infinite values must be replaced here, because Math.clamp passes NaN through.
        if (!Double.isFinite(durability)) durability = d.durabilityPerLog();
        String leaves = c.getString("drops.leaves", "vanilla");
        // Argument order must match the record components. Each int is clamped into its supported
        // range.
        return new TimberOptions(
                c.getBoolean("enabled", d.enabled()),
                Mode.parse(c.getString("mode"), d.mode()),
                Trigger.parse(c.getString("trigger"), d.trigger()),
                Math.clamp(c.getInt("trunk-percent", d.trunkPercent()), 1, 100),
                Sneaking.parse(c.getString("sneaking"), d.sneaking()),
                c.getBoolean("require-axe", d.requireAxe()),
                worlds,
                c.getBoolean("player-choice", d.playerChoice()),
                types,
                Math.clamp(durability, 0.0D, 10.0D),
                c.getBoolean("tool.spare-tool", d.spareTool()),
                !"none".equalsIgnoreCase(leaves == null ? "" : leaves.trim()),
                c.getBoolean("drops.into-inventory", d.intoInventory()),
                Math.clamp(c.getInt("detection.max-blocks", d.maxBlocks()), 16, 250_000),
                Math.clamp(c.getInt("detection.max-radius", d.maxRadius()), 4, 96),
                Math.clamp(c.getInt("detection.max-height", d.maxHeight()), 8, 384),
                Math.clamp(c.getInt("detection.min-leaves", d.minLeaves()), 0, 1_000),
                c.getBoolean("detection.natural-ground", d.naturalGround()),
                c.getBoolean("detection.coreprotect-check", d.coreProtectCheck()),
                c.getBoolean("detection.only-generated-trees", d.onlyGeneratedTrees()),
                Math.clamp(c.getInt("fall.max-displays", d.maxDisplays()), 16, 2_000),
                Math.clamp(fallDuration(c, d.fallTicks()), 10, 200),
                Math.clamp(blocksPerTick(c, d.blocksPerTick()), 64, 20_000),
                Math.clamp(c.getInt("performance.checks-per-tick", d.checksPerTick()), 64, 20_000),
                legacyCap(c, "performance.falls-per-world", LEGACY_FALLS_PER_WORLD, 64),
                legacyCap(c, "performance.falls-per-player", LEGACY_FALLS_PER_PLAYER, 16),
                Math.clamp(totalFalls(c, d.maxFallingTrees()), 1, MAX_TOTAL),
                Math.clamp(c.getInt("performance.max-falling-trees-per-player", d.maxFallingTreesPerPlayer()),
                        1, MAX_PER_PLAYER),
                !"run-both".equalsIgnoreCase(String.valueOf(
                        c.getString("other-timber-plugins", "pause")).trim()),
                Math.clamp(c.getInt("percent-memory-seconds", d.percentMemorySeconds()), 10, 86_400),
                kinds,
                c.getBoolean("replant", d.replant()),
                Math.clamp(c.getInt("fall.max-tree-blocks", d.maxFallBlocks()), 0, 250_000),
                Math.clamp(c.getInt("performance.displays-per-tick", d.displaysPerTick()), 16, 5_000),
                Math.clamp(c.getInt("fall.view-distance", d.viewDistance()), 0, 256),
                Math.clamp(c.getInt("performance.max-ms-per-tick", d.tickBudgetMillis()), 1, 50));
    }

    /**
     * The animation duration. When the current key is unset (or at its default),
     * a legacy {@code fall.fall-ticks} value is used unless it is the legacy
     * default of 40.
     */
    static int fallDuration(ConfigurationSection c, int fallback) {
        int duration = c.getInt("fall.duration-ticks", fallback);
        // An explicit duration-ticks equal to the fallback cannot be told from unset, so the
        // legacy key still wins. For example, fall-ticks 60 gives 60, while fall-ticks 40 gives
        // 70.
        if (c.isSet("fall.fall-ticks") && duration == fallback) {
            int legacy = c.getInt("fall.fall-ticks", LEGACY_FALL_TICKS);
            if (legacy != LEGACY_FALL_TICKS) return legacy;
        }
        return duration;
    }

    /**
     * The total cap. When the current key is unset (or at its default), a legacy
     * {@code performance.max-falling-trees} value is used unless it is 32.
     */
    static int totalFalls(ConfigurationSection c, int fallback) {
        int total = c.getInt("performance.max-falling-trees-total", fallback);
        // Same rule as fallDuration. For example, max-falling-trees 100 gives 100, while 32 keeps
        // the default of 128. read() then clamps the result to 1..MAX_TOTAL.
        if (c.isSet("performance.max-falling-trees") && total == fallback) {
            int legacy = c.getInt("performance.max-falling-trees", LEGACY_MAX_FALLING_TREES);
            if (legacy != LEGACY_MAX_FALLING_TREES) return legacy;
        }
        return total;
    }

    /** The effective per-player limit: the personal cap, further capped by a legacy per-player cap. */
    int playerFallLimit() {
        // NO_CAP (0) means no legacy cap. For example, fallsPerPlayer 2 with a personal cap of 6
        // gives 2.
        return fallsPerPlayer > 0 ? Math.min(fallsPerPlayer, maxFallingTreesPerPlayer)
                : maxFallingTreesPerPlayer;
    }

    /**
     * A removed per-world / per-player fall cap: NO_CAP when the key is unset,
     * still the legacy default, or not positive; otherwise the value capped at max.
     */
    static int legacyCap(ConfigurationSection c, String path, int legacyDefault, int max) {
        // For falls-per-world, unset or 4 gives NO_CAP, 10 gives 10, 100 gives 64, and -3 gives
        // NO_CAP.
        if (!c.isSet(path)) return NO_CAP;
        int value = c.getInt(path, legacyDefault);
        if (value == legacyDefault) return NO_CAP;
        return value > 0 ? Math.min(value, max) : NO_CAP;
    }

    boolean worldAllowed(String world) {
        // An empty list allows every world. Otherwise names match ignoring case, and a null world
        // never matches.
        if (worlds.isEmpty()) return true;
        for (String name : worlds) {
            if (name.equalsIgnoreCase(world)) return true;
        }
        return false;
    }

    /**
     * The mode this tree should use, with a personal choice applied —
     * {@code null} when the tree type is disabled.
     */
    Mode effectiveMode(SizeClass size, PlayerMode player) {
        // getOrDefault covers maps built without every size.
        TypeMode type = treeTypes.getOrDefault(size, TypeMode.SERVER_MODE);
        return switch (type) {
            case DISABLED -> null;
            case DROP -> Mode.DROP;
            case FALL -> Mode.FALL;
            case SERVER_MODE -> {
                // A personal choice applies only to sizes that defer to the server mode, and only
                // while player-choice is on.
                if (!playerChoice || player == null || player == PlayerMode.SERVER) yield mode;
                yield player == PlayerMode.DROP ? Mode.DROP : Mode.FALL;
            }
        };
    }

    /**
     * The felling decision per block break. Returns null when the feature is
     * disabled, the break is not permitted, or player-choice is on and the player
     * has not opted in; otherwise the effective mode.
     */
    Mode decide(boolean permitted, boolean personalUse, PlayerMode choice, SizeClass size) {
        // Even past these checks the result can be null when the size is DISABLED.
        if (!enabled || !permitted) return null;
        if (playerChoice && !personalUse) return null;
        return effectiveMode(size, choice);
    }

    /**
     * The number of trunk logs that must be cut: the given percentage of the
     * trunk, rounded up, at least 1 and at most the trunk size.
     */
    static int requiredCuts(int trunk, int percent) {
        // A non-positive trunk still requires one cut, never zero.
        if (trunk <= 0) return 1;
        // The epsilon stops floating-point error from rounding an exact product up. For example, a
        // trunk of 10 at 80% gives 8, and a trunk of 7 at 80% (5.6) gives 6.
        int required = (int) Math.ceil(trunk * Math.clamp(percent, 1, 100) / 100.0D - 1.0E-9D);
        return Math.max(1, Math.min(trunk, required));
    }

    enum Mode {
        DROP,
        FALL;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        static Mode parse(String raw, Mode fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "drop" -> DROP;
                case "fall" -> FALL;
                default -> fallback;
            };
        }
    }

    enum Trigger {
        FIRST_LOG,
        PERCENT;

        String id() {
            // The id uses a hyphen. parse accepts both that spelling and the underscore form.
            return this == FIRST_LOG ? "first-log" : "percent";
        }

        static Trigger parse(String raw, Trigger fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "first-log", "first_log" -> FIRST_LOG;
                case "percent" -> PERCENT;
                default -> fallback;
            };
        }
    }

    enum Sneaking {
        STANDING,
        SNEAKING,
        ANY;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        boolean allows(boolean sneaking) {
            // This parses as (this == SNEAKING) == sneaking. STANDING allows only non-sneaking
            // breaks, and SNEAKING allows only sneaking ones.
            return this == ANY || this == SNEAKING == sneaking;
        }

        static Sneaking parse(String raw, Sneaking fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "standing" -> STANDING;
                case "sneaking" -> SNEAKING;
                case "any" -> ANY;
                default -> fallback;
            };
        }
    }

    /** Trunk/volume buckets for per-tree-type settings. */
    enum SizeClass {
        SMALL,
        GIANT,
        COLOSSAL,
        WORLD;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        static SizeClass of(int trunkLogs, int totalBlocks) {
            // Block volume alone can make a tree WORLD. By trunk logs, 4 is SMALL, 5 is GIANT, 13
            // is COLOSSAL and 49 is WORLD.
            if (trunkLogs > 48 || totalBlocks > 20_000) return WORLD;
            if (trunkLogs > 12) return COLOSSAL;
            if (trunkLogs > 4) return GIANT;
            return SMALL;
        }
    }

    /** A per-size override that also allows deferring to {@code mode}. */
    enum TypeMode {
        SERVER_MODE,
        DROP,
        FALL,
        DISABLED;

        String id() {
            // This returns the same spelling that parse and the tree-types config accept.
            return this == SERVER_MODE ? "server-mode" : name().toLowerCase(Locale.ROOT);
        }

        static TypeMode parse(String raw, TypeMode fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "server-mode", "server_mode", "server" -> SERVER_MODE;
                case "drop" -> DROP;
                case "fall" -> FALL;
                case "disabled" -> DISABLED;
                default -> fallback;
            };
        }
    }

    /** The personal choice. SERVER defers to the server's mode. */
    enum PlayerMode {
        SERVER,
        DROP,
        FALL;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * There is no fallback parameter: null and unknown values both mean SERVER.
         */
        static PlayerMode parse(String raw) {
            if (raw == null) return SERVER;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "drop" -> DROP;
                case "fall" -> FALL;
                default -> SERVER;
            };
        }
    }
}
