// Stand-in for the Paper API (not Paper): static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import paperstandin.Data;
import paperstandin.StandinInventory;
import paperstandin.StandinServer;

public final class Bukkit {
    private static StandinServer server;

    private Bukkit() { }

    /** Set by the stand-in server on start, cleared on stop. */
    public static void setServer(StandinServer running) {
        // Bukkit throws UnsupportedOperationException once any server is set; this stub throws
        // IllegalStateException instead, and it accepts null to clear the server so another can
        // start.
        if (running != null && server != null) throw new IllegalStateException("A server is already running");
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.services();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.consoleSender();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.onlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.onlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Player getPlayerExact(String name) {
        return server.onlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() {
        return List.copyOf(server.worlds());
    }

    public static World getWorld(String name) {
        return server.worlds().stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public static World getWorld(UUID id) {
        return server.worlds().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
    }

    public static Entity getEntity(UUID id) {
        return server.entity(id);
    }

    public static BlockData createBlockData(String data) {
        return Data.parse(data);
    }

    /** The holder is not kept: nothing asks for it. */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Unlike Bukkit, where the inventory's getHolder returns this owner, the owner is dropped
        // here.
        return new StandinInventory(size, title);
    }

    public static boolean dispatchCommand(CommandSender sender, String line) {
        return server.dispatch(sender, line);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static int getCurrentTick() {
        return server.currentTick();
    }
}
