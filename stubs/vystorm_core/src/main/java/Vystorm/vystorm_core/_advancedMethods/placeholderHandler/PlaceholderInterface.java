// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the placeholder registry.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Optional;
import org.bukkit.plugin.Plugin;

public interface PlaceholderInterface {
    /** The namespace, created on the first call and returned as it is on later ones. */
    PlaceholderNamespace register(Plugin owner, String namespace);

    Optional<PlaceholderNamespace> namespace(String namespace);
}
