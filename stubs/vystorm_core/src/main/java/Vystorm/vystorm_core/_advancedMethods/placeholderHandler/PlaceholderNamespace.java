// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the placeholders and rankings of one namespace.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.function.Supplier;
import org.bukkit.entity.Player;

/**
 * Written as {@code %<namespace>_<name>[_<argument>...]%}; a ranking as
 * {@code %<namespace>_ranking_<id>_<place>[_name|_value]%}.
 */
public final class PlaceholderNamespace {
    record Ranking(RankingInfo info, RankingSource source) {}

    final String owner;
    final String name;
    final Map<String, PlaceholderValue> values = new ConcurrentSkipListMap<>();
    final Map<String, Ranking> rankings = new ConcurrentSkipListMap<>();

    PlaceholderNamespace(String owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /** A value about the viewer; "" without one. */
    public void value(String name, String description, Function<Player, Object> value) {
        add(PlaceholderValue.of(name, c -> c.player() == null ? "" : value.apply(c.player())).description(description));
    }

    /** A value that needs the viewer online; "" otherwise. */
    public void player(String name, String description, Function<Player, Object> value) {
        add(PlaceholderValue.of(name, c -> c.player() == null || !c.player().isOnline() ? "" : value.apply(c.player()))
                .description(description));
    }

    public void global(String name, String description, Supplier<Object> value) {
        add(PlaceholderValue.global(name, value).description(description));
    }

    public void add(PlaceholderValue value) {
        values.put(value.name, value);
    }

    /** Adds or replaces the ranking. */
    public void ranking(String id, RankingInfo info, RankingSource source) {
        rankings.put(id, new Ranking(info, source));
    }

    public void removeRanking(String id) {
        rankings.remove(id);
    }

    /** The text for what follows "<namespace>_", or null when it names nothing valid here. */
    Object resolve(Player player, String rest, boolean mainThread) {
        PlaceholderValue value = values.get(rest);
        List<String> arguments = List.of();
        if (value == null) {
            for (PlaceholderValue candidate : values.values()) {
                if (candidate.usage != null && rest.startsWith(candidate.name + "_")
                        && (value == null || candidate.name.length() > value.name.length())) value = candidate;
            }
            if (value != null) arguments = Arrays.asList(rest.substring(value.name.length() + 1).split("_"));
        }
        if (value != null) {
            return mainThread || value.asyncSafe ? value.render(new PlaceholderValue.Context(player, arguments)) : null;
        }
        String[] words = rest.split("_");
        Ranking ranking = words.length >= 3 && words[0].equals("ranking") ? rankings.get(words[1]) : null;
        if (ranking == null || !mainThread || words.length > 4) return null;
        int place;
        try {
            place = Integer.parseInt(words[2]);
        } catch (NumberFormatException notNumber) {
            return null;
        }
        String field = words.length == 4 ? words[3] : "name";
        if (place < 1 || place > 100 || !field.equals("name") && !field.equals("value")) return null;
        List<RankingSource.Row> rows = ranking.source().rows(place);
        if (rows.size() < place) return "";
        RankingSource.Row row = rows.get(place - 1);
        return field.equals("name") ? row.name() : row.value();
    }
}
