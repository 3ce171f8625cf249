package at.pelnolin.customtrees;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Forest regrowth: a tree felled with Timber that the player did not replant gets its sapling
 * back on the stump after a while, unless the player cancels it. Pending regrowths persist in
 * regrowth.yml.
 */
final class ForestRegrowth {
    /** Time from the fell to the sapling. */
    static final long DELAY_MILLIS = 5 * 60_000L;

    /** The stump's packed spots in a world and the sapling that returns there. */
    private record Pending(UUID world, List<Long> spots, Material sapling, long dueMillis) {
    }

    private final CustomTreesPlugin plugin;
    private final Path file;
    private final List<Pending> pending = new ArrayList<>();
    private boolean enabled;
    /** Cleared when regrowth.yml exists but cannot be read: it is then never written. */
    private boolean healthy = true;
    /** The entry the next offerCancel refers to. */
    private Pending last;
    private BukkitTask task;

    ForestRegrowth(CustomTreesPlugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("regrowth.yml");
        load();
    }

    void start() {
        // Checked every ten seconds; due saplings wait until their chunks are loaded.
        task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), () -> {
            tick();
            if (dirty) persist(false);
        }, 200L, 200L);
    }

    void stop() {
        if (task != null) task.cancel();
        // Synchronous: no async write may be left queued at shutdown.
        persist(true);
    }

    /** The config is the effective one, so this reads false while Timber is off. */
    void apply(FileConfiguration config) {
        enabled = config.getBoolean("regrowth.enabled", true);
    }

    boolean healthy() {
        return healthy;
    }

    String status() {
        return "regrowth: enabled=" + enabled + ", pending=" + pending.size() + ", healthy=" + healthy;
    }

    /**
     * Schedules the sapling for a felled tree. Refused when off, unhealthy, already replanted by
     * the player, for world trees, and where the stump gives no sapling or no replant spots (the
     * same stump rule as Timber's replant).
     */
    boolean felled(World world, TimberOptions.SizeClass size, List<Long> logs, Material log, boolean replantedByPlayer) {
        if (!enabled || !healthy || replantedByPlayer || size == TimberOptions.SizeClass.WORLD || logs.isEmpty()) {
            return false;
        }
        Material sapling = TimberReplant.sapling(log);
        List<Long> spots = TimberReplant.spots(logs);
        if (sapling == null || spots.isEmpty()) {
            return false;
        }
        last = new Pending(world.getUID(), List.copyOf(spots), sapling, System.currentTimeMillis() + DELAY_MILLIS);
        pending.add(last);
        dirty = true;
        return true;
    }

    /** A chat button that cancels the regrowth scheduled last, which felled just returned true for. */
    void offerCancel(Player player) {
        Pending offered = last;
        if (offered == null) return;
        var lang = plugin.lang();
        plugin.core().compat().platform().sendMessage(player,
                lang.component(player, "regrowth.scheduled", "minutes", DELAY_MILLIS / 60_000L)
                        .append(Component.text(" "))
                        .append(plugin.core().message().chat().button(lang.ref("regrowth.cancel"),
                                lang.ref("regrowth.cancel"), "customtrees.timber", p -> {
                                    if (pending.remove(offered)) {
                                        dirty = true;
                                        plugin.message(p, "regrowth.cancelled");
                                    }
                                })));
    }

    private void tick() {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
            Pending entry = it.next();
            World world = Bukkit.getWorld(entry.world());
            if (entry.dueMillis() > now || world == null || !entry.spots().stream().allMatch(
                    spot -> world.isChunkLoaded(TimberScanner.x(spot) >> 4, TimberScanner.z(spot) >> 4))) {
                continue;
            }
            // Planted or not, the entry is done: an occupied stump stays as the world has it.
            it.remove();
            dirty = true;
            plant(world, entry);
        }
    }

    /** Every spot gets its sapling, or none does; heights as in Timber's replant. */
    private void plant(World world, Pending entry) {
        BlockData data = entry.sapling().createBlockData();
        // Sinking saplings may go up to 16 blocks down, through water.
        int depth = TimberReplant.sinks(entry.sapling()) ? 16 : 0;
        List<Block> blocks = new ArrayList<>();
        for (long spot : entry.spots()) {
            int x = TimberScanner.x(spot);
            int z = TimberScanner.z(spot);
            int y = TimberReplant.plantY(TimberScanner.y(spot), depth, world.getMinHeight(),
                    yy -> {
                        Material type = world.getBlockAt(x, yy, z).getType();
                        return type.isAir() || depth > 0 && type == Material.WATER;
                    },
                    yy -> data.isSupported(world.getBlockAt(x, yy, z)));
            if (y == Integer.MIN_VALUE || !CustomTreesPlugin.flags(plugin)
                    .allowed(TreeFlags.Key.TREE_REGROWTH, world.getBlockAt(x, y, z).getLocation())) {
                return;
            }
            blocks.add(world.getBlockAt(x, y, z));
        }
        for (Block block : blocks) {
            BlockData placed = data.clone();
            if (block.getType() == Material.WATER && placed instanceof Waterlogged wet) {
                wet.setWaterlogged(true);
            }
            block.setBlockData(placed, false);
        }
    }

    // -- persistence, as in FruitTrees ----------------------------------------------

    private void load() {
        YamlConfiguration yaml = YamlCheck.loadData(file, plugin.getLogger());
        if (yaml == null) {
            healthy = false; // never overwrite regrowths we could not read
            return;
        }
        for (Map<?, ?> m : yaml.getMapList("pending")) {
            try {
                Material sapling = Material.matchMaterial(String.valueOf(m.get("sapling")));
                if (sapling == null) continue;
                List<Long> spots = new ArrayList<>();
                for (Object o : (List<?>) m.get("spots")) spots.add(Long.parseLong(String.valueOf(o)));
                pending.add(new Pending(UUID.fromString(String.valueOf(m.get("world"))), List.copyOf(spots),
                        sapling, Long.parseLong(String.valueOf(m.get("due")))));
            } catch (RuntimeException skipped) {
                DebugMessages.mid("[CustomTrees/Regrowth] Skipped a broken regrowth: " + skipped);
            }
        }
    }

    private final Object writeLock = new Object();
    private boolean dirty;
    /** revision counts snapshots taken, written the latest one stored; both under writeLock. */
    private long revision;
    private long written;

    private void persist(boolean synchronous) {
        if (!healthy) return;
        dirty = false;
        long number = ++revision;
        // Built on the main thread, so the async writer never reads live state.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Pending forest regrowth (regrowth in config.yml). Written by CustomTrees."));
        yaml.set("pending", pending.stream().map(p -> Map.of("world", p.world().toString(),
                "spots", p.spots().stream().map(String::valueOf).toList(),
                "sapling", p.sapling().name(), "due", p.dueMillis())).toList());
        Runnable write = () -> {
            synchronized (writeLock) {
                // An older async write that runs after a newer one is dropped.
                if (number <= written) return;
                try {
                    Files.createDirectories(file.getParent());
                    plugin.core().data().files().write(file, yaml);
                    written = number;
                } catch (IOException | RuntimeException failure) {
                    DebugMessages.high("[CustomTrees/Regrowth] regrowth.yml not saved: " + failure);
                    // Marked dirty again on the main thread, so the next timer run retries.
                    if (!synchronous && plugin.isEnabled()) {
                        Bukkit.getScheduler().runTask(plugin.owner(), () -> dirty = true);
                    }
                }
            }
        };
        if (synchronous) {
            write.run();
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), write);
        }
    }
}
