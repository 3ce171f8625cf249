package at.pelnolin.customtrees;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persistence and bookkeeping for master trees: one YAML file per tree under
 * {@code masters/}, plus a block journal ({@code .orig}) holding the original
 * block states the tree replaced.
 */
final class MasterRegistry {

    /**
     * A file without a status loads as GROWN.
     */
    enum Status { GROWING, GROWN, REMOVING }

    /**
     * One master tree: where it stands, how it is built, and its progress.
     * {@code cx,y,cz} is the planting position, {@code minX..maxZ} the
     * tree's bounding box.
     */
    static final class Entry {

        final String id;
        final UUID world;
        final String worldName;
        final String species;
        /** The recipe's YAML, stored with the tree. */
        final String recipeYaml;
        final int cx;
        final int y;
        final int cz;
        final int room;
        final int depth;
        final long seed;
        final double facing;
        final List<String> runes;
        final boolean rings;
        final String ringStyle;
        final boolean veins;
        final String planter;

        UUID collector;
        /**
         * A new Entry has an all-zero box until a caller sets it or load reads one.
         */
        int minX, maxX, minY, maxY, minZ, maxZ;
        Status status;
        /** Progress of the removal. */
        int removalIndex;
        /** Journal rows written so far, or -1 when rows are not counted. */
        int originalRows = -1;
        /** Positions of decoration blocks, packed with {@link #pos}. */
        final java.util.Set<Long> decoration = new HashSet<>();
        int index;
        int placed;
        int skipped;
        int logged;
        long created;

        Entry(String id, UUID world, String worldName, String species, String recipeYaml,
              int cx, int y, int cz, int room, int depth, long seed, double facing,
              List<String> runes, boolean rings, String ringStyle, boolean veins, String planter) {
            this.id = id;
            this.world = world;
            this.worldName = worldName;
            this.species = species;
            this.recipeYaml = recipeYaml;
            this.cx = cx;
            this.y = y;
            this.cz = cz;
            this.room = room;
            this.depth = depth;
            this.seed = seed;
            this.facing = facing;
            this.runes = List.copyOf(runes);
            this.rings = rings;
            this.ringStyle = ringStyle;
            this.veins = veins;
            this.planter = planter;
        }

        /** True when the position lies inside the tree's bounding box in its world. */
        boolean contains(UUID w, int x, int yy, int z) {
            return world.equals(w) && x >= minX && x <= maxX
                    && z >= minZ && z <= maxZ && yy >= minY && yy <= maxY;
        }

        /** The rune burn settings; an unknown ring style falls back to ROUGH. */
        MasterRunes.Burn burn() {
            MasterRunes.RingStyle style = MasterRunes.RingStyle.of(ringStyle);
            return new MasterRunes.Burn(runes, rings,
                    style == null ? MasterRunes.RingStyle.ROUGH : style, veins, facing);
        }
    }

    /** Bit-packed world position: 26 bits x, 26 bits z, 12 bits y. */
    static long pos(int x, int y, int z) {
        // Example: pos(1, 64, -1) = (1 << 38) | (0x3FFFFFF << 12) | 64. Negative values keep their
        // low bits, so y = -64 packs as 4032. Only 26 bits of x and z and 12 of y are kept, so
        // positions 2^26 blocks apart pack alike. The world is not part of the key, so callers
        // compare it separately.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private final File folder;
    private final Consumer<String> log;
    /**
     * Insertion order decides which tree at() returns when boxes overlap.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * One append handle per tree id. It stays open across calls until forget or closeFiles.
     */
    private final Map<String, BufferedWriter> originals = new HashMap<>();

    MasterRegistry(File dataFolder, Consumer<String> log) {
        this.folder = new File(dataFolder, "masters");
        this.log = log;
    }

    Collection<Entry> all() {
        return entries.values();
    }

    Entry get(String id) {
        return entries.get(id);
    }

    /** The tree whose bounding box covers the position, if any. */
    Entry at(UUID world, int x, int y, int z) {
        // Linear scan; the first box that holds the position wins.
        for (Entry e : entries.values()) {
            if (e.contains(world, x, y, z)) return e;
        }
        return null;
    }

    /**
     * Among the trees whose box, widened by {@code margin}, holds the
     * position horizontally, the one with the closest center.
     */
    Entry near(UUID world, int x, int y, int z, int margin) {
        Entry best = null;
        double bestD = Double.MAX_VALUE;
        for (Entry e : entries.values()) {
            if (!e.world.equals(world)) continue;
            // The margin widens only x and z; height is not considered.
            if (x < e.minX - margin || x > e.maxX + margin
                    || z < e.minZ - margin || z > e.maxZ + margin) continue;
            // Distance is measured to the planting position, not the box center. On a tie, the
            // earlier entry stays, since the test is strict.
            double d = Math.hypot(x - e.cx, z - e.cz);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** True when some tree's decoration stands at the block. */
    boolean decoration(UUID world, int x, int y, int z) {
        long p = pos(x, y, z);
        for (Entry e : entries.values()) {
            if (e.world.equals(world) && e.decoration.contains(p)) return true;
        }
        return false;
    }

    void load() {
        entries.clear();
        // Non-recursive. ".yml.tmp" leftovers, ".orig" journals and the "removed" folder do not
        // match.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        // A missing or unlistable folder means no managed trees.
        if (files == null) return;
        for (File f : files) {
            try {
                YamlConfiguration y = new YamlConfiguration();
                y.load(f);
                Entry e = new Entry(
                        y.getString("id", f.getName().replace(".yml", "")),
                        UUID.fromString(y.getString("world")),
                        y.getString("world-name", "?"),
                        y.getString("species"),
                        y.getString("recipe"),
                        y.getInt("x"), y.getInt("y"), y.getInt("z"),
                        y.getInt("room"), y.getInt("depth"),
                        y.getLong("seed"), y.getDouble("facing"),
                        y.getStringList("runes"), y.getBoolean("rings"),
                        y.getString("ring-style", "rough"),
                        y.getBoolean("veins"), y.getString("planter", "?"));
                // An unknown status name throws and drops the file.
                e.status = Status.valueOf(y.getString("status", "GROWN"));
                e.removalIndex = y.getInt("removal-index");
                // -1 marks an uncounted journal, so files without this key are not row-checked.
                e.originalRows = y.getInt("original-rows", -1);
                e.index = y.getInt("index");
                e.placed = y.getInt("placed");
                e.skipped = y.getInt("skipped");
                e.logged = y.getInt("logged");
                if (y.isString("collector")) e.collector = UUID.fromString(y.getString("collector"));
                e.created = y.getLong("created");
                List<Integer> box = y.getIntegerList("box");
                // A box of any other length leaves all bounds at zero.
                if (box.size() == 6) {
                    e.minX = box.get(0);
                    e.minY = box.get(1);
                    e.minZ = box.get(2);
                    e.maxX = box.get(3);
                    e.maxY = box.get(4);
                    e.maxZ = box.get(5);
                }
                // An empty string splits to one blank part, which is skipped. Values are base-36
                // and may carry a minus sign.
                for (String p : y.getString("decoration", "").split(";")) {
                    if (!p.isBlank()) e.decoration.add(Long.parseLong(p, 36));
                }
                // When two files hold the same id, the later one replaces the earlier.
                entries.put(e.id, e);
            } catch (IOException | InvalidConfigurationException | RuntimeException broken) {
                // One broken yml must not take the others down with it.
                log.accept("masters/" + f.getName() + " is unreadable (" + broken.getMessage()
                        + "); that master tree is not managed until the file is fixed.");
            }
        }
    }

    void add(Entry e) {
        entries.put(e.id, e);
        save(e);
    }

    void save(Entry e) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("id", e.id);
        y.set("world", e.world.toString());
        y.set("world-name", e.worldName);
        y.set("species", e.species);
        y.set("x", e.cx);
        y.set("y", e.y);
        y.set("z", e.cz);
        y.set("room", e.room);
        y.set("depth", e.depth);
        y.set("seed", e.seed);
        y.set("facing", e.facing);
        y.set("runes", e.runes);
        y.set("rings", e.rings);
        y.set("ring-style", e.ringStyle);
        y.set("veins", e.veins);
        if (e.collector != null) y.set("collector", e.collector.toString());
        y.set("planter", e.planter);
        y.set("status", e.status.name());
        y.set("index", e.index);
        y.set("placed", e.placed);
        y.set("skipped", e.skipped);
        y.set("removal-index", e.removalIndex);
        y.set("original-rows", e.originalRows);
        y.set("logged", e.logged);
        y.set("created", e.created);
        // Same order as load reads it: min x, y, z, then max x, y, z.
        y.set("box", List.of(e.minX, e.minY, e.minZ, e.maxX, e.maxY, e.maxZ));
        StringBuilder d = new StringBuilder();
        for (long p : e.decoration) {
            if (!d.isEmpty()) d.append(';');
            d.append(Long.toString(p, 36));
        }
        y.set("decoration", d.toString());
        y.set("recipe", e.recipeYaml);
        try {
            folder.mkdirs();
            // Written to a temp file and moved atomically, so a crash leaves either the old or the
            // new file. On failure the previous yml stays and the error is logged.
            File tmp = new File(folder, e.id + ".yml.tmp");
            Files.writeString(tmp.toPath(), y.saveToString(), StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), new File(folder, e.id + ".yml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            log.accept("masters/" + e.id + ".yml could not be written: " + failure.getMessage());
        }
    }

    /** Appends one original block state to the tree's journal. */
    void original(Entry e, int x, int y, int z, String state) {
        try {
            // Opened lazily in append mode, so a resumed tree extends its existing journal.
            BufferedWriter w = originals.get(e.id);
            if (w == null) {
                folder.mkdirs();
                w = Files.newBufferedWriter(new File(folder, e.id + ".orig").toPath(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                originals.put(e.id, w);
            }
            // Row format is "x y z state"; the reader splits into at most four fields, so the
            // state may contain spaces.
            w.write(x + " " + y + " " + z + " " + state);
            w.newLine();
            // Counts rows as they are buffered, before they reach disk.
            if (e.originalRows >= 0) e.originalRows++;
        } catch (IOException failure) {
            // A journal gap breaks every later row check, so the failure
            // is passed on.
            throw new java.io.UncheckedIOException(failure);
        }
    }

    /** Writes the tree's buffered journal lines to disk. */
    void flush(Entry e) {
        BufferedWriter w = originals.get(e.id);
        if (w != null) {
            try {
                w.flush();
            } catch (IOException failure) {
                throw new java.io.UncheckedIOException(failure);
            }
        }
    }

    /** Closes every open journal handle. */
    void closeFiles() {
        for (BufferedWriter w : originals.values()) {
            try {
                w.close();
            } catch (IOException ignored) { }
        }
        originals.clear();
    }

    /**
     * Reads the whole journal to memory; the first row per position wins.
     * Null when the journal is unreadable, has a torn line, or its row count
     * differs from the recorded one.
     */
    Map<Long, String> originals(Entry e) {
        Map<Long, String> out = new HashMap<>();
        int count = journalRows(e, out);
        // An unreadable journal gives null. An uncounted entry accepts any row count.
        return count >= 0 && (e.originalRows < 0 || count == e.originalRows) ? out : null;
    }

    /**
     * The journal's current row count, or -1 when rows are not counted.
     * A journal shorter than recorded is refused.
     */
    int resumeRows(Entry e) {
        if (e.originalRows < 0) return -1;
        int actual = journalRows(e, null);
        // A longer journal is accepted: rows can be flushed before the entry with the new count is
        // saved. The caller gets the actual count.
        if (actual < e.originalRows) {
            throw new IllegalStateException("Restore masters/" + e.id
                    + ".orig from backup before resuming.");
        }
        return actual;
    }

    private int journalRows(Entry e, Map<Long, String> states) {
        // Flushed first so buffered rows are on disk and get counted.
        flush(e);
        File f = new File(folder, e.id + ".orig");
        // A missing journal is valid only when exactly zero rows are recorded. A missing file for
        // an uncounted entry, or a non-file path, gives -1.
        if (!f.isFile()) return !f.exists() && e.originalRows == 0 ? 0 : -1;
        int rows = 0;
        try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split(" ", 4);
                // A line with fewer than four fields or a blank state, such as a torn last write,
                // invalidates the whole journal.
                if (parts.length < 4 || parts[3].isBlank()) return -1;
                long position = pos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]));
                // The first row for a position holds the state before the tree first touched it.
                if (states != null) states.putIfAbsent(position, parts[3]);
                rows++;
            }
        } catch (IOException | RuntimeException failure) {
            log.accept("masters/" + e.id + ".orig could not be read completely: "
                    + failure.getMessage());
            return -1;
        }
        return rows;
    }

    /** True when the tree is no longer managed and its file lies in masters/removed. */
    boolean archived(String id) {
        return !entries.containsKey(id) && new File(new File(folder, "removed"), id + ".yml").isFile();
    }

    /** Closes the tree's journal, drops the entry and moves its files into
        masters/removed. */
    void forget(Entry e) {
        // Closed before the move so the journal is not held open.
        BufferedWriter w = originals.remove(e.id);
        if (w != null) {
            try { w.close(); } catch (IOException ignored) { }
        }
        // The entry is dropped even if a move below fails. A yml left in masters is loaded again
        // by the next load.
        entries.remove(e.id);
        File removed = new File(folder, "removed");
        removed.mkdirs();
        for (String ext : new String[]{ ".yml", ".orig" }) {
            File f = new File(folder, e.id + ext);
            if (f.isFile()) {
                try {
                    // An archived file with the same id is overwritten.
                    Files.move(f.toPath(), new File(removed, e.id + ext).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException failure) {
                    log.accept("masters/" + e.id + ext + " could not be moved aside: "
                            + failure.getMessage());
                }
            }
        }
    }

    /** Entries that are not fully grown (still growing or being removed). */
    List<Entry> growing() {
        List<Entry> out = new ArrayList<>();
        // REMOVING entries are included.
        for (Entry e : entries.values()) if (e.status != Status.GROWN) out.add(e);
        return out;
    }
}
