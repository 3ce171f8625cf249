// Stand-in for the Paper API (not Paper): a detached copy of a block that update() writes back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    void setType(Material type);

    void setBlockData(BlockData data);

    boolean update(boolean force, boolean applyPhysics);
}
