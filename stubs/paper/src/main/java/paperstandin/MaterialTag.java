// Stand-in for the Paper server (not Paper): a fixed material tag.
package paperstandin;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

public record MaterialTag(NamespacedKey getKey, Set<Material> values) implements Tag<Material> {
    public MaterialTag(String name, Material... values) {
        this(NamespacedKey.minecraft(name), Set.copyOf(EnumSet.of(values[0], values)));
    }

    @Override
    public boolean isTagged(Material item) {
        return values.contains(item);
    }
}
