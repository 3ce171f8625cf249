/*
 * Tests FormBlocks.data, which turns a planned cell into block data using a palette. Vine strands
 * get a tip block at their free end and the plant block elsewhere. Cells whose block the palette
 * lacks yield null, and leaves get their distance, decay and water state.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.data.type.Leaves;
import org.junit.jupiter.api.Test;

/** Block data of planned cells: strand tips, blocks the palette lacks, and leaves. */
class FormBlocksTest {
    /** No flowering leaves, no root and no light. */
    private static final TreeForm.Palette PALETTE = new TreeForm.Palette(Material.OAK_LOG, Material.OAK_WOOD,
            Material.OAK_LEAVES, null, 0, null, Material.WEEPING_VINES, null, Material.TWISTING_VINES);

    /**
     * Looks up the cell planned at (0, y, 0) and passes false as the last argument, so none of
     * these cells is waterlogged.
     */
    private static Material type(BlockPlan plan, int y) {
        FormPos pos = new FormPos(0, y, 0);
        return FormBlocks.data(plan, pos, plan.cells.get(pos), PALETTE, false).getMaterial();
    }

    @Test
    void strandsEndInTheirTipAndMissingBlocksPlaceNothing() {
        BlockPlan plan = new BlockPlan();
        plan.extra(0, 5, 0, BlockPlan.Cell.HANG);
        plan.extra(0, 4, 0, BlockPlan.Cell.HANG);
        plan.extra(0, 9, 0, BlockPlan.Cell.RISE);
        plan.extra(0, 10, 0, BlockPlan.Cell.RISE);
        // The hanging strand runs from y 5 down to y 4, so its lower end at 4 is the tip and 5 is
        // the plant block.
        assertEquals(Material.WEEPING_VINES_PLANT, type(plan, 5));
        assertEquals(Material.WEEPING_VINES, type(plan, 4));
        // The rising strand runs upward from 9 to 10, so its upper end at 10 is the tip.
        assertEquals(Material.TWISTING_VINES_PLANT, type(plan, 9));
        assertEquals(Material.TWISTING_VINES, type(plan, 10));
        // The palette has no root or light block, so these cells return null and nothing is
        // placed.
        assertNull(FormBlocks.data(plan, new FormPos(1, 0, 0), BlockPlan.Cell.ROOT, PALETTE, false));
        assertNull(FormBlocks.data(plan, new FormPos(1, 0, 0), BlockPlan.Cell.LIGHT, PALETTE, false));
    }

    @Test
    void leavesDecayNaturallyAndKeepTheWater() {
        // The distance 9 lies beyond the leaf range and the palette has no flowering leaves.
        BlockPlan.Cell far = new BlockPlan.Cell(BlockPlan.Kind.FLOWERING_LEAVES, null, null, 9);
        Leaves leaves = (Leaves) FormBlocks.data(new BlockPlan(), new FormPos(0, 0, 0), far, PALETTE, true);
        assertEquals(Material.OAK_LEAVES, leaves.getMaterial());
        assertFalse(leaves.isPersistent());
        // Distance is clamped to 7, the flowering kind falls back to the plain leaves, and the
        // leaves are left to decay.
        assertEquals(7, leaves.getDistance());
        // The true flag passed to data becomes waterlogged.
        assertTrue(leaves.isWaterlogged());
    }
}
