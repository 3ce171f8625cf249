/*
 * Builds the herbarium screen for one target player's collection and remembers, for each viewer,
 * which plant they last picked. render gathers an Overview snapshot from the feature's data and
 * hands it to the static panel builder. It also passes a callback that stores the viewer's pick in
 * the selected map, so the next refresh highlights that plant. The screen has one tab per
 * category, each holding a plant list beside a detail column for the active plant, plus a rank
 * summary and footer buttons. Every list selection and button first asks Actions.check and acts
 * only when it succeeds.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

final class HerbariumPanel {

    static final String NAME = "herbarium";

    private final HerbariumFeature feature;
    private final PlantingHelper planting;
    private final Actions actions;

    // Last selected plant per viewer; absent until the viewer picks one.
    private final Map<UUID, String> selected = new HashMap<>();

    HerbariumPanel(HerbariumFeature feature, PlantingHelper planting, Actions actions) {
        this.feature = feature;
        this.planting = planting;
        this.actions = actions;
    }

    /**
     * The overview is built from the viewer's stored pick, so a refresh after a list selection
     * reopens on that plant. planting.usable decides whether the planting footer button appears.
     */
    Panel render(PanelContext ctx, UUID target, String name) {
        Panel panel = panel(ctx, overview(feature.data(), target, name,
                planting.usable(ctx.player()), selected.get(ctx.player().getUniqueId())), actions,
                (player, plant) -> selected.put(player.getUniqueId(), plant));
        // Mastered species are only listed for viewers with the master permission.
        if (ctx.player() != null && ctx.player().hasPermission("customtrees.master")) {
            // The listed species are the target's mastered ones, not the viewer's.
            masters(ctx, panel, feature.data().masters(target));
        }
        return panel;
    }

    /**
     * Appends a line naming the given mastered species, if there are any.
     */
    static void masters(PanelContext ctx, Panel panel, List<String> masters) {
        // An empty list adds nothing, so the panel gets no masters line rather than an empty one.
        if (masters.isEmpty()) return;
        // Each id is looked up under the master.species.<id> key, and the translated names are
        // joined with commas into a single line.
        List<String> names = masters.stream()
                .map(id -> ctx.text("master.species." + id))
                .toList();
        panel.child(Ui.text(ctx.text("master.herbarium-line", "species", String.join(", ", names)))
                .id("masters"));
    }

    /**
     * Drops the viewer's stored pick; until this is called, the map keeps an entry for every
     * viewer who has selected a plant.
     */
    void forget(UUID player) {
        selected.remove(player);
    }

    /**
     * Makes one Row per available plant, in the order Plant.available returns, keeping only the
     * stages the data records for the target; a plant with nothing found still gets a row with an
     * empty list. The rank comes from the found count, and the total is the fixed Herbarium.TOTAL.
     * The selected pick may be null.
     */
    static Overview overview(Herbarium data, UUID target, String name, boolean planting,
                             String selected) {
        List<Row> rows = Arrays.stream(Herbarium.Plant.available())
                .map(plant -> new Row(plant, plant.stages().stream()
                        .filter(stage -> data.has(target, plant, stage)).toList()))
                .toList();
        int found = data.found(target);
        return new Overview(name, found, Herbarium.TOTAL, Herbarium.Rank.of(found), rows, planting, selected);
    }

    /** Builds the herbarium screen. */
    static Panel panel(PanelContext ctx, Overview overview, Actions actions,
                       BiConsumer<Player, String> selected) {
        // A tab is explicitly selected only when the viewer's stored pick lies in it; otherwise
        // the Tabs default applies.
        Ui.Tabs tabs = Ui.tabs("plants");
        // Trees first, then fungi, each in its own tab.
        for (boolean fungus : new boolean[] { false, true }) {
            String category = fungus ? "fungi" : "trees";
            List<Row> entries = overview.rows().stream()
                    .filter(row -> row.plant().fungus() == fungus)
                    .toList();
            // A category with no plants gets no tab at all.
            if (entries.isEmpty()) {
                continue;
            }
            // The active row is the stored pick if it is in this category, else the category's
            // first row. For example, with a stored fungus pick, the trees tab shows its first
            // tree while the fungi tab shows the pick.
            Row active = entries.stream()
                    .filter(row -> row.plant().id().equals(overview.selected()))
                    .findFirst()
                    .orElse(entries.getFirst());
            // Only a real match selects the tab; the fallback row does not, so the fungi tab is
            // chosen only when the stored pick is a fungus.
            if (active.plant().id().equals(overview.selected())) tabs.select(category);
            // Each item shows its found stages over the plant's total stages on the right, and the
            // active row is marked selected.
            Ui.ListView list = Ui.list("list-" + category)
                    .items(entries, row -> Ui.listItem(row.plant().id(),
                                    ctx.text("herbarium.plant." + row.plant().id()))
                            .icon(Ui.item(row.plant().icon))
                            .right(ctx.text("herbarium.plant-progress",
                                    "count", row.found().size(),
                                    "total", row.plant().stages().size())))
                    .selected(active.plant().id())
                    .grow(2)
                    .onSelect((action, plantId) -> {
                        // A failing Result from Actions.check is returned unchanged and nothing is
                        // stored.
                        Result allowed = actions.check(action.player());
                        if (!allowed.success()) return allowed;
                        // Rejects ids not in this tab's entries, so the stored pick can only be a
                        // plant listed in this category.
                        if (entries.stream().noneMatch(row -> row.plant().id().equals(plantId))) {
                            return Result.error(ctx.text("herbarium.next-unknown", "plant", plantId));
                        }
                        // The pick is stored through the callback before the refresh, so the
                        // rebuilt panel opens on it.
                        selected.accept(action.player(), plantId);
                        action.refresh();
                        return Result.ok();
                    });
            // Each tab places the list beside the detail column for its active row only; other
            // plants' details appear only after a selection refresh rebuilds the panel.
            tabs.tab(category, ctx.text("panel." + category), Ui.row().gap(8)
                    .children(list, detail(ctx, active, actions)));
        }
        // Next rank summary: let the player see their progress toward the next rank.
        Herbarium.Rank nextRank = overview.rank().next();
        // Overview page with the top button in the footer.
        Panel panel = Panel.page(ctx.text("herbarium.title", "player", overview.name()))
                .subtitle(ctx.text("herbarium.menu-description")).icon(Ui.item(Material.BOOK))
                .size(Panel.Size.LARGE)
                .children(Ui.badge(ctx.text("herbarium.rank." + overview.rank().id())).id("rank")
                        .color("accent"),
                        Ui.progress(overview.found(), overview.total())
                                .id("collection-progress")
                                .label(ctx.text("herbarium.summary-progress", "count",
                                        overview.found(), "total", overview.total())),
                        Ui.text(nextRank == null ? ctx.text("herbarium.summary-max")
                                : ctx.text("herbarium.summary-next",
                                        "rank", ctx.text("herbarium.rank."
                                                + nextRank.id()),
                                        "needed", nextRank.needed()))
                                .id("next-rank"),
                        tabs)
                .footer(Ui.button("top").label(ctx.text("herbarium.top-button"))
                        .icon(Ui.item(Material.GOLDEN_HOE)).ghost()
                        .onClick(action -> {
                            // The top button closes the panel and then calls Actions.top, but only
                            // when the check passes; either way the check's Result is returned.
                            Result allowed = actions.check(action.player());
                            if (allowed.success()) action.closeAndThen(actions::top);
                            return allowed;
                        }));
        // The planting button is added only when the overview marks planting as usable for the
        // viewer.
        if (overview.planting()) {
            panel.footer(Ui.button("planting")
                    .label(ctx.text("herbarium.planting-button"))
                    .icon(Ui.item(Material.OAK_SAPLING)).onClick(action -> {
                        Result allowed = actions.check(action.player());
                        if (allowed.success()) action.closeAndThen(actions::planting);
                        return allowed;
                    }));
        }
        return panel;
    }

    /**
     * The column holds a heading, a progress bar and a found or missing line for each stage.
     * Element ids include the plant id so they stay distinct across rows and tabs.
     */
    private static Ui.Box detail(PanelContext ctx, Row row, Actions actions) {
        String id = row.plant().id();
        Ui.Box detail = Ui.col().gap(6).grow(3).id("detail-" + id)
                .children(Ui.heading(ctx.text("herbarium.plant." + id)).level(2),
                        Ui.progress(row.found().size(), row.plant().stages().size())
                                .id("progress-" + id)
                                .label(ctx.text("herbarium.plant-progress",
                                        "count", row.found().size(),
                                        "total", row.plant().stages().size())));
        // Walks the plant's stages in order and marks each as found when the row's found list
        // contains it.
        for (Herbarium.Stage stage : row.plant().stages()) {
            detail.child(Ui.text(ctx.text(row.found().contains(stage)
                            ? "herbarium.found" : "herbarium.missing",
                            "stage", ctx.text("herbarium.stage." + stage.id)))
                    .id("stage-" + id + "-" + stage.id));
        }
        // The next-task button captures this plant's id, closes the panel and then asks
        // Actions.suggest for that plant.
        return detail.child(Ui.button("next-" + id).label(ctx.text("panel.next-task"))
                .tooltip(ctx.text("herbarium.next-click")).icon(Ui.item(Material.BONE_MEAL))
                .primary()
                .onClick(action -> {
                    Result allowed = actions.check(action.player());
                    if (allowed.success()) action.closeAndThen(player -> actions.suggest(player, id));
                    return allowed;
                }));
    }

    /**
     * Callbacks the panel relies on: check gates every selection and button, while suggest, top
     * and planting run only after the panel has closed.
     */
    interface Actions {
        Result check(Player player);
        void suggest(Player player, String plant);
        void top(Player player);
        void planting(Player player);
    }

    /**
     * Snapshot of everything the screen shows: the target name, the found count out of the total,
     * the rank, one row per plant, whether planting is offered, and the viewer's stored pick.
     */
    record Overview(String name, int found, int total, Herbarium.Rank rank, List<Row> rows,
                    boolean planting, String selected) {}

    /**
     * One plant, together with the subset of its stages recorded as found for the target.
     */
    record Row(Herbarium.Plant plant, List<Herbarium.Stage> found) {}
}
