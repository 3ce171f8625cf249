// Stand-in for the Paper server (not Paper): the generator's profiles. Overworld: flat ground with its grass (sand in
// the desert) at y 63, dirt 59-62, stone down to bedrock at -64. Nether (heights 0..255, no roof): nylium at y 40 on
// netherrack, bedrock at 0. Biomes in bands of 256 blocks along x.
package paperstandin;

import org.bukkit.Material;
import org.bukkit.block.Biome;

final class Ground {
    static final int MIN_Y = -64;
    static final int MAX_Y = 320;
    static final int SURFACE = 63;
    static final int NETHER_MAX_Y = 256;
    static final int NETHER_SURFACE = 40;
    /** Biome bands from x = 0 eastward (and repeating both ways). */
    private static final Biome[] BANDS = {Biome.PLAINS, Biome.FOREST, Biome.BIRCH_FOREST, Biome.TAIGA, Biome.JUNGLE,
        Biome.SAVANNA, Biome.DARK_FOREST, Biome.CHERRY_GROVE, Biome.MANGROVE_SWAMP, Biome.PALE_GARDEN,
        Biome.SNOWY_PLAINS, Biome.DESERT};
    private static final Biome[] NETHER_BANDS = {Biome.CRIMSON_FOREST, Biome.WARPED_FOREST};

    private Ground() { }

    static Biome biome(boolean nether, int x) {
        Biome[] bands = nether ? NETHER_BANDS : BANDS;
        return bands[Math.floorMod(Math.floorDiv(x, 256), bands.length)];
    }

    static Material at(boolean nether, int x, int y) {
        if (nether) {
            if (y == 0) return Material.BEDROCK;
            if (y < NETHER_SURFACE) return Material.NETHERRACK;
            if (y > NETHER_SURFACE) return Material.AIR;
            return biome(true, x) == Biome.CRIMSON_FOREST ? Material.CRIMSON_NYLIUM : Material.WARPED_NYLIUM;
        }
        boolean sand = biome(false, x) == Biome.DESERT;
        if (y == MIN_Y) return Material.BEDROCK;
        if (y < SURFACE - 4) return Material.STONE;
        if (y < SURFACE) return sand ? Material.SANDSTONE : Material.DIRT;
        if (y == SURFACE) return sand ? Material.SAND : Material.GRASS_BLOCK;
        return Material.AIR;
    }

    /** The sapling (in the Nether the fungus) of the trees that grow wild in the biome; null where none do. */
    static Material wildSapling(Biome biome, long hash) {
        return switch (biome) {
            case PLAINS -> Material.OAK_SAPLING;
            case FOREST -> (hash & 1) == 0 ? Material.OAK_SAPLING : Material.BIRCH_SAPLING;
            case BIRCH_FOREST -> Material.BIRCH_SAPLING;
            case TAIGA, SNOWY_PLAINS -> Material.SPRUCE_SAPLING;
            case JUNGLE -> Material.JUNGLE_SAPLING;
            case SAVANNA -> Material.ACACIA_SAPLING;
            case DARK_FOREST -> Material.DARK_OAK_SAPLING;
            case CHERRY_GROVE -> Material.CHERRY_SAPLING;
            case MANGROVE_SWAMP -> Material.MANGROVE_PROPAGULE;
            case PALE_GARDEN -> Material.PALE_OAK_SAPLING;
            case CRIMSON_FOREST -> Material.CRIMSON_FUNGUS;
            case WARPED_FOREST -> Material.WARPED_FUNGUS;
            default -> null;
        };
    }
}
