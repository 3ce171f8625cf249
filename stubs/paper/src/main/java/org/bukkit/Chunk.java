// Stand-in for the Paper API (not Paper): a 16x16 column of a world.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();

    long getInhabitedTime();

    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp);

    PersistentDataContainer getPersistentDataContainer();
}
