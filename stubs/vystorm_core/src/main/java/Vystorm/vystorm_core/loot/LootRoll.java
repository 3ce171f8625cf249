// Stand-in for vystorm_core (replacement written from CustomTrees' calls): one prepared roll of a loot source.
package Vystorm.vystorm_core.loot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class LootRoll {
    /** The drawn stacks, and what kept the roll from working as configured. */
    public record Result(List<ItemStack> items, List<String> problems) {}

    private final LootService tables;
    private final String source;
    private final Set<String> excluded = new HashSet<>();
    private int rolls = 1;
    private RollContext context = RollContext.of(null);

    LootRoll(LootService tables, String source) {
        this.tables = tables;
        this.source = source;
    }

    /** How often the table is rolled. */
    public LootRoll rolls(int rolls) {
        this.rolls = rolls;
        return this;
    }

    /** Entries with these item refs ("minecraft:apple" or "apple") are never drawn. */
    public LootRoll exclude(List<String> refs) {
        refs.forEach(ref -> excluded.add(item(ref)));
        return this;
    }

    public LootRoll context(RollContext context) {
        this.context = context;
        return this;
    }

    /** Draws with {@link ThreadLocalRandom}, by entry weight. */
    public Result generate() {
        List<ItemStack> items = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        String id = source != null && source.startsWith("category:") ? context.self() : source;
        LootTable table = tables.get(id);
        if (table == null) {
            problems.add("loot source " + source + (id == null || id.equals(source) ? "" : " (table " + id + ")")
                    + " has no table" + (context.source() == null ? "" : " for " + context.source())
                    + (context.player() == null ? "" : ", rolled for " + context.player().getName()));
            return new Result(items, problems);
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int roll = 0; roll < rolls; roll++) {
            int draws = random.nextInt(table.minRolls(), Math.max(table.minRolls(), table.maxRolls()) + 1);
            for (int draw = 0; draw < draws; draw++) {
                if (random.nextDouble() >= table.chance()) continue;
                LootTable.Entry entry = pick(table, random);
                if (entry == null || entry.item().isEmpty()) continue;
                Material material = Material.getMaterial(item(entry.item()).toUpperCase(Locale.ROOT));
                if (material == null) {
                    if (!problems.contains("unknown item " + entry.item())) problems.add("unknown item " + entry.item());
                    continue;
                }
                items.add(new ItemStack(material, random.nextInt(entry.min(), Math.max(entry.min(), entry.max()) + 1)));
            }
        }
        return new Result(items, problems);
    }

    private LootTable.Entry pick(LootTable table, ThreadLocalRandom random) {
        List<LootTable.Entry> entries = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        long total = 0;
        for (LootTable.Entry entry : table.entries()) {
            if (excluded.contains(item(entry.item()))) continue;
            int weight = random.nextInt(entry.minWeight(), Math.max(entry.minWeight(), entry.maxWeight()) + 1);
            if (weight <= 0) continue;
            entries.add(entry);
            weights.add(weight);
            total += weight;
        }
        if (total == 0) return null;
        long at = random.nextLong(total);
        for (int i = 0; i < entries.size(); i++) {
            at -= weights.get(i);
            if (at < 0) return entries.get(i);
        }
        return null;
    }

    private static String item(String ref) {
        String lower = ref.toLowerCase(Locale.ROOT);
        return lower.startsWith("minecraft:") ? lower.substring(10) : lower;
    }
}
