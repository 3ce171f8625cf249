// Stand-in for the Paper server (not Paper): a chunk; it stores only the blocks that differ from the ground
// profile and keeps them (and its data) while unloaded.
package paperstandin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

final class StandinChunk implements Chunk {
    private final StandinWorld world;
    private final int x;
    private final int z;
    private final Map<Integer, BlockData> changes = new ConcurrentHashMap<>();
    private final Pdc data = new Pdc();
    volatile boolean loaded;
    volatile long inhabited;

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    private static int index(int lx, int y, int lz) {
        return (y - Ground.MIN_Y) << 8 | (lz & 15) << 4 | (lx & 15);
    }

    /** The stored block data (not a copy); y must be inside the world. */
    BlockData data(int lx, int y, int lz) {
        BlockData d = changes.get(index(lx, y, lz));
        return d != null ? d : Ground.at(world.nether, (x << 4) + lx, y).createBlockData();
    }

    Material type(int lx, int y, int lz) {
        BlockData d = changes.get(index(lx, y, lz));
        return d != null ? d.getMaterial() : Ground.at(world.nether, (x << 4) + lx, y);
    }

    void set(int lx, int y, int lz, BlockData d) {
        if (d.getAsString().equals(Ground.at(world.nether, (x << 4) + lx, y).createBlockData().getAsString())) {
            changes.remove(index(lx, y, lz));
        } else {
            changes.put(index(lx, y, lz), d.clone());
        }
    }

    int highest(int lx, int lz) {
        for (int y = world.getMaxHeight() - 1; y > world.getMinHeight(); y--) {
            if (!type(lx, y, lz).isAir()) return y;
        }
        return world.getMinHeight();
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public StandinWorld getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public Entity[] getEntities() {
        return world.entities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x
                && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }

    @Override
    public long getInhabitedTime() {
        return inhabited;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A copy of the blocks now; readable from any thread. */
    @Override
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp) {
        // The three flags are ignored, and height and biome are always answered, whereas Paper's
        // snapshot throws when asked for the highest block or the biome without the matching flag.
        StandinChunk copy = new StandinChunk(world, x, z);
        changes.forEach((k, v) -> copy.changes.put(k, v.clone()));
        return new ChunkSnapshot() {
            @Override
            public Material getBlockType(int lx, int y, int lz) {
                return copy.type(lx, y, lz);
            }

            @Override
            public BlockData getBlockData(int lx, int y, int lz) {
                return copy.data(lx, y, lz).clone();
            }

            @Override
            public int getHighestBlockYAt(int lx, int lz) {
                return copy.highest(lx, lz);
            }

            @Override
            public Biome getBiome(int lx, int y, int lz) {
                return Ground.biome(world.nether, (x << 4) + lx);
            }
        };
    }
}
