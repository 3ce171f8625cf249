/*
 * Checks how region flags, region priority and region kind change custom growth, timber and the
 * sapling preview. All tests share one test server and the player "al", joined once with true.
 * Nothing is reset between tests, so each test uses its own columns, and its regions and trees do
 * not overlap another test's. The helpers build a region around a column, fell a tree there while
 * checking the messages, and read the preview line that a sneaking use of a sapling gives.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tree area flags set on Core regions and regions of priority above 100 or of protected kinds. */
class RegionFlagsTest {
    static TestServer s;
    /**
     * Grower acting as "al"; every helper below sends its actions through it.
     */
    static Grower g;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        g = new Grower(s, s.join("al", true));
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /** An admin region around the column x z: id, optional priority and kind. */
    static void region(String id, int x, int z, String more) {
        // The box spans x-4..x+4, y 60..100 and z-4..z+4. For example, region("vault", 40, -24, "
        // 101") runs "region add vault world 36 60 -28 44 100 -20 101". The `more` text is
        // appended with no separator, so a non-empty value must start with a space.
        s.run("region add " + id + " world " + (x - 4) + " 60 " + (z - 4) + " " + (x + 4) + " 100 " + (z + 4) + more);
    }

    static boolean felled(int x, int z, String... told) {
        TimberTest.tree(s, x, z);
        // The message count is taken before the fell, so only messages sent during this fell are
        // searched for each expected text.
        int seen = g.p().messages().size();
        boolean felled = TimberTest.felled(s, g.p(), x, z);
        // A missing text fails the test and names that text.
        for (String text : told) assertTrue(g.p().messages().subList(seen, g.p().messages().size()).contains(text), text);
        return felled;
    }

    static String preview(int x, int z) {
        g.plant("oak_sapling", x, z, 1);
        // Sneaking with an empty hand and using the sapling gives the preview, which is the last
        // line told before sneaking stops.
        return g.told("sneak al on", "hold al air", "use al " + x + " 64 " + z, "sneak al off").getLast();
    }

    @Test
    void treeGrowthFlagStopsCustomGrowth() {
        region("nogrow", 8, -24, "");
        s.run("region flag nogrow tree-growth false");
        g.plant("oak_sapling", 8, -24, 1);
        g.use("bone_meal", 8, -24);
        assertTrue(s.runText("customtrees status").contains(" grown=0,"));
        s.run("region flag nogrow tree-growth unset");
        // (10, -21) still lies inside nogrow (x 4..12, z -28..-20), so growth here shows that
        // unsetting the flag, not leaving the region, lets trees grow again.
        g.plant("oak_sapling", 10, -21, 1);
        g.use("bone_meal", 10, -21);
        assertTrue(s.runText("customtrees status").contains(" grown=1,"));
    }

    @Test
    void flagsAreRegisteredWithTheirTextsAndPlayerFlagsTellThePlayer() {
        String flags = s.runText("region flags");
        assertTrue(flags.contains("timber [PLAYER, CustomTrees] Timber: " + TestServer.text("area-flag.timber-desc")), flags);
        assertTrue(flags.contains("tree-generation [WORLD, CustomTrees] Tree generation: "
                + TestServer.text("area-flag.tree-generation-desc")), flags);
        region("nochop", 24, -24, "");
        s.run("region flag nochop timber false");
        // The flag is a PLAYER flag, so the refusal names the flag to the player and the tree
        // stays standing.
        assertFalse(felled(24, -24, "Not allowed in this area: Timber (flag timber)."));
    }

    @Test
    void previewShowsRegionsAbovePriority100AsProtected() {
        region("vault", 40, -24, " 101");
        assertTrue(preview(40, -24).endsWith(TestServer.text("growth.preview-protected")));
    }

    @Test
    void protectionNeedsPriorityAbove100AndTimberSparesProtectedKinds() {
        region("plaza", 8, 8, " 100");
        // Priority exactly 100 counts as unprotected; 101 in the test above is the lowest value
        // shown as protected.
        assertTrue(preview(8, 8).endsWith(TestServer.text("growth.preview-unprotected")));
        // A spawn region (a protected kind) stops timber unless it sets the timber flag itself.
        region("spawn1", 24, 8, " 0 spawn");
        assertFalse(felled(24, 8, TestServer.text("timber.protected")));
        region("spawn2", 40, 8, " 0 spawn");
        // Setting timber explicitly on the spawn region overrides the protection of its kind.
        s.run("region flag spawn2 timber true");
        assertTrue(felled(40, 8));
    }
}
