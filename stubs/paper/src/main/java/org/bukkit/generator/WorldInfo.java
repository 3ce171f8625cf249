// Stand-in for the Paper API (not Paper).
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
