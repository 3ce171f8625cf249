// Stand-in for the Paper API (not Paper): distance 1-7 to the nearest log; persistent leaves never decay.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Leaves extends Waterlogged {
    int getDistance();

    void setDistance(int distance);

    boolean isPersistent();

    void setPersistent(boolean persistent);
}
