/*
 * Checks the herbarium: recording the tree forms a player grows, ranks and their rewards, the top
 * list, the next-form hint, and pausing when the save file cannot be read. One TestServer is
 * shared by every test and is never reset, so each test joins its own players and grows at its own
 * coordinates. All actions go through console lines run by the server: grow sends the teleport,
 * planting and bone-meal steps, and say runs /customtrees as a player. Tests that change config
 * set it back before they end, because later tests see the same server.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Viewing a herbarium, top collectors, the next form and recording forms, ranks and rewards. */
class HerbariumTest {
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** The player grows a single tree from the sapling at x 64 z; returns what the player was told. */
    static List<String> grow(StandinPlayer p, String sapling, int x, int z) {
        String n = p.getName();
        // The player stands 5 blocks north of the spot, places the sapling at y 64, and uses 2
        // bone meal on it; for example grow(mo, "oak_sapling", 4, 10) gives "tp mo 4 64 5" and
        // "place mo 4 64 10".
        return s.told(p, "tp " + n + " " + x + " 64 " + (z - 5), "hold " + n + " " + sapling, "place " + n + " " + x + " 64 " + z,
                "hold " + n + " bone_meal 2", "use " + n + " " + x + " 64 " + z, "wait 2");
    }

    /** The player runs /customtrees with these words; returns the replies. */
    static List<String> say(StandinPlayer p, String words) {
        return s.told(p, "as " + p.getName() + " customtrees " + words);
    }

    static boolean shows(List<String> lines, String text) {
        // Uses contains rather than equality, so a line with extra text before or after the
        // expected words still counts.
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void herbariumShowsAPlayersCollection() {
        StandinPlayer mo = s.join("mo", false);
        StandinPlayer nat = s.join("nat", false);
        grow(mo, "oak_sapling", 4, 10);
        List<String> own = say(mo, "herbarium");
        // One grown oak is one form; mo's own view and another player's view of mo must both
        // report it.
        assertTrue(shows(own, "Herbarium of mo") && shows(own, "1 of 84 forms found."), own.toString());
        List<String> other = say(nat, "herbarium mo");
        assertTrue(shows(other, "Herbarium of mo") && shows(other, "1 of 84 forms found."), other.toString());
        assertEquals(List.of("No herbarium for nobody."), say(nat, "herbarium nobody"));
        // The two console replies are joined by newlines: the first command gives the rank and
        // count lines, and the bare command adds only the usage line.
        String console = s.runText("customtrees herbarium mo", "customtrees herbarium");
        assertEquals("mo: herbarium rank Sprout\n1 of 84 forms found.\nUse /customtrees herbarium [player|top].", console);
    }

    @Test
    void topListsCollectorsByForms() {
        StandinPlayer pia = s.join("pia", false);
        StandinPlayer quin = s.join("quin", false);
        grow(pia, "oak_sapling", 16, 10);
        grow(pia, "birch_sapling", 16, 20);
        grow(quin, "oak_sapling", 16, 30);
        // The top list also holds players from other tests, so only the header and the relative
        // order are checked.
        String top = s.runText("customtrees herbarium top");
        assertTrue(top.startsWith("Top collectors (of 84):"), top);
        // pia grew oak and birch (2 forms) and quin only oak (1); pia's line must come after the
        // header (index above 0) and before quin's.
        assertTrue(top.indexOf(". pia: 2 (Sprout)") > 0 && top.indexOf(". pia: 2 (Sprout)") < top.indexOf(". quin: 1 (Sprout)"), top);
    }

    @Test
    void nextSuggestsTheCheapestMissingFormOfSwitchedOnFeatures() {
        StandinPlayer ray = s.join("ray", false);
        // With nothing recorded, the cheapest form is a single oak from one sapling.
        assertEquals(List.of("Next: Oak, Single.", "Plant 1 sapling(s) in a 1x1 square and use bone meal.",
                "Grow it yourself to record it."), say(ray, "next"));
        grow(ray, "oak_sapling", 28, 10);
        // Once the single oak is recorded, the cheapest oak form still missing is the glowstone
        // one.
        assertEquals(List.of("Next: Oak, Luminous.", "Plant 1 sapling and grow it with glowstone in the dark.",
                "Grow it yourself to record it."), say(ray, "next oak"));
        assertEquals("Next: Birch, Single.", say(ray, "next birch").getFirst());
        assertEquals(List.of("Unknown plant: banana"), say(ray, "next banana"));
        s.config("settings.glowstone-growth", false);
        // With glowstone growth off, the Luminous form is skipped and the 2x2 Medium form comes
        // next.
        assertEquals(List.of("Next: Oak, Medium.", "Plant 4 sapling(s) in a 2x2 square and use bone meal.",
                "Grow it yourself to record it."), say(ray, "next oak"));
        // Switching off player-grown trees, giant and colossal saplings and world trees leaves no
        // missing form that can be grown.
        s.config("settings.custom-player-grown-trees", false, "settings.giant-3x3-saplings", false,
                "settings.colossal-5x5-saplings", false, "world-trees.enabled", false);
        assertEquals(List.of("The forms you still miss are switched off on this server."), say(ray, "next"));
        // Sets every switch back so the other tests on the shared server see the defaults.
        s.config("settings.glowstone-growth", true, "settings.custom-player-grown-trees", true, "settings.giant-3x3-saplings", true,
                "settings.colossal-5x5-saplings", true, "world-trees.enabled", true);
    }

    @Test
    void newFormsAreRecordedAndRankUpsRewardedAndAnnounced() throws IOException {
        StandinPlayer rex = s.join("rex", false);
        StandinPlayer sam = s.join("sam", false);
        StandinPlayer uma = s.join("uma", false);
        // uma opts out of server-wide notices, so she must not hear rex's rank-up.
        s.run("click uma settings customtrees:herbarium-notices server-notices false");
        // The gardener reward runs the console herbarium command for the player, which prints the
        // "rex: herbarium rank Gardener" line checked below.
        s.config("herbarium.rank-commands", Map.of("gardener", List.of("/customtrees herbarium {player}")));
        List<String> saplings = List.of("oak", "birch", "spruce", "jungle", "acacia");
        List<String> told = List.of();
        // Five sapling kinds at x 40, z -30 to 10; told keeps only the messages from the last
        // grow, the acacia, which is the fifth form and brings the Gardener rank.
        for (int i = 0; i < 5; i++) told = grow(rex, saplings.get(i) + "_sapling", 40, -30 + 10 * i);
        // Clears the reward right away so rank-ups in other tests do not run it.
        s.config("herbarium.rank-commands", Map.of());
        assertTrue(told.contains("New herbarium entry: Acacia (Single), 5 of 84. Open herbarium"), told.toString());
        assertTrue(told.contains("Your herbarium rank is now Gardener."), told.toString());
        assertTrue(sam.messages().contains("rex is now Gardener in the herbarium."));
        assertTrue(uma.messages().stream().noneMatch(m -> m.startsWith("rex is now")));
        assertTrue(s.server.output().contains("rex: herbarium rank Gardener"));
        // A second single oak is a form rex already has, so no new entry is announced.
        assertTrue(grow(rex, "oak_sapling", 40, 20).stream().noneMatch(m -> m.startsWith("New herbarium entry")));
        s.run("click uma settings customtrees:herbarium-notices personal-notices false");
        // With personal notices off, uma is not told of her new entry, yet the save check below
        // still finds her, so the entry is recorded anyway.
        assertTrue(grow(uma, "oak_sapling", 28, -20).stream().noneMatch(m -> m.startsWith("New herbarium entry")));
        // Lets 1200 ticks pass so the herbarium has been written to herbarium.yml before the file
        // is read.
        s.tick(1200);
        String saved = Files.readString(s.dataFile("herbarium.yml").toPath());
        assertTrue(saved.contains("name: rex") && saved.contains("- acacia:single") && saved.contains("name: uma"), saved);
    }

    @Test
    void anUnreadableHerbariumPausesRecordingUntilReload() throws IOException {
        grow(s.join("tom", false), "oak_sapling", 4, 30);
        Path file = s.dataFile("herbarium.yml").toPath();
        // A one-element array, because the restart lambda cannot assign to a local variable.
        String[] good = new String[1];
        s.restart(() -> {
            good[0] = TestServer.read(file);
            // Replaces the saved file with YAML that has no closing bracket, so it cannot be read
            // on start.
            TestServer.write(file, "players: [broken");
        });
        try (var aside = Files.list(file.getParent())) {
            assertTrue(aside.anyMatch(f -> f.getFileName().toString().startsWith("herbarium.yml.broken-")));
        }
        // With the unreadable data set aside, the herbarium starts empty.
        assertEquals("Nobody has found anything yet.", s.runText("customtrees herbarium top"));
        StandinPlayer tom = s.join("tom", true);
        // While the file cannot be saved, growing a new form reports that nothing is recorded,
        // instead of keeping it only in memory.
        assertTrue(grow(tom, "birch_sapling", 4, 30).contains("The herbarium cannot save right now; nothing is recorded."));
        assertTrue(say(tom, "status").contains("Saving is paused for: herbarium.yml"));
        Files.writeString(file, good[0]);
        s.run("customtrees reload");
        // After the good file is restored and reloaded, tom again has only his oak; the birch
        // grown while paused stays unrecorded.
        assertEquals("tom: herbarium rank Sprout\n1 of 84 forms found.", s.runText("customtrees herbarium tom"));
    }
}
