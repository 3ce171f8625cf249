package at.pelnolin.customtrees;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionService;
import Vystorm.vystorm_core.region.RegionShape;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.plugin.Plugin;

/// Keeps fire away from grown trees and master areas, and publishes these areas as Core regions.
final class TreeFireRegions {

    /**
     * KIND and the "customtrees." prefix together name a guard's region in Core; publish and
     * unpublish must build the same name or a region is never withdrawn.
     */
    static final String KIND = "tree";
    static final String FLAG = "fire";

    /// Mushrooms and fungi get no fire protection.
    static boolean wanted(String type, String species) { return species == null || (! species.endsWith("mushroom") && ! species.endsWith("fungus")); }

    /// One protected tree.
    ///
    /// @param chunks all chunks the tree reaches into
    /// @param base   packed positions of the trunk; once none of them is wood the protection ends
    record Guard(String id, java.util.UUID world, String type, String species, Set<Long> chunks,
                 int minY, int maxY,
                 List<Long> base) {
        /**
         * Both bounds are inclusive: a tree from y 64 to y 80 covers 17 layers.
         */
        boolean covers(int y) { return y >= minY && y <= maxY; }
    }

    private final Map<String, Guard> guards = new LinkedHashMap<>();
    /// Lookup by world and chunk, so a fire event does not have to go through all trees.
   private final Map<java.util.UUID, Map<Long, List<Guard>>> index = new HashMap<>();
    private final File file;
    private final java.util.function.Consumer<String> log;
    private final Plugin owner;
    /// Core's region service; absent means this class decides about fire on its own.
    private RegionService regions;
    private volatile boolean enabled = true;

    TreeFireRegions(File dataFolder, java.util.function.Consumer<String> log, Plugin owner) {
        // Without a data folder nothing is loaded or saved; guards then live only in memory.
        this.file = dataFolder == null ? null : new File(dataFolder, "fire-trees.yml");
        this.log = log;
        this.owner = owner;
    }

    void regions(RegionService service) { this.regions = service; }

    /// Whether trees protect themselves from fire at all.
    boolean enabled() { return enabled; }

    /// Switches the protection; publishes or withdraws the Core regions of all guards.
    void enabled(boolean on) {
        // Returning early keeps a repeated call from publishing every region twice.
        if (on == enabled) return;
        enabled = on;
        for (Guard g : guards.values()) {
            if (on) publish(g); else unpublish(g);
        }
    }

    Collection<Guard> all() { return guards.values(); }

    Guard get(String id) { return guards.get(id); }

    /// The guard covering this position, if any.
    Guard at(java.util.UUID world, int x, int y, int z) {
        // While switched off no guard is found, so denied() lets all fire through and baseAt()
        // never reports a trunk.
        if (! enabled) return null;
        Map<Long, List<Guard>> chunks = index.get(world);
        if (chunks == null || chunks.isEmpty()) return null;
        List<Guard> list = chunks.get(MasterPlan.chunkKey(x, z));
        if (list == null) return null;
        // Guards sharing a chunk are told apart only by height; the first one that covers y wins.
        for (Guard g : list) if (g.covers(y)) return g;
        return null;
    }

    /// Whether fire is kept out of this block.
    ///
    /// Core's fire flag decides; without Core, or when Core fails, fire is denied.
    boolean denied(org.bukkit.block.Block b) {
        Guard g = at(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
        if (g == null) return false;
        RegionService service = regions;
        // A guard without Core means fire is always denied here.
        if (service == null) return true;
        // The default false means a position where Core has no value for the flag counts as fire
        // off, so fire is denied.
        try { return ! service.flag(new Location(b.getWorld(), b.getX(), b.getY(), b.getZ()), FLAG, false); }
        catch (RuntimeException | LinkageError e) { return true; }
    }

    void onBurn(BlockBurnEvent e) { if (denied(e.getBlock())) e.setCancelled(true); }

    /// Only spreading from fire is blocked.
   void onSpread(BlockSpreadEvent e) {
        Material source = e.getSource().getType();
        // Other spreading, such as grass or vines, passes.
        if ((source == Material.FIRE || source == Material.SOUL_FIRE) && denied(e.getBlock())) e.setCancelled(true);
    }

    void onIgnite(BlockIgniteEvent e) {
        BlockIgniteEvent.IgniteCause cause = e.getCause();
        // Other causes, such as flint and steel, pass even inside a guard.
        if ((cause == BlockIgniteEvent.IgniteCause.SPREAD || cause == BlockIgniteEvent.IgniteCause.LAVA
                || cause == BlockIgniteEvent.IgniteCause.LIGHTNING) && denied(e.getBlock())) e.setCancelled(true);
    }

    /// Fire events are handled in the protect stage; breaking blocks is only observed to notice felled trees.
    void handleEvents(Plugin plugin, EventStages stages) {
        stages.handle(plugin, BlockBurnEvent.class, EventStage.PROTECT, this::onBurn);
        stages.handle(plugin, BlockSpreadEvent.class, EventStage.PROTECT, this::onSpread);
        stages.handle(plugin, BlockIgniteEvent.class, EventStage.PROTECT, this::onIgnite);
        stages.handle(plugin, BlockBreakEvent.class, EventStage.OBSERVE, e -> onBreak(plugin, e));
    }


    /// Protects a freshly grown tree made of these blocks.
    Guard grown(String type, org.bukkit.World world, String species, java.util.Collection<org.bukkit.block.Block> blocks, java.util.Collection<Long> base) {
        if (! wanted(type, species) || blocks.isEmpty()) return null;
        Set<Long> chunks = new HashSet<>();
        // Blocks is not empty, so both bounds are always replaced by real heights.
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (org.bukkit.block.Block b : blocks) {
            chunks.add(MasterPlan.chunkKey(b.getX(), b.getZ()));
            minY = Math.min(minY, b.getY());
            maxY = Math.max(maxY, b.getY());
        }
        // The id is the type plus the nano clock in base 36; it becomes the YAML key and part of
        // the Core region name.
        String id = type + "-" + Long.toString(System.nanoTime(), 36);
        Guard g = new Guard(id, world.getUID(), type, species, Set.copyOf(chunks), minY, maxY, List.copyOf(base));
        add(g, true);
        return g;
    }


    /// Protects a grown tree whose chunks and height are already known.
    Guard grown(String type, org.bukkit.World world, String species, Set<Long> chunks, int minY, int maxY, java.util.Collection<Long> base) {
        if (! wanted(type, species) || chunks.isEmpty()) return null;
        Guard g = new Guard(type + "-" + Long.toString(System.nanoTime(), 36), world.getUID(), type,
                species, Set.copyOf(chunks), minY, maxY, List.copyOf(base));
        add(g, true);
        return g;
    }

    static boolean wood(World world, long p) {
        int[] c = unpack(p);
        // An unloaded chunk counts as still standing.
        if (! world.isChunkLoaded(c[0] >> 4, c[2] >> 4)) return true;
        return WorldTreeGrowth.woodLike(world.getBlockAt(c[0], c[1], c[2]).getType());
    }


    /// A trunk block of a protected tree was broken; one tick later the tree is checked for remaining wood.
    void onBreak(Plugin plugin, BlockBreakEvent e) {
        org.bukkit.block.Block b = e.getBlock();
        // The break event fires while the block is still in place, so its wood can only be checked
        // on a later tick.
        if (guards.isEmpty() || baseAt(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ()) == null) return;
        World w = b.getWorld();
        // Only the chunk of the broken block is checked; its coordinates are captured now.
        Bukkit.getScheduler().runTask(plugin, () -> check(w.getUID(), b.getX(), b.getZ(), p -> wood(w, p)));
    }

    /// A master area as a guard; it is not saved to the file.
    Guard master(MasterRegistry.Entry e) {
        if (! wanted("master", e.species)) return null;
        Set<Long> chunks = new HashSet<>();
        // Shifting by 4 rounds down, so block x -1 lies in chunk -1 and block x 17 in chunk 1.
        for (int x = e.minX >> 4; x <= e.maxX >> 4; x++) {
            for (int z = e.minZ >> 4; z <= e.maxZ >> 4; z++) {
                // This key must equal MasterPlan.chunkKey for any block in chunk x, z, or at()
                // never finds master areas.
                chunks.add(((long) x << 32) | (z & 0xffffffffL));
            }
        }
        // The empty base keeps check() from ever ending a master area.
        Guard g = new Guard("master-" + e.id, e.world, "master", e.species, Set.copyOf(chunks), e.minY, e.maxY, List.of());
        add(g, false);
        return g;
    }

    void add(Guard g, boolean save) {
        Guard old = guards.put(g.id(), g);
        // The old entry must be unindexed before the new one is added: unindex removes by id and
        // would drop the new entry too.
        if (old != null) unindex(old);
        Map<Long, List<Guard>> chunks = index.computeIfAbsent(g.world(), w -> new HashMap<>());
        for (long c : g.chunks()) chunks.computeIfAbsent(c, k -> new ArrayList<>(1)).add(g);
        // While switched off the guard is only indexed; enabled(true) publishes it later.
        if (enabled) publish(g);
        if (save) save();
    }

    void remove(String id) {
        Guard g = guards.remove(id);
        if (g == null) return;
        unindex(g);
        unpublish(g);
        // Master areas are not in the file, so removing one needs no save.
        if (! g.type().equals("master")) save();
    }

    /// Withdraws the guard's region from Core; failures are ignored.
    private void unpublish(Guard g) {
        RegionService service = regions;
        if (service == null) return;
        try { service.unregister(KIND, "customtrees." + g.id()); }
        catch (RuntimeException | LinkageError e) { /* nothing to clean up */ }
    }

    /// Registers the guard in Core as a chunk region with fire turned off.
    private void publish(Guard g) {
        RegionService service = regions;
        if (service == null) return;
        try {
            // The region is made of whole chunks, so it reaches beyond the tree's own blocks.
            RegionShape shape = new RegionShape.Chunks(g.world(), g.chunks(), g.minY(), g.maxY());
            Region r = Region.of(KIND, "customtrees." + g.id(), shape)
                    .withPriority(0)
                    .withFlags(Map.of(FLAG, false))
                    .withAttributes(Map.of("plugin", "CustomTrees", "tree", g.type(),
                    "species", String.valueOf(g.species())));
            service.register(owner, r);
        } catch (RuntimeException | LinkageError failure) {
            // A failed publish leaves the guard indexed, so denied() still keeps fire out.
            log.accept("The fire region of tree " + g.id() + " could not be published in Core (" + failure + ");"
                    + " CustomTrees still keeps fire out itself.");
        }
    }

    private void unindex(Guard g) {
        Map<Long, List<Guard>> chunks = index.get(g.world());
        if (chunks == null) return;
        for (long c : g.chunks()) {
            List<Guard> list = chunks.get(c);
            if (list == null) continue;
            list.removeIf(x -> x.id().equals(g.id()));
            // Empty lists are dropped so the index holds only chunks that still have guards.
            if (list.isEmpty()) chunks.remove(c);
        }
    }

    /// Ends the protection of every tree in this chunk that has no wood left at its base.
    ///
    /// Master areas and trees without base positions are never removed here.
    void check(java.util.UUID world, int x, int z, java.util.function.LongPredicate wood) {
        Map<Long, List<Guard>> chunks = index.get(world);
        if (chunks == null) return;
        List<Guard> list = chunks.get(MasterPlan.chunkKey(x, z));
        if (list == null) return;
        // remove() edits this list through unindex, so the loop runs over a copy.
        for (Guard g : List.copyOf(list)) {
            if (g.type().equals("master") || g.base().isEmpty()) continue;
            boolean standing = false;
            // One base position that is still wood keeps the whole tree protected.
            for (long p : g.base()) if (wood.test(p)) { standing = true; break; }
            if (! standing) {
                remove(g.id());
                DebugMessages.low("Fire protection of the " + g.type() + " tree " + g.id() + " ended: the tree is gone.");
            }
        }
    }

    /// The guard whose base contains this position, if any.
    Guard baseAt(java.util.UUID world, int x, int y, int z) {
        Guard g = at(world, x, y, z);
        if (g == null) return null;
        long p = MasterRegistry.pos(x, y, z);
        // This list cannot be null because at() just found a guard in this chunk; any guard there
        // may own the position, not only the one at() returned.
        for (Guard c : index.get(world).get(MasterPlan.chunkKey(x, z))) {
            if (c.base().contains(p)) return c;
        }
        return null;
    }


    void load() {
        if (file == null || ! file.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection trees = y.getConfigurationSection("trees");
        if (trees == null) return;
        for (String id : trees.getKeys(false)) {
            // Each tree is read on its own, so one broken entry does not stop the rest from
            // loading.
            try {
                ConfigurationSection s = trees.getConfigurationSection(id);
                Set<Long> chunks = new HashSet<>();
                // Chunk keys and positions are stored in base 36, separated by ';'.
                for (String c : s.getString("chunks", "").split(";")) if (! c.isBlank()) chunks.add(Long.parseLong(c, 36));
                List<Long> base = new ArrayList<>();
                for (String c : s.getString("base", "").split(";")) if (! c.isBlank()) base.add(Long.parseLong(c, 36));
                // A missing world throws and is logged; missing heights read as 0. Adding without
                // saving keeps the file from being rewritten while it is read.
                add(new Guard(id, java.util.UUID.fromString(s.getString("world")), s.getString("type", KIND),
                        s.getString("species"), Set.copyOf(chunks), s.getInt("min-y"), s.getInt("max-y"),
                        List.copyOf(base)), false);
            } catch (RuntimeException broken) {
                log.accept("fire-trees.yml: tree " + id + " is unreadable (" + broken.getMessage() + "); it stays without fire protection.");
            }
        }
    }

    void save() {
        if (file == null) return;
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(List.of(
                "Big trees (5x5 and 10x10) that fire does not spread into (CustomTrees 1.53.0). Written by the plugin."));
        for (Guard g : guards.values()) {
            // Master areas are not written; master() rebuilds them.
            if (g.type().equals("master")) continue;
            String p = "trees." + g.id() + ".";
            y.set(p + "world", g.world().toString());
            y.set(p + "type", g.type());
            // A null species removes the key, and it loads back as null.
            y.set(p + "species", g.species());
            y.set(p + "min-y", g.minY());
            y.set(p + "max-y", g.maxY());
            y.set(p + "chunks", String.join(";",
                    g.chunks().stream().map(c -> Long.toString(c, 36)).toList()));
            y.set(p + "base", String.join(";",
                    g.base().stream().map(c -> Long.toString(c, 36)).toList()));
        }
        try {
            file.getParentFile().mkdirs();
            java.io.File tmp = new java.io.File(file.getParentFile(), file.getName() + ".tmp");
            Files.writeString(tmp.toPath(), y.saveToString(), StandardCharsets.UTF_8);
            // Writing to a temp file and then moving it means the old file is replaced only by a
            // complete one. Where an atomic move is not supported, the IOException is logged and
            // the old file stays.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            log.accept("fire-trees.yml could not be written: " + failure.getMessage());
        }
    }

    static int[] unpack(long p) {
        // Layout: x in the top 26 bits, z in the next 26, y in the low 12, each sign-extended; (1L
        // << 38) | (2L << 12) | 64 gives x 1, y 64, z 2. Low y bits 0xFC0 give -64.
        int x = (int) (p >> 38);
        int z = (int) ((p << 26) >> 38);
        int y = (int) ((p << 52) >> 52);
        return new int[]{x, y, z};
    }
}
