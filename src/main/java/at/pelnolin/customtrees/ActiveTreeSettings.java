package at.pelnolin.customtrees;

/**
 * Immutable snapshot of the tree settings with the biome growth profiles, forest mix, ground
 * cover and forms, so all are replaced together.
 */
record ActiveTreeSettings(TreeSettings settings, BiomeGrowthProfiles biomeProfiles,
                          ForestMix forestMix, GroundCover groundCover, TreeForms forms) {
    /** Without forest mix, ground cover and forms. */
    ActiveTreeSettings(TreeSettings settings, BiomeGrowthProfiles biomeProfiles) {
        this(settings, biomeProfiles, ForestMix.OFF, GroundCover.OFF, TreeForms.EMPTY);
    }

    /**
     * Has no tree settings and no biome profiles; biomeProfiles is never null here.
     */
    static final ActiveTreeSettings EMPTY = new ActiveTreeSettings(null, BiomeGrowthProfiles.EMPTY);
}
