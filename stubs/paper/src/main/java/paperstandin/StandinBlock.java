// Stand-in for the Paper server (not Paper): a block position; reads and writes go to the world.
package paperstandin;

import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;

record StandinBlock(StandinWorld getWorld, int getX, int getY, int getZ) implements Block {
    @Override
    public Location getLocation() {
        return new Location(getWorld, getX, getY, getZ);
    }

    @Override
    public Chunk getChunk() {
        return getWorld.chunk(getX >> 4, getZ >> 4);
    }

    @Override
    public Material getType() {
        return getWorld.type(getX, getY, getZ);
    }

    @Override
    public BlockData getBlockData() {
        return getWorld.data(getX, getY, getZ).clone();
    }

    @Override
    public Biome getBiome() {
        return getWorld.getBiome(getX, getY, getZ);
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    /** Daylight from the sky, less one per leaves block above, none under any other block. */
    @Override
    public byte getLightLevel() {
        // Only sky light, at full strength at any time of day: Paper gives the brighter of sky and
        // block light, so a torch beside the block raises the value there but not here.
        int light = 15;
        int top = getWorld.getHighestBlockYAt(getX, getZ);
        for (int y = getY + 1; y <= top && light > 0; y++) {
            Material above = getWorld.type(getX, y, getZ);
            if (Kinds.leaves(above)) light--;
            else if (!Kinds.replaceable(above)) light = 0;
        }
        return (byte) light;
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isReplaceable() {
        return Kinds.replaceable(getType());
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new StandinBlock(getWorld, getX + dx, getY + dy, getZ + dz);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public BlockState getState() {
        return new StandinState(this, getBlockData());
    }

    @Override
    public void setType(Material type) {
        // Paper applies physics here, so neighbouring blocks can react; the stub only stores the
        // data, in both setType forms.
        setBlockData(type.createBlockData());
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        setBlockData(type.createBlockData());
    }

    @Override
    public void setBlockData(BlockData data) {
        getWorld.set(getX, getY, getZ, data);
    }

    /** The stand-in runs no block physics, so applyPhysics changes nothing. */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        getWorld.set(getX, getY, getZ, data);
    }

    /** What breaking the block drops (with any tool); nothing for a creative player. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        if (entity instanceof Player p && p.getGameMode() == GameMode.CREATIVE) return List.of();
        ItemStack drop = Kinds.drop(getType());
        return drop == null ? List.of() : List.of(drop);
    }

    @Override
    public String toString() {
        return getX + " " + getY + " " + getZ + " " + getWorld.data(getX, getY, getZ).getAsString();
    }
}
