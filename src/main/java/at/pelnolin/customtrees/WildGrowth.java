package at.pelnolin.customtrees;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * Replaces the vanilla shape of growing huge mushrooms, crimson and warped
 * fungi and azaleas with a generated form from the configured species pool.
 * When no form fits, the vanilla shape stays. Successful replacements are
 * credited to the growing player in the herbarium.
 */
final class WildGrowth implements Listener {
    private final CustomTreesPlugin plugin;
    private final Supplier<ActiveTreeSettings> active;

    private long grown;
    private long refused;

    /**
     * The growth event whose blocks were replaced, so the MONITOR callback
     * credits only that event.
     */
    private StructureGrowEvent changed;
    /**
     * The species category of the replaced growth.
     */
    private GeneratedTreeScanner.WildKind changedKind;

    WildGrowth(CustomTreesPlugin plugin, Supplier<ActiveTreeSettings> active) {
        this.plugin = plugin;
        this.active = active;
    }

    /**
     * Growths whose vanilla shape was replaced by a planned one.
     */
    long grown() {
        return grown;
    }

    /**
     * Growths left vanilla because no planned shape fit.
     */
    long refused() {
        return refused;
    }

    /**
     * The species category behind a grow event, or null for anything left vanilla.
     */
    static GeneratedTreeScanner.WildKind kind(TreeType type, Material plant) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            case RED_MUSHROOM -> GeneratedTreeScanner.WildKind.RED_MUSHROOM;
            case BROWN_MUSHROOM -> GeneratedTreeScanner.WildKind.BROWN_MUSHROOM;
            case CRIMSON_FUNGUS -> GeneratedTreeScanner.WildKind.CRIMSON_FUNGUS;
            case WARPED_FUNGUS -> GeneratedTreeScanner.WildKind.WARPED_FUNGUS;
            // An AZALEA tree type only counts when the growing block is an azalea or a flowering
            // azalea.
            case AZALEA -> plant == Material.AZALEA || plant == Material.FLOWERING_AZALEA
                    ? GeneratedTreeScanner.WildKind.AZALEA : null;
            default -> null;
        };
    }

    /**
     * LOWEST priority makes the block swap happen before later listeners see the event. Cancelled
     * growth is ignored.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onGrow(StructureGrowEvent event) {
        // Growth started by worldTrees itself is left untouched.
        if (plugin.worldTrees() != null && plugin.worldTrees().ownsEvent()) {
            return;
        }
        Block plant = event.getLocation().getBlock();
        GeneratedTreeScanner.WildKind kind = kind(event.getSpecies(), plant.getType());
        ActiveTreeSettings current = active.get();
        TreeSettings settings = current == null ? null : current.settings();
        World world = event.getWorld();
        Player player = event.getPlayer();
        // With no growing player there is nothing to check the grow permission against, so only
        // player growth needs it.
        if (kind == null || settings == null || !settings.customPlayerGrownTrees()
                || !settings.enablesWorld(world.getName())
                || (player != null && !player.hasPermission("customtrees.grow"))
                || !current.forms().has(kind.key)) {
            return;
        }
        // The tree growth flag at the growing block decides whether the shape may be replaced.
        if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH,
                event.getLocation())) {
            return;
        }
        try {
            List<BlockState> states = plan(world, plant, kind, current.forms(), event.getBlocks());
            // A null plan leaves the vanilla blocks in place and counts as refused.
            if (states == null) {
                refused++;
                return;
            }
            // Replace the vanilla blocks in the live list with the planned ones.
            event.getBlocks().clear();
            event.getBlocks().addAll(states);
            grown++;
            // Remembered so the MONITOR handler credits only this exact event object.
            changed = event;
            changedKind = kind;
        } catch (RuntimeException | LinkageError e) {
            DebugMessages.mid("[CustomTrees/WildGrowth] " + kind.key + " at "
                    + plant.getX() + " " + plant.getY() + " " + plant.getZ()
                    + " stays vanilla: " + e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGrown(StructureGrowEvent event) {
        // This is an identity check, so an equal-looking later event never matches.
        if (event != changed) {
            return;
        }
        // Cleared before any early return, so a stale reference can never match a later event.
        changed = null;
        Player player = event.getPlayer();
        // An empty block list means nothing was placed, so there is nothing to credit.
        if (player == null || plugin.herbarium() == null || event.getBlocks().isEmpty()) {
            return;
        }
        if (changedKind == GeneratedTreeScanner.WildKind.AZALEA) {
            plugin.herbarium().grown(player, Herbarium.Plant.AZALEA, Herbarium.Stage.SINGLE, false);
        } else {
            plugin.herbarium().worldGrown(player, plant(changedKind), 1);
        }
    }

    /**
     * This switch has no default, so a new WildKind constant fails to compile until it gets a
     * plant.
     */
    static Material plant(GeneratedTreeScanner.WildKind kind) {
        return switch (kind) {
            case RED_MUSHROOM -> Material.RED_MUSHROOM;
            case BROWN_MUSHROOM -> Material.BROWN_MUSHROOM;
            case CRIMSON_FUNGUS -> Material.CRIMSON_FUNGUS;
            case WARPED_FUNGUS -> Material.WARPED_FUNGUS;
            case AZALEA -> Material.AZALEA;
        };
    }

    /**
     * Whether a growth of this mushroom or fungus in this world would be
     * replaced by a planned shape under the current settings.
     */
    boolean takesSingle(Material plant, World world) {
        // Azaleas are not covered here. Unlike onGrow, the grow permission and the tree growth
        // flag are not checked.
        GeneratedTreeScanner.WildKind kind = switch (plant) {
            case RED_MUSHROOM -> GeneratedTreeScanner.WildKind.RED_MUSHROOM;
            case BROWN_MUSHROOM -> GeneratedTreeScanner.WildKind.BROWN_MUSHROOM;
            case CRIMSON_FUNGUS -> GeneratedTreeScanner.WildKind.CRIMSON_FUNGUS;
            case WARPED_FUNGUS -> GeneratedTreeScanner.WildKind.WARPED_FUNGUS;
            default -> null;
        };
        ActiveTreeSettings current = active.get();
        TreeSettings settings = current == null ? null : current.settings();
        return kind != null && settings != null && settings.customPlayerGrownTrees()
                && settings.enablesWorld(world.getName()) && current.forms().has(kind.key);
    }

    /**
     * Builds the planned shape as block states, or null to keep the vanilla one.
     * Up to four forms are tried before giving up.
     */
    private List<BlockState> plan(World world, Block plant, GeneratedTreeScanner.WildKind kind,
                                    TreeForms forms, List<BlockState> vanilla) {
        int x = plant.getX();
        int y = plant.getY();
        int z = plant.getZ();
        // Blocks of the vanilla shape are collected so its own wood does not count as foreign in
        // the neighbour check.
        Set<FormPos> vanillaCells = new HashSet<>();
        for (BlockState s : vanilla) {
            vanillaCells.add(new FormPos(s.getX(), s.getY(), s.getZ()));
        }
        FormPos foot = new FormPos(x, y, z);
        // Free = the plant itself, or a loaded block inside the world height
        // that the generator may replace.
        Predicate<FormPos> loaded = pos -> pos.y() > world.getMinHeight() && pos.y() < world.getMaxHeight()
                && world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4);
        // && binds tighter than ||, so the foot is always free even though the plant occupies it.
        Predicate<FormPos> free = pos -> pos.equals(foot) || loaded.test(pos)
                && GeneratedTreeListener.free(world.getBlockAt(pos.x(), pos.y(), pos.z()).getType());
        // A cell is usable when it is free and no foreign wood (outside the
        // vanilla shape) touches it in the surrounding 3x3x3 box.
        FormGenerator.Space space = (bx, by, bz) -> {
            FormPos pos = new FormPos(bx, by, bz);
            if (!free.test(pos)) {
                return false;
            }
            for (int dx = -1; dx <= +1; dx++) {
                for (int dy = -1; dy <= +1; dy++) {
                    for (int dz = -1; dz <= +1; dz++) {
                        FormPos n = pos.add(dx, dy, dz);
                        // Neighbours in unloaded chunks or outside the height range are not
                        // inspected and never block a cell.
                        if (loaded.test(n) && !vanillaCells.contains(n)
                                && TimberScanner.woodForLeaves(world.getBlockAt(n.x(), n.y(), n.z()).getType())) {
                            return false;
                        }
                    }
                }
            }
            return true;
        };
        String biome = PaperCompat.key(world.getBiome(x, y, z));
        // nanoTime is mixed in, so the same spot grows different shapes on each attempt or run.
        Random random = new Random(world.getSeed() ^ FreshChunks.pack(x, y, z) ^ System.nanoTime());
        boolean flowering = plant.getType() == Material.FLOWERING_AZALEA;
        // A null pick means no form fits this species and biome, and retrying would not help.
        for (int attempt = 0; attempt < 4; attempt++) {
            TreeForm form = forms.pick(kind.key, biome, random);
            if (form == null) {
                return null;
            }
            // The share is only raised when the palette has a flowering block. For example, a
            // share of 0.3 becomes 0.55, while 0.7 stays unchanged.
            if (flowering && form.palette().flowering() != null
                    && form.palette().floweringShare() < FLOWERING_BUSH_SHARE) {
                form = withFlowers(form);
            }
            BlockPlan plan = FormGenerator.build(form, random, x, y, z, 1, FormGenerator.Ground.FLAT, space);
            // A plan needs at least three wood blocks and must finish on free cells.
            if (plan.wood() < 3 || !plan.finish(free, (pos, cell) -> free.test(pos))) {
                continue;
            }
            List<BlockState> states = new ArrayList<>(plan.cells.size());
            for (Map.Entry<FormPos, BlockPlan.Cell> e : plan.cells.entrySet()) {
                FormPos p = e.getKey();
                BlockData data = FormBlocks.data(plan, p, e.getValue(), form.palette(),
                        world.getBlockAt(p.x(), p.y(), p.z()).getType() == Material.WATER);
                // Cells with no resulting block data are left out of the replacement list.
                if (data == null) {
                    continue;
                }
                // States are taken from the live blocks and only changed in memory. The server
                // applies them when the event completes.
                BlockState state = world.getBlockAt(p.x(), p.y(), p.z()).getState();
                state.setBlockData(data);
                states.add(state);
            }
            return states;
        }
        return null;
    }

    /**
     * The minimum flowering share used when a flowering azalea grows.
     */
    static final double FLOWERING_BUSH_SHARE = 0.55;

    /**
     * The same form with its flowering share raised to at least
     * {@link #FLOWERING_BUSH_SHARE}.
     */
    static TreeForm withFlowers(TreeForm form) {
        TreeForm.Palette p = form.palette();
        TreeForm.Palette more = new TreeForm.Palette(p.log(), p.wood(), p.leaves(),
                p.flowering(), Math.max(p.floweringShare(), FLOWERING_BUSH_SHARE),
                p.root(), p.hanging(), p.light(), p.rising());
        return new TreeForm(form.species(), form.id(), form.weight(), form.biomes(),
                more, form.trunk(), form.branches(), form.crown(), form.roots(),
                form.extras(), form.limits());
    }
}
