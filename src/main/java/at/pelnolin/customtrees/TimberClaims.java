/*
 * Keeps a list of claims, each pairing an owner object and a world UUID with a set of packed block
 * positions and its cached x and z extents. claimed and anyClaimed test positions against every
 * claim in turn, and free filters a list down to the unclaimed positions. claim drops the owner's
 * earlier claim before adding the new one, so an owner holds at most one claim. release matches
 * owners by reference.
 */
package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Active feller-owned footprints. */
final class TimberClaims {
    /**
     * A footprint with precomputed extents so the per-block hot-path lookup
     * rejects out-of-range positions by four integer compares before any hash.
     */
    static final class Claim {
        /**
         * Compared by reference in release, not with equals.
         */
        final Object owner;
        final UUID world;
        final Set<Long> positions;
        /**
         * Extents start at the opposite extremes so the first add sets them. An empty claim keeps
         * minX above maxX, so contains rejects every position on the compares alone.
         */
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        private Claim(Object owner, UUID world, Collection<Long> positions) {
            this.owner = owner;
            this.world = world;
            this.positions = new HashSet<>(positions.size() * 2);
            for (long position : positions) {
                add(position);
            }
        }

        private void add(long position) {
            positions.add(position);
            // Positions are packed longs, and x and z are decoded through TimberScanner.
            int x = TimberScanner.x(position);
            int z = TimberScanner.z(position);
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (z < minZ) minZ = z;
            if (z > maxZ) maxZ = z;
        }

        boolean contains(UUID world, long position) {
            if (!this.world.equals(world)) {
                return false;
            }
            int x = TimberScanner.x(position);
            int z = TimberScanner.z(position);
            // The bounding-box test runs before the hash lookup: for a claim spanning x 10 to 14,
            // a position at x 20 is rejected without touching the set.
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ
                    && positions.contains(position);
        }
    }

    private final List<Claim> claims = new ArrayList<>();

    /**
     * Linear in the number of claims; the first claim that holds the position ends the search.
     */
    boolean claimed(UUID world, long position) {
        for (Claim claim : claims) {
            if (claim.contains(world, position)) {
                return true;
            }
        }
        return false;
    }

    boolean anyClaimed(UUID world, Collection<Long> positions) {
        if (claims.isEmpty()) return false;
        for (long position : positions) {
            if (claimed(world, position)) return true;
        }
        return false;
    }

    List<Long> free(UUID world, List<Long> positions) {
        // Returns the caller's own list when there are no claims or nothing is claimed, so the
        // result may be the same instance rather than a copy.
        if (claims.isEmpty()) return positions;
        List<Long> free = new ArrayList<>(positions.size());
        for (long position : positions) {
            if (!claimed(world, position)) free.add(position);
        }
        return free.size() == positions.size() ? positions : free;
    }

    void claim(Object owner, UUID world, Collection<Long> positions) {
        // Replaces the owner's previous footprint instead of adding a second one.
        release(owner);
        claims.add(new Claim(owner, world, positions));
    }

    /** Narrows owner's footprint to the kept positions. */
    void shrink(Object owner, UUID world, Collection<Long> kept) {
        // Re-claims with the kept positions, which rebuilds the set and the extents from scratch.
        claim(owner, world, kept);
    }

    /** Idempotent; removes every claim held by owner. */
    void release(Object owner) {
        claims.removeIf(claim -> claim.owner == owner);
    }

    int size() {
        return claims.size();
    }

    void clear() {
        claims.clear();
    }
}
