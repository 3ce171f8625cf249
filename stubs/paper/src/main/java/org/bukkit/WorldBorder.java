// Stand-in for the Paper API (not Paper).
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
