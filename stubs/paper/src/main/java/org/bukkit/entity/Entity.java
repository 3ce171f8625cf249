// Stand-in for the Paper API (not Paper): something that exists at a location of a world.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean isValid();

    boolean isDead();

    void remove();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);
}
