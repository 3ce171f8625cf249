// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a text field of a dialog.
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public record DialogInput(String key, Component label, String initial) {
    public static Builder text(String key, Component label) { return new Builder(key, label); }

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";

        private Builder(String key, Component label) { this.key = key; this.label = label; }
        public Builder initial(String initial) { this.initial = initial; return this; }
        public DialogInput build() { return new DialogInput(key, label, initial); }
    }
}
