package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import org.bukkit.Material;

/**
 * Replant decisions for a felled tree: which sapling, where, and at what height.
 */
final class TimberReplant {
    private TimberReplant() {}

    /** Share of blossom leaves at or above which a canopy replants as Flowering Azalea. */
    static final double FLOWERING_SHARE = 0.40D;

    /**
     * The sapling for a log, wood, stem or hyphae type. Stripped variants map
     * like their bark variant; mangrove gives a propagule, crimson and warped
     * give their fungus. Null for other inputs or when no sapling exists.
     */
    static Material sapling(Material log) {
        if (log == null) return null;
        String type = log.name();
        // The prefix is stripped first so suffix matching sees the bark form. For example,
        // STRIPPED_OAK_LOG becomes OAK, which gives OAK_SAPLING.
        if (type.startsWith("STRIPPED_")) type = type.substring("STRIPPED_".length());
        final String base;
        if (type.endsWith("_LOG")) base = type.substring(0, type.length() - 4);
        else if (type.endsWith("_WOOD")) base = type.substring(0, type.length() - 5);
        else if (type.endsWith("_STEM")) base = type.substring(0, type.length() - 5);
        else if (type.endsWith("_HYPHAE")) base = type.substring(0, type.length() - 7);
        else return null;
        return switch (base) {
            case "MANGROVE" -> Material.MANGROVE_PROPAGULE;
            case "CRIMSON" -> Material.CRIMSON_FUNGUS;
            case "WARPED" -> Material.WARPED_FUNGUS;
            // getMaterial returns null when no such sapling constant exists.
            default -> Material.getMaterial(base + "_SAPLING");
        };
    }

    /** Total leaf blocks of all species in the volume. */
    static int leafCount(Map<Material, Integer> volumeTypes) {
        int leaves = 0;
        for (Map.Entry<Material, Integer> e : volumeTypes.entrySet()) {
            // All species are summed, including azalea and flowering azalea leaves.
            if (e.getKey().name().endsWith("_LEAVES")) leaves += e.getValue();
        }
        return leaves;
    }

    /**
     * The Oak/Azalea sub-flavor: azalea leaves that outnumber the oak leaves
     * replant as azalea, otherwise as oak.
     */
    static Material oakOrAzalea(Map<Material, Integer> volumeTypes) {
        int oak = volumeTypes.getOrDefault(Material.OAK_LEAVES, 0);
        int plain = volumeTypes.getOrDefault(Material.AZALEA_LEAVES, 0);
        int flowering = volumeTypes.getOrDefault(Material.FLOWERING_AZALEA_LEAVES, 0);
        // A tie goes to oak. For example, 5 oak against 3 azalea plus 2 flowering gives
        // OAK_SAPLING.
        if (plain + flowering <= oak) return Material.OAK_SAPLING;
        // For example, 2 flowering out of 5 azalea leaves is exactly 0.40, which gives
        // FLOWERING_AZALEA.
        return flowering >= FLOWERING_SHARE * (plain + flowering)
                ? Material.FLOWERING_AZALEA : Material.AZALEA;
    }

    /** Does this tree's sapling sink? Only the mangrove propagule does. */
    static boolean sinks(Material sapling) {
        return sapling == Material.MANGROVE_PROPAGULE;
    }

    /**
     * The placement height in a column: scanning down from {@code topY} at most
     * {@code depth} blocks and staying above {@code minY}, the first supported
     * cell. {@link Integer#MIN_VALUE} means no legal spot in this column.
     */
    static int plantY(int topY, int depth, int minY, IntPredicate open, IntPredicate supported) {
        // This checks up to depth + 1 cells, and every checked y stays strictly above minY.
        for (int k = 0; k <= depth && topY - k > minY; k++) {
            int y = topY - k;
            if (!open.test(y)) return Integer.MIN_VALUE; // the scan stops at an occupied cell
            if (supported.test(y)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Which positions a tree's saplings go on: the lowest logs. A single lowest
     * log is returned as is; exactly four forming a 2x2 square are returned
     * together; any other arrangement gives an empty list.
     */
    static List<Long> spots(Collection<Long> bottomColumns) {
        if (bottomColumns.isEmpty()) return List.of();
        int minY = Integer.MAX_VALUE;
        for (long column : bottomColumns) minY = Math.min(minY, TimberScanner.y(column));
        List<Long> minima = new ArrayList<>();
        for (long column : bottomColumns) {
            // Duplicate columns are counted once, so four copies of one log still count as a
            // single spot.
            if (TimberScanner.y(column) == minY && !minima.contains(column)) minima.add(column);
        }
        if (minima.size() == 1) return minima;
        if (minima.size() != 4) return List.of();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long column : minima) {
            minX = Math.min(minX, TimberScanner.x(column));
            maxX = Math.max(maxX, TimberScanner.x(column));
            minZ = Math.min(minZ, TimberScanner.z(column));
            maxZ = Math.max(maxZ, TimberScanner.z(column));
        }
        // The four minima are distinct, so spans of exactly 1 on both axes force the full 2x2
        // square.
        return (maxX - minX == 1 && maxZ - minZ == 1) ? minima : List.of();
    }
}
