// Stand-in for vystorm_core (replacement written from CustomTrees' calls): scales and crown form of one tree.
package Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler;

public record TreeGrowthProfile(double heightScale, double crownScale, CrownForm crownForm) {
    /** Factors on height and crown radius, and the share of the height the crown covers in addition. */
    public enum CrownForm {
        // RANDOM stays first: a tree picks one of the constants after it.
        RANDOM(1, 1, 0),
        OPEN_GROWN(0.9, 1.25, 0.15),
        FOREST(1.1, 0.75, -0.15),
        WINDSWEPT(0.85, 1.1, -0.1),
        ANCIENT(1, 1.3, 0.05);

        final double height;
        final double radius;
        final double depth;

        CrownForm(double height, double radius, double depth) {
            this.height = height;
            this.radius = radius;
            this.depth = depth;
        }
    }
}
