package at.pelnolin.customtrees;

/**
 * A cell of a {@link BlockPlan}. The plan layer keeps its own position type, so plans stay free
 * of the Core structure API.
 */
record FormPos(int x, int y, int z) {
    FormPos add(int dx, int dy, int dz) {
        return new FormPos(x + dx, y + dy, z + dz);
    }
}
