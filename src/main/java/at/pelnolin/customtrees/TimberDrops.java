package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

/**
 * Pure helpers for timber drop-merging and tool-durability damage, kept free of
 * Bukkit types.
 *
 * <p><b>Merging</b>: equal drops are summed and re-split into full stacks.</p>
 *
 * <p><b>Durability</b>: the damage of a chop is divided by {@code unbreaking + 1}
 * and rounded up.</p>
 */
final class TimberDrops {

    private TimberDrops() {}

    /**
     * Tool damage for {@code logs} with {@code damagePerLog} damage per log, rounded
     * up once at the end (a tiny epsilon absorbs floating-point noise) and capped at
     * {@link Integer#MAX_VALUE}.
     */
    static int damage(int logs, double damagePerLog) {
        if (logs <= 0 || damagePerLog <= 0.0) return 0;
        // Example: 5 logs at 0.5 give 2.5, which rounds up to 3. The epsilon keeps a product meant
        // to be a whole number, but computed a hair above it, from rounding up one extra.
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(logs * damagePerLog - 1e-9));
    }

    /**
     * Expected damage after Unbreaking: {@code swings / (unbreaking + 1)}, rounded up
     * so a non-zero damage never becomes free.
     */
    static int expectedDamage(int swings, int unbreaking) {
        if (swings <= 0) return 0;
        // Example: 5 swings with Unbreaking 2 give 5/3 = 1.67, which rounds up to 2. A negative
        // level counts as 0.
        return (int) Math.ceil((double) swings / (Math.max(0, unbreaking) + 1) - 1e-9);
    }

    /**
     * Would a tool with {@code maxDurability} and {@code currentDamage} still have
     * durability left after the {@link #expectedDamage}? Unbreakable or undamageable
     * tools ({@code maxDurability <= 0}) always pass.
     */
    static boolean toolSurvives(int maxDurability, int currentDamage,
                                int swings, int unbreaking, boolean unbreakable) {
        if (unbreakable || maxDurability <= 0) return true;
        int remaining = maxDurability - currentDamage;
        // Strict comparison: a tool whose remaining durability equals the expected damage fails,
        // since it would reach zero.
        return remaining > expectedDamage(swings, unbreaking);
    }

    /** Copies a sample with a new amount. */
    interface WithAmount<T> { T copy(T sample, int amount); }

    /**
     * Merges similar drops by summation, then splits each pile into stacks of at most
     * {@code maxStack(sample)}. Kinds keep their first-occurrence order; drops with
     * an amount of zero or less are skipped.
     */
    static <T> List<T> merge(List<T> drops, BiPredicate<T, T> similar, ToIntFunction<T> amount,
                             ToIntFunction<T> maxStack, WithAmount<T> withAmount) {
        List<T> kinds = new ArrayList<>();
        List<Integer> totals = new ArrayList<>();
        for (T drop : drops) {
            int count = amount.applyAsInt(drop);
            if (count <= 0) continue;
            boolean found = false;
            for (int i = 0; i < kinds.size(); i++) {
                // The first-seen drop of a kind is the left argument and becomes the template for
                // every stack of that kind.
                if (similar.test(kinds.get(i), drop)) {
                    totals.set(i, totals.get(i) + count);
                    found = true;
                    break;
                }
            }
            if (!found) {
                kinds.add(drop);
                totals.add(count);
            }
        }
        List<T> stacks = new ArrayList<>();
        for (int i = 0; i < kinds.size(); i++) {
            T kind = kinds.get(i);
            // The cap is at least 1, so a zero or negative max stack cannot loop forever. Example:
            // a total of 100 with cap 64 gives 64 + 36.
            int cap = Math.max(1, maxStack.applyAsInt(kind));
            int remaining = totals.get(i);
            while (remaining > 0) {
                int chunk = Math.min(cap, remaining);
                stacks.add(withAmount.copy(kind, chunk));
                remaining -= chunk;
            }
        }
        return stacks;
    }
}
