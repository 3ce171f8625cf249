// Stand-in for the Paper API (not Paper): particle kinds (the stand-in shows none).
package org.bukkit;

public enum Particle {
    BLOCK, DUST, END_ROD, HAPPY_VILLAGER, POOF;

    public record DustOptions(Color color, float size) {
    }
}
