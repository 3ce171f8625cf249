package at.pelnolin.customtrees;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Newly generated chunks that the post-processing pass may still rewrite, and the blocks the pass
 * wrote in them. Used on the main thread only; pack is pure and also used off it.
 */
final class FreshChunks {
    /** Covers the post-process delay (up to 40 ticks) plus a full queue drained at 3 ms per tick. */
    static final long MAX_AGE_TICKS = 6000;
    /** A minute of players nearby makes the chunk theirs. */
    static final long MAX_INHABITED_TICKS = 1200;

    private record Entry(long generatedTick, Set<Long> passBlocks) {
    }

    private final Map<ChunkKey, Entry> chunks = new HashMap<>();

    /** The same injective packing as the Timber scan. */
    static long pack(int x, int y, int z) {
        return TimberScanner.pack(x, y, z);
    }

    /** Starts tracking the chunk afresh; blocks of an earlier generation no longer count. */
    void generated(ChunkKey key, long tick) {
        chunks.put(key, new Entry(tick, new HashSet<>()));
    }

    void forget(ChunkKey key) {
        chunks.remove(key);
    }

    /** Drops chunks past the age limit, so the records stay bounded. */
    void expire(long tick) {
        chunks.values().removeIf(entry -> tick - entry.generatedTick() > MAX_AGE_TICKS);
    }

    boolean isTracked(ChunkKey key) {
        return chunks.containsKey(key);
    }

    boolean isFresh(ChunkKey key, long tick, long inhabitedTicks) {
        Entry entry = chunks.get(key);
        return entry != null && tick - entry.generatedTick() <= MAX_AGE_TICKS
                && inhabitedTicks <= MAX_INHABITED_TICKS;
    }

    /** The pass writes only into tracked chunks, so an untracked one records nothing. */
    void recordPassBlock(ChunkKey key, int x, int y, int z) {
        Entry entry = chunks.get(key);
        if (entry != null) {
            entry.passBlocks().add(pack(x, y, z));
        }
    }

    boolean isPassBlock(ChunkKey key, int x, int y, int z) {
        Entry entry = chunks.get(key);
        return entry != null && entry.passBlocks().contains(pack(x, y, z));
    }
}
