package at.pelnolin.customtrees;

/**
 * Immutable snapshot pairing the tree settings with the biome growth profiles,
 * so both can be replaced together.
 */
record ActiveTreeSettings(TreeSettings settings, BiomeGrowthProfiles biomeProfiles) {
    /**
     * Has no tree settings and no biome profiles; biomeProfiles is never null here.
     */
    static final ActiveTreeSettings EMPTY = new ActiveTreeSettings(null, BiomeGrowthProfiles.EMPTY);
}
