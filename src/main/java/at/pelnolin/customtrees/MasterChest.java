/*
 * Builds and drives a 54-slot chest menu for the player's pending Master square, sending each tile
 * press to the same MasterPanel.Actions the Panel page uses. open refuses players who may not use
 * the feature, then creates the inventory with a click callback, fills it and shows it. Each click
 * is cancelled and ignored unless it lands in the top inventory. Otherwise it is handled on the
 * next scheduler tick, after which fill redraws every tile from a fresh MasterPanel.View. The
 * growArmed map links the click handler and fill: a GROW press stores a timestamp, fill reads it
 * to show the confirm state, and a second press within 10,000 ms grows.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The 54-slot chest menu over a Master's square, using the same actions as the Panel page.
 * Right-click cycles a setting backwards.
 *
 * <p>Growing takes two presses: the first arms, a second within ten seconds grows.
 */
final class MasterChest {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MasterChest() {
    }

    // Slots of the setting and action tiles.
    static final int RINGS = 36, STYLE = 37, VEINS = 38, FACING = 39, DEFAULT = 40;
    static final int FIND = 42, ARM = 43;
    /**
     * SQUARE and PREVIEW only show information: the click handler has no branch for them, so
     * pressing them falls to the final else and nothing is redrawn.
     */
    static final int SQUARE = 45, PREVIEW = 49, GROW = 53;

    // When each player last armed GROW; a second press within ten seconds grows.
    private static final Map<UUID, Long> growArmed = new ConcurrentHashMap<>();

    /**
     * The short form's back tile reopens the plugin's command hub for the same player.
     */
    static void open(CustomTreesPlugin plugin, MasterTrees trees, Lang lang, Player player) {
        open(plugin, trees, lang, player, () -> plugin.commandHub(player));
    }

    /** The back tile runs {@code back}; the short form returns to the command hub. */
    static void open(CustomTreesPlugin plugin, MasterTrees trees, Lang lang, Player player, Runnable back) {
        // The permission check runs before any inventory is built, so a refused player sees only
        // the message.
        if (!trees.usable(player)) {
            lang.send(player, "command.no-permission");
            return;
        }
        // One Actions object is fetched per opening and serves every click on this menu.
        MasterPanel.Actions a = MasterPanel.actions(plugin);
        Inventory inv = plugin.core().gui().createInventory(plugin.owner(), null,
            player.getUniqueId(), 54, lang.text(player, "master.menu-title"),
            new GuiCallbacks() {
                @Override
                public void click(InventoryClickEvent event) {
                    // Every click is cancelled first, including clicks in the player's own
                    // inventory, so no item can be taken from or moved into the menu.
                    event.setCancelled(true);
                    // The clicked inventory is compared by reference with the top one, so presses
                    // in the lower half stop here once cancelled.
                    if (event.getClickedInventory() != plugin.core().compat().inventory().top(event.getView())) {
                        return;
                    }
                    // Slot, click side and inventory are copied into locals so the deferred task
                    // works with this click's values.
                    int slot = event.getRawSlot();
                    boolean right = event.isRightClick();
                    Inventory inventory = event.getInventory();
                    // Handle the press on the next tick.
                    Bukkit.getScheduler().runTask(plugin.owner(), () -> {
                        // Choices are read once at the start of the task; the toggles and cycles
                        // below compute from this snapshot.
                        MasterTrees.Choices c = trees.choices(player);
                        if (slot == 46) {
                            back.run();
                            return;
                        }
                        if (slot == 47) {
                            trees.list(player);
                            return;
                        }
                        // Rune sockets sit in slots 0 up to the rune count, so slot 3 toggles the
                        // fourth rune in MasterRunes.NAMES.
                        if (slot >= 0 && slot < MasterRunes.NAMES.size()) {
                            a.toggleRune(player, MasterRunes.NAMES.get(slot));
                        } else if (slot == RINGS) {
                            // The toggle inverts the effective value, which depends on the pending
                            // square's recipe and gets null when there is no square.
                            a.rings(player, !c.effectiveRings(recipe(trees, player)));
                        } else if (slot == STYLE) {
                            // Left-click steps to the next style and right-click to the previous
                            // one; only the style's id reaches the action.
                            a.ringStyle(player, cycle(MasterRunes.RingStyle.values(), c.ringStyle(), right).id());
                        } else if (slot == VEINS) {
                            a.veins(player, !c.veins());
                        } else if (slot == FACING) {
                            a.facing(player, cycle(MasterTrees.Facing.values(), c.facing(), right).id());
                        } else if (slot == DEFAULT) {
                            a.defaultRunes(player);
                        } else if (slot == FIND) {
                            // Only a failed find reports its message; success just shows up in the
                            // redraw below.
                            Result r = a.find(player);
                            if (!r.success()) {
                                player.sendMessage(String.valueOf(r.message()));
                            }
                        } else if (slot == ARM) {
                            // The menu is closed before arming and the task returns without a
                            // redraw, since no inventory is left to fill.
                            player.closeInventory();
                            a.arm(player);
                            return;
                        } else if (slot == GROW) {
                            Long armed = growArmed.get(player.getUniqueId());
                            // A first press, or one made more than 10,000 ms after the last, arms:
                            // armed at 0 ms, a press at 9,000 ms grows, one at 10,001 ms only
                            // re-arms, and the fill below then shows the confirm state.
                            if (armed == null || System.currentTimeMillis() - armed > 10_000L) {
                                growArmed.put(player.getUniqueId(), System.currentTimeMillis());
                            } else {
                                // The entry is removed before growing, so any later grow needs two
                                // presses again.
                                growArmed.remove(player.getUniqueId());
                                player.closeInventory();
                                Result r = a.grow(player);
                                if (!r.success()) {
                                    player.sendMessage(String.valueOf(r.message()));
                                }
                                return;
                            }
                        } else {
                            // Any other slot, such as the empty ones and the display tiles, does
                            // nothing and skips the redraw.
                            return;
                        }
                        fill(plugin, trees, lang, player, inventory);
                    });
                }
            });
        // The first fill happens before the inventory is shown, so the player never sees it empty.
        fill(plugin, trees, lang, player, inv);
        player.openInventory(inv);
    }

    /**
     * Returns the pending square's recipe, or null when the player has none pending.
     */
    private static MasterRecipe recipe(MasterTrees trees, Player p) {
        MasterTrees.Formation f = trees.pending(p);
        return f == null ? null : f.recipe();
    }

    /** The next constant in a sequence — right-click steps backwards. */
    private static <E extends Enum<E>> E cycle(E[] values, E current, boolean back) {
        // floorMod wraps both ways: with four constants, stepping back from ordinal 0 gives 3, and
        // stepping forward from 3 gives 0.
        return values[Math.floorMod(current.ordinal() + (back ? -1 : 1), values.length)];
    }

    /**
     * Clears the inventory and writes every tile again from one View, so the click handler can
     * call it after any change.
     */
    static void fill(CustomTreesPlugin plugin, MasterTrees trees, Lang lang, Player p, Inventory inv) {
        inv.clear();
        TreeMenus.tile(plugin, p, inv, 46, Material.ARROW, "qol.back");
        TreeMenus.tile(plugin, p, inv, 47, Material.BOOK, "qol.registry");

        MasterPanel.View v = MasterPanel.view(trees, p);
        PlatformCompatInterface platform = plugin.core().compat().platform();
        // The rune sockets: lit and stacked to their picking order when chosen.
        for (int i = 0; i < MasterRunes.NAMES.size(); i++) {
            String rune = MasterRunes.NAMES.get(i);
            // idx is the rune's place in the picking order, or -1 if it is not chosen: for chosen
            // runes [b, a], rune a gets idx 1, a lit froglight, amount 2 and n = 2 in its lore.
            int idx = v.runes().indexOf(rune);
            ItemStack it = HerbariumFeature.item(platform,
                idx >= 0 ? Material.OCHRE_FROGLIGHT : Material.BLACK_TERRACOTTA,
                lang.component(p, "master.rune." + rune + ".name"),
                List.of(line(lang, p, "master.rune." + rune + ".meaning"),
                    line(lang, p, idx >= 0 ? "master.chest-rune-chosen" : "master.chest-rune-pick",
                        "n", idx + 1)),
                idx >= 0);
            if (idx >= 0) {
                it.setAmount(idx + 1); // the order reads off the tile count
            }
            inv.setItem(i, it);
        }

        // The rings tile glows only while rings are effectively on.
        inv.setItem(RINGS, HerbariumFeature.item(platform, Material.LANTERN,
            lang.component(p, "master.menu-rings"),
            List.of(line(lang, p, v.rings() ? "master.state-on" : "master.state-off"),
                line(lang, p, "master.menu-rings-hint")), v.rings()));
        inv.setItem(STYLE, HerbariumFeature.item(platform, Material.BASALT,
            lang.component(p, "master.menu-ring-style"),
            List.of(line(lang, p, "master.ring-style." + v.ringStyle()), line(lang, p, "planting.choice-hint")), false));
        inv.setItem(VEINS, HerbariumFeature.item(platform, Material.GLOWSTONE_DUST,
            lang.component(p, "master.menu-veins"),
            List.of(line(lang, p, v.veins() ? "master.state-on" : "master.state-off"),
                line(lang, p, "master.menu-veins-hint")), v.veins()));
        inv.setItem(FACING, HerbariumFeature.item(platform, Material.COMPASS,
            lang.component(p, "master.menu-facing"),
            List.of(line(lang, p, "master.facing." + v.facing()), line(lang, p, "planting.choice-hint")), false));
        // With no pending square there is no recipe rune, so the tile shows "-".
        inv.setItem(DEFAULT, HerbariumFeature.item(platform, Material.BOOK,
            lang.component(p, "master.menu-default-rune", "rune",
                v.defaultRune() == null ? "-" : lang.plain(p, "master.rune." + v.defaultRune() + ".name")),
            List.of(), false));
        inv.setItem(FIND, HerbariumFeature.item(platform, Material.SPYGLASS,
            lang.component(p, "master.menu-find"), List.of(line(lang, p, "master.menu-find-hint")), false));
        inv.setItem(ARM, HerbariumFeature.item(platform, Material.OAK_SAPLING,
            lang.component(p, "master.menu-arm"), List.of(line(lang, p, "master.menu-arm-hint")), false));
        // The map tile names the species and the "x y z" spot from the View, and glows only when a
        // square is pending.
        inv.setItem(SQUARE, HerbariumFeature.item(platform, Material.FILLED_MAP,
            v.species() == null
                ? lang.component(p, "master.menu-no-square")
                : lang.component(p, "master.menu-square", "species", v.species(), "where", v.where()),
            List.of(), v.species() != null));
        inv.setItem(PREVIEW, HerbariumFeature.item(platform, Material.PAPER,
            net.kyori.adventure.text.Component.text(v.preview()).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false),
            List.of(), false));

        // The same 10,000 ms window as in the click handler decides whether the grow tile shows
        // the confirm state; an expired arm only shows as unarmed at the next redraw.
        Long armed = growArmed.get(p.getUniqueId());
        boolean confirm = armed != null && System.currentTimeMillis() - armed <= 10_000L;
        // The grow lore is the confirm warning plus either the press-again or the press-twice
        // hint, and the title switches to the busy text while growth is busy.
        List<net.kyori.adventure.text.Component> grow = new java.util.ArrayList<>(List.of(line(lang, p, "master.grow-confirm")));
        grow.add(line(lang, p, confirm ? "master.chest-grow-again" : "master.chest-grow-twice"));
        inv.setItem(GROW, HerbariumFeature.item(platform, Material.BONE_MEAL,
            lang.component(p, v.busy() ? "master.menu-busy" : "master.menu-grow"), grow, confirm));
    }

    /**
     * Every line goes through here to turn off italics, which item names and lore otherwise show
     * by default.
     */
    private static net.kyori.adventure.text.Component line(Lang lang, Player p, String key, Object... args) {
        return lang.component(p, key, args).decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false);
    }
}
