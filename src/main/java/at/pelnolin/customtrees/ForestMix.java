package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;

/// The replacement shares driving a forest's natural composition. Every group says what percentage
/// of its generated trees remain their vanilla species. Everything it does not claim is resolved in
/// favor of the custom tree.
record ForestMix(boolean enabled, boolean naturalForms, ForestMix.Group fallback,
    Map<String, ForestMix.Group> byBiome, List<String> problems) {

  /// Largest allowed minimum spacing.
  static final int MAX_SPACING = 32;

  /**
   * Disabled, with a default group of 0% vanilla and no spacing.
   */
  static final ForestMix OFF =
      new ForestMix(false, false, new Group("default", 0, 0), Map.of(), List.of());

  /**
   * Copies both collections. The LinkedHashMap keeps configuration order, and List.copyOf rejects
   * null problems.
   */
  ForestMix {
    byBiome = Collections.unmodifiableMap(new LinkedHashMap<>(byBiome));
    problems = List.copyOf(problems);
  }

  /// A setting for one or more vanilla biomes.
  record Group(String id, double vanillaPercent, int minSpacing) {
  }

  /**
   * A null or unlisted biome key gets the fallback group.
   */
  Group group(String biomeKey) {
    Group group = biomeKey == null ? null : byBiome.get(biomeKey);
    return group != null ? group : fallback;
  }

  /// The chance that a tree generated in this biome becomes a custom tree. The group's vanilla
  /// share narrows an already configured replacement chance; it never raises it.
  double replacedShare(String biomeKey, double replacementChance) {
    if (!enabled) {
      return replacementChance;
    }
    return share(group(biomeKey).vanillaPercent(), replacementChance);
  }

  /// Shares compose multiplicatively: a 30% replacement chance with a 70% vanilla share
  /// replaces 9% of the trees.
  static double share(double vanillaPercent, double replacementChance) {
    // The clamp keeps the result within 0 to 1: a replacement chance of 1.5 with a 0% vanilla
    // share yields 1.
    return Math.max(0, Math.min(1, (1 - vanillaPercent / 100) * replacementChance));
  }

  /// Minimum spacing of the biome's group, or 0 while the mix is disabled.
  int spacing(String biomeKey) {
    return enabled ? group(biomeKey).minSpacing() : 0;
  }

  // ---- Configuration ------------------------------------------------------

  static ForestMix load(ConfigurationSection config, Predicate<String> knownBiome,
      boolean switchOn) {
    // Without a forest-mix section the mix is OFF whatever the switch says.
    ConfigurationSection root = config == null ? null : config.getConfigurationSection("forest-mix");
    if (root == null) {
      return OFF;
    }

    List<String> problems = new ArrayList<>();
    // The fallback defaults to 0% vanilla, so an unconfigured biome replaces as often as
    // replacementChance allows. Groups inherit this percentage but not the spacing, which defaults
    // to 0.
    Group fallback = new Group("default",
        percent(root, "vanilla-percent", 0, "forest-mix", problems),
        spacing(root, "min-spacing", "forest-mix", problems));
    Map<String, Group> byBiome = new LinkedHashMap<>();

    ConfigurationSection groups = root.getConfigurationSection("groups");
    if (groups != null) {
      for (String id : groups.getKeys(false)) {
        ConfigurationSection g = groups.getConfigurationSection(id);
        if (g == null) {
          problems.add("forest-mix.groups." + id + " is not a section");
          continue;
        }
        Group group = new Group(id,
            percent(g, "vanilla-percent", fallback.vanillaPercent(), "forest-mix.groups." + id,
                problems),
            spacing(g, "min-spacing", "forest-mix.groups." + id, problems));
        for (String biome : g.getStringList("biomes")) {
          // Unknown biomes are skipped; only those in NEWER_BIOMES pass without a problem.
          if (!knownBiome.test(biome)) {
            // Biomes from a newer server version stay quiet.
            if (!NEWER_BIOMES.contains(biome.toLowerCase(Locale.ROOT))) {
              problems.add("forest-mix.groups." + id + ": unknown biome " + biome);
            }
            continue;
          }
          // The first group listing a biome keeps it; later groups only add a problem.
          if (byBiome.putIfAbsent(biome, group) != null) {
            problems.add("forest-mix.groups." + id + ": " + biome + " is already in another group");
          }
        }
      }
    }

    return new ForestMix(
        switchOn && root.getBoolean("enabled", true),
        root.getBoolean("natural-forms", true),
        fallback, byBiome, problems);
  }

  /// Biome keys that may be unknown on this server version; they draw no warning.
  static final Set<String> NEWER_BIOMES =
      Set.of("minecraft:dappled_forest", "dappled_forest", "minecraft:pale_garden", "pale_garden");

  private static double percent(ConfigurationSection s, String key, double fallback,
      String where, List<String> problems) {
    // An unset key returns the fallback without a problem.
    if (!s.isSet(key)) {
      return fallback;
    }
    double value = s.getDouble(key, fallback);
    // A non-number records a problem and keeps the clamped fallback. An out-of-range value is
    // clamped instead, so 150 becomes 100.
    if (!(s.get(key) instanceof Number) || value < 0 || value > 100) {
      problems.add(where + "." + key + " must be a number from 0 to 100");
      return Math.max(0, Math.min(100, value));
    }
    return value;
  }

  private static int spacing(ConfigurationSection s, String key, String where,
      List<String> problems) {
    // A non-numeric value reads as 0. Out-of-range values are reported and clamped, so 40 becomes
    // 32 and -3 becomes 0.
    int value = s.getInt(key, 0);
    if (s.isSet(key)
        && (!(s.get(key) instanceof Number) || value < 0 || value > MAX_SPACING)) {
      problems.add(where + "." + key + " must be a whole number from 0 to " + MAX_SPACING);
    }
    return Math.max(0, Math.min(MAX_SPACING, value));
  }

  // ---- Cell sampling ------------------------------------------------------

  /// One tree candidate with its position, roll and minimum spacing.
  record Candidate(int x, int z, double roll, int spacing) {
  }

  /// Applies the minimum distances inside one cell and returns the kept candidates' indices in
  /// ascending order. Candidates are checked in order of their roll against every position in
  /// `taken`; `taken` receives every kept candidate so that further cells can be added one by one.
  static List<Integer> spread(List<Candidate> candidates, List<int[]> taken) {
    Integer[] order = new Integer[candidates.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    // The lowest roll gets first claim on space. The sort is stable, so equal rolls keep index
    // order.
    Arrays.sort(order,
        (a, b) -> Double.compare(candidates.get(a).roll(), candidates.get(b).roll()));

    List<Integer> kept = new ArrayList<>();
    for (int index : order) {
      Candidate c = candidates.get(index);
      // Only the candidate's own spacing counts, measured against every taken position; spacing 0
      // skips the check.
      if (c.spacing() > 0 && tooClose(c, taken)) {
        continue;
      }
      taken.add(new int[] {c.x(), c.z()});
      kept.add(index);
    }
    // Restores index order for the caller.
    Collections.sort(kept);
    return kept;
  }

  private static boolean tooClose(Candidate c, List<int[]> taken) {
    // Squared distances avoid a root, and long keeps the squares from overflowing. Spacing 3 with
    // offset (2, 2) gives 8 < 9, which is too close; a distance exactly equal to the spacing is
    // allowed.
    long limit = (long) c.spacing() * c.spacing();
    for (int[] p : taken) {
      long dx = p[0] - c.x();
      long dz = p[1] - c.z();
      if (dx * dx + dz * dz < limit) {
        return true;
      }
    }
    return false;
  }
}
