// Stand-in for the Paper API (not Paper): a world; the stand-in's is paperstandin.StandinWorld.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface World extends WorldInfo {
    UUID getUID();

    Environment getEnvironment();

    long getSeed();

    int getMinHeight();

    int getMaxHeight();

    int getLogicalHeight();

    long getGameTime();

    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    Biome getBiome(int x, int y, int z);

    double getTemperature(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Chunk getChunkAt(int chunkX, int chunkZ);

    Chunk[] getLoadedChunks();

    boolean addPluginChunkTicket(int chunkX, int chunkZ, Plugin plugin);

    boolean removePluginChunkTicket(int chunkX, int chunkZ, Plugin plugin);

    ChunkGenerator getGenerator();

    WorldBorder getWorldBorder();

    List<Player> getPlayers();

    Collection<Player> getPlayersSeeingChunk(int chunkX, int chunkZ);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra, T data);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    /**
     * Only the overworld and the Nether are listed here; Bukkit's Environment also has THE_END and
     * CUSTOM.
     */
    enum Environment {
        NORMAL, NETHER
    }
}
