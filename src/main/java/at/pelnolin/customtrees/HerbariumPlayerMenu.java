/*
 * Registers a herbarium entry in the shared player menu. The entry is visible only while the
 * herbarium is enabled and the viewer has the herbarium permission. Its icon shows the target's
 * found count, the total and the localized rank name. Clicking it opens the herbarium for the
 * target.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;

import java.util.List;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

/** Adds the herbarium to Vystorm Core's player menu. */
final class HerbariumPlayerMenu {
    private HerbariumPlayerMenu() {}

    static void register(PlayerMenuInterface menus, PlatformCompatInterface compat, Plugin plugin,
                         HerbariumFeature herbarium, Lang lang) {
        menus.register(plugin, PlayerMenuEntry.builder("herbarium")
                .priority(240)
                .visibleWhen((viewer, target) -> herbarium.enabled()
                        && viewer.hasPermission("customtrees.herbarium"))
                .icon((viewer, target) -> {
                    // The count is read each time the icon is built, so the lore tracks the
                    // target's current progress; italic is switched off on the lore line.
                    int found = herbarium.data().found(target.getUniqueId());
                    return HerbariumFeature.item(compat, Material.OAK_SAPLING,
                            lang.component(viewer, "herbarium.player-menu",
                                    "player", target.getName()),
                            List.of(lang.component(viewer, "herbarium.player-menu-lore",
                                            "count", found,
                                            "total", Herbarium.TOTAL,
                                            "rank", herbarium.rankName(viewer,
                                                    Herbarium.Rank.of(found)))
                                    .decoration(TextDecoration.ITALIC, false)),
                            false);
                })
                .onClick((viewer, target, click) -> {
                    // Opens the herbarium panel for the target's id and name, then answers KEEP to
                    // the player menu.
                    herbarium.open(viewer, target.getUniqueId(), target.getName());
                    return PlayerMenu.Result.KEEP;
                })
                .build());
    }
}
