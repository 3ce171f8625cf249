/*
 * Teleports a player to an unvisited row of the world, snapshots the blocks above ground in the
 * 7x7 chunks around it, lets the chunk pass run and compares the snapshots before and after,
 * together with counters from the status line. Before each test, config.yml and forms.yml are
 * rewritten from the copies read at start and reloaded, so a setting changed in one test does not
 * carry into the next. The counters add up over the whole class, so each test reads them first and
 * asserts on the difference.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The pass over new chunks: generated trees replaced, ground cover, Nether fungi. */
class NewChunkTest {
    static TestServer s;
    /**
     * Contents of config.yml and forms.yml as first read, written back before each test.
     */
    static String config;
    static String forms;
    /**
     * Number of visits so far; each visit goes 480 blocks further south, so the areas of two
     * visits never overlap.
     */
    static int rows;

    @BeforeAll
    static void start() throws IOException {
        s = TestServer.full();
        s.join("al", true);
        config = Files.readString(file("config.yml"));
        forms = Files.readString(file("forms.yml"));
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    @BeforeEach
    void defaults() throws IOException {
        Files.writeString(file("config.yml"), config);
        Files.writeString(file("forms.yml"), forms);
        // The reload makes the restored files take effect before a test changes anything.
        s.run("customtrees reload");
    }

    static Path file(String name) {
        return s.dataFile(name).toPath();
    }

    /** The 7x7 chunks that load around the player taken to x on a row of its own. */
    record Area(World world, int x, int z, int ground) {
        /**
         * Chunk x of the player's column; the shift floors, so x 384 gives chunk 24 and x -1 gives
         * chunk -1.
         */
        int cx() {
            return x >> 4;
        }

        /** Non-air blocks above the ground ("x y z" to type) by chunk x and z. */
        Map<List<Integer>, Map<String, Material>> blocks() {
            // Keys are [chunk x, chunk z], sorted by x and then z, so loops and failure messages
            // run in chunk order.
            Map<List<Integer>, Map<String, Material>> chunks = new TreeMap<>(
                    (a, b) -> a.get(0).equals(b.get(0)) ? a.get(1) - b.get(1) : a.get(0) - b.get(0));
            // Covers chunks cx-3 to cx+3: for x 384, cx is 24 and bx runs from 336 to 447, seven
            // chunks of 16 blocks.
            for (int bx = (cx() - 3) << 4; bx < (cx() + 4) << 4; bx++) {
                for (int bz = ((z >> 4) - 3) << 4; bz < ((z >> 4) + 4) << 4; bz++) {
                    // Scans the 29 layers above ground and keeps non-air blocks only, so a chunk
                    // with nothing standing on it gets no entry.
                    for (int y = ground + 1; y < ground + 30; y++) {
                        Material m = world.getBlockAt(bx, y, bz).getType();
                        if (m.isAir()) continue;
                        chunks.computeIfAbsent(List.of(bx >> 4, bz >> 4), k -> new HashMap<>()).put(bx + " " + y + " " + bz, m);
                    }
                }
            }
            return chunks;
        }
    }

    static Area visit(String world, int x) {
        World w = Bukkit.getWorld(world);
        // Ground is y 40 in the Nether and y 63 elsewhere; the player is set one block above it.
        int ground = w.getEnvironment() == World.Environment.NETHER ? 40 : 63;
        // The pre-increment gives z 480 on the first visit, then 960, 1440 and so on.
        Area area = new Area(w, x, 480 * ++rows, ground);
        s.run("tp al " + x + " " + (ground + 1) + " " + area.z() + " " + world);
        return area;
    }

    /** Lets the pass finish: delay, scan, queue. */
    static void settle() {
        s.tick(200);
    }

    /** A number of the status line "CustomTrees forest: ...", e.g. replaced=3 or oak-bush:2; 0 when not listed. */
    static long forest(String key) {
        String line = s.run("customtrees status details").stream().filter(l -> l.contains("CustomTrees forest:"))
                .findFirst().orElseThrow();
        // The key is quoted so slashes and dashes match literally; the number may follow = or :
        // and one optional space, so replaced=3 gives 3, oak-bush: 2 gives 2, and a missing key
        // gives 0.
        Matcher m = Pattern.compile(Pattern.quote(key) + "[=:] ?(\\d+)").matcher(line);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    static long count(Map<List<Integer>, Map<String, Material>> blocks, Material type) {
        // Counts blocks of one type over every chunk of a snapshot.
        return blocks.values().stream().flatMap(b -> b.values().stream()).filter(type::equals).count();
    }

    @Test
    void generatedTreesAreReplacedInNewChunks() {
        // Ground cover is off, so every change in the area comes from replaced trees.
        s.config("ground-cover.enabled", false);
        long replaced = forest("replaced");
        Area a = visit("world", 384);
        var before = a.blocks();
        settle();
        var after = a.blocks();
        assertFalse(before.isEmpty());
        // Every chunk that had something above ground must differ afterwards, and the replaced
        // counter must rise by exactly the number of such chunks.
        before.forEach((chunk, trees) -> assertNotEquals(trees, after.get(chunk), "chunk " + chunk));
        assertEquals(before.size(), forest("replaced") - replaced);
        assertTrue(forest("oak/basic") + forest("birch/basic") > 0);
    }

    @Test
    void treesStayWhereChunksWereTouchedProtectedOrFlagged() {
        s.config("ground-cover.enabled", false);
        Area a = visit("world", 640);
        // west and east are the first and last block x of the scanned area; keep spans chunk
        // columns cx-3 and cx-2, wild spans cx+2 and cx+3, and z ±64 covers all seven chunk rows.
        int west = (a.cx() - 3) << 4;
        int east = ((a.cx() + 4) << 4) - 1;
        s.run("region add keep world " + west + " -64 " + (a.z() - 64) + " " + (west + 31) + " 319 " + (a.z() + 64)
                + " 101",
                "region add wild world " + (east - 31) + " -64 " + (a.z() - 64) + " " + east + " 319 " + (a.z() + 64),
                "region flag wild tree-generation false");
        var before = a.blocks();
        // One chunk within a column of the player has a leaf broken by al, which makes it a
        // touched chunk.
        List<Integer> touched = before.keySet().stream().filter(c -> Math.abs(c.get(0) - a.cx()) <= 1)
                .findFirst().orElseThrow();
        String leaf = before.get(touched).entrySet().stream().filter(e -> e.getValue().name().endsWith("_LEAVES"))
                .findFirst().orElseThrow().getKey();
        s.run("break al " + leaf);
        // The broken leaf leaves the snapshot too, so the rest of that chunk must match exactly.
        before.get(touched).remove(leaf);
        settle();
        var after = a.blocks();
        int replaced = 0;
        for (var chunk : before.entrySet()) {
            int dx = chunk.getKey().get(0) - a.cx();
            // Chunks with dx up to -2 lie in keep, dx 3 in wild, and the touched chunk was changed
            // by the player; all of them must stay as they were, while at least one other chunk
            // within a column must change.
            if (dx <= -2 || dx == 3 || chunk.getKey().equals(touched)) {
                assertEquals(chunk.getValue(), after.get(chunk.getKey()), "chunk " + chunk.getKey());
            } else if (dx <= 1 && !chunk.getValue().equals(after.get(chunk.getKey()))) {
                replaced++;
            }
        }
        assertTrue(replaced > 0);
        // Both sides must have held blocks, or the unchanged checks above would have had nothing
        // to compare.
        assertTrue(before.keySet().stream().anyMatch(c -> c.get(0) - a.cx() <= -2));
        assertTrue(before.keySet().stream().anyMatch(c -> c.get(0) - a.cx() == 3));
        s.run("region remove keep", "region remove wild");
    }

    @Test
    void theForestMixKeepsSharesAndSpacingAndFallsBackToPlainTrees() {
        // Vanilla-percent 100 keeps every vanilla tree of the forest group, birch-forest keeps
        // trees within 32 blocks of another, and with natural forms off birch/basic must not grow.
        s.config("ground-cover.enabled", false, "forest-mix.natural-forms", false,
                "forest-mix.groups.forest.vanilla-percent", 100, "forest-mix.groups.birch-forest.min-spacing", 32);
        long kept = forest("kept-vanilla");
        long spaced = forest("kept-by-spacing");
        long replaced = forest("replaced");
        long birchForms = forest("birch/basic");
        Area a = visit("world", 512);
        var before = a.blocks();
        settle();
        var after = a.blocks();
        // At x 512 the chunks run from 29 to 35; chunks below 32 count as forest, yet only 29 and
        // 30 are asserted unchanged.
        long forest = before.keySet().stream().filter(c -> c.get(0) < 32).count();
        long changed = before.keySet().stream().filter(c -> !before.get(c).equals(after.get(c))).count();
        before.keySet().stream().filter(c -> c.get(0) < 31)
                .forEach(c -> assertEquals(before.get(c), after.get(c), "chunk " + c));
        assertEquals(forest, forest("kept-vanilla") - kept);
        assertTrue(forest("kept-by-spacing") > spaced);
        // Each chunk outside the forest is either replaced or kept by spacing, and exactly the
        // replaced ones changed.
        assertEquals(before.size() - forest, forest("replaced") - replaced + forest("kept-by-spacing") - spaced);
        assertEquals(forest("replaced") - replaced, changed);
        assertEquals(birchForms, forest("birch/basic"));
    }

    @Test
    void groundCoverGrowsOnTheFloorOfNewChunks() {
        long bushes = forest("spruce-bush");
        Area a = visit("world", 896);
        // No berry bushes stand before the pass, so any found afterwards came from ground cover.
        assertEquals(0, count(a.blocks(), Material.SWEET_BERRY_BUSH));
        settle();
        assertTrue(count(a.blocks(), Material.SWEET_BERRY_BUSH) > 0);
        assertTrue(forest("spruce-bush") > bushes);
    }

    @Test
    void groundCoverSkipsHedgesWhenAskedAndReportsBadEntriesOnce() {
        // s.config returns the reload output, in which each bad entry must show up with its own
        // message.
        String reload = s.config("ground-cover.hedges", false, "ground-cover.density-percent", 500,
                "ground-cover.groups.bad.per-chunk", Map.of("tulip-bush", 1, "oak-bush", 99),
                "ground-cover.groups.bad.biomes", List.of("minecraft:nowhere", "minecraft:taiga"));
        for (String problem : List.of("density-percent must be from 0 to 400", "groups.bad: unknown kind tulip-bush",
                "groups.bad.per-chunk.oak-bush must be from 0 to", "groups.bad: unknown biome minecraft:nowhere",
                "groups.bad: minecraft:taiga is already in another group")) {
            assertTrue(reload.lines().anyMatch(l -> l.contains("config.yml: ground-cover." + problem)
                    && l.endsWith("(entry skipped or clamped)")), problem);
        }
        // Reloading the same file a second time prints no config.yml lines.
        assertFalse(s.runText("customtrees reload").contains("config.yml:"));
        long hedges = forest("oak-hedge");
        long bushes = forest("oak-bush");
        visit("world", 300);
        settle();
        // With hedges off, the oak-hedge counter must not move while oak-bush still rises.
        assertEquals(hedges, forest("oak-hedge"));
        assertTrue(forest("oak-bush") > bushes);
    }

    @Test
    void netherFungiTakeNaturalForms() {
        long built = forest("crimson_fungus/basic");
        Area a = visit("world_nether", 128);
        var before = a.blocks();
        settle();
        var after = a.blocks();
        assertFalse(before.isEmpty());
        // Every chunk that held fungi must differ afterwards, one crimson_fungus/basic build per
        // chunk.
        before.forEach((chunk, fungus) -> assertNotEquals(fungus, after.get(chunk), "chunk " + chunk));
        assertEquals(before.size(), forest("crimson_fungus/basic") - built);
    }

    @Test
    void netherFungiStayWithoutAFittingFormOrOutsideTheEnabledWorlds() throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file("forms.yml").toFile());
        // With the weight of warped_fungus' basic variant at 0, the blocks must stay and each
        // chunk must add one to the no room counter.
        yaml.set("species.warped_fungus.variants.basic.weight", 0);
        yaml.save(file("forms.yml").toFile());
        s.run("customtrees reload");
        long refused = forest("no room");
        Area a = visit("world_nether", 384);
        var before = a.blocks();
        settle();
        assertEquals(before, a.blocks());
        assertEquals(before.size(), forest("no room") - refused);
        // With only world enabled, the Nether is left alone: its blocks stay and the chunks
        // counter does not move.
        s.config("settings.enabled-worlds", List.of("world"));
        long chunks = forest("chunks");
        Area b = visit("world_nether", 128);
        var untouched = b.blocks();
        settle();
        assertEquals(untouched, b.blocks());
        assertEquals(chunks, forest("chunks"));
    }
}
