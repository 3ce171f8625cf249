// Stand-in for the Paper API (not Paper).
package org.bukkit.block.data;

public interface Ageable extends BlockData {

    void setAge(int age);

    int getMaximumAge();
}
