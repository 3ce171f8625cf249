// Stand-in for vystorm_core (replacement written from CustomTrees' calls): plans giant mushrooms and fungi.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

import java.util.Map;
import java.util.Random;

import org.bukkit.Material;

/**
 * A stem over the whole formation, leaning a little, under a cap: a flat disc for brown
 * mushrooms, a dome for red ones and a thicker dome with shroomlights for nether fungi. Pure
 * computation, safe off the main thread.
 */
public final class FungusPlan {
    private FungusPlan() {
    }

    /** Plants that grow from formations of width 10, 5, 3, 2 and 1. */
    public static boolean supports(Material plant) {
        return plant == Material.RED_MUSHROOM || plant == Material.BROWN_MUSHROOM
                || plant == Material.CRIMSON_FUNGUS || plant == Material.WARPED_FUNGUS;
    }

    static Map<StructurePos, Material> plan(Material plant, StructurePos origin, long seed, int width, int height, int radius) {
        if (!supports(plant)) throw new IllegalArgumentException("No giant fungus grows from " + plant);
        boolean nether = plant == Material.CRIMSON_FUNGUS || plant == Material.WARPED_FUNGUS;
        Material stem = plant == Material.CRIMSON_FUNGUS ? Material.CRIMSON_STEM
                : plant == Material.WARPED_FUNGUS ? Material.WARPED_STEM : Material.MUSHROOM_STEM;
        Material cap = switch (plant) {
            case CRIMSON_FUNGUS -> Material.NETHER_WART_BLOCK;
            case WARPED_FUNGUS -> Material.WARPED_WART_BLOCK;
            case RED_MUSHROOM -> Material.RED_MUSHROOM_BLOCK;
            default -> Material.BROWN_MUSHROOM_BLOCK;
        };
        Random random = new Random(seed);
        int depth = width == 10 ? WorldTreePlan.depth(plant, height, radius) : 0;
        int y0 = origin.y();
        int top = y0 + height - 1;
        WorldTreePlan.Voxels v = new WorldTreePlan.Voxels(origin.x() + width / 2.0, origin.z() + width / 2.0,
                width == 10 ? WorldTreePlan.footprint(plant, height, radius) : radius + width + 2, y0 - depth, top);
        double lean = width == 10 ? 2 : 1;
        double leanX = (random.nextDouble() * 2 - 1) * lean;
        double leanZ = (random.nextDouble() * 2 - 1) * lean;
        double stemRadius = width == 1 ? 0.5 : width / 2.0 + 0.2;
        for (int y = y0 - depth; y < top; y++) {
            double t = Math.max(0, (y - y0) / (double) height);
            double r = y < y0 ? stemRadius * (1 - (y0 - y) / (depth + 1.0)) + 0.3 : stemRadius;
            v.disc(v.cx + leanX * t, y, v.cz + leanZ * t, r, stem);
        }
        double x0 = v.cx + leanX;
        double z0 = v.cz + leanZ;
        int capRadius = Math.max(2, radius - random.nextInt(2));
        if (plant == Material.BROWN_MUSHROOM) {
            v.disc(x0, top, z0, capRadius, cap);
            for (int x = (int) Math.floor(x0 - capRadius); x <= (int) Math.floor(x0 + capRadius); x++) {
                for (int z = (int) Math.floor(z0 - capRadius); z <= (int) Math.floor(z0 + capRadius); z++) {
                    double d = Math.hypot(x + 0.5 - x0, z + 0.5 - z0);
                    if (d > capRadius - 1 && d <= capRadius) v.put(x, top - 1, z, cap, true);
                }
            }
            return v.blocks;
        }
        int capHeight = Math.max(2, (int) Math.round(capRadius * (nether ? 0.75 : 0.6)));
        int thickness = nether ? 2 : 1;
        for (int y = top - capHeight; y <= top; y++) {
            for (int x = (int) Math.floor(x0 - capRadius); x <= (int) Math.floor(x0 + capRadius); x++) {
                for (int z = (int) Math.floor(z0 - capRadius); z <= (int) Math.floor(z0 + capRadius); z++) {
                    if (!inDome(x, y, z, x0, z0, top, capRadius, capHeight)) continue;
                    // The shell layer is the nearest step (up or sideways) that leaves the dome.
                    int layer = 0;
                    for (int k = 1; k <= thickness && layer == 0; k++) {
                        if (!inDome(x, y + k, z, x0, z0, top, capRadius, capHeight)
                                || !inDome(x + k, y, z, x0, z0, top, capRadius, capHeight)
                                || !inDome(x - k, y, z, x0, z0, top, capRadius, capHeight)
                                || !inDome(x, y, z + k, x0, z0, top, capRadius, capHeight)
                                || !inDome(x, y, z - k, x0, z0, top, capRadius, capHeight)) layer = k;
                    }
                    if (layer == 0) continue;
                    v.put(x, y, z, layer > 1 && random.nextDouble() < 0.12 ? Material.SHROOMLIGHT : cap, true);
                }
            }
        }
        return v.blocks;
    }

    private static boolean inDome(int x, int y, int z, double x0, double z0, int top, int radius, int height) {
        int base = top - height;
        return y >= base && y <= top && Math.pow((x + 0.5 - x0) / (radius + 0.5), 2)
                + Math.pow((z + 0.5 - z0) / (radius + 0.5), 2) + Math.pow((y - base) / (height + 0.5), 2) <= 1;
    }
}
