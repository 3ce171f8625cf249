// Stand-in for the Paper API (not Paper).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {

    void setFacing(BlockFace facing);
}
