/*
 * Keeps each player's collection of plant and growth-stage entries in memory, along with master
 * ids and a count of giants grown, and turns the entry count into a rank. Entries come in through
 * record, recordMaster and giantGrown, and any real change sets the shared dirty flag. A caller
 * that writes out toYaml should then call saved to clear that flag. fromYaml rebuilds the store
 * from the same layout, and the ranking and suggestion methods read the same per-player id sets.
 */
package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

final class Herbarium {
    /**
     * Each list's order is the order in which entries are enumerated and next breaks ties.
     */
    static final List<Stage> TREE_STAGES = List.of(Stage.SINGLE, Stage.MEDIUM, Stage.GIANT, Stage.COLOSSAL, Stage.HEDGE, Stage.LUMINOUS, Stage.WORLD);
    static final List<Stage> AZALEA_STAGES = List.of(Stage.SINGLE);
    static final List<Stage> FUNGUS_STAGES = List.of(Stage.FUNGUS_1, Stage.FUNGUS_2, Stage.FUNGUS_3, Stage.FUNGUS_5, Stage.FUNGUS_10);
    /**
     * Caps the ids one player can hold, master ids included, on recording and on loading.
     */
    static final int MAX_IDS_PER_PLAYER = 512;
    static final int FORMAT = 1;

    enum Plant {
        OAK(Material.OAK_SAPLING),
        BIRCH(Material.BIRCH_SAPLING),
        SPRUCE(Material.SPRUCE_SAPLING),
        JUNGLE(Material.JUNGLE_SAPLING),
        ACACIA(Material.ACACIA_SAPLING),
        DARK_OAK(Material.DARK_OAK_SAPLING),
        MANGROVE(Material.MANGROVE_PROPAGULE),
        CHERRY(Material.CHERRY_SAPLING),
        PALE_OAK(PaperCompat.material("PALE_OAK_SAPLING")),
        AZALEA(Material.AZALEA),
        POPLAR(PaperCompat.material("POPLAR_SAPLING")),
        RED_MUSHROOM(Material.RED_MUSHROOM),
        BROWN_MUSHROOM(Material.BROWN_MUSHROOM),
        CRIMSON_FUNGUS(Material.CRIMSON_FUNGUS),
        WARPED_FUNGUS(Material.WARPED_FUNGUS);
        final Material icon;
        Plant(Material icon) { this.icon = icon; }
        /**
         * Drops plants whose icon material is null and drops POPLAR when Poplar.available() is
         * false, so ENTRIES and TOTAL only count plants that can exist.
         */
        static Plant[] available() {
            return Arrays.stream(values()).filter(p -> p.icon != null && (p != POPLAR || Poplar.available())).toArray(Plant[]::new);
        }
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
        // All constants from RED_MUSHROOM onward are mushrooms or fungi.
        boolean fungus() {
            // Relies on declaration order, so new tree constants must go above RED_MUSHROOM.
            return ordinal() >= RED_MUSHROOM.ordinal();
        }
        List<Stage> stages() {
            return this == AZALEA ? AZALEA_STAGES : fungus() ? FUNGUS_STAGES : TREE_STAGES;
        }
        static Plant of(Material material) {
            // FLOWERING_AZALEA has no constant of its own and counts as AZALEA.
            if (material == Material.FLOWERING_AZALEA) return AZALEA;
            // Skipping null icons stops Plant.of(null) from matching a plant whose material is
            // missing.
            for (Plant plant : values()) if (plant.icon != null && plant.icon == material) return plant;
            return null;
        }
    }

    enum Stage {
        SINGLE("single"), MEDIUM("medium"), GIANT("giant"), COLOSSAL("colossal"), HEDGE("hedge"), LUMINOUS("luminous"), WORLD("world"),
        FUNGUS_1("1x1"), FUNGUS_2("2x2"), FUNGUS_3("3x3"), FUNGUS_5("5x5"), FUNGUS_10("10x10");
        final String id;
        Stage(String id) { this.id = id; }
        static Stage of(CoalGrowthCosts.GrowthClass growthClass) {
            return switch (growthClass) {
                case NORMAL -> SINGLE;
                case MEDIUM -> MEDIUM;
                case GIANT -> GIANT;
                case COLOSSAL -> COLOSSAL;
                case HEDGE -> HEDGE;
            };
        }
        /**
         * Only widths 1, 2, 3, 5 and 10 have a fungus stage; any other width gives null.
         */
        static Stage fungus(int width) {
            return switch (width) {
                case 1 -> FUNGUS_1;
                case 2 -> FUNGUS_2;
                case 3 -> FUNGUS_3;
                case 5 -> FUNGUS_5;
                case 10 -> FUNGUS_10;
                default -> null;
            };
        }
    }

    enum Rank {
        /**
         * Thresholds are checked in ascending order, so they must stay in increasing order;
         * KEEPER's MAX_VALUE is never used because needed replaces it.
         */
        SPROUT(0), GARDENER(5), FORESTER(15), ARBORIST(30), WARDEN(50), ELDER(70), KEEPER(Integer.MAX_VALUE);
        private final int min;
        Rank(int min) { this.min = min; }
        // KEEPER requires every available entry.
        int needed() {
            return this == KEEPER ? TOTAL : min;
        }
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
        Rank next() {
            return this == KEEPER ? null : values()[ordinal() + 1];
        }
        /**
         * Keeps the last rank whose threshold is met, for example 20 found gives FORESTER, since
         * 15 is met and 30 is not.
         */
        static Rank of(int found) {
            Rank result = SPROUT;
            for (Rank rank : values()) {
                if (found >= rank.needed()) result = rank;
            }
            return result;
        }
        static Rank byId(String id) {
            for (Rank rank : values()) {
                if (rank.id().equalsIgnoreCase(id)) return rank;
            }
            return null;
        }
    }

    record Options(boolean enabled, boolean announceRanks, Map<Rank, List<String>> rankCommands) {
        /**
         * Copies the map into an unmodifiable LinkedHashMap, so later edits to the caller's map
         * don't leak in and the config order is kept.
         */
        Options { rankCommands = Collections.unmodifiableMap(new LinkedHashMap<>(rankCommands)); }
        static Options read(FileConfiguration config) {
            Map<Rank, List<String>> commands = new LinkedHashMap<>();
            ConfigurationSection section = config.getConfigurationSection("herbarium.rank-commands");
            if (section != null) {
                // Rank keys match case-insensitively, and keys that name no rank are skipped.
                for (String key : section.getKeys(false)) {
                    Rank rank = Rank.byId(key);
                    if (rank == null) continue;
                    // Each line is trimmed and loses one leading slash, blank lines are dropped
                    // and at most 16 are kept, so "  /say hi" becomes "say hi".
                    List<String> lines = section.getStringList(key).stream()
                            .map(String::trim)
                            .map(line -> line.startsWith("/") ? line.substring(1) : line)
                            .filter(line -> !line.isEmpty())
                            .limit(16)
                            .toList();
                    // Ranks left with no usable lines get no map entry.
                    if (!lines.isEmpty()) commands.put(rank, lines);
                }
            }
            return new Options(
                    config.getBoolean("herbarium.enabled", true),
                    config.getBoolean("herbarium.announce-ranks", true),
                    commands);
        }
    }

    record Standing(UUID id, String name, int found) {}

    record Suggestion(Plant plant, Stage stage) {
        int width() {
            return switch (stage) {
                case MEDIUM, FUNGUS_2 -> 2;
                case GIANT, FUNGUS_3 -> 3;
                case COLOSSAL, FUNGUS_5 -> 5;
                case WORLD, FUNGUS_10 -> 10;
                // SINGLE, HEDGE, LUMINOUS and FUNGUS_1 all count as width 1.
                default -> 1;
            };
        }
        int plants() {
            // A hedge needs 4 plants; other stages need width squared, for example 25 for
            // COLOSSAL.
            return stage == Stage.HEDGE ? 4 : width() * width();
        }
        String recipe() {
            // The stage checks come before the plant checks, so a hedge or luminous stage gets its
            // own recipe whatever the plant is.
            if (stage == Stage.HEDGE) return "hedge";
            if (stage == Stage.LUMINOUS) return "luminous";
            if (plant == Plant.AZALEA) return "azalea";
            if (plant.fungus() || stage == Stage.WORLD) return "explicit";
            return "sapling";
        }
    }

    record Recorded(boolean added, Rank rankUp, int found) {
        /**
         * A found of -1 marks input that was rejected; a duplicate or capped entry instead returns
         * the real count.
         */
        static final Recorded NOTHING = new Recorded(false, null, -1);
    }

    Suggestion next(UUID player, Plant filter) {
        return next(player, filter, (plant, stage) -> true);
    }

    // Picks the missing entry that needs the fewest plants; ties keep the first found.
    Suggestion next(UUID player, Plant filter, BiPredicate<Plant, Stage> enabled) {
        Suggestion best = null;
        for (Plant plant : Plant.available()) {
            if (filter != null && plant != filter) continue;
            for (Stage stage : plant.stages()) {
                if (!enabled.test(plant, stage) || has(player, plant, stage)) continue;
                Suggestion candidate = new Suggestion(plant, stage);
                if (best == null || candidate.plants() < best.plants()) best = candidate;
            }
        }
        return best;
    }

    static final List<String> ENTRIES;
    static final int TOTAL;
    static {
        List<String> all = new ArrayList<>();
        for (Plant plant : Plant.available()) {
            for (Stage stage : plant.stages()) all.add(entry(plant, stage));
        }
        ENTRIES = List.copyOf(all);
        TOTAL = ENTRIES.size();
    }

    static String entry(Plant plant, Stage stage) {
        return plant.id() + ":" + stage.id;
    }

    private static final class Collector {
        String name;
        /**
         * A LinkedHashSet keeps the order of discovery, which toYaml writes out.
         */
        final Set<String> ids = new LinkedHashSet<>();
        long giants;
        Collector(String name) { this.name = name; }
    }

    private final Map<UUID, Collector> collectors = new HashMap<>();
    private boolean dirty;

    boolean recordMaster(UUID player, String name, String species) {
        if (player == null || species == null) return false;
        // The name is only set when the collector is created; this method never renames.
        Collector collector = collectors.computeIfAbsent(player, id -> new Collector(name));
        // Marks the data dirty only when a new id was added.
        return collector.ids.size() < MAX_IDS_PER_PLAYER && collector.ids.add(species + ":master") && (dirty = true);
    }

    List<String> masters(UUID player) {
        Collector collector = collectors.get(player);
        if (collector == null) return List.of();
        // Strips the 7 characters of ":master", so "oak:master" becomes "oak".
        return collector.ids.stream().filter(id -> id.endsWith(":master")).map(id -> id.substring(0, id.length() - 7)).toList();
    }

    Recorded record(UUID player, String name, Plant plant, Stage stage) {
        // Rejects unknown plants and stages the plant does not have, for example a fungus with
        // stage GIANT.
        if (player == null || plant == null || plant.icon == null || stage == null || !plant.stages().contains(stage)) return Recorded.NOTHING;
        Collector collector = collectors.computeIfAbsent(player, id -> new Collector(name));
        // A changed name alone marks the data dirty, even when no entry gets added.
        if (name != null && !name.equals(collector.name)) { collector.name = name; dirty = true; }
        int before = found(collector);
        // The cap is checked before adding, so a full collector keeps its count and is not marked
        // dirty.
        if (collector.ids.size() >= MAX_IDS_PER_PLAYER) return new Recorded(false, null, before);
        if (!collector.ids.add(entry(plant, stage))) return new Recorded(false, null, before);
        dirty = true;
        int after = before + 1;
        // Comparing the ranks for before and before plus one reports a rank-up only on the entry
        // that crosses a threshold; otherwise rankUp is null.
        Rank old = Rank.of(before), now = Rank.of(after);
        return new Recorded(true, now != old ? now : null, after);
    }

    void giantGrown(UUID player, String name) {
        if (player == null) return;
        Collector collector = collectors.computeIfAbsent(player, id -> new Collector(name));
        // Unlike record, a rename here does not set dirty by itself, but the increment below
        // always does.
        if (name != null && !name.equals(collector.name)) collector.name = name;
        collector.giants++;
        dirty = true;
    }

    long giants(UUID player) {
        Collector collector = collectors.get(player);
        return collector == null ? 0 : collector.giants;
    }

    List<Standing> topGiants(int limit) {
        List<Standing> standings = new ArrayList<>();
        collectors.forEach((id, collector) -> {
            if (collector.giants > 0) standings.add(new Standing(id, collector.name == null ? id.toString() : collector.name,
                    (int) Math.min(Integer.MAX_VALUE, collector.giants)));
        });
        standings.sort(Comparator.comparingInt(Standing::found).reversed().thenComparing(Standing::name, String.CASE_INSENSITIVE_ORDER));
        // The list is copied when trimmed so the result does not hold on to the full sorted list.
        return standings.size() <= limit ? standings : List.copyOf(standings.subList(0, limit));
    }

    boolean has(UUID player, Plant plant, Stage stage) {
        Collector collector = collectors.get(player);
        return collector != null && collector.ids.contains(entry(plant, stage));
    }

    int found(UUID player) {
        Collector collector = collectors.get(player);
        return collector == null ? 0 : found(collector);
    }

    // Counts only ids that are current herbarium entries.
    private static int found(Collector collector) {
        int count = 0;
        // Master ids and stale ids loaded from the file are held but don't count toward rank or
        // keepers.
        for (String id : collector.ids) if (ENTRIES.contains(id)) count++;
        return count;
    }

    int found(UUID player, Plant plant) {
        int count = 0;
        // Counts only this plant's stages, giving a value from 0 up to the size of plant.stages().
        for (Stage stage : plant.stages()) if (has(player, plant, stage)) count++;
        return count;
    }

    String name(UUID player) {
        Collector collector = collectors.get(player);
        return collector == null ? null : collector.name;
    }

    UUID find(String name) {
        // HashMap order is not defined, so if two players share a name, either one may be
        // returned.
        for (Map.Entry<UUID, Collector> entry : collectors.entrySet()) {
            if (entry.getValue().name != null && entry.getValue().name.equalsIgnoreCase(name)) return entry.getKey();
        }
        return null;
    }

    List<Standing> savedPlayers() {
        // Players with no stored name are left out; equal names fall back to UUID order so the
        // output is stable.
        return collectors.entrySet().stream()
                .filter(entry -> entry.getValue().name != null)
                .map(entry -> new Standing(entry.getKey(), entry.getValue().name, found(entry.getValue())))
                .sorted(Comparator.comparing(Standing::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Standing::id))
                .toList();
    }

    int collectors() { return collectors.size(); }

    int keepers() {
        int count = 0;
        // A collector is a keeper once its current-entry count reaches TOTAL.
        for (Collector collector : collectors.values()) if (found(collector) >= TOTAL) count++;
        return count;
    }

    List<Standing> top(int limit) {
        List<Standing> standings = new ArrayList<>();
        collectors.forEach((id, collector) -> {
            int found = found(collector);
            // Players with no current entries are left out; a player with no name is listed by
            // UUID text.
            if (found > 0) standings.add(new Standing(id, collector.name == null ? id.toString() : collector.name, found));
        });
        standings.sort(Comparator.comparingInt(Standing::found).reversed().thenComparing(Standing::name, String.CASE_INSENSITIVE_ORDER));
        return standings.size() <= limit ? standings : List.copyOf(standings.subList(0, limit));
    }

    boolean dirty() { return dirty; }
    void saved() { dirty = false; }

    YamlConfiguration toYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("format", FORMAT);
        collectors.forEach((id, collector) -> {
            // Name and giants are written only when present, which matches the defaults fromYaml
            // uses when they are missing.
            if (collector.name != null) yaml.set("players." + id + ".name", collector.name);
            yaml.set("players." + id + ".found", new ArrayList<>(collector.ids));
            if (collector.giants > 0) yaml.set("players." + id + ".giants", collector.giants);
        });
        return yaml;
    }

    static Herbarium fromYaml(YamlConfiguration yaml) {
        Herbarium herbarium = new Herbarium();
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) return herbarium;
        for (String key : players.getKeys(false)) {
            UUID id;
            // Keys that are not valid UUIDs are skipped rather than failing the whole load.
            try { id = UUID.fromString(key); } catch (IllegalArgumentException malformed) { continue; }
            ConfigurationSection section = players.getConfigurationSection(key);
            if (section == null) continue;
            Collector collector = new Collector(section.getString("name"));
            for (String entry : section.getStringList("found")) {
                // Applies the same per-player cap as recording, so an edited file can't push a
                // player past it.
                if (collector.ids.size() >= MAX_IDS_PER_PLAYER) break;
                // Entries longer than 64 characters are dropped, and the rest are lower-cased to
                // match the ids built by entry.
                if (entry.length() <= 64) collector.ids.add(entry.toLowerCase(Locale.ROOT));
            }
            // A missing giants value reads as 0, and negative values are clamped up to 0.
            collector.giants = Math.max(0, section.getLong("giants", 0));
            // A freshly loaded store is not dirty, so it is not saved again until something
            // changes.
            herbarium.collectors.put(id, collector);
        }
        return herbarium;
    }
}
