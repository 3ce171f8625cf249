// Stand-in for vystorm_core (replacement written from CustomTrees' calls): what this server version has.
package Vystorm.vystorm_core.compat;

import org.bukkit.Material;

public final class ServerCompat {
    private ServerCompat() {}

    /** The material of that name, or the fallback (may be null) when this server has none. */
    public static Material material(String name, Material fallback) {
        Material material = Material.getMaterial(name);
        return material != null ? material : fallback;
    }

    public static boolean hasClass(String className) {
        try {
            Class.forName(className, false, ServerCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }
}
