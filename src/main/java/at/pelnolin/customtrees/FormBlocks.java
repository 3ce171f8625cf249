package at.pelnolin.customtrees;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Leaves;

/** Turns the cells of a finished {@link BlockPlan} into block data from a form's palette. */
final class FormBlocks {
    private FormBlocks() {
    }

    /**
     * Block data for one planned cell, or null to place nothing there (the palette lacks that
     * block). The plan is needed for strands, whose tip differs from their body.
     */
    static BlockData data(BlockPlan plan, FormPos pos, BlockPlan.Cell cell, TreeForm.Palette palette, boolean water) {
        BlockData data = switch (cell.kind()) {
            case LOG -> upright(palette.log(), cell.axis());
            case WOOD -> upright(palette.wood(), Axis.Y);
            case ROOT -> create(palette.root());
            case LEAVES, FLOWERING_LEAVES -> {
                Material m = cell.kind() == BlockPlan.Kind.FLOWERING_LEAVES && palette.flowering() != null
                        ? palette.flowering() : palette.leaves();
                BlockData leaves = m.createBlockData();
                if (leaves instanceof Leaves l) {
                    // Non-persistent, so the crown decays like a natural one once its wood is gone.
                    l.setPersistent(false);
                    l.setDistance(Math.clamp(cell.distance(), 1, 7));
                }
                yield leaves;
            }
            case CAP -> palette.leaves().createBlockData();
            case LIGHT -> create(palette.light());
            case HANGING -> strand(palette.hanging(), plan, pos.add(0, -1, 0), BlockPlan.Kind.HANGING);
            case RISING -> strand(palette.rising(), plan, pos.add(0, 1, 0), BlockPlan.Kind.RISING);
            case VINE -> {
                MultipleFacing vine = (MultipleFacing) Material.VINE.createBlockData();
                vine.setFace(cell.face(), true);
                yield vine;
            }
            case BEE_NEST -> {
                // The face is the trunk side the nest sits on, so the nest looks outward.
                Directional nest = (Directional) Material.BEE_NEST.createBlockData();
                nest.setFacing(cell.face());
                yield nest;
            }
        };
        // Roots, leaves and strands planned into water keep it.
        if (water && data instanceof Waterlogged wet) {
            wet.setWaterlogged(true);
        }
        return data;
    }

    private static BlockData create(Material material) {
        return material == null ? null : material.createBlockData();
    }

    /** Orientable blocks get the axis, Y when the cell has none. */
    private static BlockData upright(Material material, Axis axis) {
        BlockData data = material.createBlockData();
        if (data instanceof Orientable o) {
            o.setAxis(axis == null ? Axis.Y : axis);
        }
        return data;
    }

    /**
     * Hanging and rising strands: the tip is where the strand ends, the body takes the
     * "_PLANT" block where one exists (weeping, twisting and cave vines).
     */
    private static BlockData strand(Material material, BlockPlan plan, FormPos beyond, BlockPlan.Kind kind) {
        if (material == null) {
            return null;
        }
        BlockPlan.Cell next = plan.cells.get(beyond);
        boolean tip = next == null || next.kind() != kind;
        if (material == PaperCompat.PALE_HANGING_MOSS) {
            return PaperCompat.blocks().hangingMoss(material, tip);
        }
        Material body = tip ? null : Material.getMaterial(material.name() + "_PLANT");
        return (body == null ? material : body).createBlockData();
    }
}
