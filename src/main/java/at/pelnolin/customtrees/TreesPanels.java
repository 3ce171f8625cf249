/*
 * Registers five named panels (hub, saplings, herbarium, planting, master) with the core panel
 * registry under the plugin's owner, each with an access check, a renderer and a chest-menu
 * fallback. The open methods ask the registry to open a panel by key and count any result other
 * than PanelOpenResult.NONE as success. openHerbarium stores which tree account a viewer is
 * looking at in the targets map, and the herbarium renderer, fallback and standings action read it
 * back through target(). The herbarium and planting button actions run the static gate methods
 * before calling the herbarium or planting services. register must run after construction, and
 * forget and close clear the per-viewer state.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Registers the custom trees panels and owns their open state.
 */
final class TreesPanels {

    private final CustomTreesPlugin plugin;
    /**
     * Scoped to plugin.owner(), the same key close() uses to release every panel registered here.
     */
    private final Panels panels;

    private final HerbariumPanel herbariumPanel;
    private final PlantingPanel plantingPanel;

    /** The herbarium each viewer is looking at, keyed by the viewer. */
    private final Map<UUID, Target> targets = new HashMap<>();

    TreesPanels(CustomTreesPlugin plugin) {
        this.plugin = plugin;
        this.panels = plugin.core().gui().panels().of(plugin.owner());
        // The herbarium panel's standings button opens the collectors menu instead of sending
        // chat, as the public herbariumActions(plugin) does. The target is looked up only when the
        // button runs, so it follows the viewer's latest openHerbarium call.
        this.herbariumPanel = new HerbariumPanel(
                plugin.herbarium(), plugin.planting(),
                herbariumActions(plugin, player -> {
                    Target target = target(player);
                    // The callback reopens the herbarium on the same target and name that were
                    // captured when the button ran.
                    TreeMenus.collectors(
                            plugin, player,
                            null, 0, () -> plugin.herbarium().open(player, target.id, target.name));
                }));
        this.plantingPanel = new PlantingPanel(
                plugin.planting(), plugin.herbarium(), plantingActions(plugin),
                plugin.masters(), MasterPanel.actions(plugin));
    }

    void register() {
        Lang lang = plugin.lang();
        // The hub needs only an enabled plugin; hub and saplings set dialogFallback(true), while
        // the other three panels do not.
        panels.register(
                "hub",
                PanelSpec.builder(lang.ref("qol.hub"))
                        .access(player -> plugin.isEnabled())
                        .render(ctx -> TreeMenus.hubButtons(plugin, ctx.player()).panel(ctx))
                        .dialogFallback(true).fallback(player -> TreeMenus.hub(plugin, player))
                        .build());

        panels.register(
                "saplings",
                PanelSpec.builder(lang.ref("planting.sapling-tab"))
                        .access(player -> plugin.isEnabled()
                                && (plugin.planting().saplingUsable(player)
                                || plugin.planting().breedUsable(player)))
                        .render(ctx -> withHub(plantingPanel.saplings(ctx), ctx))
                        .dialogFallback(true)
                        .fallback(plugin.planting()::openSaplings)
                        .build());

        panels.register(
                "herbarium",
                PanelSpec.builder(lang.ref("herbarium.menu-title"))
                        .access(player -> plugin.isEnabled() && plugin.herbarium().usable(player))
                        .render(ctx -> {
                            // Read on every render, so a new openHerbarium call for this viewer
                            // changes what the next render shows.
                            Target target = target(ctx.player());
                            return withHub(herbariumPanel.render(ctx, target.id, target.name), ctx);
                        })
                        .fallback(player -> {
                            Target target = target(player);
                            plugin.herbarium().openChest(player, target.id, target.name);
                        })
                        .build());

        panels.register(
                "planting",
                PanelSpec.builder(lang.ref("planting.menu-title"))
                        .access(player -> plugin.isEnabled() && plugin.planting().usable(player))
                        .render(ctx -> withHub(plantingPanel.render(ctx), ctx))
                        .fallback(plugin.planting()::openChest)
                        .build());

        // Built once here and shared by every render of the master panel.
        MasterPanel.Actions master = MasterPanel.actions(plugin);
        panels.register(
                "master",
                PanelSpec.builder(lang.ref("master.menu-title"))
                        .access(player -> plugin.isEnabled()
                                && plugin.masters() != null && plugin.masters().usable(player))
                        .render(ctx -> MasterPanel.page(ctx, MasterPanel.view(plugin.masters(), ctx.player()), master))
                        .fallback(player -> plugin.masters().openChest(player))
                        .build());
    }

    /**
     * Falls back to the viewer's own account and name when openHerbarium was never called for them
     * or forget removed their entry. Example: a viewer with no entry gets Target(their UUID, their
     * name). The default Target is built on every call, even when an entry exists.
     */
    private Target target(Player player) {
        return targets.getOrDefault(
                player.getUniqueId(), new Target(player.getUniqueId(), player.getName()));
    }

    // The open* methods report whether the panel opened at all.
    boolean openHerbarium(Player viewer, UUID target, String name) {
        // A null name is replaced by the viewer's own name, not the target's. The entry is stored
        // even when the open below fails, and it stays until forget or close.
        targets.put(viewer.getUniqueId(), new Target(target, name == null ? viewer.getName() : name));
        return panels.open(viewer, "herbarium") != PanelOpenResult.NONE;
    }

    boolean openPlanting(Player player) {
        return panels.open(player, "planting") != PanelOpenResult.NONE;
    }

    /**
     * Adds a footer button that closes the current view and then runs the plugin's hub command.
     * Hub, master and the herbarium standings action are the only panels registered here that
     * don't get it.
     */
    private Panel withHub(Panel panel, PanelContext ctx) {
        return panel.footer(Ui.button("hub")
                .label(ctx.text("qol.hub"))
                .onClick(click -> {
                    click.closeAndThen(plugin::commandHub);
                    return Result.ok();
                }));
    }

    boolean openHub(Player player) {
        return panels.open(player, "hub") != PanelOpenResult.NONE;
    }

    boolean openSaplings(Player player) {
        return panels.open(player, "saplings") != PanelOpenResult.NONE;
    }

    boolean openMaster(Player player) {
        return panels.open(player, "master") != PanelOpenResult.NONE;
    }

    /** Drop a player's cached viewing state. */
    void forget(UUID player) {
        targets.remove(player);
        // The herbarium panel keeps its own per-player state, which is dropped together with the
        // target.
        herbariumPanel.forget(player);
    }

    /** Shutdown: release this plugin's panels and drop cached state. */
    void close() {
        // Only the targets map is cleared here; the herbarium panel's per-player state is removed
        // through forget.
        plugin.core().gui().panels().release(plugin.owner());
        targets.clear();
    }

    /** A herbarium room: whose tree account, and its name for the title. */
    record Target(UUID id, String name) {}

    /** {@code customtrees.herbarium} feature + permission gate. */
    private static Result herbariumCheck(CustomTreesPlugin plugin, Player player) {
        // Plugin, online and feature checks run before the permission check, so when the feature
        // is off, a player without the permission sees "feature-off" too.
        if (!plugin.isEnabled() || !player.isOnline() || !plugin.herbarium().enabled()) {
            return Result.error(plugin.lang().plain(player, "feature-off"));
        }
        if (!player.hasPermission("customtrees.herbarium")) {
            return Result.error(plugin.lang().plain(player, "command.no-permission"));
        }
        return Result.ok();
    }

    /** {@code customtrees.plant} feature + permission gate. */
    private static Result plantingCheck(CustomTreesPlugin plugin, Player player) {
        // Same order as herbariumCheck, with the feature switch read from the planting options.
        if (!plugin.isEnabled() || !player.isOnline() || !plugin.planting().options().enabled()) {
            return Result.error(plugin.lang().plain(player, "feature-off"));
        }
        if (!player.hasPermission("customtrees.plant")) {
            return Result.error(plugin.lang().plain(player, "command.no-permission"));
        }
        return Result.ok();
    }

    /** Crown choice (sapling shaping) feature + {@code customtrees.grow} permission gate. */
    private static Result saplingCheck(CustomTreesPlugin plugin, Player player) {
        if (!plugin.isEnabled() || !player.isOnline()) {
            return Result.error(plugin.lang().plain(player, "feature-off"));
        }
        // Fails with the same "feature-off" message as the check above, with CROWN_CHOICE read
        // through the static CustomTreesPlugin.enabled.
        if (!CustomTreesPlugin.enabled(plugin, Feature.CROWN_CHOICE)) {
            return Result.error(plugin.lang().plain(player, "feature-off"));
        }
        if (!player.hasPermission("customtrees.grow")) {
            return Result.error(plugin.lang().plain(player, "command.no-permission"));
        }
        return Result.ok();
    }

    /** The herbarium action wiring, with the standings sent as chat. */
    static HerbariumPanel.Actions herbariumActions(CustomTreesPlugin plugin) {
        // Sends the standings as chat; the constructor uses the private overload with the
        // collectors menu instead.
        return herbariumActions(plugin, player -> plugin.herbarium().sendTop(player));
    }

    /**
     * Every action runs the gate again when it fires, so a permission lost while the panel is open
     * blocks the next click. The void actions do nothing when the gate fails.
     */
    private static HerbariumPanel.Actions herbariumActions(CustomTreesPlugin plugin, Consumer<Player> standings) {
        return new HerbariumPanel.Actions() {
            @Override public Result check(Player p) { return herbariumCheck(plugin, p); }
            @Override public void suggest(Player p, String name) {
                if (check(p).success()) plugin.herbarium().suggest(p, name);
            }
            @Override public void top(Player p) {
                if (check(p).success()) standings.accept(p);
            }
            @Override public void planting(Player p) {
                // Going from the herbarium to planting needs both the herbarium and the planting
                // gate.
                if (check(p).success() && plantingCheck(plugin, p).success())
                    plugin.planting().openMenu(p);
            }
        };
    }

    /** The planting action wiring, each action behind its feature and permission gate. */
    static PlantingPanel.Actions plantingActions(CustomTreesPlugin plugin) {
        return new PlantingPanel.Actions() {
            @Override public Result check(Player p) { return plantingCheck(plugin, p); }
            // The gate's own error is returned unchanged, so the player sees why it failed before
            // any pattern check.
            @Override public Result arm(Player p, PlantingStencil.Pattern pattern) {
                Result gate = check(p);
                if (!gate.success()) return gate;
                // Refuse a pattern the menu no longer offers or the options no longer allow.
                if (!plugin.planting().menuPatterns().contains(pattern)
                        || !pattern.allowed(plugin.planting().options())) {
                    return Result.error(plugin.lang().plain(p, "planting.disabled"));
                }
                plugin.planting().arm(p, pattern);
                return Result.ok();
            }
            @Override public Result disarm(Player p) {
                Result gate = check(p);
                if (!gate.success()) return gate;
                plugin.planting().disarm(p);
                return Result.ok();
            }
            @Override public void herbarium(Player p) {
                if (check(p).success() && herbariumCheck(plugin, p).success())
                    plugin.herbarium().open(p, p.getUniqueId(), p.getName());
            }
            // Sapling shaping only changes the stored choice; the sapling is built by makeSapling.
            @Override public Result chooseForm(Player p, GrowthSapling.CrownForm f) {
                // Uses the sapling gate, not the planting gate, and stores the result of applying
                // withForm to the player's current choice.
                Result gate = saplingCheck(plugin, p);
                if (!gate.success()) return gate;
                plugin.planting().saplingChoice(p,
                        plugin.planting().saplingChoice(p).withForm(f));
                return Result.ok();
            }
            @Override public Result chooseSize(Player p, GrowthSapling.GrowthClass s) {
                Result gate = saplingCheck(plugin, p);
                if (!gate.success()) return gate;
                // Mirrors chooseForm for the size.
                plugin.planting().saplingChoice(p,
                        plugin.planting().saplingChoice(p).withSize(s));
                return Result.ok();
            }
            @Override public Result makeSapling(Player p) {
                Result gate = saplingCheck(plugin, p);
                if (!gate.success()) return gate;
                // The outcome of makeSapling is turned into a panel Result through its
                // panel(plugin, p) call.
                return plugin.planting().makeSapling(p).panel(plugin, p);
            }
            @Override public SaplingBreeding.Parents parents(Player p) {
                // No gate runs here or in description; only breed checks.
                return SaplingBreeding.Parents.held(p);
            }
            @Override public String description(Player p, SaplingBreeding.Parents parents) {
                return parents.description(plugin, p);
            }
            // Breeding has its own usability check rather than the planting gate.
            @Override public Result breed(Player p, SaplingBreeding.Parents parents) {
                // Every failure here gives the same "breeding.unavailable" message, whether the
                // plugin is off, the player is offline or breeding is not usable.
                if (!plugin.isEnabled() || !p.isOnline() || !plugin.planting().breedUsable(p))
                    return Result.error(plugin.lang().plain(p, "breeding.unavailable"));
                return plugin.planting().breed(p, parents).panel(plugin, p);
            }
            @Override public String status(Player p) { return plugin.planting().selectionStatus(p); }
            // The getter has no gate, while the setter below runs the planting gate and passes the
            // value on unchanged.
            @Override public int hedgeLength(Player p) { return plugin.planting().hedgeLength(p); }
            @Override public Result hedgeLength(Player p, int v) {
                Result gate = check(p);
                if (!gate.success()) return gate;
                plugin.planting().hedgeLength(p, v);
                return Result.ok();
            }
        };
    }

}
