/*
 * Throttles each player's use of the glowstone and coal catalysts with a cooldown and a daily
 * limit per UTC day, both read from TreeSettings. Committed uses live in the player's persistent
 * data under three keys per catalyst; uses still in progress are in-memory reservations that count
 * as if committed. The flow is reserve, then canContinue to recheck against current settings, then
 * commit, or release to abandon. denial explains a refusal in seconds. In reserve, a cooldown or
 * limit of 0 switches that check off.
 */
package at.pelnolin.customtrees;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class CatalystUseLimiter {
    private final Clock clock;

    enum Catalyst {
        GLOWSTONE("glowstone"),
        COAL("coal");

        private final String key;
        Catalyst(String key) { this.key = key; }
        int cooldown(TreeSettings settings) {
            return this == GLOWSTONE ? settings.glowstoneGrowthCooldownSeconds() : settings.coalGrowthCooldownSeconds();
        }
        int dailyLimit(TreeSettings settings) {
            return this == GLOWSTONE ? settings.glowstoneGrowthDailyLimit() : settings.coalGrowthDailyLimit();
        }
    }

    /**
     * The sequence is unique and increasing within this limiter. utcDay is the effective day at
     * reserve time, so a reservation left pending across midnight stops counting toward the new
     * day.
     */
    record Reservation(UUID player, Catalyst catalyst, long sequence, long utcDay) {}

    private record Key(UUID player, Catalyst catalyst) {}

    /**
     * One catalyst's stored values after read has normalised them.
     */
    private record State(long utcDay, int dailyCount, long nextAllowedMillis) {}

    private final Map<Key, List<Reservation>> pending = new HashMap<>();
    /**
     * Index 0 holds the stored day, 1 the daily count and 2 the next allowed time in epoch
     * milliseconds.
     */
    private final Map<Catalyst, NamespacedKey[]> keys = new EnumMap<>(Catalyst.class);
    /**
     * Pre-incremented in reserve, so the first sequence handed out is 1.
     */
    private long nextSequence;

    CatalystUseLimiter() {
        this(Clock.systemUTC());
    }

    CatalystUseLimiter(Clock clock) {
        this.clock = Objects.requireNonNull(clock);
        for (Catalyst catalyst : Catalyst.values()) {
            keys.put(catalyst, new NamespacedKey[] {
                    new NamespacedKey("customtrees", catalyst.key + "_day"),
                    new NamespacedKey("customtrees", catalyst.key + "_count"),
                    new NamespacedKey("customtrees", catalyst.key + "_next")});
        }
    }

    Optional<Reservation> reserve(Player player, Catalyst catalyst, TreeSettings settings) {
        long now = clock.millis();
        long day = utcDay(now);
        Key key = new Key(player.getUniqueId(), catalyst);
        State state = read(player.getPersistentDataContainer(), catalyst, day);
        List<Reservation> reservations = pending.computeIfAbsent(key, ignored -> new ArrayList<>());
        int cooldown = catalyst.cooldown(settings);
        int dailyLimit = catalyst.dailyLimit(settings);
        // Only reservations from the effective day count toward the daily limit.
        int reservationsToday = (int) reservations.stream().filter(item -> item.utcDay() == state.utcDay()).count();
        if (cooldown > 0) {
            long projectedNext = state.nextAllowedMillis();
            for (Reservation ignored : reservations) {
                // Each pending reservation pushes the end one cooldown past the later of the
                // previous end and now. Example: stored next 0, now 10000 ms, cooldown 5 s, two
                // pending gives 15000 and then 20000, so the call is refused. With none pending,
                // only the stored time blocks.
                projectedNext = Math.max(projectedNext, now) + cooldown * 1000L;
            }
            if (now < projectedNext) {
                // Removes the list that computeIfAbsent may have just created, so refused calls
                // leave no empty entry.
                cleanup(key, reservations);
                return Optional.empty();
            }
        }
        // Example: limit 3, one committed and two pending today gives 3 >= 3, so the call is
        // refused.
        if (dailyLimit > 0 && state.dailyCount() + reservationsToday >= dailyLimit) {
            cleanup(key, reservations);
            return Optional.empty();
        }
        Reservation reservation = new Reservation(key.player(), catalyst, ++nextSequence, state.utcDay());
        reservations.add(reservation);
        return Optional.of(reservation);
    }

    /** Pending batches count against the same pools as committed ones, so the reset is the later one. */
    record Denial(boolean daily, long seconds) {}

    /**
     * The wait is the remaining stored cooldown plus one cooldown per pending reservation. The
     * denial names the daily reset only when the pool is full and the reset comes no sooner than
     * the cooldown ends.
     */
    Denial denial(Player player, Catalyst catalyst, TreeSettings settings) {
        long now = clock.millis();
        State state = read(player.getPersistentDataContainer(), catalyst, utcDay(now));
        List<Reservation> active = pending.getOrDefault(new Key(player.getUniqueId(), catalyst), List.of());
        int cooldown = catalyst.cooldown(settings);
        long wait = cooldown == 0 ? 0
                : Math.max(0L, state.nextAllowedMillis() - now) + (long) active.size() * cooldown * 1000L;
        // Milliseconds until the end of the effective day; a stored day later than today makes
        // this longer than one day.
        long untilReset = (state.utcDay() + 1L) * 86_400_000L - now;
        if (untilReset >= wait && catalyst.dailyLimit(settings) > 0
                && state.dailyCount() + active.stream().filter(r -> r.utcDay() == state.utcDay()).count()
                >= catalyst.dailyLimit(settings))
            return new Denial(true, (untilReset + 999) / 1000);
        // Rounds up to whole seconds, so 1500 ms gives 2, and never reports less than 1.
        return new Denial(false, Math.max(1, (wait + 999) / 1000));
    }

    /**
     * Returns false for another player's reservation, or for one that is no longer pending after
     * commit, release or clearPending. Only the stored cooldown is checked here, because the
     * pending ones include this reservation.
     */
    boolean canContinue(Player player, Reservation reservation, TreeSettings current) {
        if (!reservation.player().equals(player.getUniqueId())) return false;
        Key reservationKey = new Key(reservation.player(), reservation.catalyst());
        if (!pending.getOrDefault(reservationKey, List.of()).contains(reservation))
            return false;
        long now = clock.millis();
        State state = read(player.getPersistentDataContainer(), reservation.catalyst(), utcDay(now));
        int cooldown = reservation.catalyst().cooldown(current);
        if (cooldown > 0 && now < state.nextAllowedMillis()) return false;
        int dailyLimit = reservation.catalyst().dailyLimit(current);
        if (dailyLimit == 0) return true;
        List<Reservation> reservations = pending.getOrDefault(reservationKey, List.of());
        // Counts this reservation and every older pending one of the effective day. Example: limit
        // 3, two committed, this one alone pending gives 3 <= 3, so it may continue.
        long earlierToday = reservations.stream().filter(item -> item.sequence() == reservation.sequence()
                || (item.sequence() < reservation.sequence() && item.utcDay() == state.utcDay())).count();
        return state.dailyCount() + earlierToday <= dailyLimit;
    }

    /**
     * Releases first, so the reservation stops counting even when nothing is stored. Nothing is
     * written when both checks are off or the player has no data container. The count saturates at
     * Integer.MAX_VALUE.
     */
    void commit(Player player, Reservation reservation, TreeSettings current) {
        release(reservation);
        if (reservation.catalyst().cooldown(current) == 0 && reservation.catalyst().dailyLimit(current) == 0) return;
        long now = clock.millis();
        PersistentDataContainer data = player.getPersistentDataContainer();
        if (data == null) return;
        State old = read(data, reservation.catalyst(), utcDay(now));
        long day = old.utcDay();
        int count = old.dailyCount() == Integer.MAX_VALUE ? Integer.MAX_VALUE : old.dailyCount() + 1;
        NamespacedKey[] tags = keys.get(reservation.catalyst());
        data.set(tags[0], PersistentDataType.LONG, day);
        data.set(tags[1], PersistentDataType.INTEGER, count);
        long cooldownMillis = reservation.catalyst().cooldown(current) * 1000L;
        if (cooldownMillis > 0) {
            // Stacks on an unexpired cooldown. Example: stored next 20000, now 10000, cooldown 5 s
            // gives 25000.
            long from = Math.max(now, old.nextAllowedMillis());
            data.set(tags[2], PersistentDataType.LONG, saturatingAdd(from, cooldownMillis));
        }
    }

    void release(Reservation reservation) {
        Key key = new Key(reservation.player(), reservation.catalyst());
        List<Reservation> reservations = pending.get(key);
        if (reservations == null) return;
        reservations.removeIf(item -> item.sequence() == reservation.sequence());
        cleanup(key, reservations);
    }

    /**
     * After this, canContinue is false for every earlier reservation.
     */
    void clearPending() {
        pending.clear();
    }

    /**
     * A missing day reads as Long.MIN_VALUE, so today wins and the count is 0. An older stored day
     * resets the count to 0, and a later one is kept with its count. Negative stored values clamp
     * to 0.
     */
    private State read(PersistentDataContainer data, Catalyst catalyst, long today) {
        if (data == null) return new State(today, 0, 0);
        NamespacedKey[] tags = keys.get(catalyst);
        long storedDay = data.getOrDefault(tags[0], PersistentDataType.LONG, Long.MIN_VALUE);
        int storedCount = data.getOrDefault(tags[1], PersistentDataType.INTEGER, 0);
        long storedNext = data.getOrDefault(tags[2], PersistentDataType.LONG, 0L);
        long effectiveDay = Math.max(today, storedDay);
        return new State(effectiveDay, effectiveDay == storedDay ? Math.max(0, storedCount) : 0,
                Math.max(0L, storedNext));
    }

    /**
     * The UTC epoch day number, for example 86_400_000 ms gives day 1.
     */
    private static long utcDay(long epochMillis) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC).toEpochDay();
    }

    /**
     * Overflow yields Long.MAX_VALUE, which blocks use indefinitely instead of wrapping into the
     * past.
     */
    private static long saturatingAdd(long left, long right) {
        try { return Math.addExact(left, right); } catch (ArithmeticException overflow) { return Long.MAX_VALUE; }
    }

    private void cleanup(Key key, List<Reservation> reservations) {
        if (reservations.isEmpty()) pending.remove(key);
    }
}
