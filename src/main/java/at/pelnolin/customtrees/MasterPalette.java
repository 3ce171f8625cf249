package at.pelnolin.customtrees;

import java.util.Locale;

import org.bukkit.Material;

/**
 * The block palette and forced block states for a Master tree.
 */
final class MasterPalette {

    private MasterPalette() {
    }

    /** Maps slot kinds to the recipe's materials, with defaults where the recipe names none. */
    static Material[] materials(MasterRecipe recipe) {
        // Indexed by slot kind 1 to 27; index 0 stays null. Log, wood and leaves have no fallback,
        // so those slots are null when the recipe names none.
        Material[] slots = new Material[MasterGrid.KINDS];
        Material log = recipe.palette().get("log");
        Material wood = recipe.palette().get("wood");
        Material leaves = recipe.palette().get("leaves");
        slots[MasterGrid.LOG] = log;
        slots[MasterGrid.BARK] = wood;
        slots[MasterGrid.FALLEN] = wood;
        slots[MasterGrid.ROOT] = or(recipe, "root", log);
        slots[MasterGrid.LEAF] = leaves;
        slots[MasterGrid.LEAF2] = or(recipe, "leaves-low", leaves);
        slots[MasterGrid.LEAF3] = or(recipe, "leaves-high", leaves);
        slots[MasterGrid.VINE] = or(recipe, "vine", Material.VINE);
        slots[MasterGrid.HANG] = or(recipe, "hanging", leaves);
        slots[MasterGrid.CARPET] = or(recipe, "carpet", Material.MOSS_CARPET);
        slots[MasterGrid.SNOW] = or(recipe, "snow", Material.SNOW);
        slots[MasterGrid.FROG] = recipe.froglight();
        slots[MasterGrid.TERRA] = recipe.terracotta();
        slots[MasterGrid.CHAR1] = Material.BASALT;
        slots[MasterGrid.CHAR2] = Material.BLACKSTONE;
        slots[MasterGrid.LIGHT] = or(recipe, "light", Material.SHROOMLIGHT);
        slots[MasterGrid.NEST] = or(recipe, "nest", Material.BEE_NEST);
        // matchMaterial gives null where the server has no creaking heart. The heart slot then
        // falls back to the wood material.
        Material heart = Material.matchMaterial("creaking_heart");
        slots[MasterGrid.HEART] = or(recipe, "heart", heart != null ? heart : wood);
        slots[MasterGrid.UPVINE] = or(recipe, "up-vine", Material.TWISTING_VINES_PLANT);
        slots[MasterGrid.PETAL] = or(recipe, "petals", Material.PINK_PETALS);
        slots[MasterGrid.GLOWV] = or(recipe, "glow-berries", Material.CAVE_VINES);
        slots[MasterGrid.COCOA] = Material.COCOA;
        slots[MasterGrid.SPOT] = or(recipe, "spot", Material.MUSHROOM_STEM);
        slots[MasterGrid.MOSSB] = or(recipe, "moss-block", Material.MOSS_BLOCK);
        slots[MasterGrid.RDIRT] = or(recipe, "rooted-dirt", Material.ROOTED_DIRT);
        slots[MasterGrid.HROOT] = or(recipe, "hanging-roots", Material.HANGING_ROOTS);
        slots[MasterGrid.PROPAGULE] = or(recipe, "propagule", Material.MANGROVE_PROPAGULE);
        return slots;
    }

    private static Material or(MasterRecipe recipe, String key, Material fallback) {
        Material found = recipe.palette().get(key);
        return found != null ? found : fallback;
    }

    /** True for leaf materials, which are placed persistent. */
    static boolean persistentLeaves(Material m) {
        return m.name().endsWith("_LEAVES");
    }

    /**
     * The block-data string for {@code m}, forced from its extra bits, or {@code null} when
     * no state is forced.
     */
    static String state(Material m, int kind, int extra) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String name = m.name().toLowerCase(java.util.Locale.ROOT);
        String id = "minecraft:" + name;
        // Checked before the switch, so every leaf material gets persistent=true whatever kind and
        // extra say.
        if (persistentLeaves(m)) {
            return id + "[persistent=true]";
        }
        return switch (name) {
            case "vine" -> {
                // Five face bits: north, east, south, west, up; no faces forces no state.
                int faces = extra & 0b00011111;
                // Example: extra 5 sets bits 0 and 2, giving north=true and south=true and the
                // rest false.
                yield faces == 0
                    ? null
                    : id + "[north=" + ((faces & 1) != 0)
                    + ",east=" + ((faces & 2) != 0)
                    + ",south=" + ((faces & 4) != 0)
                    + ",west=" + ((faces & 8) != 0)
                    + ",up=" + ((faces & 16) != 0) + "]";
            }
            // Bit 5 turns a weeping vine into its tip block.
            case "weeping_vines_plant" ->
                (extra & 32) != 0 ? "minecraft:weeping_vines[age=25]" : id;
            // Twisting vines read bit 0, not bit 5 as weeping vines do.
            case "twisting_vines_plant" ->
                (extra & 1) != 0 ? "minecraft:twisting_vines[age=25]" : id;
            case "cave_vines", "cave_vines_plant" -> {
                // Bit 0 picks the tip block with age 25, and bit 1 the berries. For example, extra
                // 3 gives minecraft:cave_vines[age=25,berries=true].
                boolean tip = (extra & 1) != 0;
                boolean berries = (extra & 2) != 0;
                yield (tip ? "minecraft:cave_vines[age=25," : "minecraft:cave_vines_plant[")
                    + "berries=" + berries + "]";
            }
            case "pale_hanging_moss" -> id + "[tip=" + ((extra & 1) != 0) + "]";
            case "mangrove_propagule" -> id + "[hanging=true,age=4]";
            // Mature cocoa pods, facing taken from the extra value.
            case "cocoa" -> {
                // Any value outside 1 to 3, including 0, faces west.
                String facing = switch (extra) {
                    case 1 -> "north";
                    case 2 -> "east";
                    case 3 -> "south";
                    default -> "west";
                };
                yield id + "[facing=" + facing + ",age=2]";
            }
            // Low two bits: flower amount minus one; the next two bits: facing.
            case "pink_petals" -> {
                // extra & 3 is 0 to 3, so the count is always 1 to 4. Example: extra 14 gives 3
                // flowers facing west.
                int count = Math.max(1, Math.min(4, extra & 3) + 1);
                String facing = switch ((extra >> 2) & 3) {
                    case 0 -> "north";
                    case 1 -> "east";
                    case 2 -> "south";
                    default -> "west";
                };
                yield id + "[flower_amount=" + count + ",facing=" + facing + "]";
            }
            case "basalt" -> id + "[axis=y]";
            default -> null;
        };
    }

    /** Whether {@code m} counts as wood, as tree growth judges it. */
    static boolean woodLike(Material m) {
        return WorldTreeGrowth.woodLike(m);
    }
}
