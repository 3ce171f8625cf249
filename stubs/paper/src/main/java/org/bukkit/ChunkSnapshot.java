// Stand-in for the Paper API (not Paper): a frozen copy of a chunk, readable from any thread.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    Biome getBiome(int x, int y, int z);
}
