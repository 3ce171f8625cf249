/*
 * Builds the Panel page for a player's Master square and supplies the Actions shared with the
 * chest menu. view copies the pending formation and the player's choices into a View record. tab
 * turns that View into widgets whose handlers call Actions, and through refreshed they redraw only
 * after a success. actions returns an implementation that looks up plugin.masters() on every call.
 * It answers with a no-permission error when that is null, the plugin is disabled or the player
 * may not use it; otherwise it edits the player's choices or pending formation.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The square's Panel page: runes, rings, ring style, veins, facing, find, arming and grow.
 */
final class MasterPanel {

    /**
     * Name under which this page is identified.
     */
    static final String NAME = "master";

    private MasterPanel() {
    }

    /**
     * A snapshot for one render: species, where and defaultRune are null when no square is
     * pending, and runes lists the chosen runes in picking order.
     */
    record View(String species, String where, List<String> runes, String defaultRune,
                boolean rings, String ringStyle, boolean veins, String facing, String preview,
                boolean busy) {
    }

    /**
     * With no pending formation the recipe is null and speciesName is never reached, so r.key()
     * only runs when a formation exists; the choices still give effective runes and rings for a
     * null recipe.
     */
    static View view(MasterTrees trees, Player player) {
        MasterTrees.Formation f = trees.pending(player);
        MasterTrees.Choices c = trees.choices(player);
        MasterRecipe r = f == null ? null : f.recipe();
        // where joins the square's x, origin height and z with spaces, for example "12 64 -30".
        return new View(f == null ? null : trees.speciesName(player, r.key()),
            f == null ? null : f.cx() + " " + f.origin().y() + " " + f.cz(),
            c.effectiveRunes(r), r == null ? null : r.rune(),
            c.effectiveRings(r), c.ringStyle().id(), c.veins(), c.facing().id(),
            trees.preview(player, f, c), trees.busy());
    }

    /**
     * A large page with a sapling icon whose only child is the column built by tab.
     */
    static Panel page(PanelContext ctx, View v, Actions a) {
        return Panel.page(ctx.text("master.menu-title"))
            .subtitle(ctx.text("master.menu-description"))
            .icon(Ui.item(Material.OAK_SAPLING))
            .size(Panel.Size.LARGE)
            .children(tab(ctx, v, a));
    }

    /**
     * Lays out, top to bottom: the square line, find and arm, the rune section, the look section,
     * the preview, grow and the registry button.
     */
    static Ui.Box tab(PanelContext ctx, View v, Actions a) {
        Ui.Box box = Ui.col().gap(8);
        box.child(Ui.text(v.species() == null
            ? ctx.text("master.menu-no-square")
            : ctx.text("master.menu-square", "species", v.species(), "where", v.where())).id("master-square"));
        // A successful find redraws the page so the square line and preview show the newly found
        // square; arm returns its result without a redraw.
        box.child(Ui.row().gap(8)
            .child(Ui.button("master-find").label(ctx.text("master.menu-find"))
                .icon(Ui.item(Material.SPYGLASS))
                .tooltip(ctx.text("master.menu-find-hint"))
                .onClick(x -> refreshed(x, a.find(x.player()))))
            .child(Ui.button("master-arm").label(ctx.text("master.menu-arm"))
                .icon(Ui.item(Material.OAK_SAPLING))
                .tooltip(ctx.text("master.menu-arm-hint"))
                .onClick(x -> a.arm(x.player()))));
        Ui.Section runes = Ui.section(ctx.text("master.menu-runes"));
        List<String> names = new ArrayList<>();
        for (String r : v.runes()) {
            names.add(ctx.text("master.rune." + r + ".name"));
        }
        runes.child(Ui.text(ctx.text("master.menu-runes-chosen", "runes", String.join(", ", names)))
            .id("master-chosen"));
        // Six-column grid of every rune; chosen ones are labelled with their position, such as "2.
        // " before the name, and drawn primary, the rest ghost.
        Ui.Grid grid = Ui.grid(6).gap(4).id("master-runes");
        for (String rune : MasterRunes.NAMES) {
            int idx = v.runes().indexOf(rune);
            String label = (idx >= 0 ? (idx + 1) + ". " : "") + ctx.text("master.rune." + rune + ".name");
            Ui.Button b = Ui.button("rune-" + rune).label(label)
                .tooltip(ctx.text("master.rune." + rune + ".meaning"))
                .onClick(x -> refreshed(x, a.toggleRune(x.player(), rune)));
            grid.child(idx >= 0 ? b.primary() : b.ghost());
        }
        runes.child(grid);
        // Clears both the chosen runes and the rings override to null, so the effective values
        // fall back to what the choices derive from the recipe.
        runes.child(Ui.button("rune-default").label(ctx.text("master.menu-default-rune", "rune",
                v.defaultRune() == null ? "-" : ctx.text("master.rune." + v.defaultRune() + ".name")))
            .icon(Ui.item(Material.BOOK)).ghost()
            .onClick(x -> refreshed(x, a.defaultRunes(x.player()))));
        box.child(runes);

        Ui.Section look = Ui.section(ctx.text("master.menu-look"));
        // The toggle's new value arrives as an Object and is cast to Boolean; the selects below
        // cast theirs to String.
        look.child(Ui.toggle("master-rings", ctx.text("master.menu-rings"))
            .description(ctx.text("master.menu-rings-hint"))
            .value(v.rings()).onChange((x, on) -> refreshed(x, a.rings(x.player(), (Boolean) on))));
        Ui.Select style = Ui.select("master-ring-style", ctx.text("master.menu-ring-style")).value(v.ringStyle());
        for (MasterRunes.RingStyle s : MasterRunes.RingStyle.values()) {
            style.option(s.id(), ctx.text("master.ring-style." + s.id()));
        }
        // An id that RingStyle.of does not know comes back as an error, so no redraw happens.
        look.child(style.onChange((x, value) -> refreshed(x, a.ringStyle(x.player(), (String) value))));
        look.child(Ui.toggle("master-veins", ctx.text("master.menu-veins"))
            .description(ctx.text("master.menu-veins-hint"))
            .value(v.veins()).onChange((x, on) -> refreshed(x, a.veins(x.player(), (Boolean) on))));
        Ui.Select facing = Ui.select("master-facing", ctx.text("master.menu-facing")).value(v.facing());
        for (MasterTrees.Facing f : MasterTrees.Facing.values()) {
            facing.option(f.id(), ctx.text("master.facing." + f.id()));
        }
        look.child(facing.onChange((x, value) -> refreshed(x, a.facing(x.player(), (String) value))));
        box.child(look);

        box.child(Ui.text(v.preview()).id("master-preview"));
        // Growing is guarded by the panel's confirm dialog instead of the chest menu's two-press
        // rule.
        Ui.Button grow = Ui.button("master-grow")
            .label(ctx.text(v.busy() ? "master.menu-busy" : "master.menu-grow"))
            .icon(Ui.item(Material.BONE_MEAL)).primary()
            .confirm(ctx.text("master.grow-confirm-title"), ctx.text("master.grow-confirm"))
            .onClick(x -> {
                Result sprouted = a.grow(x.player());
                if (sprouted.success()) {
                    // A successful grow closes the page with no follow-up; a refusal keeps it open
                    // and returns the error.
                    x.closeAndThen(p -> { });
                }
                return sprouted;
            });
        // Grow is disabled while no square is pending or growth is busy.
        if (v.species() == null || v.busy()) {
            grow.disabled(true);
        }
        box.child(grow);
        box.child(Ui.button("registry").label(ctx.text("qol.registry"))
            .onClick(x -> {
                // The page is closed first and the registry list then runs for the player.
                x.closeAndThen(a::list);
                return Result.ok();
            }));
        return box;
    }

    /** Re-render in place after a successful change. */
    private static Result refreshed(PanelAction a, Result result) {
        if (result.success()) {
            a.refresh();
        }
        return result;
    }

    /**
     * The operations both menus share; each returns a Result except list, which reports to the
     * player itself.
     */
    interface Actions {

        Result toggleRune(Player player, String rune);

        Result defaultRunes(Player player);

        Result rings(Player player, boolean on);

        Result ringStyle(Player player, String style);

        Result veins(Player player, boolean on);

        Result facing(Player player, String facing);

        Result find(Player player);

        /** Arms the planting tool with the square's pattern. */
        Result arm(Player player);

        Result grow(Player player);

        void list(Player player);
    }

    static Actions actions(CustomTreesPlugin plugin) {
        return new Actions() {
            // Reads plugin.masters() on every call, so a null value is seen at the moment of each
            // action.
            MasterTrees t() {
                return plugin.masters();
            }

            /** The uniform refusal — null when the change may proceed. */
            Result check(Player p) {
                // Refuses with the no-permission text when there is no MasterTrees instance, the
                // plugin is disabled or the player may not use it; it returns null when the action
                // may go on.
                return t() == null || !plugin.isEnabled() || !t().usable(p)
                    ? Result.error(plugin.lang().plain(p, "command.no-permission"))
                    : null;
            }

            // Reads the player's current choices, applies the edit and stores the result back,
            // after the uniform check.
            Result change(Player p, java.util.function.UnaryOperator<MasterTrees.Choices> edit) {
                Result no = check(p);
                if (no != null) {
                    return no;
                }
                t().choices(p, edit.apply(t().choices(p)));
                return Result.ok();
            }

            MasterRecipe recipe(Player p) {
                MasterTrees.Formation f = t().pending(p);
                return f == null ? null : f.recipe();
            }

            @Override
            public Result toggleRune(Player p, String rune) {
                // A name that MasterRunes.index does not know is refused with the name itself as
                // the message.
                if (MasterRunes.index(rune) < 0) {
                    return Result.error(rune);
                }
                // The pending recipe, or null, goes along with the toggle.
                return change(p, c -> c.toggle(rune, recipe(p)));
            }

            @Override
            public Result defaultRunes(Player p) {
                return change(p, c -> c.withRunes(null).withRings(null));
            }

            @Override
            public Result rings(Player p, boolean on) {
                return change(p, c -> c.withRings(on));
            }

            @Override
            public Result ringStyle(Player p, String style) {
                // RingStyle.of is checked for null before any change, so an unknown id is refused
                // without touching the choices.
                MasterRunes.RingStyle s = MasterRunes.RingStyle.of(style);
                return s == null ? Result.error(style) : change(p, c -> c.withStyle(s));
            }

            @Override
            public Result veins(Player p, boolean on) {
                return change(p, c -> c.withVeins(on));
            }

            @Override
            public Result facing(Player p, String facing) {
                MasterTrees.Facing f = MasterTrees.Facing.of(facing);
                return f == null ? Result.error(facing) : change(p, c -> c.withFacing(f));
            }

            @Override
            public Result find(Player p) {
                Result no = check(p);
                if (no != null) {
                    return no;
                }
                // The found square becomes the player's pending formation; with none nearby the
                // no-square message is returned.
                MasterTrees.Formation f = t().findNear(p);
                if (f == null) {
                    return Result.error(plugin.lang().plain(p, "master.no-square"));
                }
                t().setPending(p, f);
                return Result.ok();
            }

            @Override
            public Result arm(Player p) {
                Result no = check(p);
                if (no != null) {
                    return no;
                }
                // Arms the planting tool with a pattern of MasterTrees.SIZE and false as its
                // second argument.
                plugin.planting().arm(p, new PlantingStencil.Pattern(
                    MasterTrees.SIZE, false));
                return Result.ok();
            }

            @Override
            public void list(Player p) {
                // MasterTrees.list checks the permission itself and tells the player.
                if (t() != null) {
                    // When there is no MasterTrees instance, list does nothing and says nothing to
                    // the player.
                    t().list(p);
                }
            }

            @Override
            public Result grow(Player p) {
                Result no = check(p);
                if (no != null) {
                    return no;
                }
                // MasterTrees.grow gives null on success or the refusal text, which becomes the
                // error message.
                String refusal = t().grow(p);
                return refusal == null ? Result.ok() : Result.error(refusal);
            }
        };
    }
}
