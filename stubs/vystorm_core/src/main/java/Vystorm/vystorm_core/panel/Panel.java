// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a panel page.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

/** A page: title, subtitle, icon, elements and footer buttons; every setter returns the page. */
public final class Panel {
    /** The page width in characters. */
    public enum Size {
        MEDIUM(40), LARGE(60);

        final int width;

        Size(int width) { this.width = width; }
    }

    private final String title;
    private String subtitle;
    private Ui.Item icon;
    private Size size = Size.MEDIUM;
    private final List<Ui.Node<?>> children = new ArrayList<>();
    private final List<Ui.Node<?>> footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }
    public static Panel page(String title) { return new Panel(title); }
    public Panel subtitle(String subtitle) { this.subtitle = subtitle; return this; }
    public Panel icon(Ui.Item icon) { this.icon = icon; return this; }
    public Panel size(Size size) { this.size = size; return this; }
    public Panel child(Ui.Node<?> child) { children.add(child); return this; }
    public Panel children(Ui.Node<?>... nodes) { children.addAll(List.of(nodes)); return this; }
    public Panel footer(Ui.Button button) { footer.add(button); return this; }

    /** The header (window and page title), the elements, the footer buttons in one row, and how to click. */
    List<String> lines(PanelScreen screen, String window) {
        String head = (icon == null ? "" : icon + " ") + (window == null || window.equals(title) ? title : window + " > " + title);
        List<String> out = new ArrayList<>();
        out.add("== " + head + " " + "=".repeat(Math.max(2, size.width - head.length() - 4)));
        if (subtitle != null) out.add(subtitle);
        children.forEach(child -> out.addAll(child.lines(screen)));
        out.addAll(Ui.side(footer, 8, screen));
        String hint = " click " + screen.player().getName() + " <word> [value], or close ";
        out.add("--" + hint + "-".repeat(Math.max(2, size.width - hint.length() - 2)));
        return out;
    }
}
