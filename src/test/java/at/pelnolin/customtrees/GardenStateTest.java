/*
 * Checks GardenState's two limits against a temporary file. One is a cap on how many trees it
 * holds, given as the second argument of put. The other is a cap on how large its file may grow.
 * Refused puts leave the file as the last accepted put wrote it, and a fresh GardenState on the
 * same path reads that back. Also pins the range clampMaxTrees forces on a configured cap.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The limits of the garden store (its file round trip and an unreadable file: GardenTest). */
class GardenStateTest {
    @TempDir
    Path dir;

    /**
     * Each call draws new random ids, so two trees built here never share an id. Leaf n sits at
     * (n, 70, -n) with the given block data and n as its last value.
     */
    private static GardenState.Tree tree(int leaves, String blockData) {
        List<GardenState.Leaf> list = new ArrayList<>();
        for (int n = 0; n < leaves; n++) {
            list.add(new GardenState.Leaf(new GardenState.Pos(n, 70, -n), blockData, n));
        }
        return new GardenState.Tree(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                new GardenState.Pos(0, -64, 0), "OAK_LOG", list);
    }

    @Test
    void aFullStoreRefusesNewTreesAndOversizedFiles() throws IOException {
        Path file = dir.resolve("garden-trees.properties");
        GardenState store = new GardenState(file);
        GardenState.Tree first = tree(1, "minecraft:oak_leaves");
        store.put(first, 1);
        // With a cap of 1 and one tree stored, a tree with a new id is refused.
        assertThrows(GardenState.FullException.class, () -> store.put(tree(1, "minecraft:oak_leaves"), 1));
        // An update of a stored tree is no new tree.
        GardenState.Tree pruned = new GardenState.Tree(first.id(), first.owner(), first.world(), first.root(),
                first.rootMaterial(), List.of(new GardenState.Leaf(new GardenState.Pos(0, 70, 0), "minecraft:oak_leaves", 99L)));
        store.put(pruned, 1);
        // 512 leaves of 20 000 characters each make about 10 MB.
        assertThrows(GardenState.FullException.class, () -> store.put(tree(512, "x".repeat(20_000)), 2));
        // Reading the file again shows that neither refused put reached it: only the pruned update
        // is stored.
        assertEquals(List.of(pruned), new GardenState(file).trees());
        // Out-of-range caps are pulled into range: 0 is raised to 16, and 5000 is lowered to 1024.
        assertEquals(List.of(16, 1024), List.of(GardenState.clampMaxTrees(0), GardenState.clampMaxTrees(5000)));
    }
}
