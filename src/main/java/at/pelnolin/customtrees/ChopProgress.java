package at.pelnolin.customtrees;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The axe's work so far. Breaking one qualifying log starts
 * the cut and records the part of the tree the stroke covers; each
 * further break in that part counts as another stroke,
 * until enough of the part has been worked through to fell it
 * ({@link TimberScanner.Result#slice}).
 */
final class ChopProgress {
    /**
     * At this many open cuts a new one replaces the oldest one's
     * record.
     */
    static final int MAX_RECORDS = 64;

    /**
     * One open cut: its world, the part of the tree the stroke
     * covers, the logs chopped so far, the strokes required to fell
     * it, and the scanned plan.
     */
    static final class Cut {
        final UUID world;
        final Set<Long> slice;
        /**
         * A set, so breaking the same position again adds no stroke.
         */
        final Set<Long> chopped = new HashSet<>();
        final int required;
        final TimberScanner.Result plan;
        /**
         * Refreshed by every stroke of the cut; expiry is judged from
         * it, not from when the cut opened.
         */
        long expires;

        Cut(UUID world, TimberScanner.Result plan, int required, long expires) {
            this.world = world;
            // Copied so the cut's coverage stays fixed even if the plan's set changes later;
            // Set.copyOf rejects null elements.
            this.slice = Set.copyOf(plan.slice());
            this.plan = plan;
            this.required = required;
            this.expires = expires;
        }

        int chopped() {
            return chopped.size();
        }

        boolean ready() {
            return chopped.size() >= required;
        }
    }

    /**
     * Maps each log position to the open cut that covers it.
     */
    private final Map<Long, Cut> byPosition = new LinkedHashMap<>();
    // open cuts, oldest first
    private final Map<Cut, Boolean> records = new LinkedHashMap<>();

    Cut find(UUID world, long position, long now) {
        expire(now);
        Cut cut = byPosition.get(position);
        // Position keys carry no world, so a cut at that position in another world yields null.
        return (cut != null && cut.world.equals(world)) ? cut : null;
    }

    /**
     * Records a stroke on the cut, refreshes the cut's lifetime and
     * drops the cut once enough strokes have landed.
     *
     * @param cut       the open cut
     * @param position  the broken log
     * @param now       break time
     * @param lifetimeMillis how long the cut waits for the next stroke
     * @return the cut
     */
    Cut chop(Cut cut, long position, long now, long lifetimeMillis) {
        cut.chopped.add(position);
        cut.expires = now + lifetimeMillis;
        if (cut.ready()) {
            // The finished cut is still returned so the caller can fell it.
            forget(cut);
        }
        return cut;
    }

    /**
     * Starts a cut at a broken log, replacing any open cut that
     * covers the same place.
     *
     * @param world  the player's world
     * @param plan   the scanned part
     * @param firstLog first qualifying log, already broken
     * @param percent the part's cut share
     * @param now    break time
     * @param lifetimeMillis how long the cut waits for the next stroke
     * @return the new cut, after recording the first stroke
     */
    Cut start(UUID world, TimberScanner.Result plan, long firstLog, int percent,
            long now, long lifetimeMillis) {
        int required = TimberOptions.requiredCuts(plan.slice().size(), percent);
        Cut cut = new Cut(world, plan, required, now + lifetimeMillis);
        // The map holds one cut per position regardless of world, so any open cut sharing a
        // position is dropped whole.
        for (long p : cut.slice) {
            Cut old = byPosition.get(p);
            if (old != null) {
                forget(old);
            }
        }
        // Evicts in start order. Strokes do not move a cut later, so the cut started earliest goes
        // first.
        while (records.size() >= MAX_RECORDS) {
            forget(records.keySet().iterator().next());
        }
        records.put(cut, Boolean.TRUE);
        for (long p : cut.slice) {
            byPosition.put(p, cut);
        }
        // The first log counts as the first stroke; if one stroke suffices, the cut is forgotten
        // at once.
        return chop(cut, firstLog, now, lifetimeMillis);
    }

    /**
     * Drops a cut.
     */
    void forget(Cut cut) {
        // A cut already expired or evicted is ignored.
        if (records.remove(cut) == null) {
            return;
        }
        for (long p : cut.slice) {
            // Removes only mappings that still point at this cut, so a newer cut on the same
            // position stays.
            byPosition.remove(p, cut);
        }
    }

    /**
     * Drops cuts without a stroke since their lifetime ran out
     * (inclusive expiry).
     */
    void expire(long now) {
        Iterator<Cut> it = records.keySet().iterator();
        while (it.hasNext()) {
            Cut cut = it.next();
            // A cut whose expiry equals now stays open.
            if (cut.expires >= now) {
                continue;
            }
            // Removing through the iterator keeps the loop over records valid.
            it.remove();
            for (long p : cut.slice) {
                byPosition.remove(p, cut);
            }
        }
    }

    int size() {
        return records.size();
    }

    void clear() {
        records.clear();
        byPosition.clear();
    }
}
