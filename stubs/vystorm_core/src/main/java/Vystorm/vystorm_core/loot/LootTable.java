// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a weighted loot table.
package Vystorm.vystorm_core.loot;

import java.util.List;

/**
 * Each roll of the table draws {@code minRolls..maxRolls} times, each draw happening with
 * {@code chance}, and picks one entry by weight.
 */
public record LootTable(int minRolls, int maxRolls, double chance, List<Entry> entries) {
    public LootTable {
        entries = List.copyOf(entries);
    }

    /**
     * One item ref ({@code minecraft:oak_sapling}; empty = nothing) with an amount of
     * {@code min..max} and a weight drawn from {@code minWeight..maxWeight} on each pick.
     */
    public record Entry(String item, int min, int max, int minWeight, int maxWeight) {}

    /** Whole-number weights in the same ratio as the given ones (the smallest positive one becomes 100 at most). */
    public static int[] ranksFor(double[] weights) {
        double smallest = Double.MAX_VALUE;
        for (double w : weights) if (w > 0) smallest = Math.min(smallest, w);
        double scale = smallest == Double.MAX_VALUE ? 1 : Math.max(1, 100 / smallest);
        int[] ranks = new int[weights.length];
        for (int i = 0; i < weights.length; i++) ranks[i] = (int) Math.min(Integer.MAX_VALUE, Math.round(Math.max(0, weights[i]) * scale));
        return ranks;
    }
}
