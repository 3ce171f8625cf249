/*
 * Keeps track of which placed saplings carry a growth profile by storing one text row per sapling
 * in the persistent data of the chunk that holds it. Placement is checked at the ADJUST stage and
 * recorded at the OBSERVE stage, while breaks, explosions, burning, entity block changes and
 * piston moves delete the row. When a player outside creative mode breaks a profiled sapling with
 * drops enabled, the profile is parked in memory under the block's location. The drop event that
 * follows then re-tags the dropped sapling item, and a task on the next tick clears the entry if
 * the drop event never used it.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

final class GrowthPlanting {
    /**
     * Key of the single string entry in each chunk's persistent data that holds all profiled
     * saplings of that chunk.
     */
    static final NamespacedKey KEY = new NamespacedKey("customtrees", "planted_profiles");
    /**
     * Rows with five fields become records with generation 0 and collector false, through the
     * short constructor's defaults.
     */
    record Planted(UUID owner, GrowthSapling.Spec spec, int generation, boolean collector) {
        Planted(UUID owner, GrowthSapling.Spec spec) { this(owner, spec, 0, false); }
    }
    private final CustomTreesPlugin plugin;
    /**
     * Holds profiles only between a block break and its drop event; entries are removed by dropped
     * or by the next-tick task in broken.
     */
    private final Map<Location, Planted> harvests = new HashMap<>();
    GrowthPlanting(CustomTreesPlugin plugin) { this.plugin = plugin; }
    /**
     * Returns null when the block's Y lies outside -2048..2047, when its chunk is not loaded, or
     * when the stored text is malformed, and callers treat null as "leave the data alone". It
     * returns an empty map when the key is absent. The chunk check shifts block coordinates right
     * by 4, so x = -1 gives chunk -1.
     */
    private Map<Integer, Planted> read(Block block) {
        if (block.getY() < -2048 || block.getY() > 2047 || !block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) return null;
        try {
            var pdc = block.getChunk().getPersistentDataContainer();
            if (!pdc.has(KEY)) return new LinkedHashMap<>();
            String text = pdc.get(KEY, PersistentDataType.STRING);
            // Rejects text longer than 64 KiB and any text not led by the version line "1\n".
            if (text == null || text.length() > 64 * 1024 || !text.startsWith("1\n")) return null;
            Map<Integer, Planted> rows = new LinkedHashMap<>();
            for (String line : text.substring(2).split("\n")) {
                if (line.isEmpty()) continue;
                String[] v = line.split(";", -1);
                // A row with a field count other than 5 or 7, or any row beyond the 256th, rejects
                // the whole chunk's data rather than only that row.
                if (v.length != 5 && v.length != 7 || rows.size() >= 256) return null;
                int pos = Integer.parseInt(v[0]);
                // A packed position outside 0..2^20-1, or one seen twice, also rejects everything.
                if (pos < 0 || pos >= (1 << 20) || rows.containsKey(pos)) return null;
                rows.put(pos, new Planted(UUID.fromString(v[1]),
                    new GrowthSapling.Spec(TreeSpecies.valueOf(v[2]), GrowthSapling.CrownForm.valueOf(v[3]), GrowthSapling.GrowthClass.valueOf(v[4])),
                    v.length == 7 ? Integer.parseInt(v[5]) : 0, v.length == 7 && Boolean.parseBoolean(v[6])));
            }
            return rows;
        } catch (RuntimeException malformed) { return null; }
    }
    /**
     * Gives the profile only while the block is still the species' sapling material, so a row left
     * under a replaced block yields null.
     */
    Planted at(Block block) {
        Map<Integer, Planted> rows = read(block);
        if (rows == null) return null;
        Planted result = rows.get(TreeFireGuard.pack(block.getX(), block.getY(), block.getZ()));
        return result != null && result.spec.species().sapling == block.getType() ? result : null;
    }
    /**
     * Writes back only when a row was really removed; unreadable data is never overwritten.
     */
    void remove(Block block) {
        Map<Integer, Planted> rows = read(block);
        if (rows != null && rows.remove(TreeFireGuard.pack(block.getX(), block.getY(), block.getZ())) != null) write(block, rows);
    }
    private void write(Block block, Map<Integer, Planted> rows) {
        var pdc = block.getChunk().getPersistentDataContainer();
        // An empty map deletes the key instead of storing a bare version line.
        if (rows.isEmpty()) { pdc.remove(KEY); return; }
        // Version line, then one "pos;owner;species;crown;class;generation;collector" line per sapling
        StringBuilder out = new StringBuilder("1\n");
        rows.forEach((pos, p) -> out.append(pos).append(';').append(p.owner).append(';').append(p.spec.species()).append(';')
            .append(p.spec.crownForm()).append(';').append(p.spec.growthClass()).append(';').append(p.generation()).append(';').append(p.collector()).append('\n'));
        pdc.set(KEY, PersistentDataType.STRING, out.toString());
    }
    void handleBlockEvents(org.bukkit.plugin.Plugin owner, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages stages) {
        stages.handle(owner, org.bukkit.event.block.BlockDropItemEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.ADJUST, this::dropped);
        stages.handle(owner, org.bukkit.event.block.BlockPlaceEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.ADJUST, this::validatePlace);
        stages.handle(owner, org.bukkit.event.block.BlockPlaceEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, this::place);
        stages.handle(owner, org.bukkit.event.block.BlockBreakEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, this::broken);
    }
    /**
     * Acts only on items that carry a profile. It cancels the placement in excluded worlds, when
     * the chunk's data is unreadable, or when the chunk already holds 256 rows, which matches the
     * cap that read enforces.
     */
    public void validatePlace(BlockPlaceEvent event) {
        if (GrowthSapling.read(event.getItemInHand()).isEmpty()) return;
        if (plugin.worldExcluded("garden", event.getBlock().getWorld().getName())) {
            event.setCancelled(true);
            plugin.message(event.getPlayer(), "garden.unavailable");
            return;
        }
        Map<Integer, Planted> rows = read(event.getBlock());
        if (rows == null || rows.size() >= 256) {
            event.setCancelled(true);
            plugin.message(event.getPlayer(), rows == null ? "garden.unavailable" : "garden.chunk-full");
        }
    }
    public void place(BlockPlaceEvent event) {
        // Clears any row at this spot first, so a plain sapling placed where a profiled one used
        // to be never inherits the old profile.
        remove(event.getBlock());
        GrowthSapling.read(event.getItemInHand()).ifPresent(spec -> {
            // A profile is recorded only if the placed block really is that species' sapling.
            if (event.getBlock().getType() != spec.species().sapling) return;
            Map<Integer, Planted> rows = read(event.getBlock());
            // Re-read after the removal above and checked against the same 256-row cap, because
            // the earlier validation may have run on different data.
            if (rows == null || rows.size() >= 256) return;
            rows.put(TreeFireGuard.pack(event.getBlock().getX(), event.getBlock().getY(), event.getBlock().getZ()),
                new Planted(event.getPlayer().getUniqueId(), spec,
                    event.getItemInHand().getItemMeta().getPersistentDataContainer().getOrDefault(SaplingBreeding.GENERATION, PersistentDataType.INTEGER, 0),
                    event.getPlayer().hasPermission("customtrees.herbarium")));
            write(event.getBlock(), rows);
        });
    }
    public void broken(BlockBreakEvent e) {
        Block block = e.getBlock();
        Planted planted = at(block);
        if (planted != null && e.isDropItems() && e.getPlayer().getGameMode() != GameMode.CREATIVE) {
            Location location = block.getLocation();
            // The two-argument remove in the scheduled task deletes only this exact entry, so a
            // newer profile stored at the same location is left alone.
            harvests.put(location, planted);
            org.bukkit.Bukkit.getScheduler().runTask(plugin.owner(), () -> harvests.remove(location, planted));
        }
        remove(block);
    }
    /**
     * Re-tags only the first dropped stack that is a single sapling of the profile's material;
     * other drops stay as they are.
     */
    public void dropped(BlockDropItemEvent event) {
        Planted planted = harvests.remove(event.getBlock().getLocation());
        if (planted == null) return;
        for (Item drop : event.getItems()) {
            ItemStack stack = drop.getItemStack();
            if (stack.getAmount() == 1 && stack.getType() == planted.spec().species().sapling) {
                var compat = plugin.core().compat().platform();
                var lang = plugin.lang();
                GrowthSapling.write(compat, stack, lang, lang.language(event.getPlayer()), planted.spec());
                // Generation lore is appended after GrowthSapling.write, because that call
                // replaces the whole lore list.
                if (planted.generation() > 0) {
                    var meta = stack.getItemMeta();
                    meta.getPersistentDataContainer().set(SaplingBreeding.GENERATION, PersistentDataType.INTEGER, planted.generation());
                    // Null lore is treated as empty, and the list is copied so the new line can be
                    // added to it.
                    List<Component> lore = new ArrayList<>(Optional.ofNullable(compat.lore(meta)).orElse(List.of()));
                    lore.add(lang.component(event.getPlayer(), "breeding.generation", "generation", planted.generation()));
                    compat.lore(meta, lore);
                    stack.setItemMeta(meta);
                }
                drop.setItemStack(stack);
                return;
            }
        }
    }
    void handleWorldEvents(org.bukkit.plugin.Plugin owner, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages stages) {
        stages.handle(owner, org.bukkit.event.block.BlockExplodeEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, e -> exploded(e));
        stages.handle(owner, org.bukkit.event.entity.EntityExplodeEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, e -> exploded(e));
        stages.handle(owner, org.bukkit.event.block.BlockBurnEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, this::burned);
        stages.handle(owner, org.bukkit.event.entity.EntityChangeBlockEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, this::changed);
        stages.handle(owner, org.bukkit.event.block.BlockPistonExtendEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, this::extended);
        stages.handle(owner, org.bukkit.event.block.BlockPistonRetractEvent.class, Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage.OBSERVE, this::retracted);
    }
    /**
     * Each block in the blast list loses its row; blocks whose chunk data cannot be read keep
     * theirs unchanged.
     */
    public void exploded(org.bukkit.event.block.BlockExplodeEvent e) { e.blockList().forEach(this::remove); }
    public void exploded(org.bukkit.event.entity.EntityExplodeEvent e) { e.blockList().forEach(this::remove); }
    public void burned(org.bukkit.event.block.BlockBurnEvent e) { remove(e.getBlock()); }
    public void changed(org.bukkit.event.entity.EntityChangeBlockEvent e) { remove(e.getBlock()); }
    /**
     * Both piston events clear the rows of the moved blocks, so a profile never travels with a
     * pushed or pulled sapling.
     */
    public void extended(org.bukkit.event.block.BlockPistonExtendEvent e) { e.getBlocks().forEach(this::remove); }
    public void retracted(org.bukkit.event.block.BlockPistonRetractEvent e) { e.getBlocks().forEach(this::remove); }
}
