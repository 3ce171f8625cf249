// Stand-in for the Paper API (not Paper): a block position of a world.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Declares only part of Bukkit's Block interface (no breakNaturally, for example), so code calling
 * missing methods won't compile here.
 */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    Material getType();

    BlockData getBlockData();

    Biome getBiome();

    boolean isLiquid();

    byte getLightLevel();

    boolean isEmpty();

    boolean isReplaceable();

    Block getRelative(int dx, int dy, int dz);

    Block getRelative(BlockFace face);

    BlockState getState();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);
}
