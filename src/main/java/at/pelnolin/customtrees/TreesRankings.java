/*
 * Keeps the herbarium and giants rankings in the trees namespace in step with two on/off flags.
 * Rankings switched off are removed from an existing namespace, then the namespace is registered
 * and each ranking switched on is added. Each ranking calls data.get() per query and maps the
 * standings to rows of id, name and found count; a null herbarium gives no rows.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Publishes the {@code herbarium} and {@code giants} rankings when enabled, and removes them when not.
 */
final class TreesRankings {

    static final String HERBARIUM = "herbarium";
    static final String GIANTS = "giants";

    private TreesRankings() {}

    static void apply(
            Plugin plugin, PlaceholderInterface registry,
            boolean herbariumOn, boolean giantsOn,
            Supplier<Herbarium> data, UnaryOperator<String> ref) {
        // Removal uses namespace() so that switching features off never creates the namespace; if
        // it doesn't exist yet, nothing is removed.
        if (!herbariumOn || !giantsOn) {
            registry.namespace(TreesPlaceholders.NAMESPACE).ifPresent(ns -> {
                if (!herbariumOn) {
                    ns.removeRanking(HERBARIUM);
                }
                if (!giantsOn) {
                    ns.removeRanking(GIANTS);
                }
            });
        }
        if (!herbariumOn && !giantsOn) {
            return;
        }
        // Reached only when at least one ranking is on.
        PlaceholderNamespace ns = registry.register(plugin, TreesPlaceholders.NAMESPACE);
        if (herbariumOn) {
            ns.ranking(HERBARIUM, RankingInfo.of(
                    ref.apply("rankings.herbarium.label"),
                    ref.apply("rankings.herbarium.description")),
                    limit -> rows(data.get(), herbarium -> herbarium.top(limit)));
        }
        if (giantsOn) {
            ns.ranking(GIANTS, RankingInfo.of(
                    ref.apply("rankings.giants.label"),
                    ref.apply("rankings.giants.description")),
                    limit -> rows(data.get(), herbarium -> herbarium.topGiants(limit)));
        }
    }

    private static List<RankingSource.Row> rows(
            Herbarium herbarium, Function<Herbarium, List<Herbarium.Standing>> top) {
        if (herbarium == null) {
            return List.of();
        }
        // Rows keep the order of the standings list.
        return top.apply(herbarium).stream()
                .map(standing -> new RankingSource.Row(
                        standing.id(), standing.name(), standing.found()))
                .toList();
    }
}
