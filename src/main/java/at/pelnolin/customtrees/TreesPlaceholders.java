/*
 * Registers the trees_* placeholders in the core registry, each reading its data through a Source
 * the caller supplies. Every herbarium value goes through herbarium(source), which gives null
 * while the HERBARIUM feature is off, and the placeholder then renders an empty string.
 * Descriptions come from the describe function applied to "placeholder."-prefixed keys.
 * secondsLeft converts a ready time in milliseconds into whole seconds left.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;

import java.util.List;
import java.util.function.UnaryOperator;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The {@code trees_*} placeholders.
 */
final class TreesPlaceholders {

    /** The root namespace segment, so every reference reads {@code trees_<name>}. */
    static final String NAMESPACE = "trees";

    private TreesPlaceholders() {}

    /** Register the namespace and its placeholders, returning the namespace. */
    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
            UnaryOperator<String> describe) {
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

        ns.value("herbarium_found", describe.apply("placeholder.herbarium_found"),
                viewer -> {
                    Herbarium herbarium = herbarium(source);
                    return herbarium == null ? "" : herbarium.found(viewer.getUniqueId());
                });
        // Marked async-safe; it reads only the feature flag and the Herbarium.TOTAL constant.
        ns.add(PlaceholderValue.global("herbarium_total",
                () -> source.on(Feature.HERBARIUM) ? Herbarium.TOTAL : "")
                .asyncSafe().description(describe.apply("placeholder.herbarium_total")));
        ns.player("herbarium_rank", describe.apply("placeholder.herbarium_rank"),
                player -> {
                    Herbarium herbarium = herbarium(source);
                    return herbarium == null ? "" : source.rankName(
                            player, Herbarium.Rank.of(herbarium.found(player.getUniqueId())));
                });
        ns.value("herbarium_rank_id", describe.apply("placeholder.herbarium_rank_id"),
                viewer -> {
                    Herbarium herbarium = herbarium(source);
                    return herbarium == null ? "" : Herbarium.Rank.of(
                            herbarium.found(viewer.getUniqueId())).id();
                });
        ns.value("herbarium_next_needed", describe.apply("placeholder.herbarium_next_needed"),
                viewer -> {
                    Herbarium herbarium = herbarium(source);
                    if (herbarium == null) {
                        return "";
                    }
                    int found = herbarium.found(viewer.getUniqueId());
                    // At the highest rank next() is null and the placeholder renders 0. Otherwise
                    // the gap is clamped at zero: found 7 with a next rank needing 10 gives 3.
                    Herbarium.Rank next = Herbarium.Rank.of(found).next();
                    return next == null ? 0 : Math.max(0, next.needed() - found);
                });

        ns.add(PlaceholderValue.of("herbarium_top", context -> {
            Herbarium herbarium = herbarium(source);
            if (herbarium == null) {
                return "";
            }
            // Arguments follow "<place>_<name|found>": for trees_herbarium_top_3_found, index 0 is
            // 3 and index 1 is "found". A missing field defaults to "name", and an unknown field
            // returns null rather than an empty string.
            String field = context.argument(1, "name");
            if (!field.equalsIgnoreCase("name") && !field.equalsIgnoreCase("found")) {
                return null;
            }
            int place = context.intArgument(0, 1);
            // Places outside 1 to 100 render empty; otherwise the list is fetched up to that place
            // and the last requested entry is picked, with results cached for 20 ticks.
            if (place < 1 || place > 100) {
                return "";
            }
            List<Herbarium.Standing> top = herbarium.top(place);
            if (top.size() < place) {
                return "";
            }
            Herbarium.Standing standing = top.get(place - 1);
            return field.equalsIgnoreCase("name") ? standing.name() : standing.found();
        })
                .arguments("<place>_<name|found>")
                .cacheTicks(20)
                .description(describe.apply("placeholder.herbarium_top")));

        ns.global("herbarium_keepers", describe.apply("placeholder.herbarium_keepers"),
                () -> {
                    Herbarium herbarium = herbarium(source);
                    return herbarium == null ? "" : herbarium.keepers();
                });

        ns.player("breed_cooldown", describe.apply("placeholder.breed_cooldown"),
                player -> source.on(Feature.BREEDING) ? source.breedCooldown(player) : "");

        // These arrays line up with the order Source.grown() returns, so index i selects the name,
        // its gate and its count; shrubs and hedges share the SHRUBS_HEDGES gate.
        String[] grown = {"trees_grown", "giant_grown", "colossal_grown", "shrubs_grown", "hedges_grown"};
        Feature[] gate = {Feature.CUSTOM_GROWTH, Feature.GIANT, Feature.COLOSSAL,
                Feature.SHRUBS_HEDGES, Feature.SHRUBS_HEDGES};
        for (int i = 0; i < grown.length; i++) {
            // An effectively final copy of i, so each lambda keeps its own index.
            int index = i;
            ns.global(grown[i], describe.apply("placeholder." + grown[i]), () -> {
                long[] counts = source.grown();
                return counts == null || !source.on(gate[index]) ? "" : counts[index];
            });
        }
        return ns;
    }

    private static Herbarium herbarium(Source source) {
        return source.on(Feature.HERBARIUM) ? source.herbarium() : null;
    }

    /** Seconds until {@code readyMillis}, rounded up; 0 once reached. */
    static long secondsLeft(long readyMillis, long now) {
        // Rounds up: a ready time 2001 ms ahead gives (2001 + 999) / 1000 = 3, and exactly 2000 ms
        // ahead gives 2.
        if (readyMillis <= now) {
            return 0L;
        }
        return (readyMillis - now + 999L) / 1000L;
    }

    /** Everything the placeholders render, gated on the feature being on. */
    interface Source {
        boolean on(Feature feature);

        Herbarium herbarium();

        String rankName(Player player, Herbarium.Rank rank);

        long breedCooldown(Player player);

        /** {trees_grown, giant_grown, colossal_grown, shrubs_grown, hedges_grown}. */
        long[] grown();
    }
}
