// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the regions plug-ins and admins register.
package Vystorm.vystorm_core.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class RegionService {
    /** A region with the name of whoever registered it ("console" for admin regions). */
    record Entry(String owner, Region region) {}

    private final Map<String, Entry> regions = new ConcurrentHashMap<>();

    /** Adds the region, replacing one of the same kind and id. */
    public void register(Plugin owner, Region region) {
        put(owner.getName(), region);
    }

    void put(String owner, Region region) {
        regions.put(region.kind() + "/" + region.id(), new Entry(owner, region));
    }

    public void unregister(String kind, String id) {
        regions.remove(kind + "/" + id);
    }

    Collection<Entry> entries() {
        return regions.values();
    }

    /** Regions with a column inside the rectangle (inclusive). */
    public List<Region> intersecting(UUID world, int minX, int minZ, int maxX, int maxZ) {
        List<Region> found = new ArrayList<>();
        for (Entry entry : regions.values()) {
            RegionShape shape = entry.region().shape();
            if (shape.world().equals(world) && shape.intersects(minX, minZ, maxX, maxZ)) found.add(entry.region());
        }
        return found;
    }

    /**
     * The flag at a block: the highest-priority region there that sets it decides (a "false" wins
     * a tie); {@code def} where no region sets it.
     */
    public boolean flag(Location at, String flag, boolean def) {
        if (at.getWorld() == null) return def;
        UUID world = at.getWorld().getUID();
        Region best = null;
        for (Entry entry : regions.values()) {
            Region region = entry.region();
            Boolean value = region.flags().get(flag);
            if (value == null || !region.shape().contains(world, at.getBlockX(), at.getBlockY(), at.getBlockZ())) continue;
            if (best == null || region.priority() > best.priority() || region.priority() == best.priority() && !value) {
                best = region;
            }
        }
        return best == null ? def : best.flags().get(flag);
    }
}
