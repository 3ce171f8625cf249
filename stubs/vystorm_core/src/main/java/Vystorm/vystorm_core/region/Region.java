// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a named area with flags.
package Vystorm.vystorm_core.region;

import java.util.Map;
import java.util.Optional;

/** Immutable; the with-methods return changed copies. A higher priority decides first. */
public record Region(String kind, String id, RegionShape shape, int priority, Map<String, Boolean> flags,
        Map<String, String> attributes) {
    public Region {
        flags = Map.copyOf(flags);
        attributes = Map.copyOf(attributes);
    }

    public static Region of(String kind, String id, RegionShape shape) {
        return new Region(kind, id, shape, 0, Map.of(), Map.of());
    }

    public Region withPriority(int priority) { return new Region(kind, id, shape, priority, flags, attributes); }

    public Region withFlags(Map<String, Boolean> flags) { return new Region(kind, id, shape, priority, flags, attributes); }

    public Region withAttributes(Map<String, String> attributes) {
        return new Region(kind, id, shape, priority, flags, attributes);
    }

    /** Empty when the region leaves the flag unset. */
    public Optional<Boolean> flag(String flag) { return Optional.ofNullable(flags.get(flag)); }
}
