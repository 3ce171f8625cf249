package at.pelnolin.customtrees;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * Reflective bridge to the CoreProtect API, so the plugin does not link against it.
 * Two uses only:
 * <ul>
 *   <li>{@link #history} - block-lookup of the given positions to tell a
 *       player-placed log from naturally generated wood;</li>
 *   <li>{@link #logRemoval} - report the chop to CoreProtect.</li>
 * </ul>
 * Everything degrades silently: no CoreProtect, a changed API, or any error makes
 * each call return {@link TimberGuards.History#UNKNOWN} or do nothing, never throw.
 */
final class TimberCoreProtect {

    private Object api;
    private Method blockLookup;
    private Method parseResult;
    private Method actionId;
    private Method user;
    private Method logRemoval;
    private boolean broken;

    /** Resolves the API once; a failed resolution is not retried, but CoreProtect enabling later is still picked up. */
    private synchronized boolean resolve() {
        // Only a fully resolved API is stored here, so a non-null api means every Method below is
        // set as well.
        if (api != null) return true;
        if (broken) return false;
        Plugin cp = Bukkit.getPluginManager().getPlugin("CoreProtect");
        // A missing or disabled plugin returns false without setting broken, so the next call
        // checks again.
        if (cp == null || !cp.isEnabled()) return false;
        try {
            Object resolved = cp.getClass().getMethod("getAPI").invoke(cp);
            if (!Boolean.TRUE.equals(resolved.getClass().getMethod("isEnabled").invoke(resolved))) {
                return false; // CoreProtect itself disabled its API - retry later, not "broken".
            }
            blockLookup = resolved.getClass().getMethod("blockLookup", Block.class, int.class);
            parseResult = resolved.getClass().getMethod("parseResult", String[].class);
            Class<?> parsed = parseResult.getReturnType();
            actionId = parsed.getMethod("getActionId");
            user = parsed.getMethod("getPlayer");
            logRemoval = resolved.getClass().getMethod("logRemoval",
                    String.class, Location.class, Material.class, BlockData.class);
            // Assigned last, after every lookup has succeeded; a failure partway leaves api null
            // and broken set, never a half-resolved bridge.
            api = resolved;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
            // Class/method not usable - stay disabled for this run.
            broken = true;
            DebugMessages.mid("[CustomTrees/Timber] CoreProtect API not usable for the timber: " + err);
            return false;
        }
    }

    /** True when CoreProtect is installed, enabled and its API usable. */
    boolean available() {
        return resolve();
    }

    /**
     * Lookup of the block at each packed long. A player placement as the first
     * place/break row of any block -> {@link TimberGuards.History#PLAYER_PLACED};
     * otherwise -> {@link TimberGuards.History#NATURAL}; no API or any error ->
     * {@link TimberGuards.History#UNKNOWN}.
     */
    TimberGuards.History history(World world, List<Long> logs) {
        if (!resolve()) return TimberGuards.History.UNKNOWN;
        try {
            for (long packed : logs) {
                Block block = world.getBlockAt(TimberScanner.x(packed),
                        TimberScanner.y(packed), TimberScanner.z(packed));
                Object rows = blockLookup.invoke(api, block, 0);
                // A block with no rows is skipped and so counts as natural.
                if (!(rows instanceof List<?> list) || list.isEmpty()) continue;
                // The first break (0) or place (1) row decides for the block.
                for (Object row : list) {
                    if (!(row instanceof String[] fields)) continue;
                    // The cast to Object passes the array as the single varargs element instead of
                    // spreading its fields as separate arguments.
                    Object result = parseResult.invoke(api, (Object) fields);
                    int action = ((Number) actionId.invoke(result)).intValue();
                    if (action == 0 || action == 1) {
                        if (action == 1 && TimberGuards.playerUser(String.valueOf(user.invoke(result)))) {
                            return TimberGuards.History.PLAYER_PLACED;
                        }
                        // A decisive row that is not a player placement settles this block as
                        // natural; later rows are ignored and the next block is checked.
                        break;
                    }
                }
            }
            // Reached when no block showed a player placement, including for an empty list.
            return TimberGuards.History.NATURAL;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
            DebugMessages.mid("[CustomTrees/Timber] CoreProtect lookup failed: " + err);
            return TimberGuards.History.UNKNOWN;
        }
    }

    /** Reports a removal as the player; no-op without CoreProtect. */
    void logRemoval(String player, Block block, BlockData data) {
        if (!resolve()) return;
        try {
            logRemoval.invoke(api, player, block.getLocation(), data.getMaterial(), data);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError err) {
            DebugMessages.mid("[CustomTrees/Timber] CoreProtect logging failed: " + err);
        }
    }
}
