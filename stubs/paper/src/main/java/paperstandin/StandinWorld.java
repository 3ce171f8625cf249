// Stand-in for the Paper server (not Paper): a world held in memory. Chunks load around players (and when
// their blocks are used) and unload once a second when no player is near and no plug-in holds a ticket.
package paperstandin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class StandinWorld implements World {
    /** Chunks within this distance of a player stay loaded. */
    static final int VIEW = 3;
    private final StandinServer server;
    private final String name;
    private final UUID uid;
    private final long seed;
    /** A Nether (heights 0..255, nylium floor, fungi) instead of the overworld. */
    final boolean nether;
    private final Map<Long, StandinChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    private final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private final WorldBorder border = l -> Math.abs(l.getX()) < 29_999_984 && Math.abs(l.getZ()) < 29_999_984;
    private volatile long gameTime;

    StandinWorld(StandinServer server, String name, long seed, boolean nether) {
        this.server = server;
        this.name = name;
        this.seed = seed;
        this.nether = nether;
        // The UID is derived from the name, so a world of the same name gets the same UID on every
        // run; Paper instead keeps a random UID stored with the world.
        uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    private static long chunkKey(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xFFFFFFFFL);
    }

    /** The chunk, loaded (and generated when new) on the main thread. */
    StandinChunk chunk(int cx, int cz) {
        StandinChunk c = chunks.get(chunkKey(cx, cz));
        if (c != null && c.loaded) return c;
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous chunk load of " + cx + "," + cz);
        boolean fresh = c == null;
        if (fresh) {
            c = new StandinChunk(this, cx, cz);
            chunks.put(chunkKey(cx, cz), c);
            generateTree(c);
        }
        c.loaded = true;
        server.getPluginManager().callEvent(new ChunkLoadEvent(c, fresh));
        List<Entity> inside = new ArrayList<>();
        for (StandinEntity e : entities) if (e.chunkX() == cx && e.chunkZ() == cz) inside.add(e);
        if (!inside.isEmpty()) server.getPluginManager().callEvent(new EntitiesLoadEvent(c, inside));
        return c;
    }

    /**
     * One new chunk in three (none within two chunks of 0,0) gets a small tree of its biome's wild species
     * (a 2x2 one for dark and pale oak; a huge fungus in the Nether) on the ground.
     */
    private void generateTree(StandinChunk c) {
        long hash = (seed * 31 + c.getX()) * 1_000_003L + c.getZ();
        hash ^= hash >>> 29;
        hash *= 0x9E3779B97F4A7C15L;
        hash ^= hash >>> 32;
        Material sapling = Ground.wildSapling(Ground.biome(nether, c.getX() << 4), hash);
        if (Math.floorMod(hash, 3) != 0 || sapling == null || Math.max(Math.abs(c.getX()), Math.abs(c.getZ())) <= 2) {
            return;
        }
        int lx = 5 + (int) Math.floorMod(hash >> 8, 5L);
        int lz = 5 + (int) Math.floorMod(hash >> 16, 5L);
        int y = (nether ? Ground.NETHER_SURFACE : Ground.SURFACE) + 1;
        Trees.shape(sapling, Trees.needsSquare(sapling), hash >> 24).forEach((k, data) ->
                c.set(lx + Trees.dx(k), y + Trees.dy(k), lz + Trees.dz(k), data));
    }

    /** Block data stored at the position (not a copy); VOID_AIR outside the height range. */
    BlockData data(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR.createBlockData();
        return chunk(x >> 4, z >> 4).data(x & 15, y, z & 15);
    }

    Material type(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        return chunk(x >> 4, z >> 4).type(x & 15, y, z & 15);
    }

    void set(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) throw new IllegalArgumentException("y " + y + " is outside the world");
        chunk(x >> 4, z >> 4).set(x & 15, y, z & 15, data);
    }

    void tick(int tick) {
        gameTime++;
        // Loads the chunks around players and counts the time they spend near them.
        for (long k : viewed()) chunk((int) (k >> 32), (int) k).inhabited++;
        if (tick % 20 == 0) unloadUnused();
    }

    /** Keys of the chunks within view of the players of this world, once per player. */
    private List<Long> viewed() {
        List<Long> keys = new ArrayList<>();
        for (StandinPlayer p : players()) {
            for (int dx = -VIEW; dx <= VIEW; dx++) {
                for (int dz = -VIEW; dz <= VIEW; dz++) keys.add(chunkKey(p.chunkX() + dx, p.chunkZ() + dz));
            }
        }
        return keys;
    }

    /** Loads the chunks around every player of this world. */
    void updateChunks() {
        for (long k : viewed()) chunk((int) (k >> 32), (int) k);
    }

    private void unloadUnused() {
        Set<Long> needed = new HashSet<>(tickets.keySet());
        needed.addAll(viewed());
        for (Map.Entry<Long, StandinChunk> e : chunks.entrySet()) {
            if (e.getValue().loaded && !needed.contains(e.getKey())) {
                server.getPluginManager().callEvent(new ChunkUnloadEvent(e.getValue()));
                e.getValue().loaded = false;
            }
        }
    }

    void removeTickets(Plugin plugin) {
        tickets.values().forEach(s -> s.remove(plugin));
        tickets.values().removeIf(Set::isEmpty);
    }

    private List<StandinPlayer> players() {
        return server.onlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    void add(StandinEntity e) {
        entities.add(e);
    }

    void remove(StandinEntity e) {
        entities.remove(e);
    }

    Entity entity(UUID id) {
        for (Entity e : entities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /** All entities of the world, players included. */
    List<Entity> entities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players());
        return all;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return nether ? Environment.NETHER : Environment.NORMAL;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getMinHeight() {
        return nether ? 0 : Ground.MIN_Y;
    }

    @Override
    public int getMaxHeight() {
        return nether ? Ground.NETHER_MAX_Y : Ground.MAX_Y;
    }

    @Override
    public int getLogicalHeight() {
        return nether ? 128 : Ground.MAX_Y - Ground.MIN_Y;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        return chunk(x >> 4, z >> 4).highest(x & 15, z & 15);
    }

    /**
     * Only x picks the biome here, and y and z are ignored, whereas Paper's biomes can vary with
     * all three coordinates.
     */
    @Override
    public Biome getBiome(int x, int y, int z) {
        return Ground.biome(nether, x);
    }

    /** The biome's temperature, colder by 0.00125 per block above y 80. */
    @Override
    public double getTemperature(int x, int y, int z) {
        return Ground.biome(nether, x).temperature() - Math.max(0, y - 80) * 0.00125;
    }

    @Override
    public boolean isChunkLoaded(int cx, int cz) {
        StandinChunk c = chunks.get(chunkKey(cx, cz));
        return c != null && c.loaded;
    }

    @Override
    public Chunk getChunkAt(int cx, int cz) {
        return chunk(cx, cz);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(c -> c.loaded).toArray(Chunk[]::new);
    }

    @Override
    public boolean addPluginChunkTicket(int cx, int cz, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is not enabled");
        chunk(cx, cz);
        return tickets.computeIfAbsent(chunkKey(cx, cz), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int cx, int cz, Plugin plugin) {
        Set<Plugin> holders = tickets.get(chunkKey(cx, cz));
        boolean removed = holders != null && holders.remove(plugin);
        if (holders != null && holders.isEmpty()) tickets.remove(chunkKey(cx, cz));
        return removed;
    }

    /** The world uses the server's own generation, no plug-in's generator. */
    @Override
    public ChunkGenerator getGenerator() {
        return null;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players());
    }

    /** Players within view distance of the chunk. */
    @Override
    public Collection<Player> getPlayersSeeingChunk(int cx, int cz) {
        // Uses the fixed square of VIEW chunks around each player, where Paper uses the view
        // distance in effect for each player.
        return players().stream().filter(p -> Math.abs(p.chunkX() - cx) <= VIEW && Math.abs(p.chunkZ() - cz) <= VIEW)
                .map(Player.class::cast).toList();
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        // Only block displays and item displays can be spawned, and any other type throws, while
        // Paper spawns any spawnable entity class.
        Function<Location, StandinEntity> maker = type == BlockDisplay.class ? StandinEntity.BlockDisplayEntity::new
                : type == ItemDisplay.class ? StandinEntity.ItemDisplayEntity::new : null;
        if (maker == null) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        T entity = type.cast(maker.apply(location.clone()));
        if (setup != null) setup.accept(entity);
        add((StandinEntity) entity);
        return entity;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandinEntity.ItemEntity e = new StandinEntity.ItemEntity(location.clone(), item.clone());
        add(e);
        return e;
    }

    /**
     * Drops at the exact location, like dropItem, whereas Paper shifts a naturally dropped item by
     * a small random offset.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    /** No client sees particles or hears sounds on the stand-in, so these show nothing. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra, T data) {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
    }
}
