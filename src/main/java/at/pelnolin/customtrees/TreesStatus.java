/*
 * Holds the plugin's counters, settings and integration names, and renders them either as one
 * command-line text or as a JSON object. The compact constructor copies the collections, so later
 * changes by the caller do not reach the record, and the shorter constructor supplies an empty
 * species map. Both renderings use speciesSummary for the per-species counts.
 */
package at.pelnolin.customtrees;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/** Status counters and switches, rendered as a command line or as JSON. */
record TreesStatus(String version, TreeSettings settings, long grown, long giantGrown,
        long colossalGrown, long shrubs, long hedges, long glowstoneGrown, long coalGrown,
        long glowstoneBlocks, long coreProtectLogs, long inspectedChunks, long replaced,
        int queued, List<String> integrations, Map<String, Long> speciesGrown) {
    /**
     * Constructor for callers without per-species counts.
     */
    TreesStatus(String version, TreeSettings settings, long grown, long giantGrown,
            long colossalGrown, long shrubs, long hedges, long glowstoneGrown, long coalGrown,
            long glowstoneBlocks, long coreProtectLogs, long inspectedChunks, long replaced,
            int queued, List<String> integrations) {
        this(version, settings, grown, giantGrown, colossalGrown, shrubs, hedges, glowstoneGrown,
                coalGrown, glowstoneBlocks, coreProtectLogs, inspectedChunks, replaced, queued,
                integrations, Map.of());
    }

    TreesStatus {
        // List.copyOf rejects null elements and returns an unmodifiable copy; the map is copied
        // into a LinkedHashMap first, so its iteration order, and therefore the summary order,
        // follows the source map.
        integrations = List.copyOf(integrations);
        speciesGrown = Collections.unmodifiableMap(new LinkedHashMap<>(speciesGrown));
    }

    /**
     * worlds is passed in already formatted; the chance is shown as a rounded percentage, so 0.25
     * becomes "25%", and Locale.ROOT keeps the digits and separators independent of the server
     * locale.
     */
    String commandLine(String worlds) {
        String base = String.format(Locale.ROOT,
                "CustomTrees: player-grown=%s, grown=%d, giant-grown=%d, colossal-grown=%d, "
                        + "shrubs=%d, hedges=%d, glowstone-grown=%d, coal-grown=%d, "
                        + "glowstone-blocks=%d, coreprotect-logs=%d, replace-generated=%s (%.0f%%), "
                        + "new-chunk-pass=%s, inspected-chunks=%d, replaced=%d, queued=%d, giant-3x3=%s, colossal-5x5=%s, "
                        + "worlds=%s",
                settings.customPlayerGrownTrees(), grown, giantGrown, colossalGrown, shrubs, hedges,
                glowstoneGrown, coalGrown, glowstoneBlocks, coreProtectLogs,
                settings.replaceGeneratedTrees(), settings.replacementChance() * 100D,
                settings.postProcessNewChunks(), inspectedChunks, replaced, queued,
                settings.giantSaplings(), settings.colossalSaplings(), worlds);
        // The species part is appended only when there is at least one entry, for example ",
        // species-grown=oak:3,birch:1".
        return speciesGrown.isEmpty() ? base : base + ", species-grown=" + speciesSummary();
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("version", version);
        JsonObject counters = new JsonObject();
        counters.addProperty("grown", grown);
        counters.addProperty("giant-grown", giantGrown);
        counters.addProperty("colossal-grown", colossalGrown);
        counters.addProperty("shrubs", shrubs);
        counters.addProperty("hedges", hedges);
        counters.addProperty("glowstone-grown", glowstoneGrown);
        counters.addProperty("coal-grown", coalGrown);
        counters.addProperty("glowstone-blocks", glowstoneBlocks);
        counters.addProperty("coreprotect-logs", coreProtectLogs);
        counters.addProperty("inspected-chunks", inspectedChunks);
        counters.addProperty("replaced", replaced);
        counters.addProperty("queued", queued);
        if (!speciesGrown.isEmpty()) {
            // counters holds the joined summary string, while speciesGrown below holds the same
            // data as numeric properties.
            counters.addProperty("species-grown", speciesSummary());
        }
        json.add("counters", counters);

        JsonObject species = new JsonObject();
        speciesGrown.forEach(species::addProperty);
        // speciesGrown is always present and is empty when there are no counts.
        json.add("speciesGrown", species);

        JsonObject switches = new JsonObject();
        switches.addProperty("player-grown", settings.customPlayerGrownTrees());
        switches.addProperty("shrubs-hedges", settings.connectedShrubsAndHedges());
        switches.addProperty("replace-generated", settings.replaceGeneratedTrees());
        switches.addProperty("new-chunk-pass", settings.postProcessNewChunks());
        switches.addProperty("giant-3x3", settings.giantSaplings());
        switches.addProperty("colossal-5x5", settings.colossalSaplings());
        switches.addProperty("glowstone", settings.glowstoneGrowth());
        switches.addProperty("coal", settings.coalGrowth());
        json.add("switches", switches);
        // Stored as a fraction, unlike the percentage in commandLine.
        json.addProperty("replacementChance", settings.replacementChance());
        // Sorted so the output order does not depend on the iteration order of the settings
        // collection.
        json.add("worlds", strings(settings.enabledWorlds().stream().sorted().toList()));
        // Integrations keep the order they were given.
        json.add("integrations", strings(integrations));
        return json;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * Joins the entries in map order as name:count pairs separated by commas without spaces.
     */
    private String speciesSummary() {
        return speciesGrown.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(","));
    }
}
