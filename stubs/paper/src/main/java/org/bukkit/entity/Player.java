// Stand-in for the Paper API (not Paper): an online player; the stand-in's is paperstandin.StandinPlayer.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/**
 * Extends Entity directly here; Bukkit's Player extends HumanEntity, so the living-entity methods
 * are absent.
 */
public interface Player extends Entity, CommandSender, InventoryHolder {
    boolean isOp();

    boolean isOnline();

    boolean hasPlayedBefore();

    String getLocale();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    PlayerInventory getInventory();

    PersistentDataContainer getPersistentDataContainer();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    Location getEyeLocation();

    BlockFace getFacing();

    Block getTargetBlockExact(int maxDistance);

    boolean isSneaking();

    void swingMainHand();

    int getTotalExperience();

    void giveExp(int amount);

    void saveData();

    void updateCommands();

    void showEntity(Plugin plugin, Entity entity);

    void sendBlockChanges(List<BlockState> states);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz,
            double extra, T data);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz,
            double extra);
}
