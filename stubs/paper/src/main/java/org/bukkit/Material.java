// Stand-in for the Paper API (not Paper): the materials CustomTrees and its companions name, with properties from plain rules.
package org.bukkit;

import java.util.Locale;
import java.util.Set;

import org.bukkit.block.data.BlockData;

import paperstandin.Data;

public enum Material implements Keyed {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, FIRE, SOUL_FIRE, BUBBLE_COLUMN,
    // tree families
    OAK_LOG, OAK_WOOD, OAK_PLANKS, OAK_LEAVES, OAK_SAPLING,
    SPRUCE_LOG, SPRUCE_WOOD, SPRUCE_LEAVES, SPRUCE_SAPLING,
    BIRCH_LOG, BIRCH_WOOD, BIRCH_LEAVES, BIRCH_SAPLING,
    JUNGLE_LOG, JUNGLE_WOOD, JUNGLE_LEAVES, JUNGLE_SAPLING,
    ACACIA_LOG, ACACIA_WOOD, ACACIA_LEAVES, ACACIA_SAPLING,
    DARK_OAK_LOG, DARK_OAK_WOOD, DARK_OAK_LEAVES, DARK_OAK_SAPLING,
    MANGROVE_LOG, MANGROVE_WOOD, MANGROVE_LEAVES, MANGROVE_PROPAGULE,
    MANGROVE_ROOTS, MUDDY_MANGROVE_ROOTS,
    CHERRY_LOG, CHERRY_WOOD, CHERRY_LEAVES, CHERRY_SAPLING,
    PALE_OAK_LOG, PALE_OAK_WOOD, PALE_OAK_LEAVES, PALE_OAK_SAPLING,
    AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES, AZALEA, FLOWERING_AZALEA,
    CRIMSON_STEM, CRIMSON_HYPHAE, CRIMSON_FUNGUS, CRIMSON_NYLIUM, CRIMSON_ROOTS, NETHER_WART_BLOCK,
    WARPED_STEM, WARPED_HYPHAE, WARPED_FUNGUS, WARPED_NYLIUM, WARPED_ROOTS, WARPED_WART_BLOCK,
    SHROOMLIGHT, NETHER_SPROUTS, WEEPING_VINES, WEEPING_VINES_PLANT, TWISTING_VINES, TWISTING_VINES_PLANT,
    BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK, MUSHROOM_STEM, BROWN_MUSHROOM, RED_MUSHROOM,
    CREAKING_HEART, PALE_HANGING_MOSS, PALE_MOSS_BLOCK, PALE_MOSS_CARPET, RESIN_CLUMP, BEE_NEST,
    // ground
    BEDROCK, STONE, GRANITE, DIORITE, ANDESITE, DEEPSLATE, TUFF, CALCITE, COBBLESTONE, DIRT, COARSE_DIRT, ROOTED_DIRT,
    GRASS_BLOCK, PODZOL, MYCELIUM, MUD, MOSS_BLOCK, FARMLAND, DIRT_PATH, CLAY, SAND, RED_SAND, GRAVEL, SANDSTONE,
    RED_SANDSTONE, TERRACOTTA, WHITE_TERRACOTTA, ORANGE_TERRACOTTA, YELLOW_TERRACOTTA, RED_TERRACOTTA,
    BROWN_TERRACOTTA, BLACK_TERRACOTTA, LIGHT_GRAY_TERRACOTTA, GRAY_TERRACOTTA, CYAN_TERRACOTTA, GREEN_TERRACOTTA,
    LIME_TERRACOTTA, PINK_TERRACOTTA, SNOW, SNOW_BLOCK, POWDER_SNOW, ICE, PACKED_ICE, BLUE_ICE, NETHERRACK, SOUL_SAND,
    SOUL_SOIL, BASALT, SMOOTH_BASALT, BLACKSTONE, END_STONE, OBSIDIAN, MAGMA_BLOCK, DRIPSTONE_BLOCK, POINTED_DRIPSTONE,
    SCULK, SCULK_VEIN, AMETHYST_CLUSTER,
    // plants
    SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, DEAD_BUSH, BUSH, FIREFLY_BUSH, SHORT_DRY_GRASS, TALL_DRY_GRASS,
    LEAF_LITTER, WILDFLOWERS, PINK_PETALS, DANDELION, POPPY, BLUE_ORCHID, ALLIUM, AZURE_BLUET, RED_TULIP, ORANGE_TULIP,
    WHITE_TULIP, PINK_TULIP, OXEYE_DAISY, CORNFLOWER, LILY_OF_THE_VALLEY, WITHER_ROSE, TORCHFLOWER, PITCHER_PLANT,
    OPEN_EYEBLOSSOM, CLOSED_EYEBLOSSOM, SUNFLOWER, LILAC, ROSE_BUSH, PEONY, SPORE_BLOSSOM, CACTUS, CACTUS_FLOWER,
    SUGAR_CANE, LILY_PAD, SEAGRASS, TALL_SEAGRASS, KELP, KELP_PLANT, SEA_PICKLE, VINE, GLOW_LICHEN, HANGING_ROOTS,
    CAVE_VINES, CAVE_VINES_PLANT, BIG_DRIPLEAF, BIG_DRIPLEAF_STEM, SMALL_DRIPLEAF, MOSS_CARPET, SWEET_BERRY_BUSH,
    COCOA, COBWEB,
    // other blocks
    GLOWSTONE, OCHRE_FROGLIGHT, PEARLESCENT_FROGLIGHT, VERDANT_FROGLIGHT, LANTERN, BONE_BLOCK, GLASS, BRICKS, BARRIER,
    // items
    APPLE, GOLDEN_APPLE, SWEET_BERRIES, GLOW_BERRIES, COCOA_BEANS, BONE_MEAL, GLOWSTONE_DUST, COAL, STICK, ARROW, BOOK,
    WRITTEN_BOOK, PAPER, COMPASS, FILLED_MAP, SPYGLASS, IRON_AXE, DIAMOND_AXE, GOLDEN_HOE;

    /** Blocks that have no item form (placed through another item or not placeable at all). */
    private static final Set<String> NO_ITEM = Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "FIRE",
            "SOUL_FIRE", "BUBBLE_COLUMN", "COCOA", "SWEET_BERRY_BUSH", "CAVE_VINES", "CAVE_VINES_PLANT", "KELP_PLANT",
            "WEEPING_VINES_PLANT", "TWISTING_VINES_PLANT", "TALL_SEAGRASS", "BIG_DRIPLEAF_STEM");

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() {
        return ordinal() < APPLE.ordinal();
    }

    public boolean isItem() {
        return !NO_ITEM.contains(name());
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        return name().endsWith("_AXE") || name().endsWith("_HOE") || this == SPYGLASS ? 1
                : this == WRITTEN_BOOK ? 16 : 64;
    }

    /** Uses a tool lasts; 0 for items that do not wear. */
    public short getMaxDurability() {
        String n = name();
        if (!n.endsWith("_AXE") && !n.endsWith("_HOE")) return 0;
        return (short) (n.startsWith("IRON") ? 250 : n.startsWith("GOLDEN") ? 32 : 1561);
    }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return Data.of(this);
    }

    /** Accepts "oak_log", "minecraft:oak_log" and "OAK_LOG". */
    public static Material matchMaterial(String name) {
        // Only single spaces become underscores and other characters stay, while Bukkit turns each
        // run of whitespace into one underscore and drops non-word characters, so "oak  log" with
        // two spaces gives null here but OAK_LOG in Bukkit. Bukkit also strips only a lower-case
        // "minecraft:" prefix, whereas this removes "MINECRAFT:" anywhere after upper-casing. A
        // null name fails here with NullPointerException, while Bukkit throws
        // IllegalArgumentException.
        String plain = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        return getMaterial(plain);
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
