// Stand-in for the Paper API (not Paper): enchantments the code asks stacks about.
package org.bukkit.enchantments;

public enum Enchantment {
    UNBREAKING
}
