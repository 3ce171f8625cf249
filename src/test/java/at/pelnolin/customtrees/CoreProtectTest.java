package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CoreProtect logging of grown trees and Timber's use of its history, with the stand-in jar in plugins/. */
class CoreProtectTest {
    static TestServer s;
    static Grower g;

    @BeforeAll
    static void start() {
        s = TestServer.full(TestServer.CORE_PROTECT);
        g = new Grower(s, s.join("al", true));
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static String lookup(int x, int y, int z) {
        return s.runText("co lookup world " + x + " " + y + " " + z);
    }

    /** A natural oak (TimberTest's); its logs are placed by the player first when asked. */
    static void oak(int x, int z, boolean byPlayer) {
        if (byPlayer) {
            s.run("hold al oak_log 5");
            for (int y = 64; y <= 68; y++) s.run("place al " + x + " " + y + " " + z);
        }
        TimberTest.tree(s, x, z);
    }

    static boolean felled(int x, int z) {
        return TimberTest.felled(s, g.p(), x, z);
    }

    /** Logs a placement straight through the CoreProtect API, as another plug-in would. */
    static void logPlacement(String user, int x, int y, int z) throws ReflectiveOperationException {
        Plugin cp = Bukkit.getPluginManager().getPlugin("CoreProtect");
        Object api = cp.getClass().getMethod("getAPI").invoke(cp);
        api.getClass().getMethod("logPlacement", String.class, Location.class, Material.class, BlockData.class)
                .invoke(api, user, new Location(s.world(), x, y, z), Material.OAK_LOG, s.block(x, y, z).getBlockData());
    }

    @Test
    void grownGiantTreeIsLoggedAsCustomTrees() {
        g.plant("oak_sapling", 4, 4, 3);
        g.use("bone_meal", 5, 5);
        s.tick(30);
        assertTrue(lookup(5, 66, 5).contains("CustomTrees placed OAK_LOG"));
        assertFalse(s.runText("customtrees status").contains("coreprotect-logs=0,"));
    }

    @Test
    void onlyProtectedGrowthIsLogged() {
        // A single sapling with bone meal is not protected by default, coal growth never is.
        g.plant("oak_sapling", 40, -24, 1);
        g.use("bone_meal", 40, -24);
        g.plant("oak_sapling", 20, -28, 3);
        g.use("coal", 21, -27);
        // Glowstone always is, with its lights (every leaf dark enough for one).
        s.config("settings.glowstone-dark-light-level", 15);
        g.p().giveExp(300);
        g.plant("oak_sapling", 40, -10, 1);
        g.use("glowstone_dust", 40, -10);
        g.use("glowstone_dust", 40, -10);
        s.tick(30);
        assertEquals(Material.OAK_LOG, s.block(40, 66, -24).getType());
        assertTrue(lookup(40, 66, -24).contains(": 0 entries"));
        assertEquals(Material.OAK_LOG, s.block(21, 66, -27).getType());
        assertTrue(lookup(21, 66, -27).contains(": 0 entries"));
        assertTrue(lookup(40, 66, -10).contains("CustomTrees placed OAK_LOG"));
        int lights = 0;
        for (int x = 36; x <= 44; x++) for (int z = -14; z <= -6; z++) for (int y = 64; y < 80; y++) {
            if (s.block(x, y, z).getType() == Material.GLOWSTONE) {
                assertTrue(lookup(x, y, z).contains("CustomTrees placed GLOWSTONE"));
                lights++;
            }
        }
        assertTrue(lights > 0);
    }

    @Test
    void logsAPlayerPlacedAreNotFelled() {
        oak(30, 20, true);
        assertFalse(felled(30, 20));
        assertTrue(s.runText("customtrees status details").contains("last-refusal=ORIGIN"));
    }

    @Test
    void timberReadsTheNewestRowOfEveryLogAndLogsItsRemovals() throws Exception {
        // Natural wood is felled, and CoreProtect learns the player removed it.
        oak(40, 20, false);
        assertTrue(felled(40, 20));
        assertTrue(lookup(40, 66, 20).contains("al removed OAK_LOG"));
        // One log a player put back is enough to keep the tree standing.
        oak(30, 30, false);
        s.run("hold al air", "break al 30 66 30", "hold al oak_log", "place al 30 66 30");
        assertFalse(felled(30, 30));
        // A log the player broke that then grew back (newest row: the removal) is natural again.
        oak(40, 30, false);
        s.run("hold al air", "break al 40 66 30");
        s.set(40, 66, 30, Material.OAK_LOG);
        assertTrue(felled(40, 30));
        // Placements by this plug-in or by "#" users are no player's.
        oak(30, 40, false);
        logPlacement("CustomTrees", 30, 65, 40);
        logPlacement("#piston", 30, 66, 40);
        assertTrue(felled(30, 40));
    }

    @Test
    void detectionSwitchesDecideOnPlayerPlacedLogs() {
        oak(40, 40, true);
        s.config("timber.detection.coreprotect-check", false);
        try {
            assertTrue(felled(40, 40));
            // Only generated trees: a tree CoreProtect knows as player-built is refused even without the check.
            s.config("timber.detection.only-generated-trees", true);
            oak(20, 30, true);
            assertFalse(felled(20, 30));
        } finally {
            s.config("timber.detection.coreprotect-check", true, "timber.detection.only-generated-trees", false);
        }
    }
}
