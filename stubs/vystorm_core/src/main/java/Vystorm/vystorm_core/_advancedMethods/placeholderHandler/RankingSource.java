// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the rows of a ranking.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface RankingSource {
    /** The best rows first, at most {@code limit}. */
    List<Row> rows(int limit);

    record Row(UUID id, String name, long value) {}
}
