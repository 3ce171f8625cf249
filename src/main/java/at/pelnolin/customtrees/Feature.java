/*
 * Lists every switchable behavior with its config path, its default and an optional parent
 * feature, and reads a config section into the set of features that are switched off.
 * Switches.read records only the features whose configured value, or default when unset, is false.
 * on then walks the needs chain, so a feature counts as on only when it, TREES and every ancestor
 * are on. description and label derive message keys from the constant name, and Switches equality
 * compares only the off sets.
 */
package at.pelnolin.customtrees;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/// Every optional behavior with its config path, default and the feature it depends on.
enum Feature {

  // ---- saplings -----------------------------------------------------------

  TREES("trees.enabled", true, null),
  CUSTOM_GROWTH("settings.custom-player-grown-trees", true, null),
  SHRUBS_HEDGES("settings.connected-shrubs-and-hedges", true, null),
  /**
   * Off by default, and even when set true it takes effect only while SHRUBS_HEDGES is on.
   */
  MIXED_HEDGES("settings.mixed-hedges", false, SHRUBS_HEDGES),
  GENERATED("settings.replace-generated-trees", true, null),
  FOREST_MIX("forest-mix.enabled", true, GENERATED),
  GROUND_COVER("ground-cover.enabled", true, null),
  GROUND_HEDGES("ground-cover.hedges", true, GROUND_COVER),
  GIANT("settings.giant-3x3-saplings", true, null),
  GIANT_NATURAL("settings.natural-3x3-growth", true, GIANT),
  GIANT_BONEMEAL("settings.bonemeal-3x3-growth", true, GIANT),
  COLOSSAL("settings.colossal-5x5-saplings", true, null),
  COLOSSAL_NATURAL("settings.natural-5x5-growth", true, COLOSSAL),
  COLOSSAL_BONEMEAL("settings.bonemeal-5x5-growth", true, COLOSSAL),

  // ---- vanilla overrides --------------------------------------------------

  GLOWSTONE("settings.glowstone-growth", true, null),
  COAL("settings.coal-growth", true, null),
  SPRUCE_GROUND("settings.spruce-ground", true, null),
  SPRUCE_SNOW("settings.spruce-snow", true, null),
  PALE_OAK_HEARTS("settings.pale-oak-hearts", true, null),
  JUNGLE_COCOA("settings.jungle-cocoa", true, null),
  /**
   * These two default to off, so without an explicit true in the config they stay off.
   */
  FIRE_TRUNKS("settings.fire-protect-trunks", false, null),
  FIRE_CROWNS("settings.fire-protect-crowns", false, null),
  BIG_TREE_FIRE("settings.fire-protect-big-trees", true, null),
  BIOME_PROFILES("settings.biome-profiles", true, null),

  // ---- signature trees ----------------------------------------------------

  WORLD_TREES("world-trees.enabled", true, null),
  MASTER_TREES("master-trees.enabled", true, null),

  // ---- fruit harvesting ---------------------------------------------------

  SHAKING("shaking.enabled", true, null),
  GOLDEN_APPLES("shaking.golden-apples", true, SHAKING),
  HERBARIUM("herbarium.enabled", true, null),
  PLANTING("planting-helper.enabled", true, null),

  // ---- felling ------------------------------------------------------------

  TIMBER("timber.enabled", true, null),
  TIMBER_REPLANT("timber.replant", true, TIMBER),
  TIMBER_PLAYER_CHOICE("timber.player-choice", true, TIMBER),
  /**
   * The path lies under regrowth, but the parent is TIMBER, so switching timber off also disables
   * regrowth.
   */
  REGROWTH("regrowth.enabled", true, TIMBER),

  // ---- depth --------------------------------------------------------------

  FRUIT("fruit-trees.enabled", true, null),
  BREEDING("breeding.enabled", true, null),
  CROWN_CHOICE("crown-choice.enabled", true, null),
  GARDEN("garden.enabled", true, null),
  PREVIEW("preview.enabled", true, null),
  GUIDE("guide.enabled", true, null),
  RANKINGS("rankings.enabled", true, null),
  TUTORIAL("tutorial.enabled", true, null);

  final String path;
  final boolean defaultOn;

  /** Next higher feature; switching that off switches this one off. */
  final Feature needs;

  /**
   * A parent must be declared above its dependents, because naming a later constant is an illegal
   * forward reference. This also keeps every needs chain finite.
   */
  Feature(String path, boolean defaultOn, Feature needs) {
    this.path = path;
    this.defaultOn = defaultOn;
    this.needs = needs;
  }

  String description() {
    // For example, GIANT_NATURAL gives "switches.giant-natural".
    return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  String label() {
    return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  /** The switch state the config expresses; dependencies are resolved in {@link #on}. */
  static final class Switches {

    private final Set<Feature> off = EnumSet.noneOf(Feature.class);

    static Switches read(ConfigurationSection config) {
      Switches switches = new Switches();
      for (Feature feature : values()) {
        // A null section means no config at all, so every feature takes its default.
        boolean on = config == null
            ? feature.defaultOn
            : config.getBoolean(feature.path, feature.defaultOn);
        if (!on) {
          switches.off.add(feature);
        }
      }
      return switches;
    }

    /** A default switch set with one or several features forced off. */
    static Switches without(Feature... off) {
      Switches switches = read(null);
      // Adds to the default off set, so without(TIMBER) still leaves MIXED_HEDGES, FIRE_TRUNKS and
      // FIRE_CROWNS off.
      switches.off.addAll(List.of(off));
      return switches;
    }

    boolean on(Feature feature) {
      if (off.contains(feature)) {
        return false;
      }
      // Every feature depends on trees as a whole.
      if (feature != Feature.TREES && off.contains(Feature.TREES)) {
        return false;
      }
      // Recurses up the parent chain: TIMBER_REPLANT is off whenever TIMBER is off, even if
      // timber.replant is true.
      return feature.needs == null || on(feature.needs);
    }

    /** The features that are switched off. */
    Set<Feature> off() {
      // Returns a copy, so callers cannot change this switch set.
      return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
    }

    @Override
    public boolean equals(Object other) {
      // Two configs that switch off the same features are equal, even if one writes out defaults
      // and the other omits them.
      return other instanceof Switches s && s.off.equals(off);
    }

    @Override
    public int hashCode() {
      return off.hashCode();
    }
  }
}
