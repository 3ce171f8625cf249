/*
 * Collects a tree's blocks as a map of planned changes, each holding a material and optional block
 * data, and answers reads from that plan before falling back to cached world materials. Every
 * plain write passes through isWritable, which judges only the original block. So a later write
 * may replace an earlier planned one, but never a block outside the allowed originals. extrasView
 * and extrasWriter let TreeExtras read and edit the same plan, and planGround skips isWritable to
 * turn soil into podzol or coarse dirt. Original materials and chunk-loaded answers are not
 * refreshed after their first lookup, and changes returns the plan in insertion order.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Leaves;

/**
 * Records generated blocks as planned changes instead of writing them. A block
 * is only planned where the original is replaceable terrain, a sapling of the
 * formation, or non-persistent leaves, and only inside loaded chunks.
 */
final class BufferedTreeAccess implements StructureAccess {
    interface BlockSource {
        Material type(int x, int y, int z);
        boolean persistentLeaves(int x, int y, int z);
        boolean loaded(int cx, int cz);
        int minHeight();
        int maxHeight();
        int light(int x, int y, int z);

        /**
         * Each method reads the world directly; the caching happens in the outer class, not here.
         */
        static BlockSource of(World world) {
            return new BlockSource() {
                public Material type(int x, int y, int z) {
                    return world.getBlockAt(x, y, z).getType();
                }
                public boolean persistentLeaves(int x, int y, int z) {
                    return world.getBlockAt(x, y, z).getBlockData()
                            instanceof Leaves leaves && leaves.isPersistent();
                }
                public boolean loaded(int cx, int cz) {
                    return world.isChunkLoaded(cx, cz);
                }
                public int minHeight() {
                    return world.getMinHeight();
                }
                public int maxHeight() {
                    return world.getMaxHeight();
                }
                public int light(int x, int y, int z) {
                    return world.getBlockAt(x, y, z).getLightLevel();
                }
            };
        }
    }

    record Planned(Material material, BlockData data) {
    }

    /**
     * Air variants and small plants that a tree may replace outright.
     */
    private static final Set<Material> FREE = EnumSet.of(
            Material.AIR, Material.CAVE_AIR, Material.VOID_AIR,
            Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN,
            Material.LARGE_FERN, Material.VINE);

    private final BlockSource source;
    /**
     * Saplings at these positions belong to this tree and may be overwritten; copyOf detaches the
     * set from the caller.
     */
    private final Set<StructurePos> formation;
    private final Map<StructurePos, Planned> planned = new LinkedHashMap<>();
    private final Map<StructurePos, Material> originals = new HashMap<>();
    /**
     * Keyed by both chunk coordinates packed into one long, as built in contains.
     */
    private final Map<Long, Boolean> loadedChunks = new HashMap<>();

    BufferedTreeAccess(BlockSource source, Set<StructurePos> formation) {
        this.source = source;
        this.formation = Set.copyOf(formation);
    }

    @Override
    public Material getType(int x, int y, int z) {
        // Out-of-range or unloaded positions read as BARRIER rather than air, and isWritable
        // refuses them as well.
        if (!contains(x, y, z)) {
            return Material.BARRIER;
        }
        Planned change = planned.get(new StructurePos(x, y, z));
        return change != null ? change.material() : original(x, y, z);
    }

    @Override
    public void setType(int x, int y, int z, Material material) {
        // Planned without block data; extrasView counts such a change as upright.
        plan(x, y, z, new Planned(material, null));
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        plan(x, y, z, new Planned(data.getMaterial(), data));
    }

    @Override
    public boolean contains(int x, int y, int z) {
        // maxHeight is exclusive: with heights -64 to 320, y=319 is inside and y=320 is outside.
        if (y < source.minHeight() || y >= source.maxHeight()) {
            return false;
        }
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // Masking chunkZ keeps a negative z from sign-extending over the x half; unmasked,
        // chunkZ=-1 would set all 64 bits and collide with chunkX=-1.
        long key = ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
        // Each chunk is asked at most once per instance, so later loads or unloads go unseen.
        return loadedChunks.computeIfAbsent(key, ignored -> source.loaded(chunkX, chunkZ));
    }

    public int getLightLevel(int x, int y, int z) {
        // Light is read live each time, and out-of-range or unloaded positions give 0.
        return contains(x, y, z) ? source.light(x, y, z) : 0;
    }

    /** Decides on the original block only, ignoring changes already planned. */
    boolean isWritable(int x, int y, int z) {
        if (!contains(x, y, z)) {
            return false;
        }
        Material original = original(x, y, z);
        if (FREE.contains(original)) {
            return true;
        }
        // A sapling is replaceable only if it belongs to this formation, so neighbouring saplings
        // survive.
        if (TreeSpecies.fromSapling(original) != null) {
            return formation.contains(new StructurePos(x, y, z));
        }
        // Only non-persistent leaves may be replaced; persistent leaves, logs and all other blocks
        // are refused.
        return TreeSpecies.isLeaves(original) && !source.persistentLeaves(x, y, z);
    }

    Map<StructurePos, Planned> changes() {
        return Collections.unmodifiableMap(planned);
    }

    /** The planned tree for TreeExtras: own = planned here; data-less changes count as upright. */
    TreeExtras.View extrasView() {
        return new TreeExtras.View() {
            public Material type(int x, int y, int z) {
                return getType(x, y, z);
            }
            public boolean own(int x, int y, int z) {
                // Ownership means a change is planned in this buffer, whatever its material; a
                // cleared position stops counting.
                return planned.containsKey(new StructurePos(x, y, z));
            }
            public boolean upright(int x, int y, int z) {
                Planned p = planned.get(new StructurePos(x, y, z));
                // Null or non-orientable data counts as upright, orientable data only on axis Y,
                // and an unplanned position is never upright.
                return p != null && (!(p.data() instanceof Orientable o) || o.getAxis() == Axis.Y);
            }
        };
    }

    /** Extras become planned changes; clear drops a planned change. */
    TreeExtras.Writer extrasWriter() {
        return new TreeExtras.Writer() {
            public void put(StructurePos pos, BlockData data) {
                setBlockData(pos.x(), pos.y(), pos.z(), data);
            }
            public void clear(StructurePos pos) {
                // Removes the plan entirely, so getType shows the original again rather than any
                // earlier planned block.
                planned.remove(pos);
            }
        };
    }

    void planGround(int x, int y, int z, Material material) {
        // The soil test uses the current planned-or-original type, and any material other than
        // podzol or coarse dirt is silently ignored.
        if (contains(x, y, z) && SpruceGround.isSoil(getType(x, y, z))
                && (material == Material.PODZOL || material == Material.COARSE_DIRT)) {
            planned.put(new StructurePos(x, y, z), new Planned(material, null));
        }
    }

    Material original(StructurePos position) {
        return original(position.x(), position.y(), position.z());
    }

    private Material original(int x, int y, int z) {
        // The cache holds first reads only and ignores planned changes, which is exactly what
        // isWritable needs.
        return originals.computeIfAbsent(new StructurePos(x, y, z),
                ignored -> source.type(x, y, z));
    }

    private void plan(int x, int y, int z, Planned change) {
        if (isWritable(x, y, z)) {
            // A refused write is dropped silently; the caller only sees the outcome through
            // changes or getType.
            planned.put(new StructurePos(x, y, z), change);
        }
    }
}
