// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the blocks a generator reads and writes.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface StructureAccess {
    Material getType(int x, int y, int z);

    void setType(int x, int y, int z, Material material);

    void setBlockData(int x, int y, int z, BlockData data);

    boolean contains(int x, int y, int z);

    /** An access that knows no light reads as dark everywhere. */
    default int getLightLevel(int x, int y, int z) {
        return 0;
    }
}
