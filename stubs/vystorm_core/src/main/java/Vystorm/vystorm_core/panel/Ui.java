// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the elements of a panel page.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Material;

/**
 * Element factories. Elements render as chat lines; a clickable one shows its word as {@code (click word ...)},
 * which the console verb {@code click <player> word [value]} uses.
 */
public final class Ui {
    private Ui() {}

    public static Item item(Material material) { return new Item(material); }
    public static Text text(String text) { return new Text(text); }
    public static Heading heading(String text) { return new Heading(text); }
    public static Badge badge(String text) { return new Badge(text); }
    public static Progress progress(int value, int max) { return new Progress(value, max); }
    public static Button button(String id) { return new Button().id(id); }
    public static Toggle toggle(String id, String label) { return new Toggle(label).id(id); }
    public static Select select(String id, String label) { return new Select(label).id(id); }
    public static Box col() { return new Box(false); }
    public static Box row() { return new Box(true); }
    public static Section section(String title) { return new Section(title); }
    public static Grid grid(int columns) { return new Grid(columns); }
    public static Tabs tabs(String id) { return new Tabs().id(id); }
    public static ListView list(String id) { return new ListView().id(id); }
    public static ListItem listItem(String id, String label) { return new ListItem(id, label); }

    /**
     * Lays elements side by side: each column as wide as its longest line and at least 10 characters per
     * grow unit, columns parted by 1 + gap / 4 spaces.
     */
    static List<String> side(List<? extends Node<?>> nodes, int gap, PanelScreen screen) {
        List<List<String>> columns = new ArrayList<>();
        int height = 0;
        for (Node<?> node : nodes) {
            List<String> lines = node.lines(screen);
            columns.add(lines);
            height = Math.max(height, lines.size());
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < columns.size(); c++) {
                List<String> column = columns.get(c);
                int width = Math.max(10 * nodes.get(c).grow, column.stream().mapToInt(String::length).max().orElse(0));
                String cell = i < column.size() ? column.get(i) : "";
                line.append(c == 0 ? "" : " ".repeat(1 + gap / 4)).append(cell).append(" ".repeat(width - cell.length()));
            }
            out.add(line.toString().stripTrailing());
        }
        return out;
    }

    private static List<String> indent(List<String> lines, String first) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) out.add((i == 0 ? first : "  ") + lines.get(i));
        return out;
    }

    private static String iconed(Item icon, String text) { return icon == null ? text : icon + " " + text; }

    /** An icon: the material shown before a label. */
    public record Item(Material material) {
        @Override
        public String toString() {
            return "{" + material.name().toLowerCase(Locale.ROOT) + "}";
        }
    }

    /** Common supertype of the elements; setters return the element's own type. */
    public abstract static class Node<T extends Node<T>> {
        String id;
        int grow;

        /** Also the click word of clickable elements. */
        public T id(String id) { this.id = id; return self(); }

        /** Minimum width share when laid side by side. */
        public T grow(int grow) { this.grow = grow; return self(); }

        @SuppressWarnings("unchecked")
        final T self() { return (T) this; }

        abstract List<String> lines(PanelScreen screen);
    }

    /** An element holding others. */
    public abstract static class Group<T extends Group<T>> extends Node<T> {
        final List<Node<?>> children = new ArrayList<>();
        int gap;

        public T child(Node<?> child) { children.add(child); return self(); }
        public T children(Node<?>... nodes) { children.addAll(List.of(nodes)); return self(); }
        public T gap(int gap) { this.gap = gap; return self(); }
    }

    public static final class Text extends Node<Text> {
        private final String text;

        private Text(String text) { this.text = text; }

        @Override
        List<String> lines(PanelScreen screen) { return List.of(text.split("\n")); }
    }

    public static final class Heading extends Node<Heading> {
        private final String text;
        private int level = 1;

        private Heading(String text) { this.text = text; }
        public Heading level(int level) { this.level = level; return this; }

        @Override
        List<String> lines(PanelScreen screen) { return List.of("#".repeat(Math.max(1, level)) + " " + text); }
    }

    public static final class Badge extends Node<Badge> {
        private final String text;
        private String color;

        private Badge(String text) { this.text = text; }
        public Badge color(String color) { this.color = color; return this; }

        @Override
        List<String> lines(PanelScreen screen) {
            return List.of("[" + text + "]" + (color == null ? "" : "(" + color + ")"));
        }
    }

    public static final class Progress extends Node<Progress> {
        private final int value;
        private final int max;
        private String label;

        private Progress(int value, int max) { this.value = value; this.max = max; }
        public Progress label(String label) { this.label = label; return this; }

        @Override
        List<String> lines(PanelScreen screen) {
            int filled = max <= 0 ? 0 : Math.clamp(value * 10L / max, 0, 10);
            String bar = "[" + "#".repeat(filled) + "-".repeat(10 - filled) + "]";
            return List.of(label == null ? bar + " " + value + "/" + max : bar + " " + label);
        }
    }

    public static final class Button extends Node<Button> {
        private String label;
        private Item icon;
        private String tooltip;
        private Function<PanelAction, Result> onClick;
        private String style = "";
        private String confirmTitle;
        private String confirmText;
        private boolean disabled;

        public Button label(String label) { this.label = label; return this; }
        public Button icon(Item icon) { this.icon = icon; return this; }
        public Button tooltip(String tooltip) { this.tooltip = tooltip; return this; }
        public Button onClick(Function<PanelAction, Result> onClick) { this.onClick = onClick; return this; }

        /** Shown as [*label*]. */
        public Button primary() { style = "*"; return this; }

        /** Shown as [~label~]. */
        public Button ghost() { style = "~"; return this; }

        /** The first click shows the question; {@code click <player> <id> confirm} runs the button. */
        public Button confirm(String title, String text) {
            confirmTitle = title;
            confirmText = text;
            return this;
        }

        public Button disabled(boolean disabled) { this.disabled = disabled; return this; }

        @Override
        List<String> lines(PanelScreen screen) {
            screen.target(id, this::press);
            String text = iconed(icon, "[" + style + (label == null ? id : label) + style + "]")
                    + (disabled ? " (disabled)" : " (click " + id + (confirmTitle == null ? ")" : ", then confirm)"));
            return List.of(tooltip == null ? text : text + " - " + tooltip);
        }

        private Result press(PanelScreen screen, String arg) {
            if (disabled) return Result.error("[" + (label == null ? id : label) + "] is disabled.");
            if (confirmTitle != null && !"confirm".equalsIgnoreCase(arg)) {
                return Result.ok(confirmTitle + ": " + confirmText + " (click " + id + " confirm)");
            }
            return onClick.apply(screen);
        }
    }

    /** An on/off switch; the callback gets the new value as a Boolean. */
    public static final class Toggle extends Node<Toggle> {
        private final String label;
        private String description;
        private boolean value;
        private BiFunction<PanelAction, Object, Result> onChange;

        private Toggle(String label) { this.label = label; }
        public Toggle description(String description) { this.description = description; return this; }
        public Toggle value(boolean value) { this.value = value; return this; }

        public Toggle onChange(BiFunction<PanelAction, Object, Result> onChange) {
            this.onChange = onChange;
            return this;
        }

        @Override
        List<String> lines(PanelScreen screen) {
            screen.target(id, this::change);
            String text = label + ": " + (value ? "on" : "off") + " (click " + id + " on|off)";
            return List.of(description == null ? text : text + " - " + description);
        }

        /** No value flips the switch. */
        private Result change(PanelScreen screen, String arg) {
            boolean next;
            if (arg == null) next = !value;
            else if (arg.equalsIgnoreCase("on") || arg.equalsIgnoreCase("true")) next = true;
            else if (arg.equalsIgnoreCase("off") || arg.equalsIgnoreCase("false")) next = false;
            else return Result.error("Use on or off.");
            return onChange.apply(screen, next);
        }
    }

    /** A choice among options; the callback gets the chosen option value as a String. */
    public static final class Select extends Node<Select> {
        private final String label;
        private String value;
        private final Map<String, String> options = new LinkedHashMap<>();
        private BiFunction<PanelAction, Object, Result> onChange;

        private Select(String label) { this.label = label; }
        public Select value(String value) { this.value = value; return this; }
        public Select option(String value, String label) { options.put(value, label); return this; }

        public Select onChange(BiFunction<PanelAction, Object, Result> onChange) {
            this.onChange = onChange;
            return this;
        }

        @Override
        List<String> lines(PanelScreen screen) {
            screen.target(id, this::change);
            List<String> choices = new ArrayList<>();
            options.forEach((option, text) -> choices.add(option.equals(text) ? option : option + "=" + text));
            return List.of(label + ": " + options.getOrDefault(value, String.valueOf(value))
                    + " (click " + id + " <value>: " + String.join(", ", choices) + ")");
        }

        private Result change(PanelScreen screen, String arg) {
            if (arg == null || !options.containsKey(arg)) return Result.error("Choose one of: " + String.join(", ", options.keySet()));
            return onChange.apply(screen, arg);
        }
    }

    /** A column ({@link #col()}) or a row ({@link #row()}, children side by side). */
    public static final class Box extends Group<Box> {
        private final boolean row;

        private Box(boolean row) { this.row = row; }

        @Override
        List<String> lines(PanelScreen screen) {
            if (row) return side(children, gap, screen);
            List<String> out = new ArrayList<>();
            children.forEach(child -> out.addAll(child.lines(screen)));
            return out;
        }
    }

    public static final class Section extends Group<Section> {
        private final String title;
        private boolean list;

        private Section(String title) { this.title = title; }

        /** Shows the children as a bulleted list. */
        public Section list() { list = true; return this; }

        @Override
        List<String> lines(PanelScreen screen) {
            List<String> out = new ArrayList<>(List.of(title + ":"));
            children.forEach(child -> out.addAll(indent(indent(child.lines(screen), list ? "- " : "  "), "  ")));
            return out;
        }
    }

    /** Children side by side, a given number per line. */
    public static final class Grid extends Group<Grid> {
        private final int columns;

        private Grid(int columns) { this.columns = Math.max(1, columns); }

        @Override
        List<String> lines(PanelScreen screen) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < children.size(); i += columns) {
                out.addAll(side(children.subList(i, Math.min(children.size(), i + columns)), gap, screen));
            }
            return out;
        }
    }

    /** Only the open tab's content is shown; the tab the player clicks stays open over re-renders. */
    public static final class Tabs extends Node<Tabs> {
        private final Map<String, String> labels = new LinkedHashMap<>();
        private final Map<String, Node<?>> contents = new LinkedHashMap<>();
        private String selected;

        public Tabs tab(String id, String label, Node<?> content) {
            labels.put(id, label);
            contents.put(id, content);
            return this;
        }

        public Tabs select(String id) { selected = id; return this; }

        @Override
        List<String> lines(PanelScreen screen) {
            if (contents.isEmpty()) return List.of();
            String picked = screen.tabs.get(id);
            String open = contents.containsKey(picked) ? picked
                    : contents.containsKey(selected) ? selected : contents.keySet().iterator().next();
            screen.target(id, (s, arg) -> {
                if (arg == null || !contents.containsKey(arg)) return Result.error("Choose one of: " + String.join(", ", contents.keySet()));
                s.tabs.put(id, arg);
                s.refresh();
                return Result.ok();
            });
            List<String> heads = new ArrayList<>();
            labels.forEach((tab, text) -> heads.add(tab.equals(open) ? "[" + text + "]" : text));
            List<String> out = new ArrayList<>();
            out.add(String.join(" | ", heads) + " (click " + id + " " + String.join("|", contents.keySet()) + ")");
            out.addAll(indent(contents.get(open).lines(screen), "  "));
            return out;
        }
    }

    /** A list of items; the callback gets the clicked item id. */
    public static final class ListView extends Node<ListView> {
        private final List<ListItem> items = new ArrayList<>();
        private String selected;
        private BiFunction<PanelAction, String, Result> onSelect;

        public <T> ListView items(List<T> values, Function<T, ListItem> item) {
            values.forEach(value -> items.add(item.apply(value)));
            return this;
        }

        public ListView selected(String id) { selected = id; return this; }

        public ListView onSelect(BiFunction<PanelAction, String, Result> onSelect) {
            this.onSelect = onSelect;
            return this;
        }

        @Override
        List<String> lines(PanelScreen screen) {
            screen.target(id, (s, arg) -> arg == null ? Result.error("Name an item.")
                    : onSelect.apply(s, arg));
            List<String> out = new ArrayList<>();
            for (ListItem item : items) {
                out.add((item.id.equals(selected) ? "> " : "  ") + iconed(item.icon, item.label)
                        + (item.right == null ? "" : " - " + item.right) + " (click " + id + " " + item.id + ")");
            }
            return out;
        }
    }

    public static final class ListItem {
        private final String id;
        private final String label;
        private Item icon;
        private String right;

        private ListItem(String id, String label) { this.id = id; this.label = label; }
        public ListItem icon(Item icon) { this.icon = icon; return this; }

        /** Text shown after the label. */
        public ListItem right(String right) { this.right = right; return this; }
    }
}
