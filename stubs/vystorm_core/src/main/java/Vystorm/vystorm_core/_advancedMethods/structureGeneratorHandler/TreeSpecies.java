// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the tree species and their blocks.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

import org.bukkit.Material;

/** Heights are whole-tree heights of a 1x1 tree, crown included. */
public enum TreeSpecies {
    OAK(Material.OAK_SAPLING, Material.OAK_LOG, Material.OAK_LEAVES, Shape.ROUND, 5, 8),
    SPRUCE(Material.SPRUCE_SAPLING, Material.SPRUCE_LOG, Material.SPRUCE_LEAVES, Shape.CONE, 7, 11),
    BIRCH(Material.BIRCH_SAPLING, Material.BIRCH_LOG, Material.BIRCH_LEAVES, Shape.SLENDER, 6, 8),
    JUNGLE(Material.JUNGLE_SAPLING, Material.JUNGLE_LOG, Material.JUNGLE_LEAVES, Shape.TALL, 6, 12),
    ACACIA(Material.ACACIA_SAPLING, Material.ACACIA_LOG, Material.ACACIA_LEAVES, Shape.FLAT, 6, 9),
    DARK_OAK(Material.DARK_OAK_SAPLING, Material.DARK_OAK_LOG, Material.DARK_OAK_LEAVES, Shape.DOME, 6, 9),
    MANGROVE(Material.MANGROVE_PROPAGULE, Material.MANGROVE_LOG, Material.MANGROVE_LEAVES, Shape.ROUND, 6, 10),
    CHERRY(Material.CHERRY_SAPLING, Material.CHERRY_LOG, Material.CHERRY_LEAVES, Shape.DOME, 6, 9),
    PALE_OAK(Material.PALE_OAK_SAPLING, Material.PALE_OAK_LOG, Material.PALE_OAK_LEAVES, Shape.DOME, 7, 10);

    /** Crown outline, with the base crown radius of a 1x1 tree, the crown's share of the height and
     *  the extra height per trunk width. */
    public enum Shape {
        ROUND(2.5, 0.5, 0), CONE(2.5, 0.75, 2), SLENDER(2, 0.6, 1), TALL(2.5, 0.3, 3), FLAT(3.5, 0.2, 0),
        DOME(3.5, 0.45, 0);

        final double radius;
        final double depth;
        final int bonus;

        Shape(double radius, double depth, int bonus) {
            this.radius = radius;
            this.depth = depth;
            this.bonus = bonus;
        }
    }

    public final Material sapling;
    public final Material log;
    public final Material leaves;
    public final Shape shape;
    public final int minHeight;
    public final int maxHeight;

    TreeSpecies(Material sapling, Material log, Material leaves, Shape shape, int minHeight, int maxHeight) {
        this.sapling = sapling;
        this.log = log;
        this.leaves = leaves;
        this.shape = shape;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public static TreeSpecies fromSapling(Material material) {
        for (TreeSpecies species : values()) if (species.sapling == material) return species;
        return null;
    }

    public static TreeSpecies fromLog(Material material) {
        for (TreeSpecies species : values()) if (species.log == material) return species;
        return null;
    }

    /** A species' log or its all-bark wood block; null is none. */
    public static boolean isLog(Material material) {
        if (material == null) return false;
        for (TreeSpecies species : values()) {
            if (species.log == material || material.name().equals(species.log.name().replace("_LOG", "_WOOD"))) return true;
        }
        return false;
    }

    /** A species' leaves, or azalea leaves (azalea trees grow on oak logs). */
    public static boolean isLeaves(Material material) {
        if (material == Material.AZALEA_LEAVES || material == Material.FLOWERING_AZALEA_LEAVES) return true;
        for (TreeSpecies species : values()) if (species.leaves == material) return true;
        return false;
    }
}
