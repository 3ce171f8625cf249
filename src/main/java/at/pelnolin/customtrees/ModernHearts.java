/*
 * Builds creaking heart block data standing on the Y axis, natural and dormant. PaperCompat loads
 * it by name when CreakingHeart$State exists; a LinkageError during the heart setters drops back
 * to setting only the axis.
 */
package at.pelnolin.customtrees;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.CreakingHeart;

final class ModernHearts implements PaperCompat.Hearts {
    @Override
    public BlockData heart(Material material) {
        BlockData data = material.createBlockData();
        try {
            if (data instanceof CreakingHeart heart) {
                heart.setAxis(Axis.Y);
                heart.setNatural(true);
                heart.setCreakingHeartState(CreakingHeart.State.DORMANT);
                return heart;
            }
        } catch (LinkageError ignored) {
            // Falls through to the plain axis setup below.
        }
        // Reached by non-heart materials and after a LinkageError; data that is not Orientable
        // comes back as created.
        if (data instanceof Orientable orientable) {
            orientable.setAxis(Axis.Y);
        }
        return data;
    }
}
