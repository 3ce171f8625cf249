/*
 * Records which block positions in a chunk hold protected tree materials and cancels burning,
 * ignition and fire spread at those positions. The list lives in the chunk's persistent data as
 * one int array, and every change goes through read, which rejects malformed data, and write,
 * which rewrites the whole array. mark and markAll add entries; unmark and unmarkAll remove them,
 * and the observe handlers call them when blocks burn, break, are placed, explode, move by piston,
 * change through an entity or decay. Handlers are wired through handleWorldEvents and
 * handleBlockEvents, except onLeavesDecay, which depends on its @EventHandler annotation and on
 * this Listener being registered.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Durable fire protection for the exact blocks placed by this plugin. */
final class TreeFireGuard implements Listener {

    /**
     * Stored at index 0 of the array; read treats any array without it as invalid.
     */
    private static final int MAGIC = 0x43544647; // CTFG
    /**
     * Stored at index 1; any other value makes read return INVALID, and every mutator then leaves
     * the chunk's data untouched.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * read rejects larger counts. mark and markAll stop adding new positions at this size, but
     * they still update positions already stored.
     */
    static final int MAX_MARKERS_PER_CHUNK = 16_384;
    /** Append-only ordinal mapping: persisted data never depends on enum indexes. */
    private static final List<Material> MATERIAL_CODES = Arrays.asList(
            Material.ACACIA_LOG, Material.ACACIA_LEAVES,
            Material.BIRCH_LOG, Material.BIRCH_LEAVES,
            Material.CHERRY_LOG, Material.CHERRY_LEAVES,
            Material.DARK_OAK_LOG, Material.DARK_OAK_LEAVES,
            Material.JUNGLE_LOG, Material.JUNGLE_LEAVES,
            Material.MANGROVE_LOG, Material.MANGROVE_LEAVES,
            Material.OAK_LOG, Material.OAK_LEAVES,
            PaperCompat.material("PALE_OAK_LOG"),
            PaperCompat.material("PALE_OAK_LEAVES"),
            Material.SPRUCE_LOG, Material.SPRUCE_LEAVES,
            Material.MUSHROOM_STEM,
            Material.RED_MUSHROOM_BLOCK,
            Material.BROWN_MUSHROOM_BLOCK,
            Material.CRIMSON_STEM,
            Material.NETHER_WART_BLOCK,
            Material.WARPED_STEM,
            Material.WARPED_WART_BLOCK,
            PaperCompat.material("POPLAR_LOG"),
            PaperCompat.material("ORANGE_POPLAR_LEAVES"),
            PaperCompat.material("RED_POPLAR_LEAVES"),
            PaperCompat.material("YELLOW_POPLAR_LEAVES"));

    /**
     * Built by codes(): each material's code is its list index plus one, so code 0 never occurs.
     * For example, OAK_LOG at index 12 gets code 13.
     */
    private static final Map<Material, Integer> MATERIAL_TO_CODE = codes();

    /**
     * Both switches are read on every protects call, so a changed setting applies to the next fire
     * event.
     */
    private final BooleanSupplier protectTrunks;
    private final BooleanSupplier protectCrowns;
    /**
     * The namespace is fixed here and does not come from the plugin argument.
     */
    private final NamespacedKey markersKey;

    TreeFireGuard(JavaPlugin plugin,
                  BooleanSupplier protectTrunks,
                  BooleanSupplier protectCrowns) {
        // The plugin is only null-checked; the key uses the fixed namespace below.
        Objects.requireNonNull(plugin, "plugin");
        this.protectTrunks = Objects.requireNonNull(protectTrunks, "protectTrunks");
        this.protectCrowns = Objects.requireNonNull(protectCrowns, "protectCrowns");
        this.markersKey = new NamespacedKey("customtrees", "tree_fire_marks");
    }

    /**
     * Adds a marker, or updates an existing one, for a block whose current type is in
     * MATERIAL_CODES. Blocks of any other type are ignored.
     */
    void mark(Block block) {
        if (!positionAvailable(block)) return;
        Material material = block.getType();
        Integer code = MATERIAL_TO_CODE.get(material);
        if (code == null) return;

        int position = pack(block.getX(), block.getY(), block.getZ());
        Chunk chunk = block.getChunk();
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        ReadResult parsed = read(data);
        // If the stored data is invalid, no marker is added, so malformed data is never
        // overwritten here.
        if (!parsed.valid()) return;

        // parsed.markers() is an immutable copy, so edits need a mutable list.
        List<Marker> markers = new ArrayList<>(parsed.markers());
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).position() != position) continue;
            // The same position with the same code is already stored, so nothing is written.
            if (markers.get(i).materialCode() == code) return;
            markers.set(i, new Marker(position, code)); // repair tampered material
            write(data, markers);
            return;
        }
        // The cap only applies to new positions; past it, the block is simply left unprotected.
        if (markers.size() >= MAX_MARKERS_PER_CHUNK) return; // generated stems still burn
        markers.add(new Marker(position, code));
        write(data, markers);
    }

    /**
     * Groups blocks by chunk so each chunk is read and written once. If two blocks pack to the
     * same position, the later one's code wins in the additions map.
     */
    void markAll(Collection<Block> blocks) {
        Map<Chunk, LinkedHashMap<Integer, Integer>> grouped = new LinkedHashMap<>();
        for (Block block : blocks) {
            if (!positionAvailable(block)) continue;
            Integer code = MATERIAL_TO_CODE.get(block.getType());
            if (code == null) continue;
            grouped.computeIfAbsent(block.getChunk(), ignored -> new LinkedHashMap<>())
                    .put(pack(block.getX(), block.getY(), block.getZ()), code);
        }
        grouped.forEach((chunk, additions) -> {
            PersistentDataContainer data = chunk.getPersistentDataContainer();
            ReadResult parsed = read(data);
            if (!parsed.valid()) return;
            // The LinkedHashMap keeps the stored order and lets an addition replace the code at an
            // existing position instead of duplicating it.
            LinkedHashMap<Integer, Integer> merged = new LinkedHashMap<>();
            parsed.markers().forEach(m -> merged.put(m.position(), m.materialCode()));
            additions.forEach((position, code) -> {
                // Existing positions are always updated; new ones are added only while the merged
                // map is below the cap.
                if (merged.containsKey(position) || merged.size() < MAX_MARKERS_PER_CHUNK) {
                    merged.put(position, code);
                }
            });
            // Writes even when nothing changed, as long as the chunk had at least one addable
            // block.
            write(data, merged.entrySet().stream()
                    .map(e -> new Marker(e.getKey(), e.getValue()))
                    .toList());
        });
    }

    /** Packed positions of all markers stored in the chunk. */
    Set<Integer> markedPositions(Chunk chunk) {
        // Invalid or absent data both yield an empty, immutable set.
        ReadResult parsed = read(chunk.getPersistentDataContainer());
        if (!parsed.valid() || parsed.markers().isEmpty()) return Set.of();
        Set<Integer> positions = new HashSet<>(parsed.markers().size() * 2);
        for (Marker marker : parsed.markers()) {
            positions.add(marker.position());
        }
        return positions;
    }

    /**
     * Removes markers for the given blocks no matter their current type, batching one read and one
     * write per chunk.
     */
    void unmarkAll(Collection<Block> blocks) {
        Map<Chunk, Set<Integer>> grouped = new LinkedHashMap<>();
        for (Block block : blocks) {
            if (!positionAvailable(block)) continue;
            grouped.computeIfAbsent(block.getChunk(), ignored -> new HashSet<>())
                    .add(pack(block.getX(), block.getY(), block.getZ()));
        }
        grouped.forEach((chunk, removed) -> {
            PersistentDataContainer data = chunk.getPersistentDataContainer();
            ReadResult parsed = read(data);
            if (!parsed.valid() || parsed.markers().isEmpty()) return;
            List<Marker> kept = parsed.markers().stream()
                    .filter(marker -> !removed.contains(marker.position()))
                    .toList();
            // Nothing matched, so the container is left unchanged.
            if (kept.size() == parsed.markers().size()) return;
            if (kept.isEmpty()) {
                // Removes the key rather than writing a zero-count array, so read later reports
                // EMPTY.
                data.remove(markersKey);
            } else {
                write(data, kept);
            }
        });
    }

    /**
     * Single-block form of unmarkAll, used by every observe handler.
     */
    void unmark(Block block) {
        if (!positionAvailable(block)) return;
        int position = pack(block.getX(), block.getY(), block.getZ());
        PersistentDataContainer data = block.getChunk().getPersistentDataContainer();
        ReadResult parsed = read(data);
        if (!parsed.valid()) return;

        List<Marker> markers = parsed.markers().stream()
                .filter(marker -> marker.position() != position)
                .toList();
        if (markers.size() == parsed.markers().size()) return;
        if (markers.isEmpty()) {
            data.remove(markersKey);
        } else {
            write(data, markers);
        }
    }

    /**
     * The three cancelling handlers go to PROTECT and all marker removals go to OBSERVE.
     * BlockBurnEvent is registered twice: once to cancel and once to drop the marker.
     */
    void handleWorldEvents(Plugin owner, EventStages stages) {
        stages.handle(owner, BlockBurnEvent.class, EventStage.PROTECT, this::onBlockBurn);
        stages.handle(owner, BlockIgniteEvent.class, EventStage.PROTECT, this::onBlockIgnite);
        stages.handle(owner, BlockSpreadEvent.class, EventStage.PROTECT, this::onBlockSpread);
        stages.handle(owner, BlockBurnEvent.class, EventStage.OBSERVE, this::onBlockBurned);
        stages.handle(owner, BlockExplodeEvent.class, EventStage.OBSERVE, this::onBlockExplode);
        stages.handle(owner, EntityExplodeEvent.class, EventStage.OBSERVE, this::onEntityExplode);
        stages.handle(owner, EntityChangeBlockEvent.class, EventStage.OBSERVE, this::onEntityChangeBlock);
        stages.handle(owner, BlockPistonExtendEvent.class, EventStage.OBSERVE, this::onPistonExtend);
        stages.handle(owner, BlockPistonRetractEvent.class, EventStage.OBSERVE, this::onPistonRetract);
    }

    public void onBlockBurn(BlockBurnEvent event) {
        if (protects(event.getBlock())) event.setCancelled(true);
    }

    /**
     * This checks the block the fire comes from, not the block being lit. The null check is needed
     * because some ignitions have no source block.
     */
    public void onBlockIgnite(BlockIgniteEvent event) {
        if (event.getIgnitingBlock() != null && protects(event.getIgnitingBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancels spread whose source is a protected block.
     */
    public void onBlockSpread(BlockSpreadEvent event) {
        if (protects(event.getSource())) event.setCancelled(true);
    }

    /**
     * Drops the marker of a block that burned.
     */
    public void onBlockBurned(BlockBurnEvent event) {
        unmark(event.getBlock());
    }

    /** Breaks and placements retire markers; timber breaks are left alone. */
    void handleBlockEvents(Plugin owner, EventStages stages) {
        stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::onBroken);
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, this::onPlaced);
    }

    /**
     * TimberBreakEvent breaks keep their markers; every other break retires the marker at that
     * block.
     */
    public void onBroken(BlockBreakEvent event) {
        if (!(event instanceof TimberBreakEvent)) {
            unmark(event.getBlock());
        }
    }

    public void onPlaced(BlockPlaceEvent event) {
        unmark(event.getBlock());
    }

    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().forEach(this::unmark);
    }

    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().forEach(this::unmark);
    }

    /**
     * Because of MONITOR priority with ignoreCancelled, a cancelled decay keeps its marker.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        unmark(event.getBlock());
    }

    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        unmark(event.getBlock());
    }

    public void onPistonExtend(BlockPistonExtendEvent event) {
        event.getBlocks().forEach(this::unmark);
    }

    public void onPistonRetract(BlockPistonRetractEvent event) {
        event.getBlocks().forEach(this::unmark);
    }

    /**
     * A block is protected only when a marker matches both its packed position and the code of its
     * current type. For example, a marked OAK_LOG replaced by BIRCH_LOG has code 3, not 13, so it
     * burns.
     */
    private boolean protects(Block block) {
        if (!positionAvailable(block)) return false;
        Material current = block.getType(); // detect block type tampering immediately
        Integer actualCode = MATERIAL_TO_CODE.get(current);
        if (actualCode == null) return false;
        ReadResult parsed = read(block.getChunk().getPersistentDataContainer());
        if (!parsed.valid()) return false;
        int position = pack(block.getX(), block.getY(), block.getZ());
        for (Marker marker : parsed.markers()) {
            if (marker.position() != position || marker.materialCode() != actualCode) continue;
            // Logs recognised by TreeSpecies.isLog, plus the three stem types, follow the trunk
            // switch. Any other listed material follows the crown switch.
            if (TreeSpecies.isLog(current)
                    || current == Material.MUSHROOM_STEM
                    || current == Material.CRIMSON_STEM
                    || current == Material.WARPED_STEM) {
                return protectTrunks.getAsBoolean();
            }
            if (MATERIAL_TO_CODE.containsKey(current)) return protectCrowns.getAsBoolean();
            return false;
        }
        return false;
    }

    /**
     * Callers check this before block.getChunk(), so marker work only happens in loaded chunks.
     * The chunk coordinates are block X and Z shifted right by 4.
     */
    private static boolean positionAvailable(Block block) {
        if (block == null) return false;
        World world = block.getWorld();
        return world != null
                && world.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
                && block.getY() >= -2048
                && block.getY() <= 2047;
    }

    /**
     * Bits 0–3 hold x mod 16, bits 4–7 hold z mod 16, and bits 8–19 hold y+2048. For example, (-3,
     * 64, 17) gives 13 | 1<<4 | 2112<<8 = 540701. The largest value is 1048575, just under the
     * 1<<20 limit that read checks.
     */
    static int pack(int x, int y, int z) {
        if (y < -2048 || y > 2047) {
            throw new IllegalArgumentException("Y coordinate outside fire marker format");
        }
        return ((y + 2048) << 8) | (x & 15) | ((z & 15) << 4);
    }

    /**
     * Layout: [MAGIC, FORMAT_VERSION, count, pos0, code0, pos1, code1, ...]. A missing key gives
     * EMPTY; a wrong type or any exception from the container gives INVALID.
     */
    private ReadResult read(PersistentDataContainer data) {
        final int[] stored;
        try {
            if (!data.has(markersKey)) return ReadResult.EMPTY;
            if (!data.has(markersKey, PersistentDataType.INTEGER_ARRAY)) return ReadResult.INVALID;
            stored = data.get(markersKey, PersistentDataType.INTEGER_ARRAY);
        } catch (RuntimeException malformed) {
            return ReadResult.INVALID;
        }
        if (stored == null || stored.length < 3
                || stored[0] != MAGIC || stored[1] != FORMAT_VERSION) {
            return ReadResult.INVALID;
        }
        int count = stored[2];
        // The count bound is checked first, so count * 2 cannot overflow in the length check. For
        // example, 2 markers need exactly 7 ints.
        if (count < 0
                || count > MAX_MARKERS_PER_CHUNK
                || stored.length != 3 + count * 2) {
            return ReadResult.INVALID;
        }

        List<Marker> markers = new ArrayList<>(count);
        Set<Integer> positions = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int position = stored[3 + i * 2];
            int materialCode = stored[4 + i * 2];
            // A single out-of-range position, an unknown code, or a repeated position invalidates
            // the whole chunk.
            if (position < 0
                    || position >= (1 << 20)
                    || materialCode < 1
                    || materialCode > MATERIAL_CODES.size()
                    || !positions.add(position)) {
                return ReadResult.INVALID;
            }
            markers.add(new Marker(position, materialCode));
        }
        // The immutable copy is why mark copies the list before editing it.
        return new ReadResult(true, List.copyOf(markers));
    }

    /**
     * Overwrites the entire array. Callers must pass unique positions and at most
     * MAX_MARKERS_PER_CHUNK entries, or read will later reject the data.
     */
    private void write(PersistentDataContainer data, List<Marker> markers) {
        int[] stored = new int[3 + markers.size() * 2];
        stored[0] = MAGIC;
        stored[1] = FORMAT_VERSION;
        stored[2] = markers.size();
        for (int i = 0; i < markers.size(); i++) {
            stored[3 + i * 2] = markers.get(i).position();
            stored[4 + i * 2] = markers.get(i).materialCode();
        }
        data.set(markersKey, PersistentDataType.INTEGER_ARRAY, stored);
    }

    /**
     * Null entries from PaperCompat.material are skipped but keep their index, so the codes after
     * them stay fixed.
     */
    private static Map<Material, Integer> codes() {
        LinkedHashMap<Material, Integer> result = new LinkedHashMap<>();
        for (int i = 0; i < MATERIAL_CODES.size(); i++) {
            if (MATERIAL_CODES.get(i) != null) result.put(MATERIAL_CODES.get(i), i + 1);
        }
        return Map.copyOf(result);
    }

    /**
     * position is a pack() value and materialCode is a MATERIAL_CODES index plus one.
     */
    private record Marker(int position, int materialCode) {}

    /**
     * EMPTY is valid, which lets mark start a new list. INVALID makes every mutator and protects
     * back off.
     */
    private record ReadResult(boolean valid, List<Marker> markers) {
        private static final ReadResult EMPTY = new ReadResult(true, List.of());
        private static final ReadResult INVALID = new ReadResult(false, List.of());
    }
}
