// Stand-in for the Paper API (not Paper).
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface HangingMoss extends BlockData {

    void setTip(boolean tip);
}
