// Stand-in for vystorm_core (replacement written from CustomTrees' calls): an open panel, sent as chat lines and used by console clicks.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.autoGui.Screens;
import Vystorm.vystorm_core.lang.Lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class PanelScreen implements Screens.Screen, PanelContext, PanelAction {
    /** What a clickable element does with the rest of the click line (null when only its word was given). */
    interface Target {
        Result click(PanelScreen screen, String arg);
    }

    final Plugin owner;
    private final Player player;
    private final PanelSpec spec;
    /** The tab the player picked, per tab group id; it outlives re-renders. */
    final Map<String, String> tabs = new HashMap<>();
    private Map<String, Target> targets = new HashMap<>();
    private boolean shown;
    private boolean refresh;
    private Consumer<Player> then;

    PanelScreen(Plugin owner, Player player, PanelSpec spec) {
        this.owner = owner;
        this.player = player;
        this.spec = spec;
    }

    /** Renders the page and sends it; a re-render of a screen that was replaced meanwhile sends nothing. */
    void show() {
        targets = new HashMap<>();
        List<String> lines = spec.render.apply(this).lines(this, Lang.resolveRef(spec.titleRef, player));
        if (!shown) {
            Screens.get().show(player, this);
            shown = true;
        } else if (!Screens.get().isOpen(player, this)) {
            return;
        }
        lines.forEach(player::sendMessage);
    }

    /** Called by the elements while they render, with their click word. */
    void target(String word, Target target) {
        targets.put(word, target);
    }

    @Override
    public boolean click(String what) {
        String[] words = what.split("\\s+", 2);
        Target target = targets.get(words[0]);
        if (target == null) return false;
        refresh = false;
        then = null;
        Result result;
        try {
            result = target.click(this, words.length > 1 ? words[1] : null);
        } catch (RuntimeException failed) {
            owner.getLogger().warning("Panel click '" + what + "' failed: " + failed);
            result = Result.error("That did not work: " + failed.getMessage());
        }
        boolean close = result.success() && then != null;
        if (close) Screens.get().close(player, this);
        else if (refresh) show();
        if (result.message() != null) player.sendMessage(result.message());
        if (close) then.accept(player);
        return true;
    }

    @Override
    public String text(String key, Object... kv) {
        Lang lang = Lang.of(owner);
        return lang == null ? key : lang.plain(player, key, kv);
    }

    @Override
    public Player player() {
        return player;
    }

    @Override
    public void refresh() {
        refresh = true;
    }

    @Override
    public void closeAndThen(Consumer<Player> action) {
        then = action;
    }
}
