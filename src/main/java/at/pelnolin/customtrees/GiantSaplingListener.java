/*
 * Decides which custom tree a sapling formation becomes and grows it. There are three entry
 * points: a player right-clicking with a catalyst item (or sneaking empty-handed for a preview), a
 * BlockGrowEvent on a sapling, and a vanilla StructureGrowEvent. Every entry tries formations from
 * largest to smallest: 5x5 colossal, 3x3 giant, 2x2, connected shrub or hedge, then a single
 * sapling. The first formation that matches and has room becomes a Growth record. Player growths
 * pass coal and glowstone price confirmation, a catalyst-use reservation and item or XP deduction
 * before schedule() queues the build for the next tick; the pending set keeps one formation from
 * being queued twice. grow() builds into a buffer, fires its own StructureGrowEvent so others can
 * veto or trim the blocks, applies what is left and runs follow-ups, and failures before placement
 * refund the catalyst.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructurePos;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeGenerator;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.region.RegionShape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Turns sapling formations into custom trees for catalyst clicks, natural growth and vanilla growth events. */
final class GiantSaplingListener implements Listener {
    /**
     * A connected group with at least this many saplings is built as a hedge. Groups of two or
     * three are built as a shrub, since a connected plan needs at least two members.
     */
    static final int HEDGE_MIN_LENGTH = 4;
    /**
     * The flood fills return null as soon as a further sapling is found while 128 members are
     * already held. A group of exactly 128 still forms a plan; any larger field gets no connected
     * plan, and the catalyst path falls through to a single-sapling growth.
     */
    static final int MAX_CONNECTED_SAPLINGS = 128;
    /**
     * Placements are handed to the coreProtect bridge this many ticks after the tree is applied,
     * in finishGrowth.
     */
    static final long COREPROTECT_LOG_DELAY_TICKS = 20L;
    /**
     * The eight horizontal neighbour offsets as {dx, dz}, orthogonal first and then diagonal.
     * Saplings that only touch at a corner therefore join the same connected group.
     */
    private static final int[][] HEDGE_NEIGHBORS = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };
    private final CustomTreesPlugin plugin;
    private final Supplier<ActiveTreeSettings> activeSupplier;
    private final CoreProtectBridge coreProtect;
    /**
     * Receives the positions of glowstone placed by glowstone growths in finishGrowth.
     */
    private final GlowstoneGuard glowstoneGuard = new GlowstoneGuard();
    /**
     * Gives out reservations for glowstone and coal uses. A reservation is committed only after a
     * successful growth and released on every other outcome.
     */
    private final CatalystUseLimiter catalystUseLimiter = new CatalystUseLimiter();
    /**
     * Widens the crown after building when the growth method scales the crown, which in grow()
     * happens only for bone blocks.
     */
    private final CatalystCrown catalystCrown = CatalystCrown.detect();
    /**
     * Identifies the quoted formation by key, species and growth class, plus the coal amount. A
     * confirming click must match all four before expiresNanos, a System.nanoTime value.
     */
    private record CoalQuote(TreeKey key, TreeSpecies species, CoalGrowthCosts.GrowthClass growthClass, int amount, long expiresNanos) {}
    /** Coal price shown to a player; a matching second click before it expires confirms the growth. */
    private final Map<UUID, CoalQuote> coalQuotes = new HashMap<>();
    /**
     * Keys of formations queued for the next tick. schedule() adds a key and its task removes it,
     * and startPlayerGrowth cancels a click on a key that is already here, so one formation cannot
     * be paid for twice.
     */
    private final Set<TreeKey> pending = new HashSet<>();
    /**
     * Holds the same keys as pending, mapped to the attempt, so that a quit or a reset can abort
     * the attempt and refund it before its task runs.
     */
    private final Map<TreeKey, PendingPlayerGrowth> pendingPlayerGrowths = new HashMap<>();
    /**
     * Running totals per kind of growth. They are LongAdders, so the getters below return sums
     * rather than raw fields.
     */
    private final LongAdder regularTreesGrown = new LongAdder();
    private final LongAdder giantTreesGrown = new LongAdder();
    private final LongAdder colossalTreesGrown = new LongAdder();
    private final LongAdder shrubsGrown = new LongAdder();
    private final LongAdder hedgesGrown = new LongAdder();
    private final LongAdder glowstoneTreesGrown = new LongAdder();
    private final LongAdder coalTreesGrown = new LongAdder();
    private final LongAdder glowstoneBlocksPlaced = new LongAdder();
    /**
     * Gets one adder per species in the constructor, so get() in grow() and in speciesTreesGrown()
     * always finds an entry.
     */
    private final Map<TreeSpecies, LongAdder> speciesTreesGrown = new EnumMap<>(TreeSpecies.class);
    // Set during a preview when a scan reaches an unloaded chunk.
    private boolean previewPatternUnverified;
    /** Replaceable hook that plays the effects of a finished growth. */
    GrowthEffects effects = this::playGrowthEffects;
    /**
     * True only while grow() dispatches its own StructureGrowEvent, and reset in a finally block.
     * onVanillaTreeAttempt and takeOverVanillaTree check it, so the listener does not take over
     * the event it fired itself.
     */
    private boolean firingOwnGrowEvent;

    /**
     * Wraps plain settings with BiomeGrowthProfiles.EMPTY. Because the profiles are empty,
     * preview() and grow() skip every biome lookup.
     */
    GiantSaplingListener(CustomTreesPlugin plugin, Supplier<TreeSettings> settingsSupplier) {
        this(plugin, () -> new ActiveTreeSettings(settingsSupplier.get(), BiomeGrowthProfiles.EMPTY), true);
    }

    /**
     * Creates one coreProtect bridge per listener and fills the per-species counters.
     */
    private GiantSaplingListener(CustomTreesPlugin plugin, Supplier<ActiveTreeSettings> activeSupplier, boolean activeSnapshot) {
        this.plugin = plugin;
        this.activeSupplier = activeSupplier;
        this.coreProtect = new CoreProtectBridge(plugin);
        for (TreeSpecies species : TreeSpecies.values()) speciesTreesGrown.put(species, new LongAdder());
    }

    /**
     * Used when the caller supplies settings together with biome profiles, so biome-scaled growth
     * and preview apply.
     */
    static GiantSaplingListener withActiveSettings(CustomTreesPlugin plugin, java.util.function.Supplier<ActiveTreeSettings> activeSupplier) {
        return new GiantSaplingListener(plugin, activeSupplier, true);
    }

    private ActiveTreeSettings currentActive() { return activeSupplier.get(); }
    /**
     * Returns null when the supplier yields null. Every entry point treats null settings as growth
     * being switched off.
     */
    private TreeSettings currentSettings() { ActiveTreeSettings active = currentActive(); return active == null ? null : active.settings(); }

    void handleInteract(org.bukkit.plugin.Plugin owner, EventStages stages) {
        stages.handle(owner, PlayerInteractEvent.class, EventStage.ACT, this::onGrowthCatalyst);
    }

    /** Sneaking with an empty hand previews a formation; a catalyst item starts a growth. */
    public void onGrowthCatalyst(PlayerInteractEvent event) {
        // Masters and world trees see the click first; if either one consumes it, this listener
        // does nothing.
        if (plugin.masters() != null && plugin.masters().interact(event)) return;
        if (plugin.worldTrees() != null && plugin.worldTrees().interact(event)) return;
        TreeSettings settings = currentSettings(); Block clicked = event.getClickedBlock(); ItemStack item = event.getItem(); Player player = event.getPlayer();
        // The preview only reacts to the main hand. Bukkit can fire the interact event once per
        // hand, and this check keeps a preview from running twice.
        if ((settings != null) && CustomTreesPlugin.enabled(plugin, Feature.PREVIEW)
                && event.getAction() == Action.RIGHT_CLICK_BLOCK && clicked != null
                && event.getHand() == EquipmentSlot.HAND && player.isSneaking() && isEmpty(item)) {
            TreeSpecies previewSpecies = TreeSpecies.fromSapling(clicked.getType());
            // A click without the grow permission falls through to the catalyst path below. There
            // it stops, because an empty hand yields no GrowthMethod.
            if (previewSpecies != null && player.hasPermission("customtrees.grow")) {
                // A denied garden flag is reported to the player and the event is left
                // uncancelled.
                if (!CustomTreesPlugin.flags(plugin).allowedOrTell(
                        TreeFlags.Key.TREE_GARDEN, player, clicked.getLocation())) return;
                if (settings.enables(clicked.getWorld().getName(), clicked.getWorld().getEnvironment())) {
                    preview(player, clicked, previewSpecies, settings);
                } else plugin.message(player, "growth.preview-disabled");
                // The sneak-click is cancelled whether the preview ran or the world has growth
                // off, so vanilla does not act on it.
                cancelCatalyst(event);
                return;
            }
        }
        // null for any held item that is not bone meal, a bone block, glowstone dust or coal.
        GrowthMethod method = item == null ? null : GrowthMethod.from(item.getType());
        if (settings == null || event.getAction() != Action.RIGHT_CLICK_BLOCK || clicked == null
                || item == null || method == null || !player.hasPermission("customtrees.grow")) return;
        TreeSpecies species = TreeSpecies.fromSapling(clicked.getType());
        if (species == null || !settings.enables(clicked.getWorld().getName(), clicked.getWorld().getEnvironment())) return;
        // A bone block on a sapling claimed by a world tree is cancelled and explained, instead of
        // growing anything here.
        if (method == GrowthMethod.BONE_BLOCK) {
            if (plugin.worldTrees() != null && plugin.worldTrees().interceptNatural(clicked)) {
                cancelCatalyst(event); plugin.message(player, "world-tree.bonemeal"); return;
            }
        }
        // A disabled glowstone or coal growth returns without cancelling, so vanilla handling of
        // the item goes on.
        if ((method == GrowthMethod.GLOWSTONE && !settings.glowstoneGrowth())
                || (method == GrowthMethod.COAL && !settings.coalGrowth())) return;
        if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH, clicked.getLocation())) return;
        // The colossal check comes first because every 5x5 formation also contains 3x3 and 2x2
        // squares. Checking a smaller shape first would grow only part of the formation.
        ColossalGrid colossal = findColossalGrid(clicked, species);
        // When bone meal may not grow colossal trees, a 5x5 formation falls through to the giant
        // check, which can then match one of its 3x3 corners.
        if (settings.colossalSaplings() && (method != GrowthMethod.BONEMEAL || settings.bonemealColossalGrowth())
                && colossal != null) {
            if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.GIANT_TREES, clicked.getLocation())) return;
            // A matched formation that lacks room cancels the click and stops. It does not fall
            // back to a smaller shape, which the natural growth path does.
            if (!canFit(colossal, settings)) { rejectNoRoom(event, player); return; }
            startPlayerGrowth(event, player, method, settings, colossalGrowth(colossal)); return;
        }
        GiantGrid grid = findGrid(clicked, species);
        if (settings.giantSaplings() && (method != GrowthMethod.BONEMEAL || settings.bonemealGiantGrowth())
                && grid != null) {
            if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.GIANT_TREES, clicked.getLocation())) return;
            if (!canFit(grid, settings)) { rejectNoRoom(event, player); return; }
            startPlayerGrowth(event, player, method, settings, giantGrowth(grid)); return;
        }
        // With custom player trees off, the click is left alone and vanilla bone meal behaviour
        // continues.
        if (!settings.customPlayerGrownTrees()) return;
        SaplingPlan square = findTwoByTwo(clicked, species);
        if (square != null) {
            if (!canFit(square)) { rejectNoRoom(event, player); return; }
            startPlayerGrowth(event, player, method, settings, customGrowth(square)); return;
        }
        // findConnectedPlan returns null for a lone sapling, so only groups of two or more reach
        // the hedge branch.
        ConnectedPlan connected = settings.connectedShrubsAndHedges()
                ? findConnectedPlan(clicked, species, settings.mixedHedges()) : null;
        if (connected != null) {
            // Bone blocks do not grow shrubs or hedges.
            if (method == GrowthMethod.BONE_BLOCK) return;
            if (!canFit(connected)) { rejectNoRoom(event, player); return; }
            startPlayerGrowth(event, player, method, settings, connectedGrowth(connected)); return;
        }
        // A single sapling always forms a plan, so this is the final fallback and only room can
        // stop it.
        SaplingPlan plan = singlePlan(clicked, species);
        if (!canFit(plan)) { rejectNoRoom(event, player); return; }
        startPlayerGrowth(event, player, method, settings, customGrowth(plan));
    }

    /**
     * Treats null, a count of zero or less, and the three air types as an empty hand.
     */
    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getAmount() <= 0 || item.getType() == Material.AIR
                || item.getType() == Material.CAVE_AIR || item.getType() == Material.VOID_AIR;
    }

    private void preview(Player player, Block clicked, TreeSpecies species, TreeSettings settings) {
        // Reset before the scans below, which set it whenever they skip an unloaded chunk.
        previewPatternUnverified = false;
        PreviewPlan plan = previewPlan(clicked, species, settings);
        // No formation found: the message says whether part of the scan was skipped because a
        // chunk was unloaded.
        if (plan == null) {
            plugin.message(player, previewPatternUnverified ? "growth.preview-pattern-unverified"
                    : "growth.preview-no-pattern");
            return;
        }
        ActiveTreeSettings active = currentActive();
        // Biome profiles are applied here so the preview box matches the scaled tree grow() would
        // build. Math.max(1D, …) ignores shrinking scales. For example, clearance 30 with
        // heightScale 1.25 gives ceil(37.5) = 38, and radius 12 with crownScale 1.5 gives 18,
        // capped at 40.
        if (active != null && !active.biomeProfiles().isEmpty()) {
            Growth candidate = plan.growth();
            int anchorX = (int) Math.floor(candidate.centerX());
            int anchorZ = (int) Math.floor(candidate.centerZ());
            // The biome is only read when the chunk at the growth centre is loaded; otherwise the
            // preview goes without a profile.
            BiomeGrowthProfiles.Profile profile = clicked.getWorld().isChunkLoaded(anchorX >> 4, anchorZ >> 4)
                    ? active.biomeProfiles().forBiome(PaperCompat.key(clicked.getWorld().getBiome(
                        anchorX, candidate.y(), anchorZ))) : null;
            // Connected growths are built with profiled set to false, so shrubs and hedges keep
            // their unscaled preview.
            if (profile != null && plan.growth().profiled()) {
                int height = (int) Math.ceil(plan.clearanceHeight()
                    * Math.max(1D, profile.heightScale()));
                int radius = Math.min(40, (int) Math.ceil(plan.radius()
                    * Math.max(1D, profile.crownScale())));
                plan = new PreviewPlan(plan.growth(), plan.pattern(), height, radius,
                    previewClearance(plan.growth(), height));
            }
        }
        Growth previewGrowth = plan.growth();
        List<StructurePos> members = previewGrowth.saplings();
        // The ground reads OK only when the block under every footprint sapling is one of the
        // scanner's soils.
        boolean soil = members.stream().allMatch(position -> GeneratedTreeScanner.SOILS.contains(
            previewGrowth.world().getBlockAt(position.x(), position.y() - 1, position.z()).getType()));
        // Computed before the particles, so the action bar and the drawn box use the same radius.
        boolean protectedArea = intersectsProtectedPreview(plan);
        showPreviewParticles(player, plan);
        String speciesName = plugin.localized(player, "web.ui.species."
            + species.name().toLowerCase(java.util.Locale.ROOT));
        // Each placeholder is filled with a localized phrase chosen by the plan, so the whole
        // preview fits in one action-bar line.
        plugin.actionBar(player, "growth.preview",
            "certainty", plugin.localized(player, previewPatternUnverified
                ? "growth.preview-confidence-unverified" : "growth.preview-confidence-detected"),
            "formation", plugin.localized(player, "growth.preview-pattern." + plan.pattern()),
            "species", speciesName,
            "ground", plugin.localized(player, soil ? "growth.preview-ground-ok"
                : "growth.preview-ground-bad"),
            "space", plugin.localized(player, switch (plan.space()) {
                case CLEAR -> "growth.preview-space-ok";
                case BLOCKED -> "growth.preview-space-bad";
                case UNLOADED -> "growth.preview-space-unloaded";
            }),
            "protection", plugin.localized(player, protectedArea ? "growth.preview-protected"
                : "growth.preview-unprotected"));
    }

    /**
     * Mirrors the order in onGrowthCatalyst, but uses scans that record unloaded chunks and
     * ignores the bone meal and natural options. Heights are the configured maximum plus
     * heightBonus. For 2x2 and single trees the radius is half the height, at least 2; with an
     * example maxHeight of 7 and no bonus, a single sapling gets height 7 and radius 3.
     */
    private PreviewPlan previewPlan(Block clicked, TreeSpecies species, TreeSettings settings) {
        World world = clicked.getWorld();
        ColossalGrid colossal = previewFindColossalGrid(clicked, species);
        if (settings.colossalSaplings() && colossal != null) {
            int height = settings.colossalMaxHeight()
                + plugin.core().structureGenerator().heightBonus(species, 5);
            Growth growth = colossalGrowth(colossal);
            // The radius is the larger of the canopy radius and the world-form reach, so the box
            // also covers a world form when one would be chosen at this spot.
            int radius = Math.max(settings.colossalCanopyRadius(), worldFormReach(growth, settings, 5,
                world.getSeed()));
            return new PreviewPlan(growth, "colossal", height, radius,
                previewClearance(growth, height));
        }
        GiantGrid giant = previewFindGrid(clicked, species);
        if (settings.giantSaplings() && giant != null) {
            int height = settings.giantMaxHeight()
                + plugin.core().structureGenerator().heightBonus(species, 3);
            Growth growth = giantGrowth(giant);
            int radius = Math.max(settings.giantCanopyRadius(), worldFormReach(growth, settings, 3,
                world.getSeed()));
            return new PreviewPlan(growth, "giant", height, radius,
                previewClearance(growth, height));
        }
        if (!settings.customPlayerGrownTrees()) return null;
        SaplingPlan square = previewFindSquare(clicked, species, 2);
        if (square != null) {
            int height = species.maxHeight + 10
                + plugin.core().structureGenerator().heightBonus(species, 2);
            Growth growth = customGrowth(square);
            return new PreviewPlan(growth, "square", height, Math.max(2, height / 2),
                previewClearance(growth, height));
        }
        ConnectedPlan connected = settings.connectedShrubsAndHedges()
            ? previewFindConnectedPlan(clicked, species, settings.mixedHedges()) : null;
        if (connected != null) {
            // Height 5 and radius 0 match the fixed five-block check that canFit(ConnectedPlan)
            // makes.
            boolean hedge = connected.members().size() >= HEDGE_MIN_LENGTH;
            Growth growth = connectedGrowth(connected);
            return new PreviewPlan(growth, hedge ? "hedge" : "shrub", 5, 0,
                previewClearance(growth, 5));
        }
        SaplingPlan single = singlePlan(clicked, species);
        int height = species.maxHeight + plugin.core().structureGenerator().heightBonus(species, 1);
        Growth growth = customGrowth(single);
        return new PreviewPlan(growth, "single", height, Math.max(2, height / 2),
            previewClearance(growth, height));
    }

    /**
     * Tries all 25 origins whose 5x5 square contains the clicked block, moving the origin toward
     * negative x and z, and returns the first square that matches.
     */
    private ColossalGrid previewFindColossalGrid(Block member, TreeSpecies species) {
        for (int offsetX = 0; offsetX < 5; offsetX++) for (int offsetZ = 0; offsetZ < 5; offsetZ++) {
            int x = member.getX() - offsetX; int z = member.getZ() - offsetZ; int y = member.getY();
            if (previewSquareMatches(member.getWorld(), x, y, z, species, 5)) return new ColossalGrid(member.getWorld(), x, y, z, species);
        }
        return null;
    }

    /**
     * The same search over the 9 origins of a 3x3 square.
     */
    private GiantGrid previewFindGrid(Block member, TreeSpecies species) {
        for (int offsetX = 0; offsetX < 3; offsetX++) for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
            int x = member.getX() - offsetX; int z = member.getZ() - offsetZ; int y = member.getY();
            if (previewSquareMatches(member.getWorld(), x, y, z, species, 3)) return new GiantGrid(member.getWorld(), x, y, z, species);
        }
        return null;
    }

    /**
     * The same search for any square width; the preview uses it with width 2.
     */
    private SaplingPlan previewFindSquare(Block member, TreeSpecies species, int width) {
        for (int offsetX = 0; offsetX < width; offsetX++) for (int offsetZ = 0; offsetZ < width; offsetZ++) {
            int x = member.getX() - offsetX; int z = member.getZ() - offsetZ; int y = member.getY();
            if (previewSquareMatches(member.getWorld(), x, y, z, species, width)) return new SaplingPlan(member.getWorld(), x, y, z, species, width);
        }
        return null;
    }

    /**
     * Stops at the first unloaded chunk and flags the preview as unverified. A formation that
     * reaches into an unloaded chunk is therefore not reported, and the player is told why.
     */
    private boolean previewSquareMatches(World world, int x, int y, int z, TreeSpecies species, int width) {
        for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < width; dz++) {
            if (!world.isChunkLoaded(x + dx >> 4, z + dz >> 4)) {
                previewPatternUnverified = true;
                return false;
            }
            if (world.getBlockAt(x + dx, y, z + dz).getType() != species.sapling) return false;
        }
        return true;
    }

    /** Like findConnectedPlan, but notes unloaded chunks and falls back to one species for short mixed groups. */
    private ConnectedPlan previewFindConnectedPlan(Block member, TreeSpecies species, boolean allowMixed) {
        // Breadth-first flood fill from the clicked sapling over all eight horizontal neighbours,
        // at the clicked sapling's height.
        World world = member.getWorld();
        StructurePos first = new StructurePos(member.getX(), member.getY(), member.getZ());
        Set<StructurePos> members = new HashSet<>(); Map<StructurePos, TreeSpecies> memberSpecies = new HashMap<>();
        ArrayDeque<StructurePos> queue = new ArrayDeque<>(); members.add(first); memberSpecies.put(first, species); queue.add(first);
        while (!queue.isEmpty()) {
            StructurePos current = queue.removeFirst();
            for (int[] direction : HEDGE_NEIGHBORS) {
                StructurePos neighbor = current.add(direction[0], 0, direction[1]);
                if (members.contains(neighbor)) continue;
                // An unloaded neighbour is skipped, not treated as a sapling, and marks the
                // preview as unverified.
                if (!world.isChunkLoaded(neighbor.x() >> 4, neighbor.z() >> 4)) {
                    previewPatternUnverified = true;
                    continue;
                }
                TreeSpecies neighborSpecies = TreeSpecies.fromSapling(
                    world.getBlockAt(neighbor.x(), neighbor.y(), neighbor.z()).getType());
                // Without allowMixed, only saplings of the clicked species join. With it, any
                // sapling type joins and its own species is recorded.
                if (neighborSpecies == null || !allowMixed && neighborSpecies != species) continue;
                if (members.size() >= MAX_CONNECTED_SAPLINGS) return null;
                members.add(neighbor); memberSpecies.put(neighbor, neighborSpecies); queue.addLast(neighbor);
            }
        }
        if (members.size() < 2) return null;
        // Sorted by x and then z. The first entry becomes the anchor, and its species becomes the
        // plan species, which may differ from the clicked one.
        List<StructurePos> ordered = members.stream().sorted(
            java.util.Comparator.comparingInt(StructurePos::x).thenComparingInt(StructurePos::z)).toList();
        Map<StructurePos, TreeSpecies> snapshot = Map.copyOf(memberSpecies);
        // limit(2) stops the count after two distinct species; a count above 1 means the group is
        // mixed.
        boolean mixed = snapshot.values().stream().distinct().limit(2).count() > 1;
        // A mixed group of two or three saplings is rescanned with the clicked species only. This
        // preview then shows the same-species shrub around the clicked block.
        if (mixed && ordered.size() < HEDGE_MIN_LENGTH) return previewFindConnectedPlan(member, species, false);
        return new ConnectedPlan(world, member.getY(), snapshot.get(ordered.getFirst()), ordered,
            snapshot, mixed, allowMixed);
    }

    /**
     * Checks each sapling column from one above the footprint up to y + height. The first BLOCKED
     * or UNLOADED result is returned, so the reported state depends on footprint order. A top at
     * or above the world's maximum height counts as BLOCKED before any block is read.
     */
    private SpaceState previewClearance(Growth growth, int height) {
        World world = growth.world();
        int top = growth.y() + height;
        if (top >= world.getMaxHeight()) return SpaceState.BLOCKED;
        // The buffer is given the footprint as its own positions, and isWritable decides whether
        // each block above it may be replaced.
        BufferedTreeAccess access = new BufferedTreeAccess(
            BufferedTreeAccess.BlockSource.of(world), Set.copyOf(growth.saplings()));
        for (StructurePos sapling : growth.saplings()) {
            for (int y = growth.y() + 1; y <= top; y++) {
                if (!world.isChunkLoaded(sapling.x() >> 4, sapling.z() >> 4)) return SpaceState.UNLOADED;
                if (!access.isWritable(sapling.x(), y, sapling.z())) return SpaceState.BLOCKED;
            }
        }
        return SpaceState.CLEAR;
    }

    /** Whether any protected region overlaps the footprint widened by the crown radius. */
    private boolean intersectsProtectedPreview(PreviewPlan plan) {
        Growth growth = plan.growth();
        // The footprint's bounding box is widened by the crown radius on each side; the key
        // coordinates are the fallback for an empty footprint. For example, saplings at x 10 to 12
        // with radius 4 give x 6 to 16.
        int minX = growth.saplings().stream().mapToInt(StructurePos::x).min().orElse(growth.key().x()) - plan.radius();
        int maxX = growth.saplings().stream().mapToInt(StructurePos::x).max().orElse(growth.key().x()) + plan.radius();
        int minZ = growth.saplings().stream().mapToInt(StructurePos::z).min().orElse(growth.key().z()) - plan.radius();
        int maxZ = growth.saplings().stream().mapToInt(StructurePos::z).max().orElse(growth.key().z()) + plan.radius();
        int bottom = growth.y();
        // The vertical range runs from the sapling level to the clearance height, clipped below
        // the world's maximum height.
        int top = Math.min(growth.world().getMaxHeight() - 1, growth.y() + plan.clearanceHeight());
        // Only regions near the widened box are fetched; each one is then tested column by column
        // in the overlap below.
        List<RegionShape> shapes = ProtectedRegions.within(plugin.core().area().regions(),
            growth.world().getUID(), minX, minZ, maxX, maxZ);
        for (RegionShape shape : shapes) {
            // Each overlapping column is tested at a single height: the sapling level, or the
            // region's floor when that is higher. Regions entirely above or below the range are
            // skipped.
            int y = Math.max(bottom, shape.minY());
            if (y > top || shape.maxY() < bottom) continue;
            int x0 = Math.max(minX, shape.minX()), x1 = Math.min(maxX, shape.maxX());
            int z0 = Math.max(minZ, shape.minZ()), z1 = Math.min(maxZ, shape.maxZ());
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                if (ProtectedRegions.contains(shapes, growth.world().getUID(), x, y, z)) return true;
            }
        }
        return false;
    }

    private void showPreviewParticles(Player player, PreviewPlan plan) {
        Growth growth = plan.growth();
        for (StructurePos sapling : growth.saplings()) {
            player.spawnParticle(Particle.HAPPY_VILLAGER, sapling.x() + 0.5,
                sapling.y() + 0.15, sapling.z() + 0.5, 1, 0D, 0D, 0D, 0D);
        }
        // The same widened box as intersectsProtectedPreview, drawn as four vertical END_ROD lines
        // at its corners.
        int minX = growth.saplings().stream().mapToInt(StructurePos::x).min().orElse(growth.key().x()) - plan.radius();
        int maxX = growth.saplings().stream().mapToInt(StructurePos::x).max().orElse(growth.key().x()) + plan.radius();
        int minZ = growth.saplings().stream().mapToInt(StructurePos::z).min().orElse(growth.key().z()) - plan.radius();
        int maxZ = growth.saplings().stream().mapToInt(StructurePos::z).max().orElse(growth.key().z()) + plan.radius();
        // Up to 18 particles per corner, spread evenly from y+1 to y+height. With clearance 36,
        // sample k sits at y+1+35k/17, so sample 0 is at y+1 and sample 17 at y+36. A clearance of
        // 1 gives a single particle at y+1.
        int samples = Math.min(18, Math.max(1, plan.clearanceHeight()));
        int height = Math.max(1, plan.clearanceHeight());
        int[][] corners = {{minX, minZ}, {minX, maxZ}, {maxX, minZ}, {maxX, maxZ}};
        for (int[] corner : corners) for (int sample = 0; sample < samples; sample++) {
            int y = growth.y() + 1 + (samples == 1 ? 0 : (height - 1) * sample / (samples - 1));
            // Particles at or above the world's maximum height are skipped.
            if (y < growth.world().getMaxHeight()) {
                player.spawnParticle(Particle.END_ROD, corner[0] + 0.5, y + 0.5, corner[1] + 0.5, 1, 0D, 0D, 0D, 0D);
            }
        }
    }

    /**
     * Handles a sapling's BlockGrowEvent with the same formation order as the catalyst path.
     * Growths started here carry no player, use the DEFAULT method and have nothing to refund.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNaturalGrowth(BlockGrowEvent event) {
        // && binds tighter than ||, so this matches a sapling claimed by either a world tree or a
        // master. It is cancelled only where tree growth is allowed, but in every case nothing
        // more happens here.
        if (plugin.worldTrees() != null && plugin.worldTrees().interceptNatural(event.getBlock())
            || plugin.masters() != null && plugin.masters().reserved(event.getBlock())) {
            // Saplings claimed by world trees or masters never grow naturally here.
            if (CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH, event.getBlock().getLocation())) event.setCancelled(true);
            return;
        }
        TreeSettings settings = currentSettings(); Block block = event.getBlock();
        TreeSpecies species = TreeSpecies.fromSapling(block.getType());
        if (settings == null || species == null || !settings.enables(block.getWorld().getName(), block.getWorld().getEnvironment())) return;
        if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH, block.getLocation())) return;
        ColossalGrid colossal = findColossalGrid(block, species);
        // Natural colossal growth needs its own option. When the formation lacks room, the giant
        // check below still runs.
        if (settings.colossalSaplings() && settings.naturalColossalGrowth() && colossal != null) {
            if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.GIANT_TREES, block.getLocation())) return;
            // Cancelling the event keeps vanilla from growing a tree next to the scheduled custom
            // one.
            if (canFit(colossal, settings)) { event.setCancelled(true); schedule(colossalGrowth(colossal), GrowthMethod.DEFAULT, null, false, Refund.NONE); return; }
        }
        GiantGrid grid = findGrid(block, species);
        if (settings.giantSaplings() && settings.naturalGiantGrowth() && grid != null) {
            if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.GIANT_TREES, block.getLocation())) return;
            if (canFit(grid, settings)) { event.setCancelled(true); schedule(giantGrowth(grid), GrowthMethod.DEFAULT, null, false, Refund.NONE); return; }
        }
        if (!settings.customPlayerGrownTrees()) return;
        SaplingPlan square = findTwoByTwo(block, species);
        // Each smaller shape is tried only when the larger one is missing or has no room.
        if (square != null && canFit(square)) { event.setCancelled(true); schedule(customGrowth(square), GrowthMethod.DEFAULT, null, false, Refund.NONE); return; }
        ConnectedPlan connected = settings.connectedShrubsAndHedges()
            ? findConnectedPlan(block, species, settings.mixedHedges()) : null;
        if (connected != null && canFit(connected)) { event.setCancelled(true); schedule(connectedGrowth(connected), GrowthMethod.DEFAULT, null, false, Refund.NONE); return; }
        SaplingPlan plan = singlePlan(block, species);
        // When even a single tree has no room, the event stays uncancelled and vanilla growth goes
        // ahead.
        if (!canFit(plan)) return;
        event.setCancelled(true);
        schedule(customGrowth(plan), GrowthMethod.DEFAULT, null, false, Refund.NONE);
    }

    /** Replaces a vanilla tree with a custom growth, or decorates it when it is left to grow. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanillaTreeAttempt(StructureGrowEvent event) {
        // Masters that own the event being fired are left alone.
        if (plugin.masters() != null && plugin.masters().ownsEvent()) return;
        // Events fired by this listener or by world trees are left alone.
        if (firingOwnGrowEvent || plugin.worldTrees() != null && plugin.worldTrees().ownsEvent()) return;
        // With trees off or growth denied by flag, neither takeover nor decoration runs.
        if (!CustomTreesPlugin.enabled(plugin, Feature.TREES)
                || !CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.TREE_GROWTH, event.getLocation())) return;
        // The takeover runs first. Decoration only applies when the vanilla tree is still going to
        // grow.
        takeOverVanillaTree(event);
        if (!event.isCancelled()) decorateVanillaTree(event, currentSettings());
    }

    private void takeOverVanillaTree(StructureGrowEvent event) {
        // A sapling reserved by a master may not grow naturally, but bone meal on it goes on to
        // the checks below.
        if (plugin.masters() != null && !event.isFromBonemeal()
                && plugin.masters().reserved(event.getLocation().getBlock())) {
            event.setCancelled(true);
            return;
        }
        if (plugin.worldTrees() != null) {
            if (plugin.worldTrees().ownsEvent()) return;
            if (plugin.worldTrees().interceptNatural(event.getLocation().getBlock())) {
                event.setCancelled(true); return;
            }
        }
        if (firingOwnGrowEvent) return;
        TreeSettings settings = currentSettings(); Block block = event.getLocation().getBlock();
        TreeSpecies species = TreeSpecies.fromSapling(block.getType());
        // The player is null for natural growth. The grow permission is only checked when a player
        // caused the event.
        Player player = event.getPlayer();
        if (settings == null || species == null
                || player != null && !player.hasPermission("customtrees.grow")
                || !settings.enables(block.getWorld().getName(), block.getWorld().getEnvironment())) return;
        // Bone meal and natural growth read different options for giant and colossal trees.
        boolean bonemeal = event.isFromBonemeal();
        ColossalGrid colossal = findColossalGrid(block, species);
        boolean colossalGrowthEnabled = settings.colossalSaplings()
            && (bonemeal ? settings.bonemealColossalGrowth() : settings.naturalColossalGrowth());
        if (colossalGrowthEnabled && colossal != null) {
            if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.GIANT_TREES, block.getLocation())) return;
            // The player and the bone meal flag are passed on, so the StructureGrowEvent that
            // grow() fires reports the same cause.
            if (canFit(colossal, settings)) { event.setCancelled(true); schedule(colossalGrowth(colossal), GrowthMethod.DEFAULT, player, bonemeal, Refund.NONE); return; }
        }
        GiantGrid grid = findGrid(block, species);
        boolean giantGrowthEnabled = settings.giantSaplings()
            && (bonemeal ? settings.bonemealGiantGrowth() : settings.naturalGiantGrowth());
        if (giantGrowthEnabled && grid != null) {
            if (!CustomTreesPlugin.flags(plugin).allowed(TreeFlags.Key.GIANT_TREES, block.getLocation())) return;
            if (canFit(grid, settings)) { event.setCancelled(true); schedule(giantGrowth(grid), GrowthMethod.DEFAULT, player, bonemeal, Refund.NONE); return; }
        }
        if (!settings.customPlayerGrownTrees()) return;
        SaplingPlan square = findTwoByTwo(block, species);
        if (square != null && canFit(square)) { event.setCancelled(true); schedule(customGrowth(square), GrowthMethod.DEFAULT, player, bonemeal, Refund.NONE); return; }
        ConnectedPlan connected = settings.connectedShrubsAndHedges()
            ? findConnectedPlan(block, species, settings.mixedHedges()) : null;
        if (connected != null && canFit(connected)) { event.setCancelled(true); schedule(connectedGrowth(connected), GrowthMethod.DEFAULT, player, bonemeal, Refund.NONE); return; }
        SaplingPlan plan = singlePlan(block, species);
        // When no custom shape fits, the event is left for the vanilla tree, which
        // decorateVanillaTree may then decorate.
        if (plan == null || !canFit(plan)) return;
        event.setCancelled(true);
        schedule(customGrowth(plan), GrowthMethod.DEFAULT, player, bonemeal, Refund.NONE);
    }

    /**
     * The footprint is the 3x3 from the grid origin, and the centre at +1.5 is the middle of its
     * middle block. The growth is protected and profiled. stillValid rescans from the origin block
     * and rechecks room with the settings current at build time, so a formation broken before the
     * next tick does not grow. The growth uses 40 particles at pitch 0.65.
     */
    private Growth giantGrowth(GiantGrid grid) {
        return new Growth(grid.world(), grid.species(), new TreeKey(grid.world().getUID(), grid.x(), grid.y(), grid.z()),
            square(grid.x(), grid.y(), grid.z(), 3), treeType(grid.species(), 3), grid.x() + 1.5,
            grid.y(), grid.z() + 1.5, 0L, 1L, true, true,
            CoalGrowthCosts.GrowthClass.GIANT,
            settings -> settings.giantSaplings() && findGrid(grid.world().getBlockAt(
                grid.x(), grid.y(), grid.z()), grid.species()) != null && canFit(grid, settings),
            (access, builder, settings) -> builder.buildGiant(new StructurePos(grid.x(), grid.y(), grid.z()),
                settings.giantMinHeight(), settings.giantMaxHeight(), settings.giantCanopyRadius()),
            giantTreesGrown::increment, 40, 0.65F);
    }

    /**
     * The same layout for 5x5, centred at +2.5. A timeFactor of 5 multiplies the game time in
     * grow()'s seed, where most other growths use 1.
     */
    private Growth colossalGrowth(ColossalGrid grid) {
        return new Growth(grid.world(), grid.species(), new TreeKey(grid.world().getUID(), grid.x(), grid.y(), grid.z()),
            square(grid.x(), grid.y(), grid.z(), 5), treeType(grid.species(), 5), grid.x() + 2.5,
            grid.y(), grid.z() + 2.5, 0L, 5L, true, true,
            CoalGrowthCosts.GrowthClass.COLOSSAL,
            settings -> settings.colossalSaplings() && findColossalGrid(grid.world().getBlockAt(
                grid.x(), grid.y(), grid.z()), grid.species()) != null && canFit(grid, settings),
            (access, builder, settings) -> builder.buildColossal(new StructurePos(grid.x(), grid.y(), grid.z()),
                settings.colossalMinHeight(), settings.colossalMaxHeight(), settings.colossalCanopyRadius()),
            colossalTreesGrown::increment, 70, 0.52F);
    }

    /**
     * The centre offset is width/2, so a single sapling is centred on its block and a 2x2 at the
     * shared corner of its four saplings. The growth is not protected by default but is profiled.
     * A width of 2 selects the MEDIUM class, 28 particles and buildMedium; other widths use
     * NORMAL, 18 particles and buildNormal.
     */
    private Growth customGrowth(SaplingPlan plan) {
        double centerOffset = plan.width() / 2D;
        return new Growth(plan.world(), plan.species(),
            new TreeKey(plan.world().getUID(), plan.x(), plan.y(), plan.z()),
            square(plan.x(), plan.y(), plan.z(), plan.width()), treeType(plan.species(), plan.width()),
            plan.x() + centerOffset, plan.y(), plan.z() + centerOffset, 0L, 1L, false, true,
            plan.width() == 2 ? CoalGrowthCosts.GrowthClass.MEDIUM : CoalGrowthCosts.GrowthClass.NORMAL,
            settings -> settings.customPlayerGrownTrees() && matches(plan) && canFit(plan),
            (access, builder, settings) -> {
                StructurePos base = new StructurePos(plan.x(), plan.y(), plan.z());
                if (plan.width() == 2) builder.buildMedium(base); else builder.buildNormal(base);
            }, regularTreesGrown::increment, plan.width() == 2 ? 28 : 18, 0.85F);
    }

    private Growth connectedGrowth(ConnectedPlan plan) {
        // The anchor is the lowest member by x and then z, and it keys the growth.
        StructurePos anchor = plan.members().getFirst();
        boolean hedge = plan.members().size() >= HEDGE_MIN_LENGTH;
        // Adding 0.5 and then passing centerX − 0.5 leaves the plain average of the member
        // coordinates. Members at x 3, 4 and 5 give a centre of 4.0.
        double centerX = plan.members().stream().mapToInt(StructurePos::x).average().orElse(anchor.x()) + 0.5;
        double centerZ = plan.members().stream().mapToInt(StructurePos::z).average().orElse(anchor.z()) + 0.5;
        return new Growth(plan.world(), plan.species(), new TreeKey(plan.world().getUID(), anchor.x(), anchor.y(), anchor.z()),
            plan.members(), treeType(plan.species(), 1), centerX - 0.5, plan.y(), centerZ - 0.5,
            plan.members().size() * 42317861L, 1L, false, false,
            hedge ? CoalGrowthCosts.GrowthClass.HEDGE : CoalGrowthCosts.GrowthClass.NORMAL,
            settings -> settings.customPlayerGrownTrees() && settings.connectedShrubsAndHedges()
                && (!plan.mixed() || settings.mixedHedges()) && matches(plan) && canFit(plan),
            (access, builder, settings) -> {
                // Segment seeds come from positions alone, so a mixed hedge's parts do not depend
                // on the time-based random passed in.
                if (hedge && plan.mixed()) {
                    // Each contiguous same-species segment is built as its own plant
                    // with its own species' wood and leaves.
                    for (HedgeSegment segment : mixedHedgeSegments(plan)) {
                        plugin.core().structureGenerator().tree(access, new Random(segment.seed()),
                            segment.species()).buildConnectedPlant(segment.members(), true);
                    }
                    return;
                }
                // Same-species groups and mixed shrubs are built once with the builder for the
                // anchor species.
                builder.buildConnectedPlant(plan.members(), hedge);
            },
            hedge ? hedgesGrown::increment : shrubsGrown::increment,
            Math.min(60, 12 + plan.members().size() * 5), hedge ? 1.1F : 1.3F);
    }

    /**
     * Splits a mixed hedge into its contiguous same-species chains, each with a seed
     * derived from its first position and its species.
     */
    static List<HedgeSegment> mixedHedgeSegments(ConnectedPlan plan) {
        // Each pass takes the lowest remaining member by x and z, flood-fills over neighbours of
        // the same species, and removes them, until every member belongs to a segment.
        Set<StructurePos> unassigned = new HashSet<>(plan.members());
        List<HedgeSegment> segments = new ArrayList<>();
        while (!unassigned.isEmpty()) {
            StructurePos start = unassigned.stream().min(java.util.Comparator
                .comparingInt(StructurePos::x).thenComparingInt(StructurePos::z)).orElseThrow();
            TreeSpecies species = plan.memberSpecies().get(start);
            ArrayDeque<StructurePos> pending = new ArrayDeque<>();
            List<StructurePos> members = new ArrayList<>();
            unassigned.remove(start); pending.add(start);
            while (!pending.isEmpty()) {
                StructurePos current = pending.removeFirst(); members.add(current);
                for (int[] direction : HEDGE_NEIGHBORS) {
                    StructurePos neighbor = current.add(direction[0], 0, direction[1]);
                    // A neighbour joins only if it is still unassigned and has the start's
                    // species. Touching saplings of another species start their own segment in a
                    // later pass.
                    if (unassigned.contains(neighbor) && plan.memberSpecies().get(neighbor) == species) {
                        unassigned.remove(neighbor); pending.addLast(neighbor);
                    }
                }
            }
            members.sort(java.util.Comparator.comparingInt(StructurePos::x)
                .thenComparingInt(StructurePos::z));
            StructurePos first = members.getFirst();
            // x fills the high 32 bits and z the low 32; the mask keeps a negative z from
            // sign-extending over x. The species ordinal is mixed in last. For a first member at
            // (3, −2) and ordinal 1, the seed is 0x3_FFFFFFFF.
            long seed = ((long) first.x() << 32) ^ (first.z() & 0xffffffffL) ^ species.ordinal();
            segments.add(new HedgeSegment(species, List.copyOf(members), seed));
        }
        // Segments come out ordered by their lowest member, and the same hedge always splits the
        // same way.
        return List.copyOf(segments);
    }

    /** One contiguous same-species chain inside a mixed hedge. */
    record HedgeSegment(TreeSpecies species, List<StructurePos> members, long seed) {}

    /**
     * Lists positions with x as the outer loop, so the first entry is the origin; grow() uses it
     * as the location of the fired event.
     */
    private static List<StructurePos> square(int x, int y, int z, int width) {
        List<StructurePos> positions = new ArrayList<>(width * width);
        for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < width; dz++) {
            positions.add(new StructurePos(x + dx, y, z + dz));
        }
        return positions;
    }

    /** The Bukkit tree type reported in the fired StructureGrowEvent. */
    static TreeType treeType(TreeSpecies species, int width) {
        // Any width above 1 picks the larger vanilla variant where one exists; acacia, dark oak
        // and cherry have a single type.
        boolean large = width > 1;
        // The switch compares species names, so each case only needs a species constant with that
        // name.
        return switch (species.name()) {
            case "BIRCH" -> large ? TreeType.TALL_BIRCH : TreeType.BIRCH;
            case "SPRUCE" -> large ? TreeType.MEGA_REDWOOD : TreeType.REDWOOD;
            case "JUNGLE" -> large ? TreeType.JUNGLE : TreeType.SMALL_JUNGLE;
            case "ACACIA" -> TreeType.ACACIA;
            case "DARK_OAK" -> TreeType.DARK_OAK;
            case "MANGROVE" -> large ? TreeType.TALL_MANGROVE : TreeType.MANGROVE;
            case "CHERRY" -> TreeType.CHERRY;
            // Falls back to the dark-oak shape where PALE_OAK is missing.
            case "PALE_OAK" -> PaperCompat.treeType("PALE_OAK", TreeType.DARK_OAK);
            // Falls back to the oak shapes where POPLAR is missing.
            case "POPLAR" -> PaperCompat.treeType("POPLAR", large ? TreeType.BIG_TREE : TreeType.TREE);
            default -> large ? TreeType.BIG_TREE : TreeType.TREE;
        };
    }

    /**
     * The last glowstone XP price shown to each player. A second click that meets the same price
     * accepts it.
     */
    private final Map<UUID, Integer> glowQuotes = new HashMap<>();

    private void startPlayerGrowth(PlayerInteractEvent event, Player player, GrowthMethod method, TreeSettings settings,
                                   Growth growth) {
        // A formation already queued cancels the click before anything is quoted or taken.
        if (pending.contains(growth.key())) { cancelCatalyst(event); return; }
        // A coal cost above one must be confirmed by a second click on the same formation.
        int cost = method == GrowthMethod.COAL
            ? settings.coalGrowthCosts().cost(growth.growthClass()) : 1;
        // Outside creative mode, any coal cost above 1 is quoted first. The stored quote is
        // removed on every attempt; if it is missing, expired, or differs in key, species, class
        // or amount, a new one lasting ten seconds replaces it. With a cost of 4, the first click
        // shows the price and a matching second click within ten seconds takes the 4 coal.
        if (method == GrowthMethod.COAL && player.getGameMode() != GameMode.CREATIVE && cost > 1) {
            CoalQuote quote = coalQuotes.remove(player.getUniqueId());
            long now = System.nanoTime();
            if (quote == null || now - quote.expiresNanos() >= 0 || !quote.key().equals(growth.key())
                || quote.species() != growth.species()
                || quote.growthClass() != growth.growthClass() || quote.amount() != cost) {
                cancelCatalyst(event);
                coalQuotes.put(player.getUniqueId(), new CoalQuote(growth.key(), growth.species(),
                    growth.growthClass(), cost, now + 10_000_000_000L));
                plugin.message(player, "growth.coal-cost-preview", "coal", cost, "formation",
                    plugin.localized(player, "growth.coal-class."
                        + growth.growthClass().name().toLowerCase(java.util.Locale.ROOT)));
                return;
            }
        } else coalQuotes.remove(player.getUniqueId());
        // The accepted glowstone price is stored in the player's persistent data. While it differs
        // from the configured price, the first click records the price in glowQuotes and shows it.
        // A second click at the same price stores it and carries on in that same click, and later
        // clicks skip the quote until the price changes.
        if (method == GrowthMethod.GLOWSTONE && player.getGameMode() != GameMode.CREATIVE) {
            NamespacedKey acceptedPrice = new NamespacedKey("customtrees", "accepted_glow_price");
            PersistentDataContainer data = player.getPersistentDataContainer();
            int price = settings.glowstoneXpCost();
            if (data != null && data.getOrDefault(acceptedPrice, PersistentDataType.INTEGER, -1) != price) {
                cancelCatalyst(event);
                // Map.put returns the earlier quote. Only when it already equals the price is this
                // the confirming click.
                if (!Integer.valueOf(price).equals(glowQuotes.put(player.getUniqueId(), price))) {
                    plugin.message(player, "growth.glow-quote", "xp", price);
                    return;
                }
                glowQuotes.remove(player.getUniqueId());
                data.set(acceptedPrice, PersistentDataType.INTEGER, price);
            }
        }
        CatalystUseLimiter.Reservation reservation = null;
        // Only glowstone and coal are limited; the other catalysts get no reservation.
        CatalystUseLimiter.Catalyst catalyst = switch (method) {
            case GLOWSTONE -> CatalystUseLimiter.Catalyst.GLOWSTONE;
            case COAL -> CatalystUseLimiter.Catalyst.COAL;
            default -> null;
        };
        if (catalyst != null) {
            Optional<CatalystUseLimiter.Reservation> reserved = catalystUseLimiter.reserve(player, catalyst, settings);
            // With no reservation, the denial says whether the daily limit was reached or how many
            // seconds remain.
            if (reserved.isEmpty()) {
                cancelCatalyst(event);
                CatalystUseLimiter.Denial denial = catalystUseLimiter.denial(player, catalyst, settings);
                plugin.actionBar(player, denial.daily() ? "growth.limit-day" : "growth.limit-wait",
                    "seconds", denial.seconds(),
                    "catalyst", plugin.localized(player,
                        "web.ui.trigger." + catalyst.name().toLowerCase(java.util.Locale.ROOT)));
                return;
            }
            reservation = reserved.get();
        }
        // prepareGrowth returns null when the item or the XP is missing; the reservation is then
        // released because nothing was taken.
        Refund refund = prepareGrowth(event, player, method, settings, cost);
        // The bone meal flag passed on is true only for the BONEMEAL method, not for other
        // catalysts.
        if (refund != null) schedule(growth, method, player, method == GrowthMethod.BONEMEAL, refund, reservation);
        else if (reservation != null) catalystUseLimiter.release(reservation);
    }

    private void schedule(Growth growth, GrowthMethod method, Player player, boolean bonemeal, Refund refund) {
        schedule(growth, method, player, bonemeal, refund, null);
    }

    private void schedule(Growth growth, GrowthMethod method, Player player, boolean bonemeal, Refund refund,
                          CatalystUseLimiter.Reservation reservation) {
        // A key that is already pending gives back what this attempt took and frees its
        // reservation right away.
        if (!pending.add(growth.key())) { refund(refund); if (reservation != null) catalystUseLimiter.release(reservation); return; }
        PendingPlayerGrowth attempt = new PendingPlayerGrowth(player, reservation, refund);
        pendingPlayerGrowths.put(growth.key(), attempt);
        // Runs on the main thread on the next tick, so the world may change between the click and
        // the build.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            pending.remove(growth.key());
            pendingPlayerGrowths.remove(growth.key());
            // Settings are read again, since they may have changed before this tick.
            ActiveTreeSettings active = currentActive(); TreeSettings current = active == null ? null : active.settings();
            boolean grown = false;
            try {
                // Every condition is checked again at build time. The attempt must not be aborted,
                // the world must still be enabled, the limiter must allow the use, the coal price
                // must be unchanged when coal was taken, every footprint chunk must be loaded, and
                // the formation must still be valid. Only then is the tree built.
                grown = !attempt.aborted && current != null && current.enables(growth.world().getName(), growth.world().getEnvironment())
                    && (reservation == null || catalystUseLimiter.canContinue(player, reservation, current))
                    && (method != GrowthMethod.COAL || refund.item() == null
                    || current.coalGrowthCosts().cost(growth.growthClass()) == refund.amount())
                    && growth.saplings().stream().allMatch(p -> growth.world().isChunkLoaded(p.x() >> 4, p.z() >> 4))
                    && growth.stillValid().test(current)
                    && grow(growth, method, player, bonemeal, active, attempt);
                // Only a successful growth commits the reservation.
                if (grown && reservation != null) catalystUseLimiter.commit(player, reservation, current);
            } finally {
                // Runs also when grow() throws. A failed attempt frees its reservation and is
                // refunded unless a quit or reset already refunded it; denied switches to the
                // denial message.
                if (!grown) {
                    if (reservation != null) catalystUseLimiter.release(reservation);
                    if (!attempt.refunded) refund(refund, attempt.denied);
                }
            }
        });
    }

    /**
     * Builds without an attempt, so a vetoed event only notifies the player and marks nothing as
     * denied.
     */
    private boolean grow(Growth growth, GrowthMethod method, Player player, boolean bonemeal, ActiveTreeSettings active) {
        return grow(growth, method, player, bonemeal, active, null);
    }

    private boolean grow(Growth growth, GrowthMethod method, Player player, boolean bonemeal, ActiveTreeSettings active,
                         PendingPlayerGrowth attempt) {
        TreeSettings current = active.settings();
        World world = growth.world();
        GrowthPlanting.Planted selected = null;
        // Footprint saplings tagged by a planting must all carry this growth's species and class,
        // and agree on owner and spec. Untagged saplings may be mixed in. On a mismatch the
        // message gives the tagged class's side and filler count, for example 3 and 8. An unloaded
        // footprint chunk stops the growth.
        if (plugin.plantings() != null) for (StructurePos pos : growth.saplings()) {
            if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) return false;
            GrowthPlanting.Planted tag = plugin.plantings().at(world.getBlockAt(pos.x(), pos.y(), pos.z()));
            if (tag == null) continue;
            if (tag.spec().species() != growth.species() || !tag.spec().growthClass().name().equals(growth.growthClass().name())
                || selected != null && (!selected.owner().equals(tag.owner()) || !selected.spec().equals(tag.spec()))) {
                int side = tag.spec().growthClass().side;
                if (player != null) plugin.message(player, "growth.footprint", "side", side, "fillers", side * side - 1);
                return false;
            }
            // A tagged planting cannot grow while the garden registry is full.
            if (plugin.gardens() != null && plugin.gardens().full()) { plugin.message(player, "garden.registry-full"); return false; }
            selected = tag;
        }
        // The buffer reads from the world but holds all writes until they are applied. The
        // saplings are set to air first so the generator sees its own trunk spot as free.
        BufferedTreeAccess plan = new BufferedTreeAccess(
            BufferedTreeAccess.BlockSource.of(world), Set.copyOf(growth.saplings()));
        for (StructurePos sapling : growth.saplings()) plan.setType(sapling.x(), sapling.y(), sapling.z(), Material.AIR);
        // The world-time component makes repeated growths at the same spot differ.
        StructurePos anchor = new StructurePos((int) Math.floor(growth.centerX()), growth.y(), (int) Math.floor(growth.centerZ()));
        // The seed mixes the world seed, the anchor and the salt with game time times timeFactor.
        // Two growths at the same spot on different ticks therefore differ.
        long seed = world.getSeed() ^ ((long) anchor.x() * 341873128712L)
            ^ ((long) anchor.z() * 132897987541L) ^ growth.seedSalt() ^ (world.getGameTime() * growth.timeFactor());
        Random random = new Random(seed);
        // Only profiled growths in worlds with profiles look up their biome at the anchor.
        BiomeGrowthProfiles.Profile profile = growth.profiled()
            && !active.biomeProfiles().isEmpty()
            ? active.biomeProfiles().forBiome(PaperCompat.key(world.getBiome(
                anchor.x(), anchor.y(), anchor.z()))) : null;
        // A tagged planting overrides the biome profile with its own crown form.
        if (selected != null) profile = new BiomeGrowthProfiles.Profile(1D, 1D,
            BiomeGrowthProfiles.CrownForm.valueOf(selected.spec().crownForm().name()), null);
        // A chosen world form replaces the species generator and the growth's own builder.
        int worldFormWidth = worldFormWidth(growth, current, world.getSeed(), profile);
        if (worldFormWidth > 0) growWorldForm(plan, growth, worldFormWidth, current, world.getSeed());
        else {
            TreeGenerator builder = profile == null
                ? plugin.core().structureGenerator().tree(plan, random, growth.species())
                : CoreTreeProfiles.tree(plugin.core(), plan, random, growth.species(), profile);
            growth.build().build(plan, builder, current);
        }
        double crownScale = method.crownScale(current);
        if (growth.profiled() && crownScale != 1D) {
            // The footprint is square here, so its side is the square root of its size: 9 gives 3
            // and 25 gives 5. The callback logs once when crown scaling cannot be applied.
            int width = (int) Math.sqrt(growth.saplings().size());
            catalystCrown.expand(plugin.core().structureGenerator(), plan,
                growth.key().x(), growth.key().z(), width, crownScale,
                () -> plugin.getLogger().info(plugin.lang().plain(Bukkit.getConsoleSender(),
                "growth.crown-scale-unavailable")));
        }
        // Larger spruce trees also decorate the ground around them.
        if (growth.species() == TreeSpecies.SPRUCE
                && growth.growthClass() != CoalGrowthCosts.GrowthClass.NORMAL
                && growth.growthClass() != CoalGrowthCosts.GrowthClass.HEDGE
                && plan.changes().values().stream()
                .anyMatch(planned -> planned.material() == Material.SPRUCE_LOG)) {
            // The ground radius follows the size: 8 for colossal, 6 for giant, and 4 for medium.
            int radius = switch (growth.growthClass()) {
                case COLOSSAL -> 8; case GIANT -> 6; default -> 4;
            };
            SpruceGround.decorate(plan, anchor, radius, seed, current, world::getTemperature);
        }
        // World-form trees take their trunk seed from the deterministic world-form seed, so the
        // decoration matches the fixed shape. Other trees reuse the time-based seed.
        decorateTrunk(plan, growth, current, worldFormWidth > 0
            ? WorldForm.seed(world.getSeed(), growth.key().x(), growth.key().y(), growth.key().z())
                : seed);
        List<BlockState> states = new ArrayList<>();
        for (Map.Entry<StructurePos, BufferedTreeAccess.Planned> entry : plan.changes().entrySet()) {
            StructurePos position = entry.getKey();
            BufferedTreeAccess.Planned bufferedPlan = entry.getValue();
            // Planned entries that would leave a block as it was are dropped, so the event lists
            // only real changes.
            if (bufferedPlan.data() == null && bufferedPlan.material() == plan.original(position)) continue;
            BlockState state = world.getBlockAt(position.x(), position.y(), position.z()).getState();
            if (bufferedPlan.data() != null) state.setBlockData(bufferedPlan.data()); else state.setType(bufferedPlan.material());
            states.add(state);
        }
        // No change means no tree, and schedule() then refunds.
        if (states.isEmpty()) return false;
        StructurePos origin = growth.saplings().getFirst();
        StructureGrowEvent event = new StructureGrowEvent(new Location(world, origin.x(), origin.y(), origin.z()),
            growth.treeType(), bonemeal, player, states);
        // The flag tells this listener's own handlers to ignore the event. Other listeners may
        // cancel it or remove blocks from its list.
        firingOwnGrowEvent = true;
        try { Bukkit.getPluginManager().callEvent(event); } finally { firingOwnGrowEvent = false; }
        if (event.isCancelled() || event.getBlocks().isEmpty()) {
            // A vetoed attempt that took something is marked denied, and schedule() refunds it
            // with the denial message. Without an attempt or a cost, the player only sees that
            // growth is not allowed.
            if (attempt != null && (attempt.refund.item() != null || attempt.refund.experience() > 0)) {
                attempt.denied = true;
            } else if (player != null) {
                plugin.actionBar(player, "growth.not-allowed");
            }
            return false;
        }
        TrackingWorldTreeAccess applied = new TrackingWorldTreeAccess(world);
        int committedBlocks = 0;
        List<Block> committedTreeBlocks = new ArrayList<>();
        for (BlockState state : event.getBlocks()) {
            // Blocks another listener moved to another world or to an unloaded chunk are skipped.
            if (!world.equals(state.getWorld()) || !world.isChunkLoaded(state.getX() >> 4, state.getZ() >> 4)) continue;
            StructurePos position = new StructurePos(state.getX(), state.getY(), state.getZ());
            try {
                // update(true, false) forces the new type without physics updates. Only blocks
                // that report an update count as committed and are recorded for the follow-ups.
                if (state.update(true, false)) {
                    applied.markChanged(position);
                    committedTreeBlocks.add(world.getBlockAt(state.getX(), state.getY(), state.getZ()));
                    committedBlocks++;
                }
            } catch (RuntimeException | LinkageError exception) {
                DebugMessages.mid("[CustomTrees] A planned tree block could not be applied: " + exception);
            }
        }
        // If nothing was placed, the growth counts as failed and is refunded like a veto.
        if (committedBlocks == 0) {
            if (player != null) plugin.actionBar(player, "growth.not-allowed");
            return false;
        }
        // Once blocks exist, follow-up systems are additive features. Their failure must not
        // hide a valid, placed tree or refund a catalyst after irreversible world mutation.
        try { finishGrowth(world, growth.species(), applied, random, current, method, growth.protectedByDefault()); }
        catch (RuntimeException | LinkageError exception) {
            DebugMessages.mid("[CustomTrees] Tree follow-up failed after placement: " + exception);
        }
        // Every committed block is marked for the fire guard.
        if (plugin.fireGuard() != null) plugin.fireGuard().markAll(committedTreeBlocks);
        // Only protected colossal growths register a fire region. The base is made from the
        // footprint positions, packed with MasterRegistry.pos.
        if (growth.growthClass() == CoalGrowthCosts.GrowthClass.COLOSSAL
                && protectedGrowth(method, growth.protectedByDefault()) && plugin.fireRegions() != null) try {
            List<Long> base = new ArrayList<>();
            for (StructurePos s : growth.saplings()) base.add(MasterRegistry.pos(s.x(), s.y(), s.z()));
            plugin.fireRegions().grown("colossal", world, growth.species().name().toLowerCase(java.util.Locale.ROOT),
                committedTreeBlocks, base);
        } catch (RuntimeException | LinkageError exception) {
            DebugMessages.mid("[CustomTrees] Fire region failed: " + exception);
        }
        // Planting tags of saplings that are gone now are released.
        if (plugin.plantings() != null) for (StructurePos pos : growth.saplings()) {
            // A tag is dropped only where the chunk is loaded and the block is no longer this
            // species' sapling.
            if (world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)
                && world.getBlockAt(pos.x(), pos.y(), pos.z()).getType() != growth.species().sapling) {
                plugin.plantings().remove(world.getBlockAt(pos.x(), pos.y(), pos.z()));
            }
        }
        // A tagged growth adds its placed blocks to the planter's garden.
        if (selected != null && plugin.gardens() != null) plugin.gardens().register(selected.owner(), committedTreeBlocks);
        growth.counter().run();
        speciesTreesGrown.get(growth.species()).increment();
        // Without a player, a tagged planting credits its planter, online or offline.
        if (player == null && selected != null && plugin.herbarium() != null) {
            Player planter = Bukkit.getPlayer(selected.owner());
            // An offline planter is credited only when the tag is marked as a collector; an online
            // planter is credited without the glowstone flag.
            if (planter == null && selected.collector()) {
                plugin.herbarium().offlineGrowth(selected.owner(), null,
                    Herbarium.Plant.of(growth.species().sapling), Herbarium.Stage.of(growth.growthClass()));
            } else if (planter != null) {
                plugin.herbarium().grown(planter, Herbarium.Plant.of(growth.species().sapling),
                    Herbarium.Stage.of(growth.growthClass()), false);
            }
        }
        // The clicking player is credited, with a separate giant count when the plant and stage
        // qualify and a flag for glowstone growths.
        if (player != null && plugin.herbarium() != null) try {
            Herbarium.Plant plant = Herbarium.Plant.of(growth.species().sapling);
            Herbarium.Stage stage = Herbarium.Stage.of(growth.growthClass());
            if (HerbariumFeature.countsAsGiant(plant, stage)) plugin.herbarium().giantGrown(player);
            plugin.herbarium().grown(player, plant, stage, method == GrowthMethod.GLOWSTONE);
        } catch (RuntimeException | LinkageError exception) {
            DebugMessages.mid("[CustomTrees] Herbarium update failed: " + exception);
        }
        try { effects.play(world, growth.centerX(), growth.y(), growth.centerZ(),
            growth.particles(), growth.pitch()); } catch (RuntimeException | LinkageError exception) {
            DebugMessages.mid("[CustomTrees] Growth effect failed after placement: " + exception);
        }
        // true lets schedule() commit the reservation and skip the refund.
        return true;
    }

    /** The width of the world form this growth turns into, or 0 for none. */
    static int worldFormWidth(Growth growth, TreeSettings settings, long worldSeed,
                              BiomeGrowthProfiles.Profile profile) {
        // Only giant and colossal growths can turn into a world form; each class reads its own
        // per-species percentage.
        int percent = switch (growth.growthClass()) {
            case COLOSSAL -> settings.worldFormPercent(growth.species(), false);
            case GIANT -> settings.worldFormPercent(growth.species(), true);
            default -> 0;
        };
        if (percent <= 0) return 0;
        // Only a missing profile or a RANDOM crown form may turn into a world form.
        if (profile != null && profile.crownForm() != BiomeGrowthProfiles.CrownForm.RANDOM) return 0;
        TreeKey key = growth.key();
        // WorldForm.chosen depends only on the world seed, the key and the percentage, so a given
        // spot always gets the same answer. The width returned is 3 for giant and 5 for colossal.
        return WorldForm.chosen(worldSeed, key.x(), key.y(), key.z(), percent)
            ? (growth.growthClass() == CoalGrowthCosts.GrowthClass.GIANT ? 3 : 5) : 0;
    }

    /** How far a world form reaches beyond its trunk footprint, or 0 when none is chosen. */
    private int worldFormReach(Growth growth, TreeSettings settings, int width, long worldSeed) {
        // Checked without a profile. Asking with width 5 for a giant growth, or with 3 for a
        // colossal one, returns 0.
        if (worldFormWidth(growth, settings, worldSeed, null) != width) return 0;
        TreeKey key = growth.key();
        boolean giant = width == 3;
        int reach = 0;
        for (StructurePos p : WorldForm.plan(growth.species(), width,
                WorldForm.seed(worldSeed, key.x(), key.y(), key.z()),
                giant ? settings.giantMinHeight() : settings.colossalMinHeight(),
                giant ? settings.giantMaxHeight() : settings.colossalMaxHeight(),
                giant ? settings.giantCanopyRadius() : settings.colossalCanopyRadius(),
                plugin.core().structureGenerator().heightBonus(growth.species(), width)).keySet()) {
            // Plan positions are relative to the footprint, which spans 0 to width−1. The reach is
            // the farthest any block sticks out on any side: a block at x −4 gives 4, and one at x
            // width+2 gives 3.
            reach = Math.max(reach, Math.max(Math.max(-p.x(), p.x() - width + 1),
                Math.max(-p.z(), p.z() - width + 1)));
        }
        return reach;
    }

    /** The trunk width to decorate for a growth class, or 0 for none. */
    static int trunkWidth(CoalGrowthCosts.GrowthClass growthClass, int saplings) {
        // NORMAL covers both single saplings and shrubs. Only the single sapling, with a footprint
        // of one, gets a trunk width of 1. Hedges get 0.
        return switch (growthClass) {
            case COLOSSAL -> 5;
            case GIANT -> 3;
            case NORMAL -> saplings == 1 ? 1 : 0;
            case MEDIUM -> 2;
            default -> 0;
        };
    }

    private void decorateTrunk(BufferedTreeAccess plan, Growth growth, TreeSettings current, long shapeSeed) {
        // A width of 0 skips decoration entirely.
        int width = trunkWidth(growth.growthClass(), growth.saplings().size());
        if (width == 0) return;
        try {
            TreeKey key = growth.key();
            // Every block placed so far is offered as the spine. The trunk is anchored at the
            // growth key with the class's width and the species log.
            List<StructurePos> spine = List.copyOf(plan.changes().keySet());
            TreeExtras.decorate(plan.extrasView(), spine, new TreeExtras.Trunk(
                    key.x(), key.z(), width, growth.y()), growth.species().log, true,
                    current.extras(), new Random(TreeExtras.seed(shapeSeed)), 0, plan.extrasWriter());
        } catch (RuntimeException | LinkageError exception) {
            // Trunk features are additive; a failure must not discard the tree.
            DebugMessages.mid("[CustomTrees] Trunk decoration skipped: " + exception);
        }
    }

    /** Adds trunk extras to a vanilla pale-wood tree through the blocks of its grow event. */
    private void decorateVanillaTree(StructureGrowEvent event, TreeSettings settings) {
        // Runs only when the platform provides a creaking heart block.
        if (settings == null || PaperCompat.CREAKING_HEART == null) return;
        final org.bukkit.Location location = event.getLocation();
        final World world = location.getWorld(); if (world == null) return;
        if (!settings.enables(world.getName(), world.getEnvironment())) return;
        try {
            // Only blocks in the event's own world are indexed, and they are what the decoration
            // reads and edits.
            Map<StructurePos, BlockState> states = new HashMap<>();
            for (BlockState state : event.getBlocks()) {
                if (world.equals(state.getWorld())) {
                    states.put(new StructurePos(state.getX(), state.getY(), state.getZ()), state);
                }
            }
            // The trunk is recovered from the pale wood on the foot plane around the sapling.
            int footY = location.getBlockY();
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            Material wood = null;
            // Looks at pale wood on the sapling's plane within one block of it. The extent found
            // gives the trunk: logs at x 10 and 11 and z 5 and 6 give a width of 2, and at most 3.
            for (Map.Entry<StructurePos, BlockState> entry : states.entrySet()) {
                StructurePos position = entry.getKey();
                if (position.y() != footY || !TreeExtras.paleWood(entry.getValue().getType())
                        || Math.abs(position.x() - location.getBlockX()) > 1
                        || Math.abs(position.z() - location.getBlockZ()) > 1) continue;
                wood = entry.getValue().getType();
                minX = Math.min(minX, position.x()); maxX = Math.max(maxX, position.x());
                minZ = Math.min(minZ, position.z()); maxZ = Math.max(maxZ, position.z());
            }
            if (wood == null) return;
            int width = Math.max(maxX - minX, maxZ - minZ) + 1;
            TreeExtras.View view = new TreeExtras.View() {
                // Event blocks answer first, then loaded world blocks. An unloaded chunk reads as
                // BARRIER, so nothing is placed against it.
                public Material type(int x, int y, int z) {
                    BlockState state = states.get(new StructurePos(x, y, z));
                    if (state != null) return state.getType();
                    return world.isChunkLoaded(x >> 4, z >> 4)
                            ? world.getBlockAt(x, y, z).getType() : Material.BARRIER;
                }
                public boolean own(int x, int y, int z) { return states.containsKey(new StructurePos(x, y, z)); }
                // Counts as upright only if the block belongs to the event and either has no axis
                // or stands on Y.
                public boolean upright(int x, int y, int z) {
                    BlockState state = states.get(new StructurePos(x, y, z));
                    return state != null && (!(state.getBlockData() instanceof org.bukkit.block.data.Orientable orientable)
                            || orientable.getAxis() == Axis.Y);
                }
            };
            // The same seed mix as grow(), with unscaled game time, keyed on the trunk corner.
            long seed = world.getSeed() ^ ((long) minX * 341873128712L)
                    ^ ((long) minZ * 132897987541L) ^ world.getGameTime();
            TreeExtras.Writer writer = new TreeExtras.Writer() {
                // Edits only blocks already in the event, so the decoration cannot spread beyond
                // the vanilla tree's own list.
                public void put(StructurePos position, BlockData data) {
                    BlockState state = states.get(position);
                    if (state != null) state.setBlockData(data);
                }
                public void clear(StructurePos position) { /* keep the vanilla tree intact */ }
            };
            TreeExtras.decorate(view,
                    List.copyOf(states.keySet()), new TreeExtras.Trunk(minX, minZ, width, footY),
                    wood, true, settings.extras(), new Random(TreeExtras.seed(seed)), 0, writer);
        } catch (RuntimeException | LinkageError exception) {
            // The extras are additive and must never take the tree down.
            DebugMessages.mid("[CustomTrees] Hearts for a vanilla tree skipped: " + exception);
        }
    }

    private void growWorldForm(BufferedTreeAccess plan, Growth growth, int width,
                               TreeSettings current, long worldSeed) {
        // Uses the same seed, heights, radius and bonus as worldFormReach, so the preview box and
        // the built form agree.
        TreeKey key = growth.key();
        boolean giant = width == 3;
        int bonus = plugin.core().structureGenerator().heightBonus(growth.species(), width);
        Map<StructurePos, Material> blocks = WorldForm.plan(growth.species(), width,
            WorldForm.seed(worldSeed, key.x(), key.y(), key.z()),
            giant ? current.giantMinHeight() : current.colossalMinHeight(),
            giant ? current.giantMaxHeight() : current.colossalMaxHeight(),
            giant ? current.giantCanopyRadius() : current.colossalCanopyRadius(),
            bonus);
        // Relative positions are placed from the growth key, the footprint's lowest corner.
        WorldForm.place(plan, blocks, new StructurePos(key.x(), key.y(), key.z()));
    }

    GlowstoneGuard glowstoneGuard() { return glowstoneGuard; }

    /**
     * Each getter sums its adder when called.
     */
    long regularTreesGrown() { return regularTreesGrown.sum(); }
    long giantTreesGrown() { return giantTreesGrown.sum(); }
    long colossalTreesGrown() { return colossalTreesGrown.sum(); }
    long coreProtectLoggedBlocks() { return coreProtect.loggedBlocks(); }
    long shrubsGrown() { return shrubsGrown.sum(); }
    long hedgesGrown() { return hedgesGrown.sum(); }

    long glowstoneTreesGrown() { return glowstoneTreesGrown.sum(); }

    long coalTreesGrown() { return coalTreesGrown.sum(); }

    /** Snapshot of trees grown per species, keyed by lower-case species name. */
    Map<String, Long> speciesTreesGrown() {
        // Keys follow the enum order and every species is listed, including those with zero.
        Map<String, Long> snapshot = new LinkedHashMap<>();
        for (TreeSpecies species : TreeSpecies.values()) {
            snapshot.put(species.name().toLowerCase(java.util.Locale.ROOT), speciesTreesGrown.get(species).sum());
        }
        return Collections.unmodifiableMap(snapshot);
    }

    /** Aborts every pending growth, refunds it and drops all quotes and reservations. */
    void clearPendingReservations() {
        // Pending coal quotes are dropped.
        coalQuotes.clear();
        for (PendingPlayerGrowth attempt : pendingPlayerGrowths.values()) {
            // aborted makes each queued task skip the build; refunded keeps that task from paying
            // back a second time.
            attempt.aborted = true;
            if (!attempt.refunded) {
                refund(attempt.refund);
                attempt.refunded = true;
            }
        }
        // The limiter drops its pending reservations, and both maps empty. Tasks already queued
        // still run and then find their attempt aborted.
        catalystUseLimiter.clearPending();
        pendingPlayerGrowths.clear(); pending.clear();
    }

    /** Aborts and refunds the leaving player's pending growths. */
    void onPlayerQuit(Player player) {
        // Drops the player's open glowstone and coal quotes.
        glowQuotes.remove(player.getUniqueId());
        UUID playerId = player.getUniqueId();
        coalQuotes.remove(playerId);
        for (PendingPlayerGrowth attempt : pendingPlayerGrowths.values()) {
            // Only attempts started by this player are aborted. refund() does nothing when the
            // player is no longer online.
            if (attempt.player != null && playerId.equals(attempt.player.getUniqueId())) {
                attempt.aborted = true;
                if (attempt.reservation != null) catalystUseLimiter.release(attempt.reservation);
                if (!attempt.refunded) {
                    refund(attempt.refund);
                    attempt.refunded = true;
                }
            }
        }
    }

    long glowstoneBlocksPlaced() { return glowstoneBlocksPlaced.sum(); }

    private void finishGrowth(World world, TreeSpecies species, TrackingWorldTreeAccess access, Random random,
                              TreeSettings settings, GrowthMethod method, boolean protectedByDefault) {
        // Glowstone is placed through the tracking access, directly into the world, next to the
        // blocks this growth changed. The count, the guard and the glowstone counter are updated
        // from what it placed.
        if (method == GrowthMethod.GLOWSTONE) {
            int placed = plugin.core().structureGenerator().decorateGlowstone(
                    access, Set.copyOf(access.changedPositions()), species, random,
                    settings.glowstoneLeavesPerBlock(), settings.glowstoneMaxBlocks(),
                    settings.glowstoneDarkLightLevel());
            glowstoneBlocksPlaced.add(placed);
            glowstoneGuard.track(world, access.glowstonePositions());
            glowstoneTreesGrown.increment();
        } else if (method == GrowthMethod.COAL) coalTreesGrown.increment();
        // Glowstone placements are always logged. Logs are logged only for protected growths.
        boolean protectLogs = protectedGrowth(method, protectedByDefault);
        List<StructurePos> toLog = new ArrayList<>(access.glowstonePositions());
        if (protectLogs) for (StructurePos position : access.changedPositions()) {
            if (TreeSpecies.isLog(access.getType(position.x(), position.y(), position.z()))) toLog.add(position);
        }
        if (!toLog.isEmpty()) {
            // Logging is delayed by COREPROTECT_LOG_DELAY_TICKS and runs only when something was
            // collected.
            Bukkit.getScheduler().runTaskLater(plugin.owner(), () -> coreProtect.logPlacements(world, toLog),
                COREPROTECT_LOG_DELAY_TICKS); }
    }

    /** Glowstone growth is always protected, coal growth never; others follow their default. */
    private static boolean protectedGrowth(GrowthMethod method, boolean protectedByDefault) {
        return method == GrowthMethod.GLOWSTONE
            || method != GrowthMethod.COAL && protectedByDefault;
    }

    private void playGrowthEffects(World world, double x, int y, double z,
                                   int particles, float pitch) {
        // Particles burst two blocks above the growth centre, and the bone meal sound plays one
        // block above it at the growth's pitch.
        plugin.core().particle().spawn(Particle.HAPPY_VILLAGER,
            new Location(world, x, y + 2D, z), particles, 1.5D, 2D, 1.5D, 0.05D, null);
        world.playSound(new Location(world, x, y + 1D, z), Sound.ITEM_BONE_MEAL_USE, 1F, pitch);
    }

    static SaplingPlan singlePlan(Block member, TreeSpecies species) {
        // A width-1 plan at the block itself; it holds for any sapling.
        return new SaplingPlan(member.getWorld(), member.getX(), member.getY(), member.getZ(), species, 1);
    }

    static SaplingPlan findTwoByTwo(Block member, TreeSpecies species) {
        int y = member.getY(); World world = member.getWorld();
        // Tries the four origins whose 2x2 square contains the block, moving toward negative x and
        // z, and returns the first one that matches.
        for (int offsetX = 0; offsetX < 2; offsetX++) for (int offsetZ = 0; offsetZ < 2; offsetZ++) {
            int originX = member.getX() - offsetX, originZ = member.getZ() - offsetZ;
            SaplingPlan plan = new SaplingPlan(world, originX, y, originZ, species, 2);
            if (matches(plan)) return plan;
        }
        return null;
    }

    private static boolean matches(SaplingPlan plan) {
        // Every square position must hold this species' sapling in a loaded chunk.
        for (int dx = 0; dx < plan.width(); dx++) for (int dz = 0; dz < plan.width(); dz++) {
            if (!saplingAt(plan.world(), plan.x() + dx, plan.y(), plan.z() + dz, plan.species())) return false;
        }
        return true;
    }

    private static boolean saplingAt(World world, int x, int y, int z, TreeSpecies species) {
        return world.isChunkLoaded(x >> 4, z >> 4) && world.getBlockAt(x, y, z).getType() == species.sapling;
    }

    /** Like saplingAt, but skips the loaded-chunk check inside the clicked block's own chunk. */
    private static boolean saplingNear(Block member, int x, int y, int z, TreeSpecies species) {
        // Chunk coordinates match when x >> 4 and z >> 4 equal the block's own; only then is the
        // loaded check skipped.
        World world = member.getWorld();
        if (x >> 4 == member.getX() >> 4 && z >> 4 == member.getZ() >> 4) {
            return world.getBlockAt(x, y, z).getType() == species.sapling;
        }
        return saplingAt(world, x, y, z, species);
    }

    /** Finds orthogonally and diagonally connected saplings of the same species. */
    static ConnectedPlan findConnectedPlan(Block member, TreeSpecies species) {
        // This overload never mixes species.
        return findConnectedPlan(member, species, false);
    }

    static ConnectedPlan findConnectedPlan(Block member, TreeSpecies species, boolean allowMixed) {
        // The same breadth-first fill as the preview scan. Unloaded neighbours are simply skipped,
        // and a mixed group of any size is kept as it is.
        World world = member.getWorld(); StructurePos first = new StructurePos(member.getX(), member.getY(), member.getZ());
        Set<StructurePos> members = new HashSet<>(); Map<StructurePos, TreeSpecies> memberSpecies = new HashMap<>();
        ArrayDeque<StructurePos> pendingMembers = new ArrayDeque<>();
        members.add(first); memberSpecies.put(first, species); pendingMembers.add(first);
        while (!pendingMembers.isEmpty()) {
            StructurePos current = pendingMembers.removeFirst();
            for (int[] direction : HEDGE_NEIGHBORS) {
                StructurePos neighbor = current.add(direction[0], 0, direction[1]);
                if (members.contains(neighbor) || !world.isChunkLoaded(neighbor.x() >> 4, neighbor.z() >> 4)) continue;
                TreeSpecies neighborSpecies = TreeSpecies.fromSapling(
                    world.getBlockAt(neighbor.x(), neighbor.y(), neighbor.z()).getType());
                if (neighborSpecies == null || !allowMixed && neighborSpecies != species) continue;
                if (members.size() >= MAX_CONNECTED_SAPLINGS) return null;
                members.add(neighbor);
                memberSpecies.put(neighbor, neighborSpecies);
                pendingMembers.addLast(neighbor);
            }
        }
        if (members.size() < 2) return null;
        List<StructurePos> ordered = members.stream().sorted(java.util.Comparator.comparingInt(StructurePos::x)
            .thenComparingInt(StructurePos::z)).toList();
        // The lowest member by x and z supplies the species; with mixing allowed it need not match
        // the clicked one.
        TreeSpecies anchorSpecies = memberSpecies.get(ordered.getFirst());
        Map<StructurePos, TreeSpecies> speciesSnapshot = Map.copyOf(memberSpecies);
        boolean isMixed = speciesSnapshot.values().stream().distinct().limit(2).count() > 1;
        return new ConnectedPlan(world, member.getY(), anchorSpecies, ordered, speciesSnapshot, isMixed, allowMixed);
    }

    /** Rechecks that the detected formation still exists exactly as planned. */
    static boolean matches(ConnectedPlan plan) {
        // Each member must still hold its own recorded species' sapling.
        for (StructurePos position : plan.members()) {
            if (plan.world().getBlockAt(position.x(), position.y(), position.z()).getType()
                    != plan.memberSpecies().get(position).sapling) return false;
        }
        StructurePos anchor = plan.members().getFirst();
        // Refilling from the anchor with the same mixing rule also catches saplings planted next
        // to the group since it was found. The sorted member lists and the species maps must then
        // be equal.
        ConnectedPlan current = findConnectedPlan(plan.world().getBlockAt(
            anchor.x(), anchor.y(), anchor.z()), plan.memberSpecies().get(anchor), plan.allowMixed());
        return current != null && current.members().equals(plan.members())
            && current.memberSpecies().equals(plan.memberSpecies());
    }

    boolean canFit(SaplingPlan plan) {
        World world = plan.world();
        // The height is the species maximum, plus 10 for a 2x2, plus the generator's bonus. Every
        // column above the footprint from y+1 to the top must be replaceable. With y 64, maxHeight
        // 7, width 1 and no bonus, blocks 65 to 71 are checked, and any top at or above the
        // world's maximum height fails.
        int maximumHeight = plan.width() == 2 ? plan.species().maxHeight + 10 : plan.species().maxHeight;
        maximumHeight += plugin.core().structureGenerator().heightBonus(plan.species(), plan.width());
        int top = plan.y() + maximumHeight;
        if (top >= world.getMaxHeight()) return false;
        for (int dx = 0; dx < plan.width(); dx++) for (int dz = 0; dz < plan.width(); dz++)
            for (int y = plan.y() + 1; y <= top; y++) {
            if (!isClearanceReplaceable(world.getBlockAt(plan.x() + dx, y, plan.z() + dz).getType(), plan.species())) return false;
        }
        return true;
    }

    static boolean canFit(ConnectedPlan plan) {
        // Shrubs and hedges need five clear blocks above each member, judged against that member's
        // own species.
        if (plan.y() + 5 >= plan.world().getMaxHeight()) return false;
        for (StructurePos position : plan.members()) for (int y = plan.y() + 1; y <= plan.y() + 5; y++) {
            if (!isClearanceReplaceable(plan.world().getBlockAt(position.x(), y, position.z()).getType(),
                    plan.memberSpecies().get(position))) return false;
        }
        return true;
    }

    static GiantGrid findGrid(Block member, TreeSpecies species) {
        int y = member.getY(); World world = member.getWorld();
        // Tries the nine origins of a 3x3 square that contains the block. saplingNear skips the
        // loaded check inside the block's own chunk.
        for (int offsetX = 0; offsetX < 3; offsetX++) for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
            int originX = member.getX() - offsetX, originZ = member.getZ() - offsetZ;
            boolean matches = true;
            // A mismatch breaks the inner loop, and "&& matches" then ends the outer one.
            for (int dx = 0; dx < 3 && matches; dx++) for (int dz = 0; dz < 3; dz++) {
                if (!saplingNear(member, originX + dx, y, originZ + dz, species)) { matches = false; break; }
            }
            if (matches) return new GiantGrid(world, originX, y, originZ, species);
        }
        return null;
    }

    static ColossalGrid findColossalGrid(Block member, TreeSpecies species) {
        int y = member.getY(); World world = member.getWorld();
        // The same search over the 25 origins of a 5x5 square.
        for (int offsetX = 0; offsetX < 5; offsetX++) for (int offsetZ = 0; offsetZ < 5; offsetZ++) {
            int originX = member.getX() - offsetX, originZ = member.getZ() - offsetZ;
            boolean matches = true;
            for (int dx = 0; dx < 5 && matches; dx++) for (int dz = 0; dz < 5; dz++) {
                if (!saplingNear(member, originX + dx, y, originZ + dz, species)) { matches = false; break; }
            }
            if (matches) return new ColossalGrid(world, originX, y, originZ, species);
        }
        return null;
    }

    boolean canFit(GiantGrid grid, TreeSettings settings) {
        World world = grid.world();
        // The top is the configured giant maximum plus the bonus for width 3. Every 3x3 column up
        // to it must be replaceable.
        int top = grid.y() + settings.giantMaxHeight()
            + plugin.core().structureGenerator().heightBonus(grid.species(), 3);
        if (top >= world.getMaxHeight()) return false;
        for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++)
            for (int y = grid.y() + 1; y <= top; y++) {
            if (!isClearanceReplaceable(world.getBlockAt(grid.x() + dx, y, grid.z() + dz).getType(), grid.species())) return false;
        }
        return true;
    }

    boolean canFit(ColossalGrid grid, TreeSettings settings) {
        World world = grid.world();
        // The same check with the colossal maximum and the bonus for width 5 over the 5x5
        // footprint.
        int top = grid.y() + settings.colossalMaxHeight()
            + plugin.core().structureGenerator().heightBonus(grid.species(), 5);
        if (top >= world.getMaxHeight()) return false;
        for (int dx = 0; dx < 5; dx++) for (int dz = 0; dz < 5; dz++)
            for (int y = grid.y() + 1; y <= top; y++) {
            if (!isClearanceReplaceable(world.getBlockAt(grid.x() + dx, y, grid.z() + dz).getType(), grid.species())) return false;
        }
        return true;
    }

    static boolean isClearanceReplaceable(Material material, TreeSpecies species) {
        // Air, logs, leaves, vines, grass, ferns and this species' own sapling may stand in the
        // way. Saplings of other species and any other block count as blocking.
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR
            || TreeSpecies.isLog(material) || TreeSpecies.isLeaves(material) || material == Material.VINE
            || material == Material.SHORT_GRASS || material == Material.TALL_GRASS
            || material == Material.FERN || material == Material.LARGE_FERN
            || material == species.sapling;
    }

    private Refund prepareGrowth(PlayerInteractEvent event, Player player, GrowthMethod method, TreeSettings settings,
                                 int amount) {
        // The click is cancelled before any check, so vanilla never uses the item, even when the
        // growth then fails.
        cancelCatalyst(event);
        // Reads the hand that clicked. The stack must hold at least the amount and still be the
        // same catalyst, so a swapped item cannot be charged.
        ItemStack held = event.getHand() == EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand()
            : player.getInventory().getItemInMainHand();
        if (player.getGameMode() != GameMode.CREATIVE
                && (held == null || held.getAmount() < amount || GrowthMethod.from(held.getType()) != method)) {
            if (method == GrowthMethod.COAL) plugin.message(player, "growth.coal-missing", "coal", amount);
            return null;
        }
        int experience = 0;
        // XP is taken before the item. When the withdrawal fails, nothing else has been taken yet.
        if (player.getGameMode() != GameMode.CREATIVE && method == GrowthMethod.GLOWSTONE) {
            if (!plugin.core().player().withdrawExperience(player, settings.glowstoneXpCost())) {
                plugin.actionBar(player, "growth.glowstone-missing-xp", "xp", settings.glowstoneXpCost()); return null;
            }
            experience = settings.glowstoneXpCost();
            plugin.actionBar(player, "growth.glowstone-xp-used", "xp", settings.glowstoneXpCost());
        }
        ItemStack consumed = consumeCatalyst(player, event.getHand(), amount);
        // The confirmation is only shown when coal was actually removed.
        if (method == GrowthMethod.COAL && amount > 1 && consumed != null) {
            plugin.message(player, "growth.coal-cost-confirm", "coal", amount);
        }
        // Creative players get a refund with no item and no XP, which refund() ignores.
        return new Refund(player, consumed, experience, amount);
    }

    /** Takes the catalyst from the used hand and returns the stack as it was before use. */
    private ItemStack consumeCatalyst(Player player, EquipmentSlot hand, int amount) {
        // Only the main hand and the off hand are handled; any other slot takes nothing.
        if (player.getGameMode() == GameMode.CREATIVE || hand == null) return null;
        boolean mainHand = hand == EquipmentSlot.HAND;
        if (!mainHand && hand != EquipmentSlot.OFF_HAND) return null;
        ItemStack item = mainHand ? player.getInventory().getItemInMainHand()
            : player.getInventory().getItemInOffHand();
        if (item == null || item.getAmount() <= 0) return null;
        ItemStack beforeUse = item.clone();
        // The off hand is player-inventory slot 40.
        int slot = mainHand ? player.getInventory().getHeldItemSlot() : 40;
        // The held stack is reduced in place by the amount, never below zero.
        item.setAmount(Math.max(0, beforeUse.getAmount() - amount));
        plugin.core().inventoryEvents().observeUse(player, slot, beforeUse, () -> true);
        return beforeUse;
    }

    private void refund(Refund refund) { refund(refund, false); }

    private void refund(Refund refund, boolean denied) {
        Player player = refund.player();
        // Nothing happens without a player, without anything to give back, or when the player is
        // offline.
        if (player == null || refund.item() == null && refund.experience() <= 0 || !player.isOnline()) return;
        if (refund.item() != null) {
            // The copy of the stack as it was before use is cut down to the charged amount, so
            // only what was taken comes back. With 16 coal held and a cost of 4, 4 coal return.
            // Items that do not fit are dropped at the player.
            ItemStack single = refund.item().clone();
            if (single != null) {
                single.setAmount(refund.amount());
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(single);
                if (leftover != null) for (ItemStack rest : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), rest);
                }
            }
        }
        if (refund.experience() > 0) plugin.core().player().depositExperience(player, refund.experience());
        // The message reports 0 items when only XP was returned.
        plugin.actionBar(player, denied ? "growth.denied-refund" : "growth.refunded",
            "amount", refund.item() == null ? 0 : refund.amount(), "xp", refund.experience());
    }

    /** Stops vanilla from also using the held item or the clicked block. */
    private static void cancelCatalyst(PlayerInteractEvent event) {
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
    }

    private void rejectNoRoom(PlayerInteractEvent event, Player player) {
        // Cancels the click and adds a tutorial hint to the no-room message.
        cancelCatalyst(event); plugin.actionBar(player, "growth.no-room");
        plugin.tutorialHint(player);
    }

    /**
     * Grid coordinates are the square's lowest x and z corner at sapling height.
     */
    record GiantGrid(World world, int x, int y, int z, TreeSpecies species) {}
    record ColossalGrid(World world, int x, int y, int z, TreeSpecies species) {}
    record SaplingPlan(World world, int x, int y, int z, TreeSpecies species, int width) {}
    /**
     * Members are kept sorted by x and then z. allowMixed is stored so that matches() rescans with
     * the same rule.
     */
    record ConnectedPlan(World world, int y, TreeSpecies species, List<StructurePos> members,
                         Map<StructurePos, TreeSpecies> memberSpecies,
                         boolean mixed, boolean allowMixed) {}
    /**
     * clearanceHeight and radius size the preview box, and space holds the clearance result.
     */
    private record PreviewPlan(Growth growth, String pattern, int clearanceHeight, int radius,
        SpaceState space) {}
    private enum SpaceState { CLEAR, BLOCKED, UNLOADED }
    /**
     * Identifies a formation by world and anchor; used as the key for pending growths and coal
     * quotes.
     */
    private record TreeKey(java.util.UUID worldId, int x, int y, int z) {}
    // saplings is the footprint that is cleared before the tree is built.
    private record Growth(World world, TreeSpecies species, TreeKey key, List<StructurePos> saplings,
        TreeType treeType,
        double centerX, int y, double centerZ, long seedSalt, long timeFactor, boolean protectedByDefault,
        boolean profiled, CoalGrowthCosts.GrowthClass growthClass, Predicate<TreeSettings> stillValid,
        GrowthBuilder build, Runnable counter,
        int particles, float pitch) {}
    /**
     * Receives the buffer, a generator for the species and the settings read at build time.
     */
    @FunctionalInterface private interface GrowthBuilder {
        void build(StructureAccess access, TreeGenerator builder, TreeSettings settings);
    }
    /** Plays the effects of a finished growth. */
    @FunctionalInterface interface GrowthEffects {
        void play(World world, double x, int y, double z, int particles, float pitch);
    }
    /**
     * amount is the number of catalyst items taken; NONE is used where nothing was paid.
     */
    private record Refund(Player player, ItemStack item, int experience, int amount) {
        static final Refund NONE = new Refund(null, null, 0, 0);
    }
    /**
     * One queued player growth. quit and reset set aborted and refunded; the scheduled task reads
     * them, and grow() sets denied.
     */
    private static final class PendingPlayerGrowth {
        private final Player player;
        private final CatalystUseLimiter.Reservation reservation;
        private final Refund refund;
        private boolean refunded; private boolean aborted; boolean denied;
        private PendingPlayerGrowth(Player player, CatalystUseLimiter.Reservation reservation,
                                     Refund refund) {
            this.player = player; this.reservation = reservation; this.refund = refund;
        }
    }
    /**
     * DEFAULT marks natural and vanilla-event growth. Only BONE_BLOCK scales the crown.
     */
    enum GrowthMethod {
        DEFAULT, BONEMEAL, BONE_BLOCK, GLOWSTONE, COAL;
        double crownScale(TreeSettings settings) {
            return this == BONE_BLOCK ? settings.crownScale() : 1D;
        }
        /**
         * Maps held items to catalysts; any other material gives null.
         */
        static GrowthMethod from(Material material) {
            return switch (material) {
                case BONE_MEAL -> BONEMEAL;
                case BONE_BLOCK -> BONE_BLOCK;
                case GLOWSTONE_DUST -> GLOWSTONE;
                case COAL -> COAL;
                default -> null;
            };
        }
    }

    /**
     * Writes straight into the world without physics, but only in loaded chunks inside the height
     * range, and records every changed position. Reads outside that range return BARRIER, so
     * generators treat those spots as occupied.
     */
    private static final class TrackingWorldTreeAccess implements StructureAccess {
        private final World world; private final Set<StructurePos> changedPositions = new HashSet<>();
        private final List<StructurePos> glowstonePositions = new ArrayList<>();
        private TrackingWorldTreeAccess(World world) { this.world = world; }
        private void markChanged(StructurePos position) { changedPositions.add(position); }
        public Material getType(int x, int y, int z) {
            return contains(x, y, z) ? world.getBlockAt(x, y, z).getType() : Material.BARRIER;
        }
        public void setType(int x, int y, int z, Material material) {
            if (!contains(x, y, z)) return;
            world.getBlockAt(x, y, z).setType(material, false); changedPositions.add(new StructurePos(x, y, z));
            if (material == Material.GLOWSTONE) glowstonePositions.add(new StructurePos(x, y, z));
        }
        public void setBlockData(int x, int y, int z, BlockData data) {
            if (!contains(x, y, z)) return;
            world.getBlockAt(x, y, z).setBlockData(data, false); changedPositions.add(new StructurePos(x, y, z));
        }
        public boolean contains(int x, int y, int z) {
            return y >= world.getMinHeight() && y < world.getMaxHeight() && world.isChunkLoaded(x >> 4, z >> 4);
        }
        public int getLightLevel(int x, int y, int z) {
            return contains(x, y, z) ? world.getBlockAt(x, y, z).getLightLevel() : 0;
        }
        private Set<StructurePos> changedPositions() { return changedPositions; }
        private List<StructurePos> glowstonePositions() { return glowstonePositions; }
    }
}
