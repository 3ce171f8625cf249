/*
 * Records glowstone positions from tree generation in each chunk's persistent data, then uses that
 * record to stop the blocks from dropping items or being moved. track groups positions by chunk
 * and merges them into one int array under a single key. isTracked, trackedPositions and untrack
 * read or change that array. Listeners registered by handleBlockEvents and handleWorldEvents
 * consult it: breaking suppresses drops, explosions and entity changes turn the block to air
 * without drops, and pistons moving it are cancelled. Breaking, or placing a block at a tracked
 * spot, removes the entry.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Tracks generated tree glowstone per chunk so it drops nothing and cannot be moved. */
final class GlowstoneGuard {

    /**
     * Added to y before packing so heights below zero stay non-negative, e.g. y = -64 is stored as
     * 1984.
     */
    private static final int Y_OFFSET = 2048;

    /** Positions stored per chunk as packed local x/z and offset y. */
    private final NamespacedKey key = new NamespacedKey("customtrees", "tree_glowstone");

    void track(World world, Collection<StructurePos> positions) {
        var byChunk = new HashMap<Long, List<Integer>>();
        for (var p : positions) {
            // Chunk x goes in the high 32 bits and chunk z in the low 32 bits; masking z keeps a
            // negative value from filling the high bits. Block (-1, 17) lands in chunk (-1, 1).
            long chunkKey = (long) (p.x() >> 4) << 32 | (p.z() >> 4) & 0xFFFFFFFFL;
            byChunk.computeIfAbsent(chunkKey, k -> new ArrayList<>())
                    .add(pack(p.x(), p.y(), p.z()));
        }
        for (var entry : byChunk.entrySet()) {
            int chunkX = (int) (entry.getKey() >> 32);
            // Truncating to int recovers the low 32 bits, negative chunk z included.
            int chunkZ = (int) (long) entry.getKey();
            // Positions in unloaded chunks are dropped here and never recorded.
            if (!world.isChunkLoaded(chunkX, chunkZ)) continue;
            var data = world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer();
            // Merge, don't overwrite: a chunk can be fed repeatedly.
            data.set(key, PersistentDataType.INTEGER_ARRAY, add(
                    data.getOrDefault(key, PersistentDataType.INTEGER_ARRAY, new int[0]), entry.getValue()));
        }
    }

    /**
     * Compares only the packed position against the block's own chunk data and does not look at
     * the block type, so isTreeGlowstone adds the material check.
     */
    boolean isTracked(Block block) {
        var positions = block.getChunk().getPersistentDataContainer()
                .get(key, PersistentDataType.INTEGER_ARRAY);
        return positions != null && contains(positions, pack(block.getX(), block.getY(), block.getZ()));
    }

    /**
     * Tracked positions in a chunk as packed local x/z and offset-y ints (see {@link #pack}).
     */
    Set<Integer> trackedPositions(Chunk chunk) {
        var positions = chunk.getPersistentDataContainer().get(key, PersistentDataType.INTEGER_ARRAY);
        if (positions == null || positions.length == 0) return Set.of();
        var set = new HashSet<Integer>();
        for (int packed : positions) set.add(packed);
        return set;
    }

    /**
     * Writes back only when an entry was actually removed, and deletes the key once nothing is
     * left rather than storing an empty array.
     */
    private void untrack(Block block) {
        var data = block.getChunk().getPersistentDataContainer();
        var positions = data.get(key, PersistentDataType.INTEGER_ARRAY);
        if (positions == null) return;

        var packed = pack(block.getX(), block.getY(), block.getZ());
        var remaining = remove(positions, position -> position == packed);
        if (remaining.length == 0) {
            data.remove(key);
        } else if (remaining.length != positions.length) {
            data.set(key, PersistentDataType.INTEGER_ARRAY, remaining);
        }
    }

    private boolean isTreeGlowstone(Block block) {
        return block.getType() == Material.GLOWSTONE && isTracked(block);
    }

    /** Registers the block listeners, each in its {@link EventStage}. */
    void handleBlockEvents(Plugin owner, EventStages stages) {
        // onBreak needs the entry to still exist when it checks the block, so it has to see the
        // event before onBroken removes it.
        stages.handle(owner, BlockBreakEvent.class, EventStage.ADJUST, this::onBreak);
        stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::onBroken);
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, this::onPlace);
    }

    /** ADJUST: natural glowstone drops when broken; ours must not. */
    public void onBreak(BlockBreakEvent event) {
        if (isTreeGlowstone(event.getBlock())) event.setDropItems(false);
    }

    /** OBSERVE: once broken, the block is no longer ours to protect. */
    public void onBroken(BlockBreakEvent event) {
        if (isTracked(event.getBlock())) untrack(event.getBlock());
    }

    /** OBSERVE: a block placed at a tracked position is no longer tree glowstone. */
    public void onPlace(BlockPlaceEvent event) {
        if (isTracked(event.getBlock())) untrack(event.getBlock());
    }

    void handleWorldEvents(Plugin owner, EventStages stages) {
        stages.handle(owner, BlockExplodeEvent.class, EventStage.FINISH, this::onBlockExplode);
        stages.handle(owner, EntityExplodeEvent.class, EventStage.FINISH, this::onEntityExplode);
        stages.handle(owner, BlockPistonExtendEvent.class, EventStage.ADJUST, this::onPistonExtend);
        stages.handle(owner, BlockPistonRetractEvent.class, EventStage.ADJUST, this::onPistonRetract);
        stages.handle(owner, EntityChangeBlockEvent.class, EventStage.FINISH, this::onEntityChangeBlock);
    }

    /** No drops, matching BlockBreakEvent. */
    public void onBlockExplode(BlockExplodeEvent event) {
        removeWithoutDrops(event.blockList());
    }

    public void onEntityExplode(EntityExplodeEvent event) {
        removeWithoutDrops(event.blockList());
    }

    private void removeWithoutDrops(List<Block> blocks) {
        // Taking a block out of the explosion's list keeps the explosion from breaking it and
        // dropping items. It is cleared to air here instead, with physics updates off.
        blocks.removeIf(block -> {
            if (!isTreeGlowstone(block)) return false;
            untrack(block);
            block.setType(Material.AIR, false);
            return true;
        });
    }

    public void onPistonExtend(BlockPistonExtendEvent event) {
        // One tracked glowstone block among the moved blocks is enough to cancel the whole piston
        // move.
        if (event.getBlocks().stream().anyMatch(this::isTreeGlowstone)) event.setCancelled(true);
    }

    /** Sticky pistons pulling tree glowstone are cancelled too. */
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(this::isTreeGlowstone)) event.setCancelled(true);
    }

    /** An entity change that would replace tree glowstone removes it without drops instead. */
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        var block = event.getBlock();
        // A change that leaves glowstone in place is ignored. Any other change to tracked
        // glowstone is cancelled, and the block becomes air without drops.
        if (event.getTo() == Material.GLOWSTONE || !isTreeGlowstone(block)) return;
        event.setCancelled(true);
        untrack(block);
        block.setType(Material.AIR, false);
    }

    static int pack(int x, int y, int z) {
        // Bits 0–3 hold local x, bits 4–7 hold local z, and bits 8 and up hold the offset y. For x
        // = -3, y = 70, z = 20: 13 | 4<<4 | 2118<<8 = 542285. Blocks in different chunks with the
        // same local coordinates pack to the same value, so each array only has meaning for its
        // own chunk.
        return (x & 15) | (z & 15) << 4 | (y + Y_OFFSET) << 8;
    }

    static boolean contains(int[] positions, int packed) {
        for (int position : positions) if (position == packed) return true;
        return false;
    }

    static int[] add(int[] current, Collection<Integer> newPositions) {
        var merged = new LinkedHashSet<Integer>();
        for (int position : current) merged.add(position);
        merged.addAll(newPositions);
        // The LinkedHashSet drops repeated positions and keeps the stored ones first, followed by
        // any new ones.
        return merged.stream().mapToInt(Integer::intValue).toArray();
    }

    static int[] remove(int[] current, IntPredicate drop) {
        // Returns a new array, so callers can compare lengths to see whether anything was removed.
        return Arrays.stream(current).filter(position -> !drop.test(position)).toArray();
    }
}
