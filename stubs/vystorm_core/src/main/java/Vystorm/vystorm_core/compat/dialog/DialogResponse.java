// Stand-in for vystorm_core (replacement written from CustomTrees' calls): what a dialog button gets.
package Vystorm.vystorm_core.compat.dialog;

import java.util.HashMap;
import java.util.Map;

public final class DialogResponse {
    private final Map<String, String> texts;

    public DialogResponse(Map<String, String> texts) {
        this.texts = new HashMap<>(texts);
    }

    /** The text typed into the input with that key, or null when the dialog has no such input. */
    public String getText(String key) {
        return texts.get(key);
    }
}
