// Stand-in for the Paper API (not Paper): named groups of materials.
package org.bukkit;

import paperstandin.MaterialTag;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> SAPLINGS = new MaterialTag("saplings", Material.OAK_SAPLING, Material.SPRUCE_SAPLING,
            Material.BIRCH_SAPLING, Material.JUNGLE_SAPLING, Material.ACACIA_SAPLING, Material.DARK_OAK_SAPLING,
            Material.MANGROVE_PROPAGULE, Material.CHERRY_SAPLING, Material.PALE_OAK_SAPLING, Material.AZALEA,
            Material.FLOWERING_AZALEA);

    boolean isTagged(T item);
}
