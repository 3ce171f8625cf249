/*
 * Replaces sapling growth with custom tree forms and resends the changed blocks to nearby players
 * afterwards. onGrow derives the species from the sapling and picks a form for that species and
 * biome using a position-seeded random. It then plans the blocks and swaps them into the event's
 * block list. Each changed position is queued by chunk, and onTickEnd sends the current states of
 * queued chunks to the players seeing them, then empties the queue.
 */
package at.pelnolin.customtrees;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class LiteMode implements Listener {
    /**
     * Queue key identifying a chunk by its world and chunk coordinates.
     */
    private record ViewedChunk(World world, int x, int z) {}

    /**
     * Changed block positions for each chunk; grow fills it and each tick end empties it.
     */
    private final Map<ViewedChunk, Set<FormPos>> pendingUpdates = new HashMap<>();

    private static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: https://www.spigotmc.org/resources/vystorm-core.139848/";

    void start(JavaPlugin plugin) {
        plugin.getLogger().info(NOTICE);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * LOWEST priority runs this before other listeners, so they see the custom blocks; cancelled
     * events are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onGrow(StructureGrowEvent event) {
        String biome = ((Keyed) event.getLocation().getBlock().getBiome()).getKey().getKey();
        grow(event, biome);
    }

    private void grow(StructureGrowEvent event, String biome) {
        Block base = event.getLocation().getBlock();
        Material seed = base.getType();
        String name = seed.name().toLowerCase(Locale.ROOT);
        // The species is the material name without its _sapling suffix, for example OAK_SAPLING
        // gives oak. The propagule maps to mangrove, and any other seed leaves growth vanilla.
        String species = seed == Material.MANGROVE_PROPAGULE ? "mangrove"
                : name.endsWith("_sapling")
                ? name.substring(0, name.length() - "_sapling".length()) : null;
        if (species == null) return;

        // Only growth caused by a player needs the grow permission; growth with no player passes
        // this check.
        if (event.getPlayer() != null
                && !event.getPlayer().hasPermission("customtrees.grow")) return;

        World world = event.getWorld();
        int x = base.getX(), y = base.getY(), z = base.getZ();
        // Seeding from the world seed and the block coordinates makes the same spot pick and build
        // the same form each time.
        Random random = new Random(
                world.getSeed() ^ 341873128712L * x ^ 132897987541L * z ^ y);
        TreeForm form = TreeForms.builtIn().pick(species, biome, random);
        if (form == null) return;

        Set<FormPos> roots = new HashSet<>();
        roots.add(new FormPos(x, y, z));
        // Other saplings at the same height that the vanilla tree would turn into logs count as
        // extra roots, which is how a 2x2 planting is detected.
        for (BlockState state : event.getBlocks()) {
            if (state.getY() == y && state.getType() == form.palette().log()
                    && state.getBlock().getType() == seed) {
                roots.add(new FormPos(state.getX(), y, state.getZ()));
            }
        }
        // Exactly four roots mean a 2x2 tree built from its minimum x and z corner; any other
        // count builds a single-width tree at the event's sapling.
        int width = roots.size() == 4 ? 2 : 1;
        if (width == 2) {
            x = roots.stream().mapToInt(FormPos::x).min().orElseThrow();
            z = roots.stream().mapToInt(FormPos::z).min().orElseThrow();
        }

        // The ground under the sapling is treated as flat.
        BlockPlan plan = FormGenerator.build(
                form, random, x, y, z, width, FormGenerator.Ground.FLAT);
        // finish gets a test that accepts a position only when it lies within the world's height,
        // sits in a loaded chunk, and is a root or empty. When finish fails, the event is left
        // untouched and the vanilla tree grows.
        if (!plan.finish(pos -> pos.y() >= world.getMinHeight()
                && pos.y() < world.getMaxHeight()
                && world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)
                && (roots.contains(pos) || world.getBlockAt(pos.x(), pos.y(), pos.z()).isEmpty()))) {
            return;
        }

        List<BlockState> vanillaBlocks = new ArrayList<>();
        // Cells without block data are skipped. Each placed cell removes its position from roots,
        // so the roots left afterwards are saplings the tree does not cover.
        for (var cell : plan.cells.entrySet()) {
            FormPos pos = cell.getKey();
            BlockData data = FormBlocks.data(plan, pos, cell.getValue(), form.palette(), false);
            if (data == null) continue;
            Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
            BlockState vanilla = block.getState();
            vanilla.setBlockData(data);
            vanillaBlocks.add(vanilla);
            roots.remove(pos);
        }
        // Uncovered roots become air, so no stray sapling is left beside the new tree.
        for (FormPos pos : roots) {
            Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
            BlockState vanilla = block.getState();
            vanilla.setType(Material.AIR);
            vanillaBlocks.add(vanilla);
        }

        // Replacing the event's block list makes the server place these states instead of the
        // vanilla tree.
        event.getBlocks().clear();
        event.getBlocks().addAll(vanillaBlocks);
        // Every changed position is queued under its chunk, found by shifting the block x and z
        // right by 4.
        for (BlockState state : vanillaBlocks) {
            ViewedChunk chunk = new ViewedChunk(world, state.getX() >> 4, state.getZ() >> 4);
            pendingUpdates.computeIfAbsent(chunk, ignored -> new HashSet<>())
                    .add(new FormPos(state.getX(), state.getY(), state.getZ()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTickEnd(ServerTickEndEvent event) {
        if (pendingUpdates.isEmpty()) return;
        pendingUpdates.forEach((view, positions) -> {
            World world = view.world();
            // Unloaded or unwatched chunks are skipped, and their positions are still discarded by
            // the clear below.
            if (!world.isChunkLoaded(view.x(), view.z())) return;
            Collection<Player> viewers = world.getPlayersSeeingChunk(view.x(), view.z());
            if (viewers.isEmpty()) return;
            List<BlockState> changes = new ArrayList<>(positions.size());
            for (FormPos pos : positions) {
                // The live state is read at tick end, so viewers receive what is actually in the
                // world after the tick.
                changes.add(world.getBlockAt(pos.x(), pos.y(), pos.z()).getState());
            }
            for (Player viewer : viewers) viewer.sendBlockChanges(changes);
        });
        pendingUpdates.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Only operators are shown the lite-mode notice.
        if (event.getPlayer().isOp()) event.getPlayer().sendMessage(NOTICE);
    }
}
