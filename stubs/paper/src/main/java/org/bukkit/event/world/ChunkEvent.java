// Stand-in for the Paper API (not Paper): an event about one chunk.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class ChunkEvent extends Event {
    protected final Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public final Chunk getChunk() {
        return chunk;
    }

    public final World getWorld() {
        return chunk.getWorld();
    }
}
