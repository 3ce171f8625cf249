/*
 * Decorates the ground around a tree base with podzol or coarse dirt patches and a snow layer,
 * each switched on by its own setting. For every column in a disc, it scans downward from two
 * above the origin to three below it for soil whose upper neighbour is air, snow, short grass or
 * fern, and decorates only the first match. Randomness comes from a seed, so the same seed over
 * the same blocks repeats the pattern. Buffered accesses get the ground change planned rather than
 * written.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;

import java.util.Random;

import org.bukkit.Material;

/** Spruce ground and snow decoration around a tree base, seeded for repeatable results. */
final class SpruceGround {
    private SpruceGround() { }

    /**
     * Gives the temperature at a block position; it is only consulted when snow is limited to cold
     * spots.
     */
    @FunctionalInterface
    interface Temperature { double at(int x, int y, int z); }

    static boolean isSoil(Material material) {
        return material == Material.GRASS_BLOCK || material == Material.DIRT
                || material == Material.PODZOL
                || material == Material.COARSE_DIRT;
    }

    static void decorate(StructureAccess world, StructurePos origin, int radius, long seed,
                         TreeSettings settings, Temperature temperature) {
        if (!settings.spruceGround() && !settings.spruceSnow()) {
            return;
        }
        // The seed is mixed with a fixed constant before use. Random draws also depend on which
        // columns find soil, so the result repeats only for the same blocks.
        Random random = new Random(seed ^ 0x535052554345L);
        // Radius is clamped to 1 to 8, so 0 becomes 1 and 12 becomes 8.
        radius = Math.max(1, Math.min(8, radius));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Columns outside the circle are skipped, and in the outer band 45% are skipped as
                // well, which roughs up the edge. With radius 4, a column at distance 3 may be
                // dropped, while one at distance 2 is always kept.
                if (distance > radius
                        || (distance > radius - 2 && random.nextDouble() < 0.45)) {
                    continue;
                }
                int x = origin.x() + dx;
                int z = origin.z() + dz;
                for (int y = origin.y() + 2; y >= origin.y() - 3; y--) {
                    // Both the block and the one above must lie inside the access area, or that
                    // layer is passed over.
                    if (!world.contains(x, y, z) || !world.contains(x, y + 1, z)) {
                        continue;
                    }
                    Material ground = world.getType(x, y, z);
                    Material above = world.getType(x, y + 1, z);
                    boolean airAbove = above == Material.AIR
                            || above == Material.CAVE_AIR
                            || above == Material.VOID_AIR;
                    if (!isSoil(ground)
                            || !(airAbove || above == Material.SNOW
                            || above == Material.SHORT_GRASS || above == Material.FERN)) {
                        continue;
                    }
                    if (settings.spruceGround()) {
                        // 80% podzol and 20% coarse dirt.
                        Material patch = random.nextDouble() < 0.8
                                ? Material.PODZOL
                                : Material.COARSE_DIRT;
                        if (world instanceof BufferedTreeAccess buffered) {
                            buffered.planGround(x, y, z, patch);
                        } else {
                            world.setType(x, y, z, patch);
                        }
                    }
                    // Snow goes only on bare air above the soil, not on existing snow, grass or
                    // fern. When cold-only is set, the temperature at the snow's own position must
                    // also be below 0.15.
                    if (settings.spruceSnow() && airAbove
                            && (!settings.spruceSnowColdOnly()
                            || temperature.at(x, y + 1, z) < 0.15)) {
                        world.setType(x, y + 1, z, Material.SNOW);
                    }
                    // Stops after the first qualifying layer, so each column is decorated at most
                    // once.
                    break;
                }
            }
        }
    }
}
