/*
 * Holds a breeding outcome as a success flag, a language key and its placeholder values, delivered
 * as a chat message or as an ok or error panel Result.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.panel.Result;

import org.bukkit.entity.Player;

record SaplingResult(boolean success, String key, Object... values) {
    void send(CustomTreesPlugin plugin, Player player) {
        plugin.message(player, key, values);
    }

    Result panel(CustomTreesPlugin plugin, Player player) {
        String message = plugin.lang().plain(player, key, values);
        return success ? Result.ok(message) : Result.error(message);
    }
}
