/*
 * Looks up the CoreProtect plugin at runtime through reflection and records custom-tree blocks as
 * placements by the "CustomTrees" actor. logPlacements first calls resolve, which caches the API
 * object and its logPlacement method after the first full success. An absent or disabled plugin is
 * checked again on the next call, while a failed reflective lookup sets incompatible so resolve
 * stops trying. A LongAdder keeps the running total of accepted placements, and the warning fields
 * throttle or suppress repeated messages.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/// Registers placed custom trees with CoreProtect without compile-time dependence.
final class CoreProtectBridge {

  private static final String CORE_PROTECT_PLUGIN = "CoreProtect";
  private static final String LOG_ACTOR = "CustomTrees";

  private final CustomTreesPlugin plugin;
  private final LongAdder loggedBlocks = new LongAdder();

  private Object api;
  private Method logPlacement;
  private boolean incompatible;
  private boolean activationLogged;
  private boolean warningLogged;
  private long lastFailureWarning;

  CoreProtectBridge(CustomTreesPlugin plugin) {
    this.plugin = plugin;
  }

  int logPlacements(World world, Collection<StructurePos> positions) {
    if (!resolve()) {
      return 0;
    }

    int logged = 0;
    try {
      for (StructurePos position : positions) {
        // The arithmetic shift floors to the chunk coordinate (x = -1 gives chunk -1, x = 17 gives
        // chunk 1), so positions in unloaded chunks are skipped and not counted.
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
          continue;
        }

        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        Material type = block.getType();
        if (!TreeSpecies.isLog(type)
            && type != Material.GLOWSTONE
            && type != Material.MUSHROOM_STEM
            && type != Material.CRIMSON_STEM
            && type != Material.WARPED_STEM) {
          continue;
        }

        // A block counts only when the reflective call returns exactly Boolean.TRUE, so a false or
        // null result leaves it uncounted.
        Object result = logPlacement.invoke(
            api,
            LOG_ACTOR,
            block.getLocation(),
            type,
            block.getBlockData());
        if (Boolean.TRUE.equals(result)) {
          logged++;
        }
      }
    } catch (IllegalAccessException exception) {
      // An exception ends the whole loop, but blocks already counted are still added at the end.
      incompatible = true;
      warn("Installed CoreProtect API is incompatible: " + rootMessage(exception));
    } catch (InvocationTargetException exception) {
      // The failure comes from inside CoreProtect, not from the method lookup, so incompatible
      // stays false.
      warn("CoreProtect logging failed, will retry with the next tree: " + rootMessage(exception));
    }
    loggedBlocks.add(logged);
    return logged;
  }

  long loggedBlocks() {
    return loggedBlocks.sum();
  }

  private boolean resolve() {
    if (api != null) {
      return true;
    }
    if (incompatible) {
      return false;
    }

    Plugin coreProtect = Bukkit.getPluginManager().getPlugin(CORE_PROTECT_PLUGIN);
    if (coreProtect == null || !coreProtect.isEnabled()) {
      // This message and the disabled-API message share one flag, so only the first of the two is
      // ever shown.
      warnOnce("CoreProtect is unavailable; protected custom trees cannot be marked for SmoothTimber protection.");
      return false;
    }

    try {
      Object resolvedApi = coreProtect.getClass().getMethod("getAPI").invoke(coreProtect);
      Method isEnabled = resolvedApi.getClass().getMethod("isEnabled");
      if (!Boolean.TRUE.equals(isEnabled.invoke(resolvedApi))) {
        warnOnce("CoreProtect API is disabled; enable api-enabled for custom-tree protection.");
        return false;
      }

      // The parameter types must match exactly; otherwise NoSuchMethodException reaches the catch
      // below and marks the bridge incompatible.
      Method resolvedLogPlacement = resolvedApi.getClass().getMethod(
          "logPlacement",
          String.class,
          Location.class,
          Material.class,
          BlockData.class);

      // The API is cached only after every check passes, so a disabled API is checked again on the
      // next call.
      this.api = resolvedApi;
      this.logPlacement = resolvedLogPlacement;
      if (!activationLogged) {
        activationLogged = true;
        DebugMessages.mid("[CoreProtectBridge 93] "
            + "CoreProtect custom-tree logging is active; "
            + "SmoothTimber will ignore protected trunks.");
      }
      return true;
    } catch (ReflectiveOperationException exception) {
      incompatible = true;
      warn("Installed CoreProtect API is incompatible: " + rootMessage(exception));
      return false;
    }
  }

  private void warn(String message) {
    long now = System.currentTimeMillis();
    // This allows at most one warning per minute. lastFailureWarning starts at 0, so the first
    // warning always passes, and a second one 30 s later is dropped.
    if (now - lastFailureWarning >= 60_000L) {
      lastFailureWarning = now;
      DebugMessages.high("[CoreProtectBridge] " + message);
    }
  }

  private void warnOnce(String message) {
    if (!warningLogged) {
      warningLogged = true;
      DebugMessages.mid("[CoreProtectBridge 106] " + message);
    }
  }

  /**
   * Reports the innermost cause, falling back to its class's simple name when it has no message.
   */
  private static String rootMessage(Throwable throwable) {
    Throwable current = throwable;
    while (current.getCause() != null) {
      current = current.getCause();
    }
    return current.getMessage() == null
        ? current.getClass().getSimpleName()
        : current.getMessage();
  }
}
