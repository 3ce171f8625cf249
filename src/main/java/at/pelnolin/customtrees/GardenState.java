package at.pelnolin.customtrees;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

/**
 * The file store of keep-foliage gardens (garden-trees.properties). Every change is written
 * before it is taken over in memory, and a file that could not be read is never overwritten.
 */
final class GardenState {
    /** The file may not grow past 8 MB. */
    static final long MAX_BYTES = 8L * 1024 * 1024;

    record Pos(int x, int y, int z) {
    }

    /** dueMillis 0 means the leaf is present; otherwise it is the time it regrows. */
    record Leaf(Pos pos, String blockData, long dueMillis) {
    }

    record Tree(UUID id, UUID owner, UUID world, Pos root, String rootMaterial, List<Leaf> leaves) {
        Tree {
            leaves = List.copyOf(leaves);
        }
    }

    /** A write refused by the tree count or the file size. */
    static final class FullException extends IOException {
        FullException(String message) {
            super(message);
        }
    }

    private final Path file;
    private final boolean healthy;
    private Map<UUID, Tree> trees = new LinkedHashMap<>();

    GardenState(Path file) {
        this.file = file;
        this.healthy = load();
    }

    /** The configured cap, within the 16..1024 the settings editor offers. */
    static int clampMaxTrees(long configured) {
        return (int) Math.clamp(configured, 16L, 1024L);
    }

    boolean healthy() {
        return healthy;
    }

    int size() {
        return trees.size();
    }

    /** A copy, so callers may put and remove while iterating it. */
    List<Tree> trees() {
        return List.copyOf(trees.values());
    }

    /** Inserts or replaces the tree with this id. */
    void put(Tree tree) throws IOException {
        Map<UUID, Tree> next = new LinkedHashMap<>(trees);
        next.put(tree.id(), tree);
        write(next);
    }

    /** Like put, but a new tree is refused once maxTrees are stored. */
    void put(Tree tree, int maxTrees) throws IOException, FullException {
        if (!trees.containsKey(tree.id()) && trees.size() >= maxTrees) {
            throw new FullException(trees.size() + " of " + maxTrees + " garden trees stored");
        }
        put(tree);
    }

    void remove(UUID treeId) throws IOException {
        Map<UUID, Tree> next = new LinkedHashMap<>(trees);
        next.remove(treeId);
        write(next);
    }

    /** False when the file exists but any entry of it cannot be read; a missing file is empty. */
    private boolean load() {
        if (Files.notExists(file)) {
            return true;
        }
        Properties p = new Properties();
        Map<UUID, Tree> read = new LinkedHashMap<>();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
            int used = 1;
            for (String key : p.stringPropertyNames()) {
                if (!key.endsWith(".owner")) {
                    continue;
                }
                String id = key.substring(0, key.length() - ".owner".length());
                List<Leaf> leaves = new ArrayList<>();
                for (String leaf; (leaf = p.getProperty(id + ".leaf." + leaves.size())) != null; ) {
                    String[] part = leaf.split(";", 3);
                    leaves.add(new Leaf(pos(part[0]), part[2], Long.parseLong(part[1])));
                }
                Tree tree = new Tree(UUID.fromString(id), UUID.fromString(p.getProperty(key)),
                        UUID.fromString(p.getProperty(id + ".world")), pos(p.getProperty(id + ".root")),
                        Objects.requireNonNull(p.getProperty(id + ".rootMaterial")), leaves);
                read.put(tree.id(), tree);
                used += 4 + leaves.size();
            }
            // A key no tree accounts for is an entry this store cannot read.
            if (!"1".equals(p.getProperty("version")) || used != p.size()) {
                return false;
            }
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
        trees = read;
        return true;
    }

    /** Writes the whole store through a temp file; memory follows only a successful write. */
    private void write(Map<UUID, Tree> next) throws IOException {
        if (!healthy) {
            throw new IOException(file.getFileName() + " could not be read and is not overwritten");
        }
        Properties p = new Properties();
        p.setProperty("version", "1");
        for (Tree t : next.values()) {
            String id = t.id().toString();
            p.setProperty(id + ".owner", t.owner().toString());
            p.setProperty(id + ".world", t.world().toString());
            p.setProperty(id + ".root", text(t.root()));
            p.setProperty(id + ".rootMaterial", t.rootMaterial());
            for (int n = 0; n < t.leaves().size(); n++) {
                Leaf leaf = t.leaves().get(n);
                p.setProperty(id + ".leaf." + n, text(leaf.pos()) + ";" + leaf.dueMillis() + ";" + leaf.blockData());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.store(bytes, "Keep-foliage garden trees. Written by CustomTrees.");
        if (bytes.size() > MAX_BYTES) {
            throw new FullException(file.getFileName() + " would exceed 8 MB");
        }
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, bytes.toByteArray());
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        trees = next;
    }

    private static String text(Pos pos) {
        return pos.x() + "," + pos.y() + "," + pos.z();
    }

    private static Pos pos(String text) {
        String[] part = text.split(",");
        if (part.length != 3) {
            throw new IllegalArgumentException("position " + text);
        }
        return new Pos(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]));
    }
}
