// Stand-in for the Paper API (not Paper): a plug-in's world generator (the stand-in's world has none).
package org.bukkit.generator;

public abstract class ChunkGenerator {
}
