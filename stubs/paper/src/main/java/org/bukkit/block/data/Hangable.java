// Stand-in for the Paper API (not Paper).
package org.bukkit.block.data;

public interface Hangable extends BlockData {
    boolean isHanging();
}
