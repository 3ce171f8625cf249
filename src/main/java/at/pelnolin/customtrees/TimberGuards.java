package at.pelnolin.customtrees;

import Vystorm.vystorm_core.region.Region;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Entity;

/**
 * Decision logic for the timber guards: region policy, CoreProtect history of the
 * origin, fall limits and cleanup of the animation displays. World access stays
 * with the caller.
 */
final class TimberGuards {

    private TimberGuards() {}

    /** Scoreboard tag that identifies the animation displays. */
    static final String DISPLAY_TAG = "customtrees_timber";

    /** Provenance class of the looked-up blocks. */
    enum History {
        /** CoreProtect knows the log as player-placed. */
        PLAYER_PLACED,
        /** No player placement on record: taken as naturally generated. */
        NATURAL,
        /** CoreProtect unavailable or lookup failed: do not guess. */
        UNKNOWN
    }

    /**
     * May the captured tree be felled? A player-placed origin without any marked
     * blocks ({@code woodBlocks}) is refused when the CoreProtect check is on; with
     * "only generated trees" the tree needs marked blocks or a natural history.
     */
    static boolean originAccepted(int woodBlocks, History history, boolean playerLogsBlocked,
                                  boolean onlyGeneratedTrees) {
        // Marked wood blocks override a player-placed history.
        if (playerLogsBlocked && history == History.PLAYER_PLACED && woodBlocks == 0) return false;
        if (!onlyGeneratedTrees) return true;
        // An UNKNOWN history without marked blocks is refused here, so a missing CoreProtect
        // blocks unmarked trees in this mode.
        return woodBlocks > 0 || history == History.NATURAL;
    }

    /**
     * Is a CoreProtect row-user a player? Mechanical users are prefixed with
     * {@code #}, and this plugin's own chops are logged as {@code "CustomTrees"};
     * any other non-blank user counts as a player.
     */
    static boolean playerUser(String user) {
        // The name check ignores case.
        return user != null && !user.isBlank()
                && !user.startsWith("#")
                && !user.equalsIgnoreCase("CustomTrees");
    }

    /**
     * Region policy: the highest-priority region setting the <b>timber</b> flag
     * decides. Without any flag, a containing region of one of the
     * {@code protectedKinds} denies.
     */
    static boolean regionDenies(List<Region> containing, List<String> protectedKinds) {
        if (containing.isEmpty()) return false;
        var by_priority = containing.stream()
                .sorted(Comparator.comparingInt(Region::priority).reversed())
                .toList();
        for (Region region : by_priority) {
            Optional<Boolean> flag = region.flag("timber");
            // The first region that sets the flag decides, and lower-priority flags are ignored. A
            // flag of true allows the fall.
            if (flag.isPresent()) return !flag.get();
        }
        // Kinds are consulted only when no containing region sets the flag.
        for (Region region : by_priority) {
            if (protectedKinds.contains(region.kind())) return true;
        }
        return false;
    }

    /**
     * Is this entity one of our animation displays? Scoreboard tags are saved with
     * the entity, so the tag finds strays after a restart or /reload.
     */
    static boolean isTimberDisplay(Entity entity) {
        return entity != null && entity.getScoreboardTags().contains(DISPLAY_TAG);
    }

    /** Removes every tagged display from a set of (chunk) entities; returns removed count. */
    static int cleanup(Iterable<? extends Entity> entities) {
        int removed = 0;
        for (Entity entity : entities) {
            if (isTimberDisplay(entity)) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Gate outcome of {@link Limits#acquire}, naming the limit that denied. */
    enum Slot { GRANTED, PLAYER_FULL, WORLD_FULL, SERVER_FULL }

    /** Bookkeeping of simultaneous falls per world, per player and in total. */
    static final class Limits {

        private final Map<UUID, Integer> worlds = new HashMap<>();
        private final Map<UUID, Integer> players = new HashMap<>();
        private int total;

        /**
         * Admits a single fall when the player, world and server limits have room,
         * reporting which limit denied. {@code perPlayer <= 0} and
         * {@code perWorld <= 0} mean no such limit.
         */
        Slot acquire(UUID world, UUID player, int perWorld, int perPlayer, int server) {
            return acquire(world, player, perWorld, perPlayer, server, 1);
        }
        /** Weighted variant: the entry counts as {@code units} (at least 1). */
        Slot acquire(UUID world, UUID player, int perWorld, int perPlayer, int server, int units) {
            int cost = Math.max(1, units);
            int mine = players.getOrDefault(player, 0);
            int inWorld = worlds.getOrDefault(world, 0);
            // A fall larger than the whole budget is still admitted on an empty
            // budget (`mine`/`inWorld`/`total` > 0 guards) — starving it forever
            // helps nobody, and the slots are released the moment it finishes.
            if (perPlayer > 0 && mine > 0 && mine + cost > perPlayer) return Slot.PLAYER_FULL;
            if (perWorld > 0 && inWorld > 0 && inWorld + cost > perWorld) return Slot.WORLD_FULL;
            // The server limit has no "no limit" value; with server <= 0 only a fall onto an empty
            // total is admitted.
            if (total > 0 && total + cost > server) return Slot.SERVER_FULL;
            // Counters change only after every check passes, so a denial leaves no partial counts
            // behind.
            worlds.merge(world, cost, Integer::sum);
            players.merge(player, cost, Integer::sum);
            total += cost;
            return Slot.GRANTED;
        }

        /** Boolean view of {@link #acquire} for callers that do not need the reason. */
        boolean tryAcquire(UUID world, UUID player, int perWorld, int perPlayer, int server) {
            return acquire(world, player, perWorld, perPlayer, server) == Slot.GRANTED;
        }

        void release(UUID world, UUID player) {
            release(world, player, 1);
        }

        void release(UUID world, UUID player, int units) {
            // Must be given the same units as the matching acquire; the same floor of 1 keeps the
            // two symmetric.
            int cost = Math.max(1, units);
            // Keys at or below the cost are removed, so the maps hold only positive counts, and an
            // over-release cannot go negative.
            worlds.computeIfPresent(world, (k, v) -> v <= cost ? null : v - cost);
            players.computeIfPresent(player, (k, v) -> v <= cost ? null : v - cost);
            total = Math.max(0, total - cost);
        }

        /** Acquires a single slot for a FALL; null for any other mode. */
        Slot admit(TimberOptions.Mode mode, UUID world, UUID player, int perPlayer,
                   TimberOptions options) {
            return admit(mode, world, player, perPlayer, options, 1);
        }

        /** Acquires {@code units} for a FALL under the configured limits; null for any other mode. */
        Slot admit(TimberOptions.Mode mode, UUID world, UUID player, int perPlayer,
                   TimberOptions options, int units) {
            // Callers must handle null for non-FALL modes.
            if (mode != TimberOptions.Mode.FALL) return null;
            return acquire(world, player, options.fallsPerWorld(), perPlayer,
                    options.maxFallingTrees(), units);
        }

        /**
         * Mode-level gate: a FALL acquires a slot under the player fall limit and
         * degrades to DROP when denied; other modes pass through unchanged.
         */
        TimberOptions.Mode admit(TimberOptions.Mode mode, UUID world, UUID player,
                                 TimberOptions options) {
            if (mode != TimberOptions.Mode.FALL) return mode;
            // Any denial, whichever limit caused it, downgrades the fall to DROP.
            return admit(mode, world, player, options.playerFallLimit(), options) == Slot.GRANTED
                    ? TimberOptions.Mode.FALL : TimberOptions.Mode.DROP;
        }

        int active() { return total; }
        int active(UUID player) { return players.getOrDefault(player, 0); }
        /**
         * An immutable snapshot, so later acquires and releases do not show in it.
         */
        Map<UUID, Integer> perPlayer() { return Map.copyOf(players); }
        /** Drops all bookkeeping. */
        void clear() { worlds.clear(); players.clear(); total = 0; }
    }
}
