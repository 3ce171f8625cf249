// Stand-in for vystorm_core (replacement written from CustomTrees' calls): an entry of the player menu.
package Vystorm.vystorm_core.playermenu;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class PlayerMenuEntry {
    /** What a click on the entry does: viewer, target and the click. */
    @FunctionalInterface
    public interface Action {
        PlayerMenu.Result click(Player viewer, Player target, InventoryClickEvent click);
    }

    final String id;
    final int priority;
    final BiPredicate<Player, Player> visible;
    final BiFunction<Player, Player, ItemStack> icon;
    final Action action;

    private PlayerMenuEntry(Builder b) {
        id = b.id;
        priority = b.priority;
        visible = b.visible;
        icon = Objects.requireNonNull(b.icon, "icon");
        action = Objects.requireNonNull(b.action, "onClick");
    }

    public static Builder builder(String id) { return new Builder(id); }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visible = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private Action action;

        private Builder(String id) { this.id = id; }

        /** Higher comes first. */
        public Builder priority(int priority) { this.priority = priority; return this; }
        public Builder visibleWhen(BiPredicate<Player, Player> visible) { this.visible = visible; return this; }

        /** Built for each viewer and target when the menu opens. */
        public Builder icon(BiFunction<Player, Player, ItemStack> icon) { this.icon = icon; return this; }
        public Builder onClick(Action action) { this.action = action; return this; }
        public PlayerMenuEntry build() { return new PlayerMenuEntry(this); }
    }
}
