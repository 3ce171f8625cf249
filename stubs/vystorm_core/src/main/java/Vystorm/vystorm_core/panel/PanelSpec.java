// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a registered panel.
package Vystorm.vystorm_core.panel;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

public final class PanelSpec {
    final String titleRef;
    final Predicate<Player> access;
    final Function<PanelContext, Panel> render;
    final Consumer<Player> fallback;

    private PanelSpec(Builder b) {
        titleRef = b.titleRef;
        access = b.access;
        render = Objects.requireNonNull(b.render, "render");
        fallback = b.fallback;
    }

    public static Builder builder(String titleRef) { return new Builder(titleRef); }

    public static final class Builder {
        private final String titleRef;
        private Predicate<Player> access = player -> true;
        private Function<PanelContext, Panel> render;
        private Consumer<Player> fallback;

        private Builder(String titleRef) { this.titleRef = titleRef; }
        public Builder access(Predicate<Player> access) { this.access = access; return this; }
        public Builder render(Function<PanelContext, Panel> render) { this.render = render; return this; }

        /** Whether the page may show as a dialog; every page shows here as chat lines, so it changes nothing. */
        public Builder dialogFallback(boolean allowed) { return this; }

        /** Runs instead when the page cannot be shown (its render failed). */
        public Builder fallback(Consumer<Player> fallback) { this.fallback = fallback; return this; }
        public PanelSpec build() { return new PanelSpec(this); }
    }
}
