// Stand-in for the Paper API (not Paper): the biomes the stand-in worlds lay out, with their temperature.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS(0.8), FOREST(0.7), FLOWER_FOREST(0.7), BIRCH_FOREST(0.6), OLD_GROWTH_BIRCH_FOREST(0.6), TAIGA(0.25),
    OLD_GROWTH_PINE_TAIGA(0.3), OLD_GROWTH_SPRUCE_TAIGA(0.25), SNOWY_TAIGA(-0.5), SNOWY_PLAINS(0.0), DESERT(2.0),
    SAVANNA(2.0), SAVANNA_PLATEAU(2.0), JUNGLE(0.95), SPARSE_JUNGLE(0.95), BAMBOO_JUNGLE(0.95), DARK_FOREST(0.7),
    MANGROVE_SWAMP(0.8), CHERRY_GROVE(0.5), PALE_GARDEN(0.7), CRIMSON_FOREST(2.0), WARPED_FOREST(2.0);

    private final double temperature;
    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    Biome(double temperature) {
        this.temperature = temperature;
    }

    /** Stand-in helper: the biome's base temperature. */
    public double temperature() {
        return temperature;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
