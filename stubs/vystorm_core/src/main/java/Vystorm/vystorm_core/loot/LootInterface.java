// Stand-in for vystorm_core (replacement written from CustomTrees' calls): loot tables and rolls.
package Vystorm.vystorm_core.loot;

import java.util.Map;
import org.bukkit.plugin.Plugin;

/**
 * A source is a table id ({@code customtrees:shaking/oak}) or {@code category:<name>}, which rolls
 * the table the roll context names as its own ({@link RollContext#withSelf}).
 */
public interface LootInterface {
    /** Replaces every table of the plug-in with these. */
    void replace(Plugin plugin, Map<String, LootTable> tables);

    boolean exists(String source);

    /** The configured source when it exists, else the fallback. */
    String choose(String configured, String fallback);

    Rolls rolls();

    interface Rolls {
        LootRoll table(String source);
    }
}
