// Stand-in for vystorm_core (replacement written from CustomTrees' calls): one registered area flag.
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Allowed unless the deciding region at the spot sets the flag to false. */
public final class AreaFlag {
    /** PLAYER flags guard what players do, WORLD flags what happens by itself. */
    public enum Kind { PLAYER, WORLD }

    final String owner;
    final String id;
    final Kind kind;
    final String label;
    final String description;
    private final RegionService regions;

    AreaFlag(String owner, String id, Kind kind, String label, String description, RegionService regions) {
        this.owner = owner;
        this.id = id;
        this.kind = kind;
        this.label = label;
        this.description = description;
        this.regions = regions;
    }

    public boolean allowed(Location at) {
        return regions.flag(at, id, true);
    }

    public boolean allowedOrTell(Player player, Location at) {
        if (allowed(at)) return true;
        player.sendMessage("Not allowed in this area: " + Lang.resolveRef(label, player) + " (flag " + id + ").");
        return false;
    }
}
