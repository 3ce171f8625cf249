// Stand-in for vystorm_core (replacement written from CustomTrees' calls): who and what a roll is for.
package Vystorm.vystorm_core.loot;

import org.bukkit.entity.Player;

/** {@code self} is the caller's own table (rolled for category sources); {@code source} names the caller in problems. */
public record RollContext(Player player, String self, String source) {
    public static RollContext of(Player player) {
        return new RollContext(player, null, null);
    }

    public RollContext withSelf(String tableId) {
        return new RollContext(player, tableId, source);
    }

    public RollContext withSource(String pluginName) {
        return new RollContext(player, self, pluginName);
    }
}
