// Stand-in for the Paper API (not Paper).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
