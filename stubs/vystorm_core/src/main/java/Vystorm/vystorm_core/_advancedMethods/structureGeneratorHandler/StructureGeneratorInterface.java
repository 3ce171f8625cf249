// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the structure generator service.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;

public interface StructureGeneratorInterface {
    TreeGenerator tree(StructureAccess access, Random random, TreeSpecies species);

    TreeGenerator tree(StructureAccess access, Random random, TreeSpecies species, TreeGrowthProfile profile);

    /** Height a tree of this trunk width may grow beyond the configured maximum. */
    int heightBonus(TreeSpecies species, int width);

    /** Turns dark leaves among the changed positions into glowstone; returns how many. */
    int decorateGlowstone(StructureAccess access, Set<StructurePos> changed, TreeSpecies species, Random random,
                          int leavesPerBlock, int maxBlocks, int darkLightLevel);

    boolean supportsFungus(Material plant);

    /** Giant mushroom or fungus on a width x width formation with its north-west corner at origin. */
    Map<StructurePos, Material> fungus(Material plant, StructurePos origin, long seed, int width, int height, int radius);

    /** World tree on the 10x10 sapling formation with its north-west corner at origin. */
    Map<StructurePos, Material> worldTree(Material plant, StructurePos origin, long seed, int height, int radius);

    /** Widens a crown already written to access by radiusBoost around the trunk's centre. */
    void expandCrown(StructureAccess access, Set<StructurePos> planned, int baseX, int baseZ, int trunkWidth,
                     double radiusBoost);
}
