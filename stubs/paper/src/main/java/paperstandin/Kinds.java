// Stand-in for the Paper server (not Paper): material groups by plain vanilla naming rules.
package paperstandin;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

final class Kinds {
    private static final Set<Material> DIRT = Set.of(Material.DIRT, Material.GRASS_BLOCK, Material.PODZOL,
            Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.MYCELIUM, Material.MOSS_BLOCK,
            Material.PALE_MOSS_BLOCK, Material.MUD, Material.MUDDY_MANGROVE_ROOTS, Material.FARMLAND);
    /** Blocks an entity walks through, that a placed block replaces. */
    private static final Set<String> PASSABLE = Set.of("SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH",
            "BUSH", "SHORT_DRY_GRASS", "TALL_DRY_GRASS", "VINE", "GLOW_LICHEN", "SEAGRASS", "TALL_SEAGRASS", "SNOW",
            "NETHER_SPROUTS", "CRIMSON_ROOTS", "WARPED_ROOTS", "HANGING_ROOTS", "LEAF_LITTER", "FIRE", "SOUL_FIRE");

    private Kinds() { }

    static boolean leaves(Material m) {
        return m.name().endsWith("_LEAVES");
    }

    static boolean log(Material m) {
        String n = m.name();
        return n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_HYPHAE")
                || n.endsWith("_STEM") && !n.equals("MUSHROOM_STEM") && !n.equals("BIG_DRIPLEAF_STEM");
    }

    static boolean orientable(Material m) {
        return log(m) || Set.of(Material.BASALT, Material.BONE_BLOCK, Material.MUDDY_MANGROVE_ROOTS,
                Material.CREAKING_HEART).contains(m);
    }

    static boolean sapling(Material m) {
        return m.name().endsWith("_SAPLING") || m == Material.MANGROVE_PROPAGULE;
    }

    static boolean multipleFacing(Material m) {
        return Set.of(Material.VINE, Material.GLOW_LICHEN, Material.SCULK_VEIN, Material.RESIN_CLUMP,
                Material.BROWN_MUSHROOM_BLOCK, Material.RED_MUSHROOM_BLOCK, Material.MUSHROOM_STEM).contains(m);
    }

    /**
     * Only these materials have an age. Crops such as wheat or carrots, which are Ageable in
     * Paper, get 0 and so no age property.
     */
    static int maxAge(Material m) {
        return switch (m) {
            case COCOA -> 2;
            case SWEET_BERRY_BUSH -> 3;
            case MANGROVE_PROPAGULE -> 4;
            case SUGAR_CANE, CACTUS, FIRE -> 15;
            case KELP, CAVE_VINES, WEEPING_VINES, TWISTING_VINES -> 25;
            default -> 0;
        };
    }

    /** Air, liquids and plants that a placed block may take the place of. */
    static boolean replaceable(Material m) {
        return m.isAir() || m == Material.WATER || m == Material.LAVA || PASSABLE.contains(m.name());
    }

    /** Whether a block of this material can stay at the block's place: plants need fitting ground below. */
    static boolean supported(Material m, Map<String, Object> props, Block at) {
        Material below = at.getRelative(0, -1, 0).getType();
        String n = m.name();
        if (m == Material.MANGROVE_PROPAGULE && Boolean.TRUE.equals(props.get("hanging"))) {
            return at.getRelative(0, 1, 0).getType() == Material.MANGROVE_LEAVES;
        }
        if (n.endsWith("_FUNGUS") || n.endsWith("_ROOTS") && !n.startsWith("MANGROVE") && !n.startsWith("HANGING")
                || m == Material.NETHER_SPROUTS) {
            return below.name().endsWith("_NYLIUM") || below == Material.SOUL_SOIL || DIRT.contains(below);
        }
        // Mushrooms stay on any non-air block here, whatever the light; vanilla needs low light
        // unless the ground is mycelium or podzol.
        if (m == Material.BROWN_MUSHROOM || m == Material.RED_MUSHROOM) return !below.isAir() && below.isBlock();
        // Cactus holds on dirt and terracotta and sugar cane needs no water beside its ground
        // here. In vanilla cactus needs sand or cactus below, and sugar cane needs water next to
        // its ground.
        if (m == Material.DEAD_BUSH || m == Material.CACTUS || m == Material.SUGAR_CANE) {
            return DIRT.contains(below) || below.name().endsWith("SAND") || below.name().endsWith("TERRACOTTA")
                    || below == m;
        }
        if (m == Material.LILY_PAD) return below == Material.WATER;
        if (sapling(m) || m == Material.AZALEA || m == Material.FLOWERING_AZALEA || m == Material.SWEET_BERRY_BUSH
                || PASSABLE.contains(n) && !n.contains("VINE") && !n.contains("LICHEN") && !n.contains("SEAGRASS")
                && !n.contains("FIRE") && !n.equals("SNOW") && !n.equals("HANGING_ROOTS")
                || flower(m)) {
            return DIRT.contains(below) || m == Material.MANGROVE_PROPAGULE && below == Material.CLAY;
        }
        return true;
    }

    /**
     * What breaking the block drops, without the random extras of vanilla (saplings from leaves, seeds from
     * grass): plants and leaves nothing (there are no shears), grassy soil gives dirt, stone cobblestone.
     */
    static ItemStack drop(Material m) {
        if (leaves(m) || PASSABLE.contains(m.name()) && m != Material.SNOW) return null;
        return switch (m) {
            case GRASS_BLOCK, PODZOL, MYCELIUM, DIRT_PATH, FARMLAND -> new ItemStack(Material.DIRT);
            case STONE -> new ItemStack(Material.COBBLESTONE);
            // Glowstone always gives two dust here; vanilla gives two to four.
            case GLOWSTONE -> new ItemStack(Material.GLOWSTONE_DUST, 2);
            case COCOA -> new ItemStack(Material.COCOA_BEANS);
            case KELP_PLANT -> new ItemStack(Material.KELP);
            case BIG_DRIPLEAF_STEM -> new ItemStack(Material.BIG_DRIPLEAF);
            case BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK, MUSHROOM_STEM, BEE_NEST, ICE, SNOW, CAVE_VINES,
                 CAVE_VINES_PLANT, SWEET_BERRY_BUSH, WEEPING_VINES_PLANT, TWISTING_VINES_PLANT, BEDROCK -> null;
            default -> m.isItem() && !m.isAir() ? new ItemStack(m) : null;
        };
    }

    static boolean flower(Material m) {
        return Set.of("DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET", "RED_TULIP", "ORANGE_TULIP",
                "WHITE_TULIP", "PINK_TULIP", "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY", "WITHER_ROSE",
                "TORCHFLOWER", "PITCHER_PLANT", "OPEN_EYEBLOSSOM", "CLOSED_EYEBLOSSOM", "SUNFLOWER", "LILAC",
                "ROSE_BUSH", "PEONY", "PINK_PETALS", "WILDFLOWERS", "FIREFLY_BUSH").contains(m.name());
    }
}
