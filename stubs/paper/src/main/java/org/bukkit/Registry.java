// Stand-in for the Paper API (not Paper): look-up of keyed game values.
package org.bukkit;

import java.util.Arrays;

import org.bukkit.block.Biome;

public interface Registry<T extends Keyed> {
    Registry<Biome> BIOME = key -> Arrays.stream(Biome.values()).filter(b -> b.getKey().equals(key)).findFirst()
            .orElse(null);

    T get(NamespacedKey key);
}
