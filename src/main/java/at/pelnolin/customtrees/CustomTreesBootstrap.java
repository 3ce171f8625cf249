/*
 * Decides at enable time whether the plugin runs in full mode or lite mode. Full mode starts only
 * when vystorm_core is present, enabled and at least MIN_CORE_VERSION; it keeps the delegate and
 * its onDisable as the stop action, and otherwise LiteMode starts. onDisable clears the delegate
 * and runs the stop action once.
 */
package at.pelnolin.customtrees;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class CustomTreesBootstrap extends JavaPlugin {
  static final String MIN_CORE_VERSION = "0.65.0";
  /**
   * Accepts one to three numeric parts plus an optional suffix after - or +; for
   * "0.65.2-SNAPSHOT", group 1 is "0.65.2".
   */
  private static final Pattern CORE_VERSION = Pattern.compile("([0-9]+(?:\\.[0-9]+){0,2})(?:[-+].*)?");
  private Object delegate;
  private Runnable stop;

  static boolean supportsCore(String version) {
    Matcher match = CORE_VERSION.matcher(version);
    if (!match.matches()) return false;
    try {
      // Compares the arrays part by part from the left. A part too large for an int fails parseInt
      // and yields false.
      return Arrays.compare(parts(match.group(1)), parts(MIN_CORE_VERSION)) >= 0;
    } catch (NumberFormatException invalid) {
      return false;
    }
  }

  private static int[] parts(String version) {
    int[] numbers = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    // Pads with zeros to three parts, so "0.65" becomes [0, 65, 0] and counts as equal to
    // "0.65.0".
    return Arrays.copyOf(numbers, 3);
  }

  public Object fullPlugin() {
    return delegate;
  }

  @Override
  public void onEnable() {
    Plugin core = getServer().getPluginManager().getPlugin("vystorm_core");
    if (core != null
        && core.isEnabled()
        && supportsCore(core.getDescription().getVersion())) {
      var full = new CustomTreesPlugin(this);
      delegate = full;
      stop = full::onDisable;
      full.onEnable();
      return;
    }
    new LiteMode().start(this);
  }

  @Override
  public void onDisable() {
    delegate = null;
    if (stop != null) { stop.run(); stop = null; }
  }
}
