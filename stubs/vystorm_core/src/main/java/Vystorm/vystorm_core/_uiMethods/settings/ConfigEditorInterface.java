// Stand-in for vystorm_core (replacement written from CustomTrees' calls): in-game editing of plug-in config files.
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.Map;
import org.bukkit.plugin.Plugin;

/** The reload callback rejects an edit by throwing; the file is then put back as it was. */
public interface ConfigEditorInterface {
    /** Makes the file editable at the paths described below. */
    void register(Plugin plugin, String fileName, Runnable reload);

    /** Makes every value path of the file editable (config.yml unless another file was registered). */
    void registerAll(Plugin plugin, Runnable reload);

    void label(Plugin plugin, String path, String label, String description);

    void range(Plugin plugin, String path, double min, double max, double step);

    /** {@code choices} maps each allowed value to its label, in display order. */
    void choices(Plugin plugin, String path, Map<String, String> choices);

    /** A true/false switch of a feature. */
    void feature(Plugin plugin, String path, String label, String description);
}
