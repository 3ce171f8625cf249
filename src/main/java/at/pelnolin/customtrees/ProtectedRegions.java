/*
 * Finds protected regions, those with a priority above 100, in a rectangle and tests block
 * positions against their shapes. within collects the shapes once for an area, and contains then
 * checks each coordinate against that list, with an empty list containing nothing.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionService;
import Vystorm.vystorm_core.region.RegionShape;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Regions with a priority {@code >100} count as protected. */
final class ProtectedRegions {
    private ProtectedRegions() {}

    /**
     * Strictly greater: priority 100 is not protected, 101 is.
     */
    static boolean isProtected(Region region) { return region.priority() > 100; }

    /** The shapes of the protected regions intersecting the given area. */
    static List<RegionShape> within(RegionService regions, UUID world, int minX, int minZ, int maxX, int maxZ) {
        List<RegionShape> shapes = new ArrayList<>();
        for (Region region : regions.intersecting(world, minX, minZ, maxX, maxZ))
            if (isProtected(region)) shapes.add(region.shape());
        return shapes;
    }

    static boolean contains(List<RegionShape> shapes, UUID world, int x, int y, int z) {
        // Stops at the first shape that contains the point.
        for (RegionShape shape : shapes) if (shape.contains(world, x, y, z)) return true;
        return false;
    }
}
