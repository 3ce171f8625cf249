/*
 * Builds the planting menu as a core panel page. An Overview record captures, per player, the
 * offered patterns, the armed pattern and which optional parts apply: sapling choice, breeding,
 * herbarium, master trees and list layout. The static panel and saplingTab methods turn that
 * snapshot into tabs, selectors and buttons, and every click calls back through the Actions
 * interface. Handlers that get a Result refresh the panel only when it reports success, so the
 * next render shows the changed state. The instance methods gather the snapshot from the helpers
 * given to the constructor; the static ones render any prepared Overview.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

final class PlantingPanel {
    static final String NAME = "planting";

    private final PlantingHelper helper;
    private final HerbariumFeature herbarium;
    private final Actions actions;
    /**
     * Both master fields may be null, as the three-argument constructor passes; then the overview
     * carries no master view and no master tab is built.
     */
    private final MasterTrees masters;
    private final MasterPanel.Actions masterActions;

    PlantingPanel(PlantingHelper helper, HerbariumFeature herbarium, Actions actions) {
        this(helper, herbarium, actions, null, null);
    }

    PlantingPanel(PlantingHelper helper, HerbariumFeature herbarium, Actions actions,
            MasterTrees masters, MasterPanel.Actions masterActions) {
        this.helper = helper;
        this.herbarium = herbarium;
        this.actions = actions;
        this.masters = masters;
        this.masterActions = masterActions;
    }

    /**
     * Renders the full tabbed page for the viewer of ctx, passing masterActions so a master tab
     * can appear when the player's master view is also present.
     */
    Panel render(PanelContext ctx) {
        return panel(ctx, overview(ctx.player()), actions, masterActions);
    }

    /** The Sapling tab as a page of its own. */
    Panel saplings(PanelContext ctx) {
        return Panel.page(ctx.text("planting.sapling-tab")).child(saplingTab(ctx, overview(ctx.player()), actions));
    }

    /**
     * The sapling choice is looked up only when saplings are usable, and the master view only when
     * masters is set and usable, so null in those fields means the matching part is hidden.
     */
    private Overview overview(Player player) {
        return new Overview(helper.menuPatterns(), helper.activePattern(player), herbarium.usable(player),
                helper.saplingUsable(player) ? helper.saplingChoice(player) : null, helper.breedUsable(player),
                CoreApi.has("panel-list-layout"),
                masters != null && masters.usable(player) ? MasterPanel.view(masters, player) : null);
    }

    /**
     * Builds the Sapling tab body from two independent parts: form and size selectors plus a make
     * button when the Overview has a sapling choice, and a breed button when breeding is usable.
     */
    static Ui.Box saplingTab(PanelContext ctx, Overview o, Actions actions) {
        Ui.Section rows = Ui.section(ctx.text("planting.sapling-title"));
        // Switches the section to list presentation when the core reports the panel-list-layout
        // capability.
        if (o.listLayout()) rows.list();
        PlantingHelper.SaplingChoice choice = o.sapling();
        if (choice != null) {
            Ui.Select form = Ui.select("sapling-form", ctx.text("planting.sapling-form"))
                    .value(choice.formWord());
            // One option per enum constant, keyed by its lower-case name; its label comes from
            // growth-sapling.crown.<word>, so a new constant also needs that translation key.
            for (GrowthSapling.CrownForm value : GrowthSapling.CrownForm.values()) {
                String word = value.name().toLowerCase(Locale.ROOT);
                form.option(word, ctx.text("growth-sapling.crown." + word));
            }
            Ui.Select size = Ui.select("sapling-size", ctx.text("planting.sapling-size"))
                    .value(choice.sizeWord());
            for (GrowthSapling.GrowthClass value : GrowthSapling.GrowthClass.values()) {
                String word = value.name().toLowerCase(Locale.ROOT);
                size.option(word, ctx.text("growth-sapling.class." + word));
            }
            // The form value is parsed with CrownForm.parseCommand, while the size value is
            // upper-cased and passed to GrowthClass.valueOf, so size option keys must match
            // constant names; both selectors refresh only on success.
            rows.child(form.onChange((a, value) ->
                            refreshed(a, actions.chooseForm(a.player(),
                                    GrowthSapling.CrownForm.parseCommand((String) value)))))
                    .child(size.onChange((a, value) ->
                            refreshed(a, actions.chooseSize(a.player(),
                                    GrowthSapling.GrowthClass.valueOf(((String) value).toUpperCase(Locale.ROOT))))))
                    .child(((Ui.Button) Ui.button("sapling-make").label(ctx.text("planting.sapling-make"))
                            .tooltip(ctx.text("planting.sapling-how"))).icon(Ui.item(Material.OAK_SAPLING))
                            .primary().onClick(a -> actions.makeSapling(a.player())));
        }
        if (o.breed()) {
            // The parents are resolved once at render time and captured by both the confirm text
            // and the click handler, so the confirmation describes the same pair that breed
            // receives.
            SaplingBreeding.Parents parents = actions.parents(ctx.player());
            rows.child(((Ui.Button) Ui.button("breed").label(ctx.text("planting.breed"))
                    .tooltip(ctx.text("planting.breed-how"))).icon(Ui.item(Material.FLOWERING_AZALEA))
                    .confirm(ctx.text("planting.breed"), actions.description(ctx.player(), parents))
                    .onClick(a -> actions.breed(a.player(), parents)));
        }
        // The intro text follows the first part shown: sapling-how when a choice exists, otherwise
        // breed-how.
        return Ui.col().gap(8)
                .child(Ui.text(ctx.text(choice != null ? "planting.sapling-how" : "planting.breed-how")))
                .child(rows);
    }

    /**
     * Shared wrapper for selector callbacks: re-renders only after a successful action and returns
     * the Result unchanged so the core can report it.
     */
    private static Result refreshed(PanelAction a, Result result) {
        if (result.success()) a.refresh();
        return result;
    }

    /**
     * Overload without master actions; the master tab is then never added, even when the Overview
     * carries a master view.
     */
    static Panel panel(PanelContext ctx, Overview o, Actions actions) {
        return panel(ctx, o, actions, null);
    }

    /** Square formations and hedges as tabs, followed by the sapling and master tabs when available. */
    static Panel panel(PanelContext ctx, Overview o, Actions actions, MasterPanel.Actions master) {
        Ui.Tabs tabs = Ui.tabs("formations");
        // Two passes, squares first and then hedges, each filtering the offered patterns by the
        // hedge flag; a group with no patterns gets no tab.
        for (boolean hedge : new boolean[] {false, true}) {
            String group = hedge ? "hedges" : "squares";
            List<PlantingStencil.Pattern> patterns = o.patterns().stream()
                    .filter(pattern -> pattern.hedge() == hedge).toList();
            if (patterns.isEmpty()) continue;
            Ui.Box choices = Ui.col().gap(8);
            choices.child(Ui.text(ctx.text(hedge ? "planting.hedge-how" : "planting.how")));
            if (hedge && patterns.size() > 1) {
                // Several hedge lengths: one length selector and a single choice for the selected length.
                int selected = actions.hedgeLength(ctx.player());
                Ui.Select selector = Ui.select("hedge-length", ctx.text("panel.hedges"))
                        .value(String.valueOf(selected));
                for (PlantingStencil.Pattern length : patterns) {
                    selector.option(String.valueOf(length.size()), String.valueOf(length.size()));
                }
                choices.child(selector.onChange((a, value) ->
                        refreshed(a, actions.hedgeLength(a.player(), Integer.parseInt((String) value)))));
                // The selector options are already built, so the loop below renders one hedge of
                // the stored length; for example, lengths 8 and 16 offered with 16 stored yield
                // only the hedge16 button.
                patterns = List.of(new PlantingStencil.Pattern(selected, true));
            }
            for (PlantingStencil.Pattern pattern : patterns) {
                // The key, such as 3x3 or hedge16, names the component ids and, for squares, the
                // result translation key.
                String id = key(pattern);
                Ui.Box choice = (Ui.Box) Ui.row().gap(8).id("choice-" + id);
                choice.child(Ui.button("arm-" + id)
                        .label(ctx.text(pattern.key("size"), "size", pattern.size()))
                        .icon(Ui.item(hedge ? Material.OAK_LEAVES
                                : PlantingHelper.icon(pattern.size()))).primary()
                        .onClick(a -> {
                            // Arming refreshes only on success, so the active badge and status
                            // line move to the newly armed pattern.
                            Result result = actions.arm(a.player(), pattern);
                            if (result.success()) a.refresh();
                            return result;
                        }));
                // A hedge covers size cells and a square size times size, so a 5 square shows 25.
                Ui.Box description = Ui.col()
                        .child(Ui.text(ctx.text("planting.size-count", "count",
                                hedge ? pattern.size() : pattern.size() * pattern.size())));
                // Only squares get a result line, read from planting.result.<id>, for example
                // planting.result.3x3.
                if (!hedge) {
                    description.child(Ui.text(ctx.text("planting.size-grows",
                            "result", ctx.text("planting.result." + id))));
                }
                // Record equality on size and hedge flag decides which choice gets the active
                // badge.
                if (pattern.equals(o.active())) {
                    description.child(((Ui.Badge) Ui.badge(ctx.text("panel.active")).id("active-" + id))
                            .color("accent"));
                }
                choices.child(choice.child(description));
            }
            tabs.tab(group, ctx.text("panel." + group), choices);
        }
        // The sapling tab appears when at least one of its two parts would render.
        if (o.sapling() != null || o.breed()) {
            tabs.tab("sapling", ctx.text("planting.sapling-tab"), saplingTab(ctx, o, actions));
        }
        // A master tab needs both the player's master view and the master callbacks.
        if (o.master() != null && master != null) {
            tabs.tab("master", ctx.text("master.tab"), MasterPanel.tab(ctx, o.master(), master));
        }
        // Opens the tab holding the armed pattern, but only while that pattern is still offered;
        // otherwise the tabs keep their default selection.
        if (o.active() != null && o.patterns().contains(o.active())) {
            tabs.select(o.active().hedge() ? "hedges" : "squares");
        }
        // The status line shows the fixed none text when nothing is armed and otherwise asks
        // Actions.status for the player.
        Panel panel = Panel.page(ctx.text("planting.title"))
                .subtitle(ctx.text("planting.menu-description"))
                .icon(Ui.item(Material.DARK_OAK_SAPLING)).size(Panel.Size.MEDIUM)
                .children(Ui.text(o.active() == null ? ctx.text("planting.status-none")
                                : actions.status(ctx.player())).id("selection"),
                        tabs)
                .footer(Ui.button("off").label(ctx.text("planting.off")).icon(Ui.item(Material.BARRIER)).ghost()
                        .onClick(a -> {
                            // Turning the helper off refreshes on success so the badge and status
                            // reset.
                            Result result = actions.disarm(a.player());
                            if (result.success()) a.refresh();
                            return result;
                        }));
        // The herbarium button runs check first; only on success does it close the panel and then
        // open the herbarium, while a failed check leaves the panel open and returns its Result.
        if (o.herbarium()) panel.footer(Ui.button("herbarium").label(ctx.text("herbarium.menu-title"))
                .icon(Ui.item(Material.BOOK)).ghost()
                .onClick(a -> {
                    Result check = actions.check(a.player());
                    if (check.success()) a.closeAndThen(actions::herbarium);
                    return check;
                }));
        return panel;
    }

    /**
     * Pattern(3, false) gives 3x3 and Pattern(16, true) gives hedge16.
     */
    static String key(PlantingStencil.Pattern pattern) {
        return pattern.hedge() ? "hedge" + pattern.size()
                : pattern.size() + "x" + pattern.size();
    }

    /**
     * Per-render snapshot; a null sapling or master view and false flags hide their parts of the
     * page.
     */
    record Overview(List<PlantingStencil.Pattern> patterns, PlantingStencil.Pattern active,
                    boolean herbarium, PlantingHelper.SaplingChoice sapling, boolean breed,
                    boolean listLayout, MasterPanel.View master) {
        /**
         * Short form for callers with only patterns: no sapling, no breeding, default layout and
         * no master view.
         */
        Overview(List<PlantingStencil.Pattern> patterns, PlantingStencil.Pattern active, boolean herbarium) {
            this(patterns, active, herbarium, null, false, false);
        }

        Overview(List<PlantingStencil.Pattern> patterns, PlantingStencil.Pattern active, boolean herbarium,
                 PlantingHelper.SaplingChoice sapling, boolean breed, boolean listLayout) {
            this(patterns, active, herbarium, sapling, breed, listLayout, null);
        }
    }

    /**
     * Callbacks into the plugin logic, each taking the acting player; the Result-returning ones
     * decide whether the panel refreshes.
     */
    interface Actions {
        Result arm(Player player, PlantingStencil.Pattern pattern);
        Result disarm(Player player);
        Result check(Player player);
        void herbarium(Player player);
        Result chooseForm(Player player, GrowthSapling.CrownForm form);
        Result chooseSize(Player player, GrowthSapling.GrowthClass size);
        Result makeSapling(Player player);
        SaplingBreeding.Parents parents(Player player);
        String description(Player player, SaplingBreeding.Parents parents);
        Result breed(Player player, SaplingBreeding.Parents parents);
        String status(Player player);
        /**
         * Reads the stored hedge length that the selector shows; the overload below stores a newly
         * chosen one.
         */
        int hedgeLength(Player player);
        Result hedgeLength(Player player, int length);
    }
}
