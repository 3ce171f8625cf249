package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Master tree work cut off by a restart continues on the next start; its block journal guards it. With CoreProtect. */
class MasterResumeTest {
    @Test
    void interruptedGrowthContinuesAfterARestart() throws IOException {
        try (TestServer t = TestServer.full(TestServer.CORE_PROTECT)) {
            t.join("al", true);
            assertEquals("There are no master trees.", t.runText("customtrees master list"));
            t.config("master-trees.min-height", 48, "master-trees.blocks-per-tick", 64, "master-trees.leaves-per-tick", 32,
                    "master-trees.max-ms-per-tick", 40);
            MasterTreeTest.square(t, 0, 270, Material.DIRT);
            String blocks = MasterTreeTest.grow(t, 0, 270).getLast().replaceAll("\\D*([\\d,]+) blocks.*", "$1").replace(",", "");
            t.run("wait 10");
            String id = MasterTreeTest.newest(t);
            Path journal = t.dataFile("masters/" + id + ".orig").toPath();
            List<String> rows = new ArrayList<>();
            // A journal with fewer rows than recorded pauses the work.
            t.restart(() -> rows.addAll(write(journal, rows, 10)));
            String out = until(t, "paused");
            assertTrue(out.contains("Master tree " + id + " paused. Restore masters/" + id + ".orig from backup.")
                    && out.contains("The block journal of " + id + " is damaged; restore it from a backup."), out);
            assertEquals("GROWING", MasterTreeTest.entry(t, id).getString("status"));
            int index = MasterTreeTest.entry(t, id).getInt("index");
            assertTrue(index > 0 && index < Integer.parseInt(blocks), index + " of " + blocks);
            t.restart(() -> write(journal, rows, rows.size()));
            assertTrue(until(t, "continues").contains("Master tree " + id + ": growth continues at block " + index + "."));
            until(t, "is grown");
            assertEquals("GROWN", MasterTreeTest.entry(t, id).getString("status"));
            assertEquals(Integer.parseInt(blocks), MasterTreeTest.entry(t, id).getInt("index"));
            assertTrue(MasterTreeTest.entry(t, id).getInt("logged") > 0);
            // A removal needs the journal as recorded; once it is back, the removal goes on after a restart too.
            List<String> full = write(journal, new ArrayList<>(), 0);
            t.join("al", true);
            t.run("tp al 12 271 -3", "as al customtrees master remove", "click al Remove");
            assertTrue(until(t, "journal").contains("The block journal of " + id + " is damaged; restore it from a backup."));
            t.restart(() -> write(journal, full, full.size()));
            assertTrue(until(t, "continues").contains("Master tree " + id + ": removal continues at block 0."));
            assertTrue(until(t, "was removed").contains("The Oak master tree was removed: "));
            assertTrue(t.dataFile("masters/removed/" + id + ".yml").isFile());
        }
    }

    /** Reads the file's rows (when the list is empty), then writes back the first n of them; returns them. */
    static List<String> write(Path file, List<String> rows, int n) {
        try {
            List<String> all = rows.isEmpty() ? Files.readAllLines(file) : rows;
            Files.write(file, all.subList(0, Math.min(n, all.size())));
            return all;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Runs ticks until a console line contains the word (at most 600); returns the console output since. */
    static String until(TestServer t, String word) {
        int seen = t.server.output().size();
        t.until(600, () -> t.server.output().subList(seen, t.server.output().size()).stream().anyMatch(l -> l.contains(word)));
        return String.join("\n", t.server.output().subList(seen, t.server.output().size()));
    }
}
