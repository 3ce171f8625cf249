/*
 * Classifies block materials for the timber code using fixed name sets and name patterns. The sets
 * are built by looking names up with Material.getMaterial, so a name the running server does not
 * define is just left out. family derives a wood family from the log, wood, stem or hyphae suffix,
 * and trunk compares materials against it. capOf, capFamily, hasRoots and rootOf test given family
 * strings directly, while natural and open combine the single-purpose tests.
 */
package at.pelnolin.customtrees;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;

/** Side-effect-free block classifiers for timber code. */
final class TimberBlocks {
    private TimberBlocks() { }

    private static final Set<Material> AIR = of("AIR", "CAVE_AIR", "VOID_AIR");
    private static final Set<Material> CAPS = of(
            "NETHER_WART_BLOCK", "WARPED_WART_BLOCK", "SHROOMLIGHT",
            "RED_MUSHROOM_BLOCK", "BROWN_MUSHROOM_BLOCK");
    private static final Set<Material> ATTACHMENTS = of(
            "VINE", "COCOA", "PALE_HANGING_MOSS", "WEEPING_VINES", "WEEPING_VINES_PLANT",
            "TWISTING_VINES", "TWISTING_VINES_PLANT", "GLOW_LICHEN", "SNOW",
            "RESIN_CLUMP", "SHELF_MUSHROOM");
    private static final Set<Material> GROUND = of(
            "GRASS_BLOCK", "DIRT", "COARSE_DIRT", "ROOTED_DIRT", "PODZOL", "MYCELIUM", "MUD",
            "MUDDY_MANGROVE_ROOTS", "MANGROVE_ROOTS", "MOSS_BLOCK", "PALE_MOSS_BLOCK",
            "SAND", "RED_SAND", "GRAVEL", "CLAY", "SNOW_BLOCK", "POWDER_SNOW",
            "DIRT_PATH", "CRIMSON_NYLIUM", "WARPED_NYLIUM", "NETHERRACK",
            "SOUL_SOIL", "SOUL_SAND", "END_STONE", "STONE", "DEEPSLATE", "GRANITE",
            "DIORITE", "ANDESITE", "TUFF", "CALCITE", "SANDSTONE", "RED_SANDSTONE",
            "TERRACOTTA", "BEDROCK", "ICE", "PACKED_ICE", "BLUE_ICE", "BASALT",
            "BLACKSTONE", "MAGMA_BLOCK", "DRIPSTONE_BLOCK", "SMOOTH_BASALT", "OBSIDIAN");
    private static final Set<Material> PLANTS = of(
            "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "BUSH",
            "FIREFLY_BUSH", "SWEET_BERRY_BUSH", "LEAF_LITTER", "SHORT_DRY_GRASS",
            "TALL_DRY_GRASS", "MANGROVE_PROPAGULE", "PINK_PETALS", "WILDFLOWERS",
            "RED_MUSHROOM", "BROWN_MUSHROOM", "MOSS_CARPET", "PALE_MOSS_CARPET",
            "HANGING_ROOTS", "SEAGRASS", "TALL_SEAGRASS", "KELP", "KELP_PLANT",
            "LILY_PAD", "BIG_DRIPLEAF", "BIG_DRIPLEAF_STEM", "SMALL_DRIPLEAF", "AZALEA",
            "FLOWERING_AZALEA", "SPORE_BLOSSOM", "CRIMSON_ROOTS", "WARPED_ROOTS",
            "NETHER_SPROUTS", "CRIMSON_FUNGUS", "WARPED_FUNGUS", "POINTED_DRIPSTONE",
            "SUGAR_CANE", "CACTUS", "COBWEB", "BEE_NEST", "CREAKING_HEART",
            "WATER", "BUBBLE_COLUMN",
            "DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET", "RED_TULIP",
            "ORANGE_TULIP", "WHITE_TULIP", "PINK_TULIP", "OXEYE_DAISY", "CORNFLOWER",
            "LILY_OF_THE_VALLEY", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY",
            "OPEN_EYEBLOSSOM", "CLOSED_EYEBLOSSOM", "CACTUS_FLOWER", "GLOW_BERRIES",
            "CAVE_VINES", "CAVE_VINES_PLANT", "AMETHYST_CLUSTER", "SCULK", "SCULK_VEIN",
            "SEA_PICKLE");

    /**
     * Unknown names resolve to null and are skipped rather than throwing, so a set can hold fewer
     * entries than the names listed.
     */
    private static Set<Material> of(String... names) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material material = Material.getMaterial(name);
            if (material != null) set.add(material);
        }
        return set;
    }

    /** Derives the wood family from the block's real {@link Material} name. */
    static String family(Material material) {
        if (material == null) return null;
        String name = material.name();
        // Stripped and legacy materials never yield a family.
        if (name.startsWith("STRIPPED_") || name.startsWith("LEGACY_")) return null;
        // The first matching suffix decides: OAK_LOG gives OAK, CRIMSON_HYPHAE gives CRIMSON and
        // MUSHROOM_STEM gives MUSHROOM. The length check keeps the family from being empty, and
        // PETRIFIED_OAK is mapped to null.
        for (String suffix : new String[]{"_LOG", "_WOOD", "_STEM", "_HYPHAE"}) {
            if (!name.endsWith(suffix) || name.length() <= suffix.length()) continue;
            String family = name.substring(0, name.length() - suffix.length());
            return family.equals("PETRIFIED_OAK") ? null : family;
        }
        return null;
    }

    /**
     * True when the material's derived family equals the given one; CREAKING_HEART also counts as
     * a PALE_OAK trunk.
     */
    static boolean trunk(String family, Material material) {
        if (family == null || material == null) return false;
        if (family.equals(family(material))) return true;
        return family.equals("PALE_OAK") && material.name().equals("CREAKING_HEART");
    }

    /** Logs and stems, whose placement carries an orientation. */
    static boolean directional(Material material) {
        // Matches only the _LOG and _STEM suffixes, so _WOOD and _HYPHAE give false, and unlike
        // family this also accepts stripped logs.
        String name = material.name();
        return name.endsWith("_LOG") || name.endsWith("_STEM");
    }

    static boolean air(Material material) {
        return material != null && AIR.contains(material);
    }

    static boolean leaves(Material material) {
        return material != null && material.name().endsWith("_LEAVES");
    }

    static boolean cap(Material material) {
        return material != null && CAPS.contains(material);
    }

    /**
     * Because cap() has already limited material to the cap set, the default branch covers only
     * the red and brown mushroom blocks. SHROOMLIGHT belongs to both nether families.
     */
    static boolean capOf(Material material, String family) {
        if (!cap(material) || family == null) return false;
        return switch (material.name()) {
            case "NETHER_WART_BLOCK" -> family.equals("CRIMSON");
            case "WARPED_WART_BLOCK" -> family.equals("WARPED");
            case "SHROOMLIGHT" -> family.equals("CRIMSON") || family.equals("WARPED");
            default -> family.equals("MUSHROOM");
        };
    }

    /**
     * The three families that capOf maps cap blocks to.
     */
    static boolean capFamily(String family) {
        return "CRIMSON".equals(family) || "WARPED".equals(family)
                || "MUSHROOM".equals(family);
    }

    static boolean attachment(Material material) {
        return material != null && ATTACHMENTS.contains(material);
    }

    static boolean hasRoots(String family) {
        return "MANGROVE".equals(family);
    }

    static boolean rootOf(Material material, String family) {
        return material == Material.MANGROVE_ROOTS && "MANGROVE".equals(family);
    }

    static boolean carpet(Material material) {
        return material != null && (material == Material.MOSS_CARPET
                || material.name().equals("PALE_MOSS_CARPET"));
    }

    /**
     * Beyond the set, any non-glazed terracotta or ore counts: WHITE_TERRACOTTA and IRON_ORE are
     * ground, while WHITE_GLAZED_TERRACOTTA is not.
     */
    static boolean ground(Material material) {
        if (material == null) return false;
        if (GROUND.contains(material)) return true;
        String name = material.name();
        return (name.endsWith("_TERRACOTTA") && !name.contains("GLAZED"))
                || name.endsWith("_ORE");
    }

    static boolean plant(Material material) {
        if (material == null) return false;
        if (PLANTS.contains(material)) return true;
        String name = material.name();
        // OAK_SAPLING counts as a plant, but POTTED_OAK_SAPLING, which also ends in _SAPLING, is
        // excluded by the prefix check.
        return name.endsWith("_SAPLING") && !name.startsWith("POTTED_");
    }

    /** Whether the block can occur naturally around a tree; a null material counts as natural. */
    static boolean natural(Material material) {
        if (material == null) return true;
        // Glowstone and lava count as natural even though no other classifier here includes them.
        return air(material) || family(material) != null || leaves(material)
                || cap(material) || attachment(material) || ground(material)
                || plant(material) || material == Material.GLOWSTONE
                || material == Material.LAVA;
    }

    /** Open block that an exploratory attachment walk may pass through. */
    static boolean open(Material material) {
        // Unlike natural, this leaves out ground and wood-family blocks, so a walk cannot pass
        // through soil or trunks.
        return material != null && (air(material) || leaves(material) || cap(material)
                || attachment(material) || plant(material));
    }

    /** Axe classification is by the item's Material name, never item lore. */
    static boolean axe(Material material) {
        // DIAMOND_AXE matches, but DIAMOND_PICKAXE does not end in _AXE and is rejected.
        return material != null && material.name().endsWith("_AXE");
    }
}
