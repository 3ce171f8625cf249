// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the static entry point.
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    /** Optional features this replacement really offers. It has no POPLAR species, so no "tree-poplar". */
    private static final Set<String> CAPABILITIES = Set.of("area-flags", "placeholder-rankings", "panel-list-layout");

    private CoreApi() {}

    /** The bound API while vystorm_core is enabled, empty otherwise. */
    public static Optional<API> api() {
        CorePlugin core = CorePlugin.instance();
        return Optional.ofNullable(core == null ? null : core.api());
    }

    public static boolean has(String capability) {
        return api().isPresent() && CAPABILITIES.contains(capability);
    }
}
