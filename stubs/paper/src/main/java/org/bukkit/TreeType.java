// Stand-in for the Paper API (not Paper): the kinds of tree a StructureGrowEvent reports.
package org.bukkit;

public enum TreeType {
    TREE, BIG_TREE, REDWOOD, MEGA_REDWOOD, BIRCH, TALL_BIRCH, JUNGLE, SMALL_JUNGLE, ACACIA, DARK_OAK,
    MANGROVE, TALL_MANGROVE, CHERRY, PALE_OAK, AZALEA, RED_MUSHROOM, BROWN_MUSHROOM, CRIMSON_FUNGUS, WARPED_FUNGUS
}
