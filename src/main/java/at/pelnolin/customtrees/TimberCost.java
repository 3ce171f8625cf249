package at.pelnolin.customtrees;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Per-fall cost record: how long scanning, chop ticks and their phases, animation
 * ticks, landing and drops each took for ONE tree, plus packet counts. The stats
 * view reads the last fells from a small ring buffer together with the peak tick.
 */
final class TimberCost {

    /** Number of recent fells kept. */
    private static final int KEEP = 8;

    /** One measured fall. Durations in nanoseconds except blocks/display/viewer/tick counts. */
    static final class Fell {
        String mode = "fall"; // actual effective mode
        int blocks; // wood blocks chopped
        int displays; // BlockDisplays spawned
        int chopTicks; // ticks spent chopping
        int animTicks; // ticks the fall animation ran
        int keyframes; // keyframes of the animation
        long chopNanos;
        long chopPeakNanos; // worst single chop tick
        /** Sub-phases of the chop: checks, plan, and spawn+remove. */
        final long[] phaseNanos = new long[3]; // 0 check, 1 plan, 2 spawn+remove
        /** Landing split: 0 = regrowth, 1 = drops. */
        final long[] landParts = new long[2];
        long scanNanos;
        long scanPeakNanos; // slowest single scan step
        int scanTicks; // ticks the scan spread over
        /** Time the planning worker spent off the main thread. */
        long workerNanos;
        /** The part of phaseNanos[2] spent on drops. */
        long dropNanos;
        long animNanos;
        long animPeakNanos;
        long landingNanos; // regrowth + drops; kept out of animNanos
        long viewers; // viewers of the displays
        long spawnUpdates; // updates sent on spawn
        long animUpdates; // updates sent while animating
        long animPeakUpdates;
        long removeUpdates; // updates sent on removal
        /**
         * Overwrites rather than adds, unlike chop and anim, so the scan is reported once per
         * fell.
         */
        void scan(long nanos, long peak, int ticks) { scanNanos = nanos; scanPeakNanos = peak; scanTicks = ticks; }
        void chop(int phase, long nanos) {
            chopTicks++; chopNanos += nanos; chopPeakNanos = Math.max(chopPeakNanos, nanos);
            // An out-of-range phase still counts toward the chop ticks, total and peak but toward
            // no bucket, so the phase sums can be less than chopNanos.
            if (phase >= 0 && phase < phaseNanos.length) phaseNanos[phase] += nanos;
        }
        void anim(long nanos, int updates) {
            animTicks++; animNanos += nanos; animPeakNanos = Math.max(animPeakNanos, nanos);
            animUpdates += updates; animPeakUpdates = Math.max(animPeakUpdates, updates);
        }
        /**
         * The zero-tick guard avoids a NaN; for example, 6,000,000 ns over 4 ticks gives 1.5 ms.
         */
        double avgAnimMs() { return animTicks == 0 ? 0 : (animNanos / 1e6) / animTicks; }
        double updatesPerTick() { return animTicks == 0 ? 0 : (double) animUpdates / animTicks; }
        /** One chat/console line for the stats. */
        String line() {
            // Locale.ROOT keeps the decimal separator a dot whatever the server locale.
            return String.format(Locale.ROOT,
                    "%s blocks=%d displays=%d viewers=%d scan=%.2fms/%d ticks (peak %.2f) plan-worker=%.2fms "
                            + "chop=%.2fms/%d ticks (peak %.2f; checks %.2f, plan %.2f, spawn+remove %.2f of which drops %.2f) "
                            + "anim=%d ticks avg %.3fms peak %.3fms keyframes=%d updates=%d (%.1f/tick, peak %d) "
                            + "spawn=%d remove=%d landing=%.2fms (regrowth %.2f, drops %.2f)",
                    mode, blocks, displays, viewers,
                    scanNanos / 1e6, scanTicks, scanPeakNanos / 1e6, workerNanos / 1e6,
                    chopNanos / 1e6, chopTicks, chopPeakNanos / 1e6,
                    phaseNanos[0] / 1e6, phaseNanos[1] / 1e6, phaseNanos[2] / 1e6, dropNanos / 1e6,
                    animTicks, avgAnimMs(), animPeakNanos / 1e6, keyframes, animUpdates, updatesPerTick(),
                    animPeakUpdates, spawnUpdates, removeUpdates, landingNanos / 1e6,
                    landParts[0] / 1e6, landParts[1] / 1e6);
        }
    }

    private final ArrayDeque<Fell> last = new ArrayDeque<>();
    /** Peak duration of a single tick pass, since the last clear. */
    private long peakTickNanos;

    void finished(Fell fell) {
        // Ring buffer: at KEEP entries the oldest is dropped first, so at most 8 fells are held,
        // newest last.
        if (last.size() >= KEEP) last.removeFirst();
        last.addLast(fell);
    }

    /**
     * Only ever raised; it falls back to zero only through clear().
     */
    void tick(long nanos) { peakTickNanos = Math.max(peakTickNanos, nanos); }

    double peakTickMs() { return peakTickNanos / 1e6; }

    /** The buffered fells (oldest first) as chat lines. */
    List<String> lines() {
        List<String> out = new ArrayList<>(last.size());
        for (Fell fell : last) out.add(fell.line());
        return out;
    }

    /** The most recent fell, or null. */
    Fell newest() { return last.peekLast(); }

    /**
     * Resets both the fell buffer and the tick peak together.
     */
    void clear() { last.clear(); peakTickNanos = 0; }
}
