// Stand-in for the Paper server (not Paper): entities kept by their world: dropped items and displays.
package paperstandin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

abstract class StandinEntity implements Entity {
    private final UUID id;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    Location location;
    private volatile boolean valid = true;

    StandinEntity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    int chunkX() {
        return location.getBlockX() >> 4;
    }

    int chunkZ() {
        return location.getBlockZ() >> 4;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public StandinWorld getWorld() {
        return (StandinWorld) location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isDead() {
        return !valid;
    }

    @Override
    public void remove() {
        valid = false;
        getWorld().remove(this);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        // No cap on the number of tags here, whereas Paper refuses a new tag and returns false
        // once an entity already has 1024.
        return tags.add(tag);
    }

    /** Entities live only for the server's run, and the console sees them all: nothing to keep. */
    @Override
    public void setPersistent(boolean persistent) {
    }

    /**
     * The flag is ignored: in Paper, false hides the entity from every player until a plugin calls
     * showEntity, while here nothing is ever hidden.
     */
    @Override
    public void setVisibleByDefault(boolean visible) {
    }

    static final class ItemEntity extends StandinEntity implements Item {
        private ItemStack stack;

        ItemEntity(Location location, ItemStack stack) {
            super(UUID.randomUUID(), location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }
    }

    /** No client sees displays on the stand-in, so their looks are not kept. */
    abstract static class DisplayEntity extends StandinEntity implements Display {
        DisplayEntity(Location location) {
            super(UUID.randomUUID(), location);
        }

        @Override
        public void setTransformation(Transformation transformation) {
        }

        @Override
        public void setInterpolationDelay(int ticks) {
        }

        @Override
        public void setInterpolationDuration(int ticks) {
        }

        @Override
        public void setViewRange(float range) {
        }

        @Override
        public void setBillboard(Billboard billboard) {
        }
    }

    static final class BlockDisplayEntity extends DisplayEntity implements BlockDisplay {
        BlockDisplayEntity(Location location) {
            super(location);
        }

        @Override
        public void setBlock(BlockData block) {
        }
    }

    static final class ItemDisplayEntity extends DisplayEntity implements ItemDisplay {
        ItemDisplayEntity(Location location) {
            super(location);
        }

        @Override
        public void setItemStack(ItemStack stack) {
        }
    }
}
