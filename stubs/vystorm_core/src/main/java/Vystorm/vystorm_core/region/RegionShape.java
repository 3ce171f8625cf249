// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the space a region covers.
package Vystorm.vystorm_core.region;

import java.util.Set;
import java.util.UUID;

/** Bounds are inclusive block coordinates; a shape need not fill its bounds. */
public sealed interface RegionShape {
    UUID world();

    int minX();

    int maxX();

    int minY();

    int maxY();

    int minZ();

    int maxZ();

    boolean containsColumn(int x, int z);

    default boolean contains(UUID world, int x, int y, int z) {
        return world().equals(world) && y >= minY() && y <= maxY() && containsColumn(x, z);
    }

    /** Whether any column of the shape lies in the rectangle (inclusive). */
    boolean intersects(int minX, int minZ, int maxX, int maxZ);

    /** Whole chunks, keyed {@code ((long) cx << 32) | (cz & 0xFFFFFFFFL)}, between two heights. */
    record Chunks(UUID world, Set<Long> chunkKeys, int minY, int maxY) implements RegionShape {
        public Chunks {
            chunkKeys = Set.copyOf(chunkKeys);
        }

        public int minX() { return chunkKeys.stream().mapToInt(k -> (int) (k >> 32) << 4).min().orElse(0); }

        public int maxX() { return chunkKeys.stream().mapToInt(k -> ((int) (k >> 32) << 4) + 15).max().orElse(-1); }

        public int minZ() { return chunkKeys.stream().mapToInt(k -> k.intValue() << 4).min().orElse(0); }

        public int maxZ() { return chunkKeys.stream().mapToInt(k -> (k.intValue() << 4) + 15).max().orElse(-1); }

        public boolean containsColumn(int x, int z) {
            return chunkKeys.contains(((long) (x >> 4) << 32) | ((z >> 4) & 0xFFFFFFFFL));
        }

        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            for (long key : chunkKeys) {
                int x = (int) (key >> 32) << 4, z = (int) key << 4;
                if (x <= maxX && x + 15 >= minX && z <= maxZ && z + 15 >= minZ) return true;
            }
            return false;
        }
    }

    /** A box, as admins add them on the console. */
    record Cuboid(UUID world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements RegionShape {
        public boolean containsColumn(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            return this.minX <= maxX && this.maxX >= minX && this.minZ <= maxZ && this.maxZ >= minZ;
        }
    }
}
