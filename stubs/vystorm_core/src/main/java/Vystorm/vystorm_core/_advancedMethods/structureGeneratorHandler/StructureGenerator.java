// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the structure generator service.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Material;

public final class StructureGenerator implements StructureGeneratorInterface {
    @Override
    public TreeGenerator tree(StructureAccess access, Random random, TreeSpecies species) {
        return new TreeGenerator(access, random, species, null);
    }

    @Override
    public TreeGenerator tree(StructureAccess access, Random random, TreeSpecies species, TreeGrowthProfile profile) {
        return new TreeGenerator(access, random, species, profile);
    }

    @Override
    public int heightBonus(TreeSpecies species, int width) {
        return TreeGenerator.bonus(species, width);
    }

    @Override
    public int decorateGlowstone(StructureAccess access, Set<StructurePos> changed, TreeSpecies species, Random random,
                                 int leavesPerBlock, int maxBlocks, int darkLightLevel) {
        List<StructurePos> leaves = new ArrayList<>();
        for (StructurePos p : changed) if (access.getType(p.x(), p.y(), p.z()) == species.leaves) leaves.add(p);
        // Sorted first so that the same random gives the same lights whatever order the set has.
        leaves.sort(Comparator.comparingInt(StructurePos::y).thenComparingInt(StructurePos::x)
                .thenComparingInt(StructurePos::z));
        Collections.shuffle(leaves, random);
        // One light per started leavesPerBlock leaves, at most maxBlocks; only leaves no brighter than darkLightLevel.
        int per = Math.max(1, leavesPerBlock);
        int wanted = Math.min(maxBlocks, (leaves.size() + per - 1) / per);
        Set<StructurePos> placed = new HashSet<>();
        for (StructurePos p : leaves) {
            if (placed.size() >= wanted) break;
            if (access.getLightLevel(p.x(), p.y(), p.z()) > darkLightLevel || touches(placed, p)) continue;
            access.setType(p.x(), p.y(), p.z(), Material.GLOWSTONE);
            placed.add(p);
        }
        return placed.size();
    }

    private static boolean touches(Set<StructurePos> placed, StructurePos p) {
        for (int[] f : TreeGenerator.FACES) if (placed.contains(p.add(f[0], f[1], f[2]))) return true;
        return false;
    }

    @Override
    public boolean supportsFungus(Material plant) {
        return FungusPlan.supports(plant);
    }

    @Override
    public Map<StructurePos, Material> fungus(Material plant, StructurePos origin, long seed, int width, int height,
                                              int radius) {
        return FungusPlan.plan(plant, origin, seed, width, height, radius);
    }

    @Override
    public Map<StructurePos, Material> worldTree(Material plant, StructurePos origin, long seed, int height, int radius) {
        return WorldTreePlan.plan(plant, origin, seed, height, radius);
    }

    /**
     * Every branch log outside the trunk and every leaf is drawn further out along its ray from the
     * trunk's centre, so branches reach radiusBoost times as far and the leaves fill the wider crown.
     */
    @Override
    public void expandCrown(StructureAccess access, Set<StructurePos> planned, int baseX, int baseZ, int trunkWidth,
                            double radiusBoost) {
        if (radiusBoost <= 1) return;
        TreeGenerator.Sketch sketch = new TreeGenerator.Sketch(access);
        // A copy: the set may be a live view of what the access has planned, which grows below.
        for (StructurePos p : List.copyOf(planned)) {
            Material type = access.getType(p.x(), p.y(), p.z());
            if (TreeGenerator.leaves(type) || TreeSpecies.isLog(type)) sketch.context.put(p, type);
        }
        double cx = baseX + trunkWidth / 2.0;
        double cz = baseZ + trunkWidth / 2.0;
        for (Map.Entry<StructurePos, Material> entry : List.copyOf(sketch.context.entrySet())) {
            StructurePos p = entry.getKey();
            boolean trunk = p.x() >= baseX && p.x() < baseX + trunkWidth && p.z() >= baseZ && p.z() < baseZ + trunkWidth;
            boolean leaf = TreeGenerator.leaves(entry.getValue());
            if (!leaf && trunk) continue;
            double dx = p.x() + 0.5 - cx;
            double dz = p.z() + 0.5 - cz;
            double distance = Math.hypot(dx, dz);
            if (distance < 0.5) continue;
            for (int step = 1; step <= distance * (radiusBoost - 1); step++) {
                int x = (int) Math.floor(p.x() + 0.5 + dx / distance * step);
                int z = (int) Math.floor(p.z() + 0.5 + dz / distance * step);
                if (leaf) sketch.leaf(x, p.y(), z, entry.getValue());
                else sketch.log(x, p.y(), z, entry.getValue(), Math.abs(dx) >= Math.abs(dz) ? Axis.X : Axis.Z);
            }
        }
        sketch.write();
    }
}
