/*
 * Runs the plugin in Lite mode, where bone meal on saplings grows built-in tree forms. One server
 * and one player, al, are shared by the three tests, each growing at its own coordinates. A custom
 * form is told apart from a vanilla tree by mirrored, by the console line that a player sees it,
 * and by which players are near enough to get that line.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Lite mode without vystorm_core: built-in tree forms for sapling growth, shown to viewers. */
class LiteModeTest {
    /**
     * Expected both in the console output and among al's messages.
     */
    static final String NOTICE = "Running in Lite mode.";
    static TestServer s;
    static StandinPlayer al;

    @BeforeAll
    static void start() {
        s = TestServer.lite();
        al = s.join("al", true);
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** Al plants the sapling(s) and bone-meals the first twice; returns what the server printed. */
    static String grow(String sapling, int... xz) {
        // Four saplings are enough for the 2x2 square.
        s.run("hold al " + sapling + " 4");
        // The varargs hold x, z pairs, and each pair is placed at y 64; the bone meal below goes
        // only on the first pair.
        for (int i = 0; i < xz.length; i += 2) s.run("place al " + xz[i] + " 64 " + xz[i + 1]);
        return s.runText("hold al bone_meal 2", "use al " + xz[0] + " 64 " + xz[1], "use al " + xz[0] + " 64 " + xz[1], "wait 1");
    }

    /** Whether the blocks around the trunk at x z mirror each other east to west, as the stand-in's vanilla trees do. */
    static boolean mirrored(int x, int z) {
        // Compares 5 columns on each side of the trunk over y 64 to 83 and dz -5 to 5, 1,100
        // pairs; any mismatch means the shape is not mirrored.
        for (int dx = 1; dx <= 5; dx++) for (int y = 64; y < 84; y++) for (int dz = -5; dz <= 5; dz++) {
            if (s.block(x + dx, y, z + dz).getType() != s.block(x - dx, y, z + dz).getType()) return false;
        }
        return true;
    }

    @Test
    void boneMealGrowsABuiltInFormThatNearbyPlayersSee() {
        assertTrue(s.server.output().stream().anyMatch(line -> line.contains(NOTICE)));
        assertTrue(al.messages().stream().anyMatch(line -> line.startsWith(NOTICE)));
        StandinPlayer bo = s.join("bo", false);
        // Sends bo far away, so he is too far to see the tree and must get neither the sees line
        // nor the notice.
        s.run("tp bo 4000 64 4000");
        String out = grow("oak_sapling", 3, 3);
        assertEquals(Material.OAK_LOG, s.block(3, 65, 3).getType());
        // A log above the sapling and a lopsided shape show a built-in form grew, not the vanilla
        // tree.
        assertFalse(mirrored(3, 3));
        assertTrue(out.contains("[al] sees "), out);
        assertFalse(out.contains("[bo] sees "), out);
        assertFalse(bo.messages().stream().anyMatch(line -> line.startsWith(NOTICE)));
        s.run("quit bo");
    }

    @Test
    void fourSaplingsInASquareGrowOneWideTree() {
        String out = grow("dark_oak_sapling", 20, 20, 21, 20, 20, 21, 21, 21);
        assertTrue(out.contains("[al] sees "), out);
        // The box x 20 to 21, y 64 to 65, z 20 to 21 holds 8 blocks, so both layers of the 2x2
        // trunk must be logs.
        assertEquals(8, s.count(Material.DARK_OAK_LOG, 20, 64, 20, 21, 65, 21));
        // No sapling is left anywhere around the square, so all four were used for the one tree.
        assertEquals(0, s.count(Material.DARK_OAK_SAPLING, 15, 64, 15, 26, 64, 26));
    }

    @Test
    void aBlockedFormLeavesTheVanillaTree() {
        // Glass around the trunk column at y 67 to 70, with the centre left open, blocks the
        // built-in forms but still lets the vanilla oak grow.
        for (int y = 67; y <= 70; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx != 0 || dz != 0) s.set(40 + dx, y, 3 + dz, Material.GLASS);
        }
        String out = grow("oak_sapling", 40, 3);
        assertEquals(Material.OAK_LOG, s.block(40, 65, 3).getType());
        assertFalse(out.contains(" sees "), out);
        assertTrue(mirrored(40, 3));
    }
}
