// Stand-in for the Paper API (not Paper).
package org.bukkit;

public enum Axis {
    X, Y, Z
}
