/*
 * Tests for BlockPlan, where a plan is built cell by cell through log, leaf and the other
 * placement calls. finish then takes a position test and a fallback that sees each cell's kind,
 * and it fills in leaf distances only when every cell is accepted. The tests also check which
 * later placements may overwrite a cell that is already planned.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Axis;
import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;

/** Finishing a plan: all or nothing, either test may accept a cell, and the leaf distances. */
class BlockPlanTest {

    /** A log with a row of nine leaves east of it (the second one flowering) and a loose leaf. */
    private static BlockPlan row() {
        // The log at the origin is the only wood, so each leaf's distance is counted from it.
        BlockPlan plan = new BlockPlan();
        plan.log(0, 0, 0, Axis.Y);
        for (int x = 1; x <= 9; x++) {
            plan.leaf(x, 0, 0, x == 2);
        }
        // No chain of leaves joins this leaf to the log, so its distance comes from the cap and
        // not from its height of five.
        plan.leaf(0, 5, 0, false);
        return plan;
    }

    private static int distance(BlockPlan plan, int x, int y) {
        // Distance is 0 on a leaf until finish has run, which lets the tests tell a finished plan
        // from an untouched one.
        return plan.cells.get(new FormPos(x, y, 0)).distance();
    }

    @Test
    void oneCellThatFitsNeitherTestRefusesThePlanUntouched() {
        BlockPlan plan = row();
        List<BlockPlan.Kind> asked = new ArrayList<>();
        // Only the leaf at x 4 fails the first test, so the fallback is consulted exactly once. It
        // refuses, and finish returns false.
        assertFalse(plan.finish(p -> p.x() != 4, (p, kind) -> {
            asked.add(kind);
            return false;
        }));
        assertEquals(List.of(BlockPlan.Kind.LEAVES), asked);
        // Distances stay at 0, so a refused finish leaves even the earlier cells unchanged.
        assertEquals(0, distance(plan, 1, 0));
    }

    @Test
    void leavesGetTheirDistanceFromWoodCappedAtSeven() {
        BlockPlan plan = row();
        // The second test takes the cell the first refuses.
        assertTrue(plan.finish(p -> p.x() != 4, (p, kind) -> kind == BlockPlan.Kind.LEAVES));
        List<Integer> distances = new ArrayList<>();
        for (int x = 1; x <= 9; x++) {
            distances.add(distance(plan, x, 0));
        }
        // Each step along the row adds one: x 1 is next to the log and gets 1, x 7 gets 7, and x 8
        // and 9 would be 8 and 9 but are held at 7.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 7, 7), distances);
        assertEquals(7, distance(plan, 0, 5));
        assertEquals(BlockPlan.Kind.FLOWERING_LEAVES, plan.cells.get(new FormPos(2, 0, 0)).kind());
    }

    @Test
    void crownAndExtrasNeverReplaceAPlannedCell() {
        BlockPlan plan = new BlockPlan();
        plan.log(0, 0, 0, Axis.Y);
        // leaf, cap, vine and extra on an occupied cell are all ignored, so the log stays.
        plan.leaf(0, 0, 0, false);
        plan.cap(0, 0, 0);
        plan.vine(0, 0, 0, BlockFace.NORTH);
        plan.extra(0, 0, 0, BlockPlan.Cell.HANG);
        assertEquals(BlockPlan.Kind.LOG, plan.cells.get(new FormPos(0, 0, 0)).kind());
        // solid with ROOT is the one call here that replaces an existing cell.
        plan.solid(0, 0, 0, BlockPlan.Cell.ROOT);
        assertEquals(BlockPlan.Kind.ROOT, plan.cells.get(new FormPos(0, 0, 0)).kind());
    }
}
