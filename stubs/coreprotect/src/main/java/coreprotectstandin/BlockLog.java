// Stand-in for the CoreProtect plug-in (not CoreProtect): the API; keeps the placements and removals it is told
// about in memory and appends them to <data folder>/blocks.tsv, which the next start reads back.
package coreprotectstandin;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/** Methods are synchronized: CustomTrees logs on the main thread and looks up on an async one. */
public final class BlockLog {
    /** Fields of a row: epoch second, user, world, x, y, z, material, action (0 removal, 1 placement). */
    static final int TIME = 0, USER = 1, WORLD = 2, TYPE = 6, ACTION = 7;

    private final Plugin plugin;
    private final Map<String, List<String[]>> rows = new HashMap<>();
    private final BufferedWriter file;

    BlockLog(Plugin plugin, Path file) {
        this.plugin = plugin;
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) keep(line.split("\t"));
            }
            Files.createDirectories(file.getParent());
            this.file = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    public boolean logPlacement(String user, Location location, Material type, BlockData data) {
        return log(user, location, type, 1);
    }

    public boolean logRemoval(String user, Location location, Material type, BlockData data) {
        return log(user, location, type, 0);
    }

    /** Rows of the block, newest first; {@code time} > 0 keeps only those of the last {@code time} seconds. */
    public synchronized List<String[]> blockLookup(Block block, int time) {
        long since = time > 0 ? System.currentTimeMillis() / 1000 - time : Long.MIN_VALUE;
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows.getOrDefault(key(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()),
                List.of()).reversed()) {
            if (Long.parseLong(row[TIME]) >= since) found.add(row.clone());
        }
        return found;
    }

    public ParseResult parseResult(String[] row) {
        return new ParseResult(Integer.parseInt(row[ACTION]), row[USER]);
    }

    /** One looked-up row as CustomTrees reads it (by the accessor names getActionId and getPlayer). */
    public record ParseResult(int getActionId, String getPlayer) {
    }

    synchronized void close() {
        try {
            file.close();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** False once the plug-in is disabled (its file is closed then). */
    private synchronized boolean log(String user, Location location, Material type, int action) {
        if (!plugin.isEnabled()) return false;
        String[] row = {Long.toString(System.currentTimeMillis() / 1000), user, location.getWorld().getName(),
                Integer.toString(location.getBlockX()), Integer.toString(location.getBlockY()),
                Integer.toString(location.getBlockZ()), type.name(), Integer.toString(action)};
        keep(row);
        try {
            file.write(String.join("\t", row));
            file.newLine();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return true;
    }

    private void keep(String[] row) {
        rows.computeIfAbsent(key(row[WORLD], row[WORLD + 1], row[WORLD + 2], row[WORLD + 3]), k -> new ArrayList<>()).add(row);
    }

    private static String key(Object world, Object x, Object y, Object z) {
        return world + " " + x + " " + y + " " + z;
    }
}
