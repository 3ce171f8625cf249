package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The garden store: its round trip through the file, its limits and an unreadable file. */
class GardenStateTest {
    @TempDir
    Path dir;

    private static GardenState.Tree tree(int leaves, String blockData) {
        List<GardenState.Leaf> list = new ArrayList<>();
        for (int n = 0; n < leaves; n++) {
            list.add(new GardenState.Leaf(new GardenState.Pos(n, 70, -n), blockData, n));
        }
        return new GardenState.Tree(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                new GardenState.Pos(0, -64, 0), "OAK_LOG", list);
    }

    @Test
    void treesComeBackFromTheFile() throws IOException {
        Path file = dir.resolve("garden-trees.properties");
        GardenState store = new GardenState(file);
        GardenState.Tree kept = tree(3, "minecraft:oak_leaves[distance=1,persistent=false,waterlogged=false]");
        GardenState.Tree dropped = tree(1, "minecraft:birch_leaves");
        store.put(kept);
        store.put(dropped);
        store.remove(dropped.id());
        GardenState read = new GardenState(file);
        assertTrue(read.healthy());
        assertEquals(List.of(kept), read.trees());
    }

    @Test
    void aFullStoreRefusesNewTreesAndOversizedFiles() throws IOException {
        Path file = dir.resolve("garden-trees.properties");
        GardenState store = new GardenState(file);
        GardenState.Tree first = tree(1, "minecraft:oak_leaves");
        store.put(first, 1);
        assertThrows(GardenState.FullException.class, () -> store.put(tree(1, "minecraft:oak_leaves"), 1));
        // An update of a stored tree is no new tree.
        GardenState.Tree pruned = new GardenState.Tree(first.id(), first.owner(), first.world(), first.root(),
                first.rootMaterial(), List.of(new GardenState.Leaf(new GardenState.Pos(0, 70, 0), "minecraft:oak_leaves", 99L)));
        store.put(pruned, 1);
        // 512 leaves of 20 000 characters each make about 10 MB.
        assertThrows(GardenState.FullException.class, () -> store.put(tree(512, "x".repeat(20_000)), 2));
        assertEquals(List.of(pruned), new GardenState(file).trees());
        assertEquals(List.of(16, 1024), List.of(GardenState.clampMaxTrees(0), GardenState.clampMaxTrees(5000)));
    }

    @Test
    void anUnreadableFileIsKeptAndNeverWritten() throws IOException {
        Path file = dir.resolve("garden-trees.properties");
        Files.writeString(file, "version=1\nnot-a-tree.owner=nobody\n");
        GardenState store = new GardenState(file);
        assertFalse(store.healthy());
        assertThrows(IOException.class, () -> store.put(tree(1, "minecraft:oak_leaves")));
        assertEquals("version=1\nnot-a-tree.owner=nobody\n", Files.readString(file));
    }
}
