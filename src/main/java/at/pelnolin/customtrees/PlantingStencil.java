/*
 * Defines the square and hedge planting patterns, parses them from text, maps a pattern to the
 * block positions it covers and sorts those positions into free, blocked and already-planted
 * cells. Options reads the planting-helper config section and Pattern checks itself against those
 * options and against materials. Going from an origin and facing through cells to plan gives a
 * Plan whose ready flag says whether nothing blocks placement.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Square and hedge planting patterns, the cells they cover and how those cells are planned.
 */
final class PlantingStencil {
    /**
     * The only square sizes: parseSize rejects any other and Options.read rounds the configured
     * maximum down to one of them.
     */
    static final List<Integer> SIZES = List.of(2, 3, 5, 10);

    private PlantingStencil() {}

    /** Planting-helper settings read from the config; the square size is rounded down to a known size. */
    record Options(boolean enabled, int maxSize, boolean keepActive, long timeoutMillis, int maxHedgeLength) {
        static Options read(FileConfiguration config) {
            int requested = config.getInt("planting-helper.max-size", 10);
            // Rounding down: a request of 7 passes 2, 3 and 5 and gives 5; a request below 2 keeps
            // 2 as the floor.
            int max = SIZES.getFirst();
            for (int size : SIZES) if (size <= requested) max = size;
            // The timeout is clamped to 10 to 3600 seconds and turned into milliseconds, so the
            // default 300 gives 300000; the hedge length is clamped to 0 to 32.
            return new Options(config.getBoolean("planting-helper.enabled", true),
                    max, config.getBoolean("planting-helper.keep-active", false),
                    Math.clamp(config.getLong("planting-helper.timeout-seconds", 300L), 10, 3_600) * 1_000L,
                    Math.clamp(config.getInt("planting-helper.max-hedge-length", 16), 0, 32));
        }

        /**
         * Sizes up to the maximum, so a maxSize of 5 gives 2, 3 and 5.
         */
        List<Integer> sizes() { return SIZES.stream().filter(size -> size <= maxSize).toList(); }
    }

    /** A square or a hedge. Hedges are one cell wide and run in a straight line. */
    record Pattern(int size, boolean hedge) {
        /** Parses menu and command arguments: "3", "3x3" or "hedge16"; hedges must be 4 to 32 long. */
        static Pattern parse(String text) {
            // The prefix check ignores case and substring(5) skips it, so Hedge16 gives 16; a bare
            // prefix, a non-numeric tail or a length outside 4 to 32 gives null.
            if (text != null && text.toLowerCase(Locale.ROOT).startsWith("hedge")) {
                try {
                    int length = Integer.parseInt(text.substring(5));
                    return length >= 4 && length <= 32 ? new Pattern(length, true) : null;
                } catch (NumberFormatException invalid) {
                    return null;
                }
            }
            // Null text also ends here and yields null.
            Integer size = PlantingStencil.parseSize(text);
            return size == null ? null : new Pattern(size, false);
        }

        boolean allowed(Options options) {
            // Hedges are checked against maxHedgeLength and squares against maxSize; a disabled
            // helper allows nothing.
            return options.enabled() && size <= (hedge ? options.maxHedgeLength() : options.maxSize());
        }

        /** Hedges take tree saplings; squares take plantable saplings and fungi, a size-25 square
         * also azaleas. */
        boolean accepts(Material material) {
            // Azaleas are accepted only by a square whose size equals MasterTrees.SIZE; other
            // materials fall through to the sapling or plantable checks.
            if (!hedge && size == MasterTrees.SIZE && (material == Material.AZALEA || material == Material.FLOWERING_AZALEA))
                return true;
            return hedge ? TreeSpecies.fromSapling(material) != null : plantable(material);
        }

        /** The cells covered from the origin in the given cardinal direction. */
        List<StructurePos> cells(StructurePos origin, int forwardX, int forwardZ) {
            if (!hedge) return PlantingStencil.cells(origin, forwardX, forwardZ, size);
            // A hedge runs straight ahead: origin x 0 facing (1, 0) with length 4 covers x 0 to 3
            // at the origin's y and z.
            if (Math.abs(forwardX) + Math.abs(forwardZ) != 1)
                throw new IllegalArgumentException("facing must be cardinal");
            List<StructurePos> cells = new ArrayList<>(size);
            for (int i = 0; i < size; i++)
                cells.add(new StructurePos(origin.x() + forwardX * i, origin.y(), origin.z() + forwardZ * i));
            return List.copyOf(cells);
        }

        /** The translation key of this pattern; hedges live under their own names. */
        String key(String message) {
            return "planting." + (hedge ? "hedge-" : "") + message;
        }
    }

    enum Cell { SAME, FREE, BLOCKED }

    record Plan(List<StructurePos> free, List<StructurePos> blocked, int already) {
        /**
         * A plan is ready only when no cell is blocked; free and already-planted cells do not stop
         * it.
         */
        boolean ready() { return blocked.isEmpty(); }
    }

    static Integer parseSize(String text) {
        if (text == null) return null;
        // Accepts 3, 3x3 or 3×3 with surrounding spaces; the -1 split keeps empty parts, so 3x
        // compares 3 with an empty string and is rejected.
        String value = text.trim().toLowerCase(Locale.ROOT).replace('×', 'x');
        String[] parts = value.split("x", -1);
        // More than one separator or unequal sides, such as 3x5, are rejected.
        if (parts.length > 2 || parts.length == 2 && !parts[0].equals(parts[1])) return null;
        try {
            int size = Integer.parseInt(parts[0]);
            return SIZES.contains(size) ? size : null;
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    static boolean plantable(Material material) {
        return TreeSpecies.fromSapling(material) != null
                || material == Material.RED_MUSHROOM || material == Material.BROWN_MUSHROOM
                || material == Material.CRIMSON_FUNGUS || material == Material.WARPED_FUNGUS;
    }

    static List<StructurePos> cells(StructurePos origin, int forwardX, int forwardZ, int size) {
        if (Math.abs(forwardX) + Math.abs(forwardZ) != 1)
            throw new IllegalArgumentException("facing must be cardinal");
        // The right vector is forward turned a quarter: facing (0, 1) gives right (-1, 0).
        int rightX = -forwardZ;
        int rightZ = forwardX;
        List<StructurePos> cells = new ArrayList<>(size * size);
        // Forward rows hold right columns, so size 2 at origin x 0, z 0 facing (1, 0) yields
        // (0,0), (0,1), (1,0), (1,1) as x, z.
        for (int forward = 0; forward < size; forward++) {
            for (int right = 0; right < size; right++) {
                cells.add(new StructurePos(origin.x() + forwardX * forward + rightX * right,
                        origin.y(),
                        origin.z() + forwardZ * forward + rightZ * right));
            }
        }
        return cells;
    }

    /**
     * Queries the state function once per cell in input order; both lists keep that order and SAME
     * cells are only counted.
     */
    static Plan plan(List<StructurePos> cells, Function<StructurePos, Cell> state) {
        List<StructurePos> free = new ArrayList<>();
        List<StructurePos> blocked = new ArrayList<>();
        int already = 0;
        for (StructurePos cell : cells) {
            switch (state.apply(cell)) {
                case SAME -> already++;
                case FREE -> free.add(cell);
                case BLOCKED -> blocked.add(cell);
            }
        }
        return new Plan(List.copyOf(free), List.copyOf(blocked), already);
    }

    /**
     * Uses Locale.ROOT so the numbers format the same on any server locale.
     */
    static String statusLine(Options options, long squares, long plants, int armed) {
        return String.format(Locale.ROOT, "CustomTrees planting-helper: enabled=%s, max-size=%d, "
                        + "keep-active=%s, squares=%d, plants=%d, active-now=%d",
                options.enabled(), options.maxSize(), options.keepActive(), squares, plants, armed);
    }
}
