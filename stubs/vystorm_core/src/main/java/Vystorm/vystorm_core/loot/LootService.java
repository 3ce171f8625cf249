// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the loot table registry.
package Vystorm.vystorm_core.loot;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

public final class LootService implements LootInterface, LootInterface.Rolls {
    private record Owned(String owner, LootTable table) {}

    private final Map<String, Owned> tables = new ConcurrentHashMap<>();

    @Override
    public void replace(Plugin plugin, Map<String, LootTable> replacement) {
        String owner = plugin.getName().toLowerCase(Locale.ROOT);
        tables.values().removeIf(owned -> owned.owner().equals(owner));
        replacement.forEach((id, table) -> tables.put(id, new Owned(owner, table)));
    }

    @Override
    public boolean exists(String source) {
        return source != null && (source.startsWith("category:") || tables.containsKey(source));
    }

    @Override
    public String choose(String configured, String fallback) {
        return configured != null && !configured.isBlank() && exists(configured) ? configured : fallback;
    }

    @Override
    public Rolls rolls() {
        return this;
    }

    @Override
    public LootRoll table(String source) {
        return new LootRoll(this, source);
    }

    LootTable get(String id) {
        Owned owned = id == null ? null : tables.get(id);
        return owned == null ? null : owned.table();
    }
}
