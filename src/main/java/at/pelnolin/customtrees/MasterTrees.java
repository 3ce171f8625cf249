/*
 * Turns a complete 25 by 25 square of one species' base plants into a very large tree, and can
 * later undo it. A bone-meal click or a command finds the square through find or findNear. start
 * checks permission, soil and idleness, then plans the tree on an async task. planned re-checks
 * the square, the world border, protected regions and a cancellable StructureGrowEvent before it
 * registers an entry and launches a Job, which places or restores blocks over many ticks in chunk
 * order. One plan or Job runs at a time, and interrupted entries are replayed from their stored
 * seed and recipe through replan and the resume queue.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionShape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * /customtrees master: a 25 x 25 square of one species' base plants, clicked
 * with bone meal, grows into a master tree. The complete tree is planned off
 * the main thread from a replayable recipe; placement is staged over ticks.
 * A StructureGrowEvent lets protection plugins veto the growth, and removal
 * restores the blocks recorded in an original-block journal.
 */
final class MasterTrees {
    /**
     * Checked by both usable overloads and by the chat removal button.
     */
    static final String PERMISSION = "customtrees.master";
    /** Master trees always form a 25 x 25 square of the base plants. */
    static final int SIZE = 25;
    /**
     * With SIZE 25, HALF is 12, so a square spans origin to origin+24 and its centre column is
     * origin+12.
     */
    static final int HALF = SIZE / 2;

    private final CustomTreesPlugin plugin;
    private final Lang lang;
    /**
     * Persists master trees under the plugin data folder and reports its problems through the
     * plugin logger's warning method.
     */
    private final MasterRegistry registry;

    /** Which way the tree faces: towards the player or a fixed side. */
    enum Facing {
        PLAYER,
        NORTH,
        EAST,
        SOUTH,
        WEST;

        /**
         * The lower-case enum name, used both for display keys and for the case-insensitive lookup
         * in of.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matches ignoring case and returns null for unknown text, so callers must handle a
         * missing facing.
         */
        static Facing of(String id) {
            for (Facing facing : values()) {
                if (facing.id().equalsIgnoreCase(id)) return facing;
            }
            return null;
        }
    }

    /** Saga choices of one player; null runes or rings follow the recipe. */
    record Choices(List<String> runes, Boolean rings, MasterRunes.RingStyle ringStyle, boolean veins,
            Facing facing) {
        /**
         * Players without stored choices get this: runes and rings null so the recipe decides,
         * rough ring style, veins off, and the tree turned towards the player.
         */
        static final Choices DEFAULT = new Choices(null, null, MasterRunes.RingStyle.ROUGH, false,
                Facing.PLAYER);

        List<String> effectiveRunes(MasterRecipe recipe) {
            // A null list stands for the recipe's single rune; without a recipe, as in a preview
            // with no square, "othala" is shown instead.
            return runes == null ? List.of(recipe == null ? "othala" : recipe.rune()) : runes;
        }

        boolean effectiveRings(MasterRecipe recipe) {
            // Without an explicit choice, rings appear only when more than one rune is carved;
            // default choices give one recipe rune and therefore no rings.
            return rings != null ? rings : effectiveRunes(recipe).size() > 1;
        }

        /**
         * Each with-method returns a new record with one component replaced; callers keep the
         * result through choices(Player, Choices).
         */
        Choices withRunes(List<String> value) {
            return new Choices(value, rings, ringStyle, veins, facing);
        }

        Choices withRings(Boolean value) {
            return new Choices(runes, value, ringStyle, veins, facing);
        }

        Choices withStyle(MasterRunes.RingStyle value) {
            return new Choices(runes, rings, value, veins, facing);
        }

        Choices withVeins(boolean value) {
            return new Choices(runes, rings, ringStyle, value, facing);
        }

        Choices withFacing(Facing value) {
            return new Choices(runes, rings, ringStyle, veins, value);
        }

        /** Adds or removes a rune; at least one and at most four stay. */
        Choices toggle(String rune, MasterRecipe recipe) {
            // Works on the effective runes, so the first toggle of a default player starts from
            // the recipe rune. Toggling the only rune leaves it in place, and a fifth rune is
            // ignored. Example: [othala] plus a second rune gives two runes, and rings then turn
            // on by default.
            List<String> list = new ArrayList<>(effectiveRunes(recipe));
            if (list.contains(rune)) {
                if (list.size() > 1) list.remove(rune);
            } else if (list.size() < 4) {
                list.add(rune);
            }
            // List.copyOf freezes the list, so the stored record cannot change through it later.
            return withRunes(List.copyOf(list));
        }
    }

    /**
     * Replaced as whole objects by apply and recipes. Volatile, so a reader on another thread sees
     * the latest reference.
     */
    private volatile MasterSettings settings = MasterSettings.DEFAULTS;
    private volatile MasterRecipes recipes = MasterRecipes.EMPTY;

    /** Saga choices per player. */
    private final Map<UUID, Choices> choices = new HashMap<>();
    /** The square a player last right-clicked, waiting for the rite to open. */
    private final Map<UUID, Formation> pending = new HashMap<>();
    /** One-shot confirmation tokens for removals. */
    record Removal(String id, UUID world, long asked) {
        /**
         * Valid only for the same tree id and world, and for 30 seconds after asking. Example:
         * asked at 1,000 ms, a click at 31,000 ms still matches and one at 31,001 ms does not.
         */
        boolean matches(String requested, UUID selectedWorld, long current) {
            return id.equals(requested) && world.equals(selectedWorld) && current - asked <= 30_000L;
        }
    }

    /**
     * Keyed by player. A newer prompt replaces the older token, which is why confirmations also
     * compare token identity.
     */
    private final Map<UUID, Removal> removeConfirm = new HashMap<>();
    /**
     * Entries whose growth or removal a restart interrupted, handed out one at a time by
     * nextResume.
     */
    private final ArrayDeque<MasterRegistry.Entry> resumeQueue = new ArrayDeque<>();
    /**
     * The single active growth or removal. Together with planning, it makes busy() true.
     */
    private Job job;
    /**
     * Set while an async plan runs, from start or replan until its main-thread callback clears it.
     */
    private boolean planning;
    private CoreProtectBridge coreProtect;
    /**
     * Report of the most recently finished job; empty until one finishes.
     */
    private String lastReport = "";

    MasterTrees(CustomTreesPlugin plugin, Lang lang) {
        this.plugin = plugin;
        this.lang = lang;
        this.registry = new MasterRegistry(plugin.getDataFolder(), plugin.getLogger()::warning);
    }

    void apply(MasterSettings next) {
        settings = next;
    }

    void recipes(MasterRecipes next) {
        recipes = next;
    }

    MasterRecipes recipes() {
        return recipes;
    }

    MasterSettings settings() {
        return settings;
    }

    MasterRegistry registry() {
        return registry;
    }

    String lastReport() {
        return lastReport;
    }

    boolean busy() {
        // Gate for every new growth, removal or resume, so at most one plan or job exists at a
        // time.
        return job != null || planning;
    }

    boolean usable(Player player) {
        // The feature switch, a non-null player and the permission must all hold.
        return settings.enabled() && player != null && player.hasPermission(PERMISSION);
    }

    boolean usable(CommandSender sender) {
        return settings.enabled() && sender.hasPermission(PERMISSION);
    }

    /** Load the registry, register the fire regions of the known trees, and
     * resume growths and removals a restart interrupted, two seconds later. */
    void start() {
        // Created before any Job can call logPlacements in logWood.
        coreProtect = new CoreProtectBridge(plugin);
        registry.load();
        if (plugin.fireRegions() != null) {
            // Every known tree's footprint is registered with the fire regions, when that feature
            // is present.
            for (MasterRegistry.Entry entry : registry.all()) plugin.fireRegions().master(entry);
        }
        // The list is captured now but queued 40 ticks later, two seconds at 20 ticks per second,
        // on the main thread, where nextResume starts the first entry.
        List<MasterRegistry.Entry> interrupted = registry.growing();
        Bukkit.getScheduler().runTaskLater(plugin.owner(), () -> {
            resumeQueue.addAll(interrupted);
            nextResume();
        }, 40L);
    }

    void stop() {
        // A running Job saves its index and releases its chunk tickets before the registry closes
        // its files.
        if (job != null) job.pause();
        registry.closeFiles();
    }

    /** A chosen square: a 25 x 25 area of one recipe's base plants at the
     * same height in one world. */
    record Formation(World world, StructurePos origin, Material plant, MasterRecipe recipe) {
        int cx() {
            // Centre column of the square: origin plus 12 on each axis.
            return origin.x() + HALF;
        }

        int cz() {
            return origin.z() + HALF;
        }
    }

    /** Forget the pending square and removal confirmation of a player. */
    void forget(UUID player) {
        // Clears both per-player maps; the Saga choices are kept.
        pending.remove(player);
        removeConfirm.remove(player);
    }

    void setPending(Player player, Formation formation) {
        pending.put(player.getUniqueId(), formation);
    }

    /** The Saga choices for this player, defaults until something changed. */
    Choices choices(Player player) {
        return choices.getOrDefault(player.getUniqueId(), Choices.DEFAULT);
    }

    void choices(Player player, Choices value) {
        choices.put(player.getUniqueId(), value);
    }

    Formation pending(Player player) {
        Formation formation = pending.get(player.getUniqueId());
        // A stored square is discarded when the player is now in another world or any of its 625
        // plants is gone, so growth never starts from a stale square.
        if (formation != null && (!formation.world().equals(player.getWorld())
                || !complete(formation))) {
            pending.remove(player.getUniqueId());
            return null;
        }
        return formation;
    }

    /** A square around one clicked base plant, or null. The clicked block is
     * any member of the candidate 25x25 window; blocks in unloaded chunks
     * never count as plants. */
    Formation find(Block member) {
        // Only a block whose material belongs to a recipe can start a search, and that same recipe
        // then judges every cell.
        MasterRecipe recipe = recipes.forPlant(member.getType());
        if (recipe == null) return null;
        World world = member.getWorld();
        // span is 49. Every 25-wide window containing the clicked block starts between member-24
        // and member on each axis, so a 49 by 49 scan covers all 25 x 25 candidate origins.
        int span = 2 * SIZE - 1;
        int baseY = member.getY();
        int minX = member.getX() - (SIZE - 1);
        int minZ = member.getZ() - (SIZE - 1);
        // Prefix counts make every possible square an O(1) decision.
        int[][] scan = new int[span + 1][span + 1];
        for (int dx = 0; dx < span; dx++) {
            for (int dz = 0; dz < span; dz++) {
                int x = minX + dx;
                int z = minZ + dz;
                // x >> 4 gives the chunk coordinate and floors for negatives (-1 >> 4 is -1). The
                // short-circuit means a block in an unloaded chunk is never read, so the scan does
                // not load chunks.
                boolean plant = world.isChunkLoaded(x >> 4, z >> 4)
                        && recipe.plant(world.getBlockAt(x, baseY, z).getType());
                // A 2D prefix sum: scan[a][b] counts plants in the first a columns and b rows. The
                // extra zero row and column at index 0 remove bounds checks.
                scan[dx + 1][dz + 1] = (plant ? 1 : 0) + scan[dx][dz + 1] + scan[dx + 1][dz]
                        - scan[dx][dz];
            }
        }
        // originX and originZ each run 0..24, giving 625 candidate windows.
        for (int originX = 0; originX + SIZE <= span; originX++) {
            for (int originZ = 0; originZ + SIZE <= span; originZ++) {
                // Inclusion-exclusion gives one window's plant count from four reads. Example: a
                // member at x 100 gives minX 76, and originX 0 covers x 76..100.
                int count = scan[originX + SIZE][originZ + SIZE]
                        - scan[originX][originZ + SIZE] - scan[originX + SIZE][originZ]
                        + scan[originX][originZ];
                // Only a full count of 625 qualifies. The first hit in x-then-z order wins, which
                // is the lowest x origin and then the lowest z origin.
                if (count == SIZE * SIZE)
                    return new Formation(world, new StructurePos(minX + originX, baseY,
                            minZ + originZ), member.getType(), recipe);
            }
        }
        return null;
    }

    /** The square the player stands in: first the rings around the feet, then
     * the looked-at base plant, so moving aside is not required. */
    Formation findNear(Player player) {
        // Feet first; a slope may place the square one block down.
        Block feet = player.getLocation().getBlock();
        // Tries the feet layer and then one block below, only.
        for (int dy = 0; dy >= -1; dy--) {
            // Rings 0 to 3 grow outward in Chebyshev distance, so the plant nearest the feet is
            // tried first.
            for (int ring = 0; ring <= 3; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Keeps only the border of each ring. Ring 2 visits the 16 cells at
                        // distance exactly 2 and skips the 9 inner ones already tried.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        Block member = feet.getRelative(dx, dy, dz);
                        // A cheap material test before the 49 by 49 scan in find.
                        if (recipes.forPlant(member.getType()) == null) continue;
                        Formation formation = find(member);
                        if (formation != null) return formation;
                    }
                }
            }
        }
        // Falls back to the block the player looks at within 8 blocks, or null when there is none.
        Block looked = player.getTargetBlockExact(8);
        return looked == null ? null : find(looked);
    }

    /** The whole 25 x 25 plant square is still standing: someone who broke
     * a plant during the menu cannot be grown through. */
    boolean complete(Formation formation) {
        // Re-reads all 625 cells on every call; a cell in an unloaded chunk counts as a missing
        // plant.
        for (int dx = 0; dx < SIZE; dx++) {
            for (int dz = 0; dz < SIZE; dz++) {
                int x = formation.origin().x() + dx;
                int z = formation.origin().z() + dz;
                if (!formation.world().isChunkLoaded(x >> 4, z >> 4)
                        || !formation.recipe().plant(formation.world()
                        .getBlockAt(x, formation.origin().y(), z).getType()))
                    return false;
            }
        }
        return true;
    }

    /** Soils a master tree accepts under its square. */
    private static final Set<Material> SOILS = EnumSet.of(Material.GRASS_BLOCK, Material.DIRT,
            Material.COARSE_DIRT, Material.PODZOL, Material.ROOTED_DIRT, Material.MYCELIUM,
            Material.MOSS_BLOCK, Material.MUD, Material.MUDDY_MANGROVE_ROOTS, Material.CLAY,
            Material.FARMLAND, Material.DIRT_PATH);

    /** True when every block under the square is valid ground: nylium for
     * fungi, soil for everything else. */
    boolean soil(Formation formation) {
        // Crimson and warped fungus squares need nylium underneath. Every other plant accepts
        // SOILS, pale moss, or the scanner's soil set.
        boolean nylium = formation.plant() == Material.CRIMSON_FUNGUS
                || formation.plant() == Material.WARPED_FUNGUS;
        // Resolved by name at run time through PaperCompat rather than referenced as a constant.
        Material paleMoss = PaperCompat.material("PALE_MOSS_BLOCK");
        for (int dx = 0; dx < SIZE; dx++) {
            for (int dz = 0; dz < SIZE; dz++) {
                // Checks the layer one below the plants. start calls this after complete(), whose
                // checks already found these columns' chunks loaded.
                Material ground = formation.world()
                        .getBlockAt(formation.origin().x() + dx, formation.origin().y() - 1,
                                formation.origin().z() + dz).getType();
                boolean ok = nylium
                        ? ground == Material.CRIMSON_NYLIUM || ground == Material.WARPED_NYLIUM
                        : SOILS.contains(ground) || ground == paleMoss
                                || GeneratedTreeScanner.SOILS.contains(ground);
                if (!ok) return false;
            }
        }
        return true;
    }

    /** Facing angle in radians: PLAYER turns the tree towards the looking
     * player, the cardinal presets use a fixed side. */
    static double faceAngle(Facing facing, BlockFace looking) {
        // PLAYER turns the look direction into an angle. Looking EAST gives π, the same angle as
        // the WEST preset, and looking WEST or any other direction gives 0.
        return switch (facing) {
            case PLAYER -> switch (looking) {
                case EAST -> Math.PI;
                case NORTH -> Math.PI / 2;
                case SOUTH -> 3 * Math.PI / 2;
                default -> 0.0;
            };
            case EAST -> 0.0;
            case SOUTH -> Math.PI / 2;
            case WEST -> Math.PI;
            case NORTH -> 3 * Math.PI / 2;
        };
    }

    /** Cardinal name of a facing angle for the preview card. */
    static String faceName(double facing) {
        // Rounds to the nearest quarter turn and wraps with floorMod, so negative angles still
        // index 0..3. Example: 3π/2 gives 3, "north", and -π/2 gives -1, which wraps to 3.
        int quarter = Math.floorMod((int) Math.round(facing / (Math.PI / 2)), 4);
        return new String[] { "east", "south", "west", "north" }[quarter];
    }

    /** Open the rite for a bone meal click on a master square; the menu opens
     * on the next tick. Claimed interactions are cancelled. */
    boolean interact(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        // Only main-hand right clicks on a block qualify, so the off-hand event of the same click
        // is ignored.
        if (clicked == null || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND) return false;
        Player player = event.getPlayer();
        if (!usable(player) || event.getItem() == null
                || event.getItem().getType() != Material.BONE_MEAL) return false;
        // Cheap checks on the world and the clicked material run before the 49 by 49 scan in find.
        if (plugin.worldExcluded("master-trees", clicked.getWorld().getName())
                || recipes.forPlant(clicked.getType()) == null) return false;
        Formation formation = find(clicked);
        if (formation == null) return false;
        // When growth flags forbid the spot, the click is still claimed but not cancelled, and no
        // menu opens.
        if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH,
                clicked.getLocation())) return true;
        // Denying both the item use and the block use stops the bone meal's normal effect on the
        // plant.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);
        event.setUseInteractedBlock(Event.Result.DENY);
        pending.put(player.getUniqueId(), formation);
        lang.send(player, "master.square-found", "species",
                speciesName(player, formation.recipe().key()), "x", formation.cx(), "y",
                formation.origin().y(), "z", formation.cz());
        // Deferred one tick so the menu opens after this event has finished.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> openMenu(player));
        return true;
    }

    /** Opens the master panel, falling back to the chest menu. */
    void openMenu(Player player) {
        if (!usable(player)) return;
        // When openMasterPanel reports false, the chest menu is used instead.
        if (!plugin.openMasterPanel(player)) openChest(player);
    }

    String speciesName(CommandSender audience, String species) {
        // Console and other non-player senders get the default language through language(null).
        String language = audience instanceof Player who ? lang.language(who)
                : lang.language(null);
        return lang.plain(language, "master.species." + species);
    }

    /** Preview text of the square and the Saga choices: species, runes,
     * rings, veins, facing, estimated blocks and duration. */
    String preview(Player player, Formation formation, Choices choices) {
        String language = lang.language(player);
        MasterRecipe recipe = formation == null ? null : formation.recipe();
        List<String> runeNames = new ArrayList<>();
        // Rune names come from the "master.rune.<id>.name" keys in the viewer's language.
        for (String rune : choices.effectiveRunes(recipe))
            runeNames.add(lang.plain(language, "master.rune." + rune + ".name"));
        double facing = faceAngle(choices.facing(), player.getFacing());
        // Without a square, the preview shows zero blocks and zero seconds.
        int blocks = recipe == null ? 0 : estimate(recipe.key());
        // Duration is blocks / blocksPerTick / 20 ticks per second in integer steps, and at least
        // 1. Example: 460,000 blocks at 400 per tick is 1,150 ticks, which is 57 s. max(1, …)
        // keeps a zero setting from dividing by zero.
        int seconds = blocks == 0 ? 0
                : Math.max(1, blocks / Math.max(1, settings.blocksPerTick()) / 20);
        return lang.plain(language, "master.preview",
                "species", recipe == null
                        ? lang.plain(language, "master.no-square-short") : speciesName(player, recipe.key()),
                "runes", String.join(", ", runeNames),
                "rings", choices.effectiveRings(recipe)
                        ? lang.plain(language, "master.ring-style." + choices.ringStyle().id())
                        : lang.plain(language, "master.state-off"),
                "veins", lang.plain(language, choices.veins() ? "master.state-on"
                        : "master.state-off"),
                "face", lang.plain(language, "master.face." + faceName(facing)),
                "blocks", String.format(Locale.ROOT, "%,d", blocks),
                "seconds", seconds);
    }

    /** Last measured block counts per species (cached after the first plan),
     * otherwise the approximate order of magnitude. */
    private final Map<String, Integer> lastCounts = new HashMap<>();
    /**
     * True only while planned() runs callEvent; read through ownsEvent.
     */
    private boolean firing;
    /**
     * The square whose plan is in flight, so reserved() protects it before any Job exists.
     */
    private Formation planningSquare;

    int estimate(String species) {
        // Once a species has been planned, the measured size replaces the fixed guess. The map
        // lives in memory only.
        Integer measured = lastCounts.get(species);
        if (measured != null) return measured;
        return switch (species) {
            case "oak" -> 460_000;
            case "dark_oak" -> 580_000;
            case "pale_oak" -> 120_000;
            case "spruce" -> 155_000;
            case "jungle" -> 270_000;
            case "acacia", "azalea" -> 190_000;
            case "cherry" -> 460_000;
            case "mangrove" -> 260_000;
            case "brown_mushroom" -> 200_000;
            case "red_mushroom" -> 155_000;
            case "crimson_fungus" -> 120_000;
            case "warped_fungus" -> 155_000;
            default -> 90_000;
        };
    }

    /** Start growth of the player's pending square with their Saga choices. */
    String grow(Player player) {
        if (!usable(player)) return lang.plain(player, "command.no-permission");
        // The square remembered from the click comes first. findNear is the fallback for the
        // command, for example after that square went stale.
        Formation formation = pending(player);
        if (formation == null) formation = findNear(player);
        if (formation == null) return lang.plain(player, "master.no-square");
        // The facing is resolved now, from where the player looks when the command runs.
        return start(player, formation, choices(player),
                faceAngle(choices(player).facing(), player.getFacing()));
    }

    /** Plan asynchronously within the limits of the settings and stage the
     * placement synchronously.
     * Returns null once planning is underway, otherwise a refusal. */
    String start(CommandSender actor, Formation formation, Choices choices, double facing) {
        if (!usable(actor)) return lang.plain(actor, "command.no-permission");
        if (busy()) return lang.plain(actor, "master.busy");
        if (plugin.worldExcluded("master-trees", formation.world().getName()))
            return lang.plain(actor, "feature-off");
        if (!complete(formation)) return lang.plain(actor, "master.no-square");
        if (!soil(formation)) return lang.plain(actor, "master.refused-soil");

        World world = formation.world();
        // topLimit comes from WorldTreeGrowth for this world and base height. room, the height
        // above the base, is passed to the planner and stored for replay.
        int topLimit = WorldTreeGrowth.topLimit(world, formation.origin().y());
        // Depth example: a base at y 64 in a world starting at -64 gives 64+64-2 = 126, capped to
        // 14. A base at y -60 gives 2, and at y -63 gives -1, raised to 0.
        int room = topLimit - formation.origin().y();
        // Root depth: at most 14 blocks, kept two blocks above the world floor.
        int depth = Math.max(0, Math.min(14, formation.origin().y()
                - world.getMinHeight() - 2));
        MasterRecipe recipe = formation.recipe();
        // Burn freezes the chosen runes, rings, style, veins and facing as values. The same values
        // go into the entry so a replan can rebuild the identical tree.
        MasterRunes.Burn burn = new MasterRunes.Burn(choices.effectiveRunes(recipe),
                choices.effectiveRings(recipe), choices.ringStyle(), choices.veins(), facing);
        // A deterministic seed from the world seed, the square origin and the species, so replan
        // reproduces the tree. Because + binds tighter than ^, it is worldSeed ^ (weighted sum of
        // x, z and y) ^ species hash.
        long seed = world.getSeed() ^ formation.origin().x() * 31L
                + formation.origin().z() * -7046029254386353131L
                + formation.origin().y() * 1000003L
                ^ recipe.key().hashCode();
        MasterPlan.Limits limits = settings.limits();
        // Set before the task starts, so busy() and reserved() hold at once; planned() clears
        // both.
        planning = true;
        planningSquare = formation;
        // Chunk tickets keep the square's chunks loaded until planned() re-checks the square.
        holdSquare(formation, true);
        lang.send(actor, "master.planning", "species", speciesName(actor, recipe.key()));
        long started = System.nanoTime();
        // The task receives only values (recipe, seed, room, depth, burn, limits) and no World.
        // The world is touched again only in planned() on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), () -> {
            MasterPlan.Outcome outcome;
            try {
                outcome = MasterPlan.plan(recipe, seed, room, depth, burn, limits);
            } catch (RuntimeException | OutOfMemoryError failure) {
                // An OutOfMemoryError is caught as well, so an oversized tree becomes a refusal
                // and planned() still runs to clear the planning state.
                plugin.getLogger().log(Level.WARNING, "Master tree planning failed", failure);
                outcome = new MasterPlan.Outcome(null, new MasterPlan.Refusal(
                        "master.refused-error", "error", String.valueOf(failure.getMessage())));
            }
            // Effectively final copy for the lambda.
            MasterPlan.Outcome done = outcome;
            // Large trees reach hundreds of thousands of blocks; their order
            // is built here, once, instead of on the main thread.
            final MasterPlan.Order order =
                    done.plan() == null ? null : done.plan().ordered(formation.cx(),
                            formation.cz());
            // Elapsed planning time in milliseconds travels with the result, for the log line.
            if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin.owner(),
                    () -> planned(actor, formation, burn, seed, room, depth, done, order,
                            (System.nanoTime() - started) / 1_000_000L));
        });
        return null;
    }

    private void planned(CommandSender actor, Formation formation, MasterRunes.Burn burn,
            long seed, int room, int depth, MasterPlan.Outcome outcome, MasterPlan.Order order,
            long planMs) {
        // Cleared first, so every refusal path below leaves the class idle; refuse() then calls
        // nextResume.
        planning = false;
        planningSquare = null;
        holdSquare(formation, false);
        if (outcome.plan() == null) {
            refuse(actor, outcome.refusal().key(), outcome.refusal().args());
            return;
        }
        MasterPlan plan = outcome.plan();
        // The real size feeds later estimates, even if the growth is refused afterwards.
        lastCounts.put(formation.recipe().key(), plan.size());
        World world = formation.world();
        // Re-check the standing square now that the plan exists, then the
        // world border and every protected region the growth could touch.
        if (!complete(formation)) {
            refuse(actor, "master.no-square");
            return;
        }
        // extent is the plan's half-width around the centre, so the footprint is cx±half by
        // cz±half.
        int half = plan.extent();
        int cx = formation.cx();
        int cz = formation.cz();
        int minX = cx - half;
        int maxX = cx + half;
        int minZ = cz - half;
        int maxZ = cz + half;
        // The vertical range runs plan.depth below the base up to height-1 above it. Example:
        // depth 14 and height 200 at y 64 give 50..263.
        int minY = formation.origin().y() - plan.depth;
        int maxY = formation.origin().y() + plan.height - 1;
        WorldBorder border = world.getWorldBorder();
        // Only the four footprint corners are tested, at the base height.
        for (int[] corner : new int[][] { { minX, minZ }, { maxX, minZ }, { minX, maxZ },
                { maxX, maxZ } }) {
            if (!border.isInside(new Location(world, corner[0] + 0.5, formation.origin().y(),
                    corner[1] + 0.5))) {
                refuse(actor, "master.refused-border");
                return;
            }
        }
        // A protected region anywhere in the box refuses the growth and names the region.
        String blocking = protectedRegion(world, minX, minY, minZ, maxX, maxY, maxZ);
        if (blocking != null) {
            refuse(actor, "master.refused-region", "region", blocking);
            return;
        }
        // The plants of the square become logs in a StructureGrowEvent, so
        // other plugins (WorldGuard growth flags included) can cancel it.
        List<BlockState> starts = new ArrayList<>();
        // Builds 625 snapshots of the square, each set to the recipe's "log" material. setType on
        // a BlockState changes only the snapshot, so listeners see a proposal and the world stays
        // unchanged.
        for (int dx = 0; dx < SIZE; dx++) {
            for (int dz = 0; dz < SIZE; dz++) {
                BlockState state = world.getBlockAt(formation.origin().x() + dx,
                        formation.origin().y(), formation.origin().z() + dz).getState();
                state.setType(formation.recipe().palette().get("log"));
                starts.add(state);
            }
        }
        // Bone meal is passed as false. The player is passed only when the actor is a player, so
        // console growth has none.
        StructureGrowEvent check = new StructureGrowEvent(new Location(world, cx,
                formation.origin().y(), cz), TreeType.BIG_TREE, false,
                actor instanceof Player grower ? grower : null, starts);
        // The finally block resets firing even if a listener throws, so ownsEvent() cannot stay
        // true.
        firing = true;
        try {
            Bukkit.getPluginManager().callEvent(check);
        } finally {
            firing = false;
        }
        if (check.isCancelled()) {
            refuse(actor, "master.refused-event");
            return;
        }
        // The id is the species plus the current milliseconds in base 36, for example "oak-"
        // followed by a short alphanumeric stamp.
        String id = formation.recipe().key() + "-"
                + Long.toString(System.currentTimeMillis(), 36);
        MasterRegistry.Entry entry = new MasterRegistry.Entry(id, world.getUID(), world.getName(),
                formation.recipe().key(), formation.recipe().source(), cx, formation.origin().y(),
                cz, room, depth, seed, burn.facing(), burn.runes(), burn.rings(),
                burn.ringStyle().id(), burn.veins(), actor.getName());
        // The box already checked against the border and the regions is kept with the entry.
        entry.minX = minX;
        entry.maxX = maxX;
        entry.minY = minY;
        entry.maxY = maxY;
        entry.minZ = minZ;
        entry.maxZ = maxZ;
        // Players with herbarium access collect the grown species.
        if (actor instanceof Player grower
                && grower.hasPermission("customtrees.herbarium"))
            entry.collector = grower.getUniqueId();
        // A new tree starts at zero rows. Because that is not negative, placeBlock journals every
        // changed block, air included.
        entry.originalRows = 0;
        entry.status = MasterRegistry.Status.GROWING;
        entry.created = System.currentTimeMillis();
        // Decoration cells are taken from each key's kind byte and stored as absolute packed
        // positions in the entry.
        for (long key : plan.blocks) {
            if (MasterGrid.decoration((byte) MasterPlan.kind(key)))
                entry.decoration.add(MasterRegistry.pos(cx + MasterPlan.x(key),
                        formation.origin().y() + MasterPlan.y(key), cz + MasterPlan.z(key)));
        }
        // The entry is registered before the Job starts, so a restart finds it GROWING.
        registry.add(entry);
        // Register the footprint with the fire regions.
        if (plugin.fireRegions() != null) plugin.fireRegions().master(entry);
        if (actor instanceof Player who)
            pending.remove(who.getUniqueId());
        // Uses the real plan size with the same duration formula as preview.
        lang.send(actor, "master.growing", "species", speciesName(actor, formation.recipe().key()),
                "blocks", String.format(Locale.ROOT, "%,d", plan.size()),
                "seconds", Math.max(1, plan.size() / settings.blocksPerTick() / 20));
        plugin.getLogger().info(String.format(Locale.ROOT,
                "Master tree %s: planned %,d blocks in %d ms (wood %,d, leaves %,d, decoration %,d,"
                        + " other %,d; crown %.0f, roots %.0f, ratio %.2f%s; footprint %d x %d,"
                        + " height %d)",
                id, plan.size(), planMs, plan.wood, plan.leaves, plan.decoration, plan.other,
                plan.crownRadius, plan.rootReach, plan.ratio(),
                plan.rootFactor < 1 ? ", roots shortened to " + Math.round(plan.rootFactor * 100)
                        + " %" : "", maxX - minX + 1, maxZ - minZ + 1, plan.height));
        // The order built on the async thread is used as-is, so the main thread does no sorting.
        job = new Job(entry, world, plan, order, actor, false);
        job.begin();
    }

    /** True while this class dispatches its own StructureGrowEvent. */
    boolean ownsEvent() {
        return firing;
    }

    boolean reserved(Block block) {
        // Fast path when nothing is pending, planning or growing.
        if (pending.isEmpty() && planningSquare == null && job == null) return false;
        // Remembered squares reserve their blocks until the player is forgotten or grows them.
        for (Formation f : pending.values())
            if (inSquare(f.world(), f.origin().x(), f.origin().y(), f.origin().z(), block))
                return true;
        // Each field is read once into a local for its test and use.
        Formation planned = planningSquare;
        if (planned != null && inSquare(planned.world(), planned.origin().x(), planned.origin().y(), planned.origin().z(), block)) return true;
        Job grow = job;
        // During removal the square is not reserved. A growing square's origin is the entry centre
        // minus HALF.
        return grow != null && !grow.removing && inSquare(grow.world, grow.entry.cx - HALF,
                grow.entry.y, grow.entry.cz - HALF, block);
    }

    /** Adds or removes plugin chunk tickets for the square's chunks while
     * it is planned. */
    private void holdSquare(Formation formation, boolean add) {
        // Example: an origin at x 100 spans 100..124, which is chunks 6 and 7. A 25-block side
        // touches at most 2 chunks per axis.
        int minChunkX = formation.origin().x() >> 4;
        int maxChunkX = (formation.origin().x() + SIZE - 1) >> 4;
        int minChunkZ = formation.origin().z() >> 4;
        int maxChunkZ = (formation.origin().z() + SIZE - 1) >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                try {
                    if (add) formation.world().addPluginChunkTicket(cx, cz, plugin.owner());
                    else formation.world().removePluginChunkTicket(cx, cz, plugin.owner());
                } catch (RuntimeException ignored) {
                    // Tickets are best effort.
                }
            }
        }
    }

    /** True when the block lies in the 25 x 25 square at the given origin. */
    private static boolean inSquare(World world, int originX, int originY, int originZ,
            Block block) {
        // Same height only, because the square is a single block layer.
        return block.getY() == originY && block.getX() >= originX
                && block.getX() < originX + SIZE && block.getZ() >= originZ
                && block.getZ() < originZ + SIZE
                && block.getWorld().equals(world);
    }

    private void refuse(CommandSender actor, String key, Object... args) {
        // Sent to the actor and logged in the default language. nextResume lets a queued resume
        // run now that the class is idle.
        lang.send(actor, key, args);
        plugin.getLogger().info("Master tree refused for " + actor.getName() + ": "
                + lang.plain(lang.language(null), key, args));
        nextResume();
    }

    /** The first protected region whose columns overlap the box, as
     * "kind id", or null. */
    String protectedRegion(World world, int minX, int minY, int minZ, int maxX, int maxY,
            int maxZ) {
        // intersecting yields regions whose horizontal bounds touch the box, and each is then
        // checked exactly.
        for (Region region : plugin.core().area().regions().intersecting(
                world.getUID(), minX, minZ, maxX, maxZ)) {
            if (!ProtectedRegions.isProtected(region)) continue;
            RegionShape shape = region.shape();
            // A region lying wholly above or below the vertical range is ignored.
            if (shape.maxY() < minY || shape.minY() > maxY) continue;
            // Only the overlap of the region bounds and the box is walked. Example: box x 0..100
            // and region x 90..200 walk x 90..100.
            int firstX = Math.max(minX, shape.minX());
            int lastX = Math.min(maxX, shape.maxX());
            int firstZ = Math.max(minZ, shape.minZ());
            int lastZ = Math.min(maxZ, shape.maxZ());
            for (int x = firstX; x <= lastX; x++) {
                // containsColumn decides inside the bounds, so non-rectangular shapes only block
                // where they really cover a column.
                for (int z = firstZ; z <= lastZ; z++)
                    if (shape.containsColumn(x, z)) return region.kind() + " " + region.id();
            }
        }
        return null;
    }

    /** /customtrees master remove: restore the recorded original blocks.
     * Requires a nearby master tree and a second fresh confirmation. */
    void remove(Player player, boolean confirm) {
        // Without a token, a confirm call accepts any fresh pending token for the same tree.
        remove(player, confirm, null, false);
    }

    /** The registered master tree near the player, or null. */
    MasterRegistry.Entry nearby(Player player) {
        Location there = player.getLocation();
        // Looks within 8 blocks of the player's block position, in the player's world.
        return registry.near(player.getWorld().getUID(), there.getBlockX(), there.getBlockY(),
                there.getBlockZ(), 8);
    }

    /** Open the irreversible operation's explicit confirmation. */
    void reviewRemoval(Player player, MasterRegistry.Entry selected) {
        // Compared by reference: the tree chosen in the menu must still be the entry the registry
        // returns as nearby.
        if (nearby(player) != selected) {
            lang.send(player, "master.remove-none");
            return;
        }
        remove(player, false, null, true);
    }

    private void remove(Player player, boolean confirm, Removal token, boolean dialog) {
        if (!usable(player)) {
            lang.send(player, "command.no-permission");
            return;
        }
        MasterRegistry.Entry entry = nearby(player);
        if (entry == null) {
            // With no tree near, any stale token is dropped.
            removeConfirm.remove(player.getUniqueId());
            lang.send(player, "master.remove-none");
            return;
        }
        if (busy()) {
            lang.send(player, "master.busy");
            return;
        }
        Removal pending = removeConfirm.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // Needs a matching, fresh token. When a button passes its own token, it must be the
        // current one, so a button from an older prompt only prompts again.
        if (confirm && pending != null
                && pending.matches(entry.id, entry.world, now)
                && (token == null || token == pending)) {
            removeConfirm.remove(player.getUniqueId());
            startRemoval(player, entry);
            return;
        }
        // Otherwise a new 30-second token replaces the previous one and a prompt is shown.
        Removal prompt = new Removal(entry.id, entry.world, now);
        removeConfirm.put(player.getUniqueId(), prompt);
        Object[] values = new Object[] { "species", speciesName(player, entry.species), "x", entry.cx,
                "z", entry.cz, "blocks", String.format(Locale.ROOT, "%,d", entry.placed) };
        // Both the dialog and the chat button call back into remove with confirm set and this
        // prompt as the token. The dialog's cancel removes the token only if it is still this
        // prompt, using the two-argument Map.remove.
        if (dialog) {
            TreeMenus.confirm(plugin, player,
                    lang.plain(player, "master.remove-button"),
                    lang.plain(player, "master.remove-confirm", values),
                    () -> remove(player, true, prompt, true),
                    () -> removeConfirm.remove(player.getUniqueId(), prompt),
                    this::usable);
            return;
        }
        // Chat confirmation: only the button press starts the removal.
        plugin.core().compat().platform().sendMessage(player,
                lang.component(player, "master.remove-confirm", values)
                        .append(Component.text(" "))
                        .append(plugin.core().message().chat().button(
                                lang.ref("master.remove-button"),
                                lang.ref("master.remove-button-hint"),
                                MasterTrees.PERMISSION, actor -> remove(actor, true, prompt, false))));
    }

    /** Re-plan from the recipe snapshot and undo the placement (asynchronous
     * planning like growth, an original-block journal required). */
    String startRemoval(CommandSender actor, MasterRegistry.Entry entry) {
        if (busy()) return lang.plain(actor, "master.busy");
        World world = Bukkit.getWorld(entry.world);
        if (world == null) return lang.plain(actor, "master.world-missing", "world", entry.worldName);
        // Saved as REMOVING before planning, so nextResume continues an interruption as a removal.
        entry.status = MasterRegistry.Status.REMOVING;
        registry.save(entry);
        lang.send(actor, "master.removing", "species", speciesName(actor, entry.species));
        replan(actor, entry, world, true);
        return null;
    }

    /** Shared asynchronous replan for removal and resume: the order built off
     * the main thread is identical to the growth order, so removal walks the
     * growth sequence backwards and resume continues on the same indices. */
    private void replan(CommandSender actor, MasterRegistry.Entry entry, World world,
            boolean removing) {
        // Cleared again only in the main-thread callback.
        planning = true;
        Bukkit.getScheduler().runTaskAsynchronously(plugin.owner(), () -> {
            MasterPlan plan = null;
            MasterPlan.Order order = null;
            String error = null;
            Map<Long, String> originals = null;
            // A removal keeps entry.originalRows, while a resumed growth reads the current row
            // count from the journal.
            int originalRows = entry.originalRows;
            boolean journalReady = false;
            try {
                if (removing) {
                    // A missing journal throws before journalReady is set, so the callback takes
                    // the journal-problem path.
                    originals = registry.originals(entry);
                    if (originals == null)
                        throw new IllegalStateException("Restore masters/" + entry.id
                                + ".orig from backup and retry removal.");
                }
                if (!removing) originalRows = registry.resumeRows(entry);
                journalReady = true;
                // The recipe is rebuilt from the YAML stored in the entry, not from the current
                // recipes, so edited recipes do not change the replay.
                MasterRecipe recipe = MasterRecipe.fromSource(entry.species, entry.recipeYaml);
                // Uses the same seed, room, depth and burn as the growth. The limits are fixed
                // here, independent of current settings.
                MasterPlan.Outcome outcome = MasterPlan.plan(recipe, entry.seed, entry.room,
                        entry.depth, entry.burn(), new MasterPlan.Limits(Integer.MAX_VALUE,
                                Integer.MAX_VALUE, 1));
                plan = outcome.plan();
                if (plan == null) error = outcome.refusal().key();
                else {
                    order = plan.ordered(entry.cx, entry.cz);
                    // A removal walks the identical order backwards.
                    if (removing) order = reversed(order);
                }
            } catch (Exception | OutOfMemoryError failure) {
                // A failure only records its message; journalReady tells whether the journal stage
                // got through.
                error = String.valueOf(failure.getMessage());
            }
            Map<Long, String> journal = originals;
            // Distinct state strings, so the check below parses each one once.
            Set<String> originalStates = new HashSet<>();
            if (journal != null) {
                originalStates.addAll(journal.values());
            }
            // Effectively final copies for the main-thread lambda.
            int recovered = originalRows;
            boolean recoveredJournal = journalReady;
            MasterPlan pending = plan;
            MasterPlan.Order built = order;
            String planError = error;
            if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                planning = false;
                // A journal problem pauses this entry and moves on to the next queued one.
                if (!recoveredJournal) {
                    reportJournalProblem(actor, entry);
                    nextResume();
                    return;
                }
                // A plan that cannot be rebuilt leaves the tree as it is and reports the error.
                if (pending == null || built == null) {
                    plugin.getLogger().warning("Master tree " + entry.id
                            + " could not be planned again (" + planError + "); it stays as it is.");
                    lang.send(actor, "master.refused-error", "error", planError);
                    nextResume();
                    return;
                }
                if (removing) {
                    try {
                        // Checked on the main thread before any block changes, so one unparsable
                        // state stops the removal up front rather than halfway.
                        for (String state : originalStates) Bukkit.createBlockData(state);
                    } catch (IllegalArgumentException invalid) {
                        reportJournalProblem(actor, entry);
                        nextResume();
                        return;
                    }
                }
                entry.originalRows = recovered;
                // The Job picks up entry.index or entry.removalIndex, so a resume continues at the
                // saved block.
                job = new Job(entry, world, pending, built, actor, removing);
                job.originals = journal;
                job.begin();
            });
        });
    }

    private void reportJournalProblem(CommandSender actor, MasterRegistry.Entry entry) {
        plugin.getLogger().warning("Master tree " + entry.id
                + " paused. Restore masters/" + entry.id + ".orig from backup.");
        lang.send(actor, "master.restore-journal", "id", entry.id);
    }

    /** Pick the next interrupted growth or removal; one per idle moment. */
    void nextResume() {
        if (busy()) return;
        // Each queued entry is looked at at most once per call, which stops an endless loop over
        // entries that are requeued.
        for (int attempts = resumeQueue.size(); attempts > 0; attempts--) {
            // Entries replaced or removed in the registry, by identity, and trees already GROWN
            // are dropped.
            MasterRegistry.Entry entry = resumeQueue.poll();
            // Removed while queued, or already grown: drop.
            if (registry.get(entry.id) != entry
                    || entry.status == MasterRegistry.Status.GROWN) continue;
            World world = Bukkit.getWorld(entry.world);
            if (world == null) {
                // An unloaded world moves the entry to the back for a later call.
                resumeQueue.addLast(entry);
                continue;
            }
            boolean removing = entry.status == MasterRegistry.Status.REMOVING;
            plugin.getLogger().info("Master tree " + entry.id + ": "
                    + (removing ? "removal" : "growth") + " continues at block "
                    + (removing ? entry.removalIndex : entry.index) + ".");
            // The console is the actor of a resume, so its messages go to the console.
            replan(Bukkit.getConsoleSender(), entry, world, removing);
            // One resume per call. The next one is pulled when this job finishes, fails or is
            // refused.
            return;
        }
    }

    /** The active growth or removal pass. Blocks are walked strictly in order
     * and the pass waits at the first block whose chunk is not currently
     * held. */
    final class Job {
        final MasterRegistry.Entry entry;
        final World world;
        final MasterPlan plan;
        final MasterPlan.Order order;
        final CommandSender actor;
        final boolean removing;
        // Palette slot -> Material of the species, once per job: the hot
        // placement loop must not allocate a palette map per block.
        final Material[] palette;
        /**
         * Block data per kind<<8|tint; it also caches null for vines that are skipped.
         */
        final Map<Integer, BlockData> states = new HashMap<>();
        /**
         * Columns with a load in flight or done, so each column is requested once until released.
         */
        final Set<Long> requested = new HashSet<>();
        /**
         * Columns that carry this job's ticket and are ready for placement.
         */
        final Set<Long> held = new HashSet<>();
        Map<Long, String> originals;
        BukkitTask task;
        /**
         * Position in order.blocks(), saved as entry.index or entry.removalIndex.
         */
        int index;
        /**
         * The current chunk group, -1 before the first block.
         */
        int chunk = -1;
        /**
         * The largest held set seen, for the report.
         */
        int peakChunks;
        int ticks;
        int removed;
        int kept;
        /**
         * Log entries sent so far. It starts from the entry, so the cap holds across restarts.
         */
        int logged;
        long workNanos;
        long worstNanos;
        long startNanos;
        long lastSave;
        /**
         * Wood placed in the current chunk, flushed by logWood on chunk change and on release.
         */
        final List<StructurePos> woodBatch = new ArrayList<>();

        Job(MasterRegistry.Entry entry, World world, MasterPlan plan, MasterPlan.Order order,
                CommandSender actor, boolean removing) {
            this.entry = entry;
            this.world = world;
            this.plan = plan;
            this.actor = actor;
            this.removing = removing;
            this.order = order;
            // Resolved once per job from the plan's recipe.
            this.palette = MasterPalette.materials(plan.recipe);
            // A saved index beyond the order is clamped. Example: 500,000 saved against 480,000
            // blocks starts at 480,000 and finishes on the first tick.
            index = Math.clamp(removing ? entry.removalIndex : entry.index, 0,
                    order.blocks().length);
            logged = entry.logged;
        }

        void begin() {
            startNanos = System.nanoTime();
            lastSave = System.currentTimeMillis();
            // Runs every tick, starting on the next one.
            task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::tick, 1L, 1L);
        }

        private void tick() {
            long began = System.nanoTime();
            try {
                // Any runtime failure, including an unreadable journal state in removeBlock, saves
                // and pauses the job and hands over to the next resume.
                step(began);
            } catch (RuntimeException failure) {
                plugin.getLogger().log(Level.WARNING,
                        "Master tree " + entry.id + " stopped", failure);
                try {
                    pause();
                } finally {
                    // job is cleared in finally, so even a failing pause leaves the class idle.
                    job = null;
                    nextResume();
                }
                return;
            }
            // Only ticks that completed add to the timing figures.
            long took = System.nanoTime() - began;
            workNanos += took;
            worstNanos = Math.max(worstNanos, took);
            ticks++;
        }

        private void step(long began) {
            // Settings are read once per tick, so a replacement mid-tick cannot mix values.
            MasterSettings current = settings;
            long budgetNanos = current.maxMillisPerTick() * 1_000_000L;
            int done = 0;
            int foliage = 0;
            long[] blocks = order.blocks();
            while (index < blocks.length) {
                // chunkOf maps a block index to its chunk group. Entering a new group releases the
                // previous column.
                int c = order.chunkOf(index);
                if (c != chunk) {
                    if (chunk >= 0) leaveChunk(chunk);
                    chunk = c;
                }
                long column = order.chunks()[c];
                // Stops this tick at the first block whose chunk is not ready; blocks are never
                // skipped ahead.
                if (!ready(column)) {
                    // Held but not loaded means the ticket did not keep the chunk. This counts as
                    // a failure, and the column is requested again.
                    if (held.remove(column)) {
                        chunkFailed(column, MasterPlan.chunkX(column),
                                MasterPlan.chunkZ(column));
                        if (job != this) return;
                    }
                    // Asks for the current group and the next chunksAhead groups, then waits for
                    // the next tick.
                    request(c, current.chunksAhead());
                    return;
                }
                // Keeps the look-ahead window moving while blocks are placed.
                request(c, current.chunksAhead());
                // A chunk failure inside request() may have stopped this job.
                if (job != this) return;
                long key = blocks[index];
                int kind = MasterPlan.kind(key);
                // Leaves have their own cap per tick. When it is reached, the loop ends with this
                // block still at index, so leaf-heavy stretches take more ticks.
                if (!removing && MasterGrid.leaves((byte) kind)) {
                    if (foliage >= current.leavesPerTick()) break;
                    foliage++;
                }
                if (removing) removeBlock(key);
                else placeBlock(key, kind);
                index++;
                done++;
                // Two limits apply: a block count, and the time budget. The budget is checked only
                // every 8 blocks (done 8, 16, …) to keep nanoTime calls rare.
                if (done >= current.blocksPerTick()
                        || (done & 7) == 0 && System.nanoTime() - began > budgetNanos)
                    break;
            }
            // The index goes into the entry every tick, but reaches disk only through save().
            if (removing) entry.removalIndex = index;
            else entry.index = index;
            if (index >= blocks.length) {
                finish();
                return;
            }
            // Example: saveSeconds 30 saves at most once every 30,000 ms.
            if (System.currentTimeMillis() - lastSave > current.saveSeconds() * 1000L) save();
        }

        private boolean ready(long column) {
            // Both must hold: this job's ticket, and the chunk actually loaded.
            return held.contains(column)
                    && world.isChunkLoaded(MasterPlan.chunkX(column), MasterPlan.chunkZ(column));
        }

        /**
         * Failure counts per column over the job's lifetime; the third failure pauses the job.
         */
        private final Map<Long, Integer> chunkFailures = new HashMap<>();

        private void request(int from, int ahead) {
            // The window runs from..from+ahead inclusive, bounded by the chunk count. Example:
            // ahead 2 at group 5 requests 5, 6 and 7.
            for (int i = from; i < Math.min(order.chunks().length, from + ahead + 1); i++) {
                long column = order.chunks()[i];
                if (job != this) return;
                // add is false for a column already requested, which skips it.
                if (!requested.add(column)) continue;
                int chunkX = MasterPlan.chunkX(column);
                int chunkZ = MasterPlan.chunkZ(column);
                CompletableFuture<Chunk> future;
                try {
                    future = plugin.core().compat().platform()
                            .getChunkAtAsync(world, chunkX, chunkZ, true);
                } catch (RuntimeException | LinkageError failure) {
                    // A throwing or missing call becomes a failed future, so every outcome takes
                    // the single callback path below.
                    future = CompletableFuture.failedFuture(failure);
                }
                if (future == null)
                    future = CompletableFuture.failedFuture(new IllegalStateException("no chunk future"));
                // A future that never settles must not stall growth: the one
                // minute deadline releases the column for a retry.
                future.orTimeout(60, TimeUnit.SECONDS)
                        .whenComplete((chunk, failure) -> {
                    // The callback can arrive off the main thread, so ticket and set changes run
                    // on the main thread through hold.
                    Runnable hold = () -> {
                        // A stopped job must not add a ticket nothing releases.
                        if (job != this) return;
                        if (failure != null || chunk == null) {
                            chunkFailed(column, chunkX, chunkZ);
                            return;
                        }
                        try {
                            world.addPluginChunkTicket(chunkX, chunkZ, plugin.owner());
                        } catch (RuntimeException unavailable) {
                            // Counts as a failed load and is requested again.
                            chunkFailed(column, chunkX, chunkZ);
                            return;
                        }
                        held.add(column);
                        peakChunks = Math.max(peakChunks, held.size());
                    };
                    // Already on the main thread it runs directly; otherwise it is scheduled, but
                    // only while the plugin is enabled.
                    if (Bukkit.isPrimaryThread()) hold.run();
                    else if (plugin.isEnabled())
                        Bukkit.getScheduler().runTask(plugin.owner(), hold);
                });
            }
        }

        private void chunkFailed(long column, int chunkX, int chunkZ) {
            // Released so a later request() asks for the column again.
            requested.remove(column);
            // merge returns the new count. Counts 1 and 2 only retry, and the third pauses the job
            // with its index saved.
            if (chunkFailures.merge(column, 1, Integer::sum) < 3) return;
            plugin.getLogger().warning("Master tree " + entry.id
                    + " paused at chunk " + chunkX + ", " + chunkZ + " in " + entry.worldName);
            try {
                pause();
            } finally {
                job = null;
                nextResume();
            }
        }

        private void leaveChunk(int previous) {
            long column = order.chunks()[previous];
            // The wood of the chunk being left is logged in one batch.
            logWood();
            if (held.remove(column)) {
                try {
                    world.removePluginChunkTicket(MasterPlan.chunkX(column),
                            MasterPlan.chunkZ(column), plugin.owner());
                } catch (RuntimeException ignored) {
                    // Tickets are best effort.
                }
            }
            // A column left behind must be requested again.
            requested.remove(column);
        }

        private void logWood() {
            if (woodBatch.isEmpty()) return;
            // Example: cap 1,000, logged 990 and a batch of 30 log the first 10 positions; at
            // 1,000 nothing more is logged.
            int cap = settings.coreProtectMax();
            if (logged < cap) {
                List<StructurePos> keep = woodBatch.size() > cap - logged
                        ? woodBatch.subList(0, cap - logged) : woodBatch;
                // One call for the whole chunk batch instead of one per block.
                logged += coreProtect.logPlacements(world, keep);
            }
            // Cleared even past the cap, so the batch never grows across chunks.
            woodBatch.clear();
        }

        private void placeBlock(long key, int kind) {
            // Keys hold offsets from the centre column and the base height.
            int x = entry.cx + MasterPlan.x(key);
            int y = entry.y + MasterPlan.y(key);
            int z = entry.cz + MasterPlan.z(key);
            // Cells outside the build height count as skipped.
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                entry.skipped++;
                return;
            }
            Block block = world.getBlockAt(x, y, z);
            // Kind 0 means air; every other kind indexes the species palette.
            Material target = kind == 0 ? Material.AIR : palette[kind];
            Material current = block.getType();
            // The same material already in place is skipped, except air. Air still goes through
            // the rules and ends at the equality check.
            if (current == target && target != Material.AIR) {
                entry.skipped++;
                return;
            }
            // The plants of the square itself are always replaced; every other
            // block is checked against the obstacle rules.
            boolean standPlant = MasterPlan.y(key) == 0 && Math.abs(MasterPlan.x(key)) <= HALF
                    && Math.abs(MasterPlan.z(key)) <= HALF;
            BlockData existing = block.getBlockData();
            // Whether the existing block holds water is passed to the obstacle rules.
            boolean wetCell = existing instanceof Waterlogged already && already.isWaterlogged();
            // Wood in the lowest two layers and below counts as root for the fit rules.
            boolean rootBlock = MasterPlan.y(key) <= 1 && WorldTreeGrowth.woodLike(target);
            boolean plantHere = standPlant && plan.recipe.plant(current);
            // A plant of the square itself bypasses the rules. Otherwise WorldTreeGrowth.fit
            // decides, and SKIP keeps the existing block. replaceStone follows the world tree
            // settings when they exist.
            if (!plantHere && WorldTreeGrowth.fit(current, wetCell, false, current,
                    rootBlock, plugin.worldTreeSettings() != null
                            && plugin.worldTreeSettings().replaceStone()) == WorldTreeGrowth.Fit.SKIP) {
                entry.skipped++;
                return;
            }
            BlockData data = data(target, kind, MasterPlan.extra(key));
            if (data == null) {
                entry.skipped++;
                return;
            }
            // Identical data changes nothing, and it is neither journaled nor counted.
            if (existing.equals(data)) return;
            // The tree owns this block again: drop any player-edit marker.
            block.getChunk().getPersistentDataContainer()
                    .remove(editKey(block, entry));
            // The old state string is journaled before the change. With a non-negative
            // originalRows every change is journaled, air included; otherwise only non-air
            // originals are.
            if (entry.originalRows >= 0 || !current.isAir())
                registry.original(entry, x, y, z, existing.getAsString());
            // Written without physics, so neighbours are not updated block by block.
            block.setBlockData(data, false);
            if (plantHere && plugin.fruitTrees() != null)
                plugin.fruitTrees().returnMark(block);
            // Counts real changes only; the count appears in the report and the removal prompt.
            entry.placed++;
            if (WorldTreeGrowth.woodLike(target))
                woodBatch.add(new StructurePos(x, y, z));
        }

        private BlockData data(Material material, int kind, int tint) {
            // Packs kind above tint. Example: kind 3, tint 5 gives 3·256+5 = 773. Tints stay apart
            // while they are below 256.
            int id = kind << 8 | tint;
            if (states.containsKey(id)) return states.get(id);
            BlockData built;
            if (material == Material.AIR) built = Material.AIR.createBlockData();
            else {
                String state = MasterPalette.state(material, kind, tint);
                // A vine without a planned state is not placed.
                if (state == null && material == Material.VINE) {
                    // null is cached too, so the same vine is skipped without building it again.
                    built = null;
                } else {
                    try {
                        built = state == null ? material.createBlockData()
                                : Bukkit.createBlockData(state);
                    } catch (IllegalArgumentException unknown) {
                        // An unparsable planned state falls back to the material's default data.
                        built = material.createBlockData();
                    }
                }
            }
            states.put(id, built);
            return built;
        }

        private void removeBlock(long key) {
            int x = entry.cx + MasterPlan.x(key);
            int y = entry.y + MasterPlan.y(key);
            int z = entry.cz + MasterPlan.z(key);
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) return;
            int kind = MasterPlan.kind(key);
            Block block = world.getBlockAt(x, y, z);
            Material planned = kind == 0 ? Material.AIR : palette[kind];
            Material current = block.getType();
            // Counts as untouched when the block still has the planned material, or when a vine
            // has turned into its other form.
            boolean untouched = current == planned
                    || (planned.name().endsWith("_VINES_PLANT")
                            && current.name().endsWith("_VINES"))
                    || (planned == Material.CAVE_VINES && current == Material.CAVE_VINES_PLANT);
            String original = originals == null ? null : originals.get(MasterRegistry.pos(x, y, z));
            // With a journal, a position without a row was never changed by the growth, so it is
            // left alone.
            if (entry.originalRows >= 0 && original == null) {
                kept++;
                return;
            }
            // A block a player placed since is never restored.
            PersistentDataContainer chunkTag = block.getChunk()
                    .getPersistentDataContainer();
            NamespacedKey editKey = editKey(block, entry);
            // A marker from playerPlaced takes precedence over the journal.
            if (chunkTag.has(editKey)) {
                kept++;
                return;
            }
            // A changed cell is kept. The exception is a cell planned as air that is still air and
            // has a recorded original, which is restored.
            if (!untouched && !(planned == Material.AIR && current == Material.AIR && original != null)) {
                // The player owns this cell now.
                kept++;
                return;
            }
            // Without a recorded original, the cell becomes air.
            BlockData restored;
            try {
                restored = original == null ? Material.AIR.createBlockData()
                        : Bukkit.createBlockData(original);
            } catch (IllegalArgumentException unknown) {
                // An unreadable journal state stops the job through tick()'s handler, with the
                // restore hint as the message.
                throw new IllegalStateException(
                        "Restore masters/" + entry.id + ".orig from backup.", unknown);
            }
            // Restored without physics, like placement.
            block.setBlockData(restored, false);
            removed++;
        }

        private void save() {
            lastSave = System.currentTimeMillis();
            // logged is copied into the entry, and journal rows are flushed before the entry with
            // its index is saved.
            entry.logged = logged;
            registry.flush(entry);
            registry.save(entry);
        }

        void pause() {
            // Cancelled first, so no tick runs between saving and releasing.
            if (task != null) task.cancel();
            if (removing) entry.removalIndex = index;
            else entry.index = index;
            try {
                // releaseAll runs even if saving throws, so no chunk ticket stays behind.
                save();
            } finally {
                releaseAll();
            }
        }

        private void releaseAll() {
            // The remaining wood batch is logged before the tickets are dropped.
            logWood();
            for (long column : held) {
                try {
                    world.removePluginChunkTicket(MasterPlan.chunkX(column),
                            MasterPlan.chunkZ(column), plugin.owner());
                } catch (RuntimeException ignored) {
                    // Tickets are best effort.
                }
            }
            held.clear();
            // Clearing requested lets a later job ask for every column again. Late callbacks for
            // this job return early because job != this.
            requested.clear();
        }

        private void finish() {
            if (task != null) task.cancel();
            releaseAll();
            // Cleared before the messages, so nextResume at the end sees an idle class.
            job = null;
            double seconds = (System.nanoTime() - startNanos) / 1_000_000_000.0;
            // Average own work is workNanos / ticks in milliseconds. Example: 2,400 ms over 1,200
            // ticks gives 2.00 ms.
            String report = String.format(Locale.ROOT,
                    "%s %s: %s %,d blocks%s in %.1f s over %d ticks; own work per tick avg %.2f ms,"
                            + " worst %.2f ms; chunks held at most %d; CoreProtect entries %,d (cap %,d)",
                    removing ? "Removed" : "Grew", entry.id, removing ? "removed" : "placed",
                    removing ? removed : entry.placed,
                    removing ? ", " + kept + " changed blocks kept"
                            : ", " + entry.skipped + " skipped (obstacles)", seconds, ticks,
                    ticks == 0 ? 0.0 : workNanos / 1_000_000.0 / ticks, worstNanos / 1_000_000.0,
                    peakChunks, logged, settings.coreProtectMax());
            lastReport = report;
            plugin.getLogger().info("Master tree " + report);
            if (removing) {
                // A finished removal drops the entry and then the fire region registered as
                // "master-" plus the id.
                registry.forget(entry);
                // Drop the fire region of the removed tree.
                if (plugin.fireRegions() != null)
                    plugin.fireRegions().remove("master-" + entry.id);
                lang.send(actor, "master.removed", "species", speciesName(actor, entry.species),
                        "blocks", String.format(Locale.ROOT, "%,d", removed),
                        "kept", kept);
            } else {
                // GROWN with the final index is saved, so nextResume drops the entry if it is
                // still queued.
                entry.status = MasterRegistry.Status.GROWN;
                entry.index = index;
                save();
                lang.send(actor, "master.grown", "species", speciesName(actor, entry.species),
                        "blocks", String.format(Locale.ROOT, "%,d", entry.placed),
                        "skipped", entry.skipped, "seconds", Math.round(seconds));
                // A collector who is not online is credited through the
                // herbarium's offline path.
                if (entry.collector != null
                        && !(actor instanceof Player who && who.isOnline())
                        && plugin.herbarium() != null)
                    plugin.herbarium().offlineMaster(entry.collector, entry.planter, entry.species);
                // An online player actor is credited directly. Failures there are logged only at
                // fine level and do not affect the finished tree.
                if (actor instanceof Player player && player.isOnline()
                        && plugin.herbarium() != null) {
                    try {
                        plugin.herbarium().masterGrown(player, entry.species);
                    } catch (RuntimeException failure) {
                        plugin.getLogger().fine("Herbarium master entry failed: " + failure);
                    }
                }
            }
            nextResume();
        }
    }

    /** The removal walks the growth order backwards: the chunk groups in
     * reverse order, and within each chunk the blocks reversed. */
    private static MasterPlan.Order reversed(MasterPlan.Order order) {
        long[] blocks = order.blocks();
        long[] out = new long[blocks.length];
        long[] chunks = new long[order.chunks().length];
        int[] starts = new int[order.starts().length];
        int write = 0;
        int group = 0;
        // Example: chunks [A, B], starts [0, 3, 5] and blocks a0 a1 a2 b0 b1 become chunks [B, A],
        // starts [0, 2, 5] and blocks b1 b0 a2 a1 a0.
        for (int source = order.chunks().length - 1; source >= 0; source--) {
            chunks[group] = order.chunks()[source];
            starts[group] = write;
            for (int i = order.starts()[source + 1] - 1; i >= order.starts()[source]; i--) out[write++] = blocks[i];
            group++;
        }
        // The closing start equals the total length, as in the source order.
        starts[chunks.length] = write;
        return new MasterPlan.Order(out, chunks, starts);
    }

    /** The running growth or removal, or null. */
    Job job() {
        return job;
    }

    /** True when a registered master tree covers the block; the registry is
     * only probed when trees exist. */
    boolean covers(World world, int x, int y, int z) {
        // Skips the registry lookup entirely while no trees exist.
        return !registry.all().isEmpty() && registry.at(world.getUID(), x, y, z) != null;
    }

    // --- Protection ------------------------------------------------------

    /** With decoration drops off, breaking a decoration block of a master
     * tree drops no items. */
    void onBreak(BlockBreakEvent event) {
        // Returns at once when drops are allowed or no tree exists.
        if (settings.decorationDrops() || registry.all().isEmpty()) return;
        Block block = event.getBlock();
        if (registry.decoration(block.getWorld().getUID(), block.getX(), block.getY(),
                block.getZ())) event.setDropItems(false);
    }

    /** With decoration drops off, decoration blocks hit by an explosion are
     * set to air without drops. */
    void onExplode(List<Block> blocks) {
        if (settings.decorationDrops() || registry.all().isEmpty()) return;
        // Taken out of the explosion list so it drops nothing, and set to air directly so it still
        // disappears.
        blocks.removeIf(block -> {
            if (!registry.decoration(block.getWorld().getUID(), block.getX(), block.getY(),
                    block.getZ())) return false;
            // Set without physics, like the tree's own placement.
            block.setType(Material.AIR, false);
            return true;
        });
    }

    /**
     * One key per tree and block, master_edit/<id>/<packed position>, in the plugin's namespace,
     * stored in the block's chunk container.
     */
    private NamespacedKey editKey(Block block, MasterRegistry.Entry tree) {
        return new NamespacedKey(plugin.owner(),
                "master_edit/" + tree.id + "/" + TreeFireGuard.pack(
                        block.getX(), block.getY(), block.getZ()));
    }

    /**
     * A chunk-level flag set by playerPlaced, so chunks without markers skip the key walk.
     */
    private static final NamespacedKey EDITS_PRESENT = new NamespacedKey("customtrees",
            "master_edits_present");

    /** Removes the edit markers of archived trees from a chunk. The presence
     * key gates the whole walk, so chunks without edits cost a single
     * container access. */
    void cleanArchivedMarkers(Chunk chunk) {
        PersistentDataContainer container = chunk.getPersistentDataContainer();
        if (!container.has(EDITS_PRESENT)) return;
        Map<String, Boolean> archivedCache = new HashMap<>();
        for (NamespacedKey key : container.getKeys()) {
            if (!key.getNamespace().equals("customtrees")
                    || !key.getKey().startsWith("master_edit/")) continue;
            String[] parts = key.getKey().split("/");
            // master_edit/<tree>/<packed>
            if (parts.length != 3) continue;
            // Each tree id asks registry.archived once per chunk.
            if (archivedCache.computeIfAbsent(parts[1], registry::archived))
                container.remove(key);
        }
        // The flag is dropped when no walked marker belongs to a live tree, which includes a chunk
        // with no markers at all.
        if (!archivedCache.containsValue(false))
            container.remove(EDITS_PRESENT);
    }

    private void playerPlaced(Block block) {
        // A block inside several trees' bounds gets a marker for each of them.
        for (MasterRegistry.Entry tree : registry.all()) {
            if (tree.contains(block.getWorld().getUID(), block.getX(), block.getY(),
                    block.getZ())) {
                PersistentDataContainer container = block.getChunk()
                        .getPersistentDataContainer();
                container.set(EDITS_PRESENT, PersistentDataType.BYTE, (byte) 1);
                container.set(editKey(block, tree), PersistentDataType.BYTE, (byte) 1);
            }
        }
    }

    /** All Bukkit listeners of masters, grouped. */
    void handleEvents(Plugin owner, EventStages stages) {
        // Placements are only recorded in the OBSERVE stage, while breaks and explosions change
        // drops in ADJUST.
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE,
                event -> playerPlaced(event.getBlock()));
        stages.handle(owner, BlockBreakEvent.class, EventStage.ADJUST, this::onBreak);
        stages.handle(owner, EntityExplodeEvent.class, EventStage.ADJUST,
                event -> onExplode(event.blockList()));
        stages.handle(owner, BlockExplodeEvent.class, EventStage.ADJUST,
                event -> onExplode(event.blockList()));
    }

    // --- Presentation ----------------------------------------------------

    void openChest(Player player) {
        MasterChest.open(plugin, this, lang, player);
    }

    void list(CommandSender sender) {
        if (!usable(sender)) {
            lang.send(sender, "command.no-permission");
            return;
        }
        // Players get the registry menu, and other senders get chat lines.
        if (sender instanceof Player player) {
            TreeMenus.registry(plugin, player, null, 0);
            return;
        }
        if (registry.all().isEmpty()) {
            lang.send(sender, "master.list-empty");
            return;
        }
        for (MasterRegistry.Entry entry : registry.all())
            lang.send(sender, "master.list-line", "id", entry.id,
                    "species", speciesName(sender, entry.species),
                    "world", entry.worldName, "x", entry.cx, "y", entry.y, "z", entry.cz,
                    "status", lang.plain(sender instanceof Player who ? lang.language(who)
                                    : lang.language(null), "master.status." + entry.status.name().toLowerCase(Locale.ROOT)),
                    "blocks", String.format(Locale.ROOT, "%,d", entry.placed));
    }
}
