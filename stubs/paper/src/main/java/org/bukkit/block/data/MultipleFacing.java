// Stand-in for the Paper API (not Paper).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {

    void setFace(BlockFace face, boolean has);
}
