// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the area flag registry.
package Vystorm.vystorm_core.region;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import org.bukkit.plugin.Plugin;

public final class AreaFlags {
    private final RegionService regions;
    private final Map<String, AreaFlag> flags = new ConcurrentSkipListMap<>();

    AreaFlags(RegionService regions) {
        this.regions = regions;
    }

    /** Declares a flag that regions may set; registering the id again replaces it. */
    public AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef) {
        AreaFlag flag = new AreaFlag(owner.getName(), id, kind, labelRef, descriptionRef, regions);
        flags.put(id, flag);
        return flag;
    }

    Collection<AreaFlag> all() {
        return flags.values();
    }
}
