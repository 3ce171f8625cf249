// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the platform calls that differ between servers.
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.ItemMeta;

/** On this (Paper-like) platform every call maps straight to the server, so it needs no bound Core. */
public interface PlatformCompatInterface {
    PlatformCompatInterface DEFAULT = new PlatformCompatInterface() {};

    default void sendMessage(CommandSender to, Component message) {
        to.sendMessage(message);
    }

    default void sendMessage(CommandSender to, String message) {
        to.sendMessage(message);
    }

    default void displayName(ItemMeta meta, Component name) {
        meta.displayName(name);
    }

    /** The lore, or null when the item has none. */
    default List<Component> lore(ItemMeta meta) {
        return meta.lore();
    }

    default void lore(ItemMeta meta, List<Component> lore) {
        meta.lore(lore);
    }

    default int getCurrentTick() {
        return Bukkit.getCurrentTick();
    }

    /** The entity with that id in that world, or null. */
    default Entity getEntity(World world, UUID id) {
        Entity entity = Bukkit.getEntity(id);
        return entity != null && world.equals(entity.getWorld()) ? entity : null;
    }

    /**
     * Called on the main thread. The stand-in's worlds load and generate a chunk at once, so the
     * future is complete on return whatever {@code generate} says.
     */
    default CompletableFuture<Chunk> getChunkAtAsync(World world, int chunkX, int chunkZ, boolean generate) {
        return CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
    }
}
