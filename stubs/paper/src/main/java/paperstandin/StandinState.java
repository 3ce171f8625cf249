// Stand-in for the Paper server (not Paper): a copy of a block that update() writes back.
package paperstandin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

final class StandinState implements BlockState {
    private final StandinBlock block;
    private final Material captured;
    private BlockData data;

    StandinState(StandinBlock block, BlockData data) {
        this.block = block;
        this.captured = block.getType();
        this.data = data;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setType(Material type) {
        if (type != data.getMaterial()) data = type.createBlockData();
    }

    @Override
    public void setBlockData(BlockData data) {
        this.data = data.clone();
    }

    /** Writes the state; without force only while the block still has the type it had when copied. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != captured) return false;
        block.setBlockData(data);
        return true;
    }
}
