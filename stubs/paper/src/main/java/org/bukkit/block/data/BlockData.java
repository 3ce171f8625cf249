// Stand-in for the Paper API (not Paper): a block's type and properties; the stand-in's is paperstandin.Data.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;

public interface BlockData extends Cloneable {
    Material getMaterial();

    String getAsString();

    boolean isSupported(Block block);

    BlockData clone();
}
