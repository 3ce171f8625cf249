package at.pelnolin.customtrees;

import java.util.UUID;

/** A chunk of a world, as a value usable as a map key. */
record ChunkKey(UUID worldId, int chunkX, int chunkZ) {
    /** The chunk holding the column of a block; the shift floors negative coordinates. */
    static ChunkKey ofBlock(UUID worldId, int blockX, int blockZ) {
        return new ChunkKey(worldId, blockX >> 4, blockZ >> 4);
    }
}
