package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.BlockSpreadEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The no-fire zone of colossal trees, kept in fire-trees.yml and published as a Core region. */
class FireRegionTest {
    static TestServer s;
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

    /** Grows a colossal oak on the 5x5 square at x 64 z; returns the id of its new fire guard. */
    static String colossal(int x, int z) {
        Set<String> before = guards();
        g.plant("oak_sapling", x, z, 5);
        g.use("bone_meal", x + 2, z + 2);
        Set<String> added = guards();
        added.removeAll(before);
        assertEquals(1, added.size(), added.toString());
        return added.iterator().next();
    }

    static Set<String> guards() {
        ConfigurationSection trees = YamlConfiguration.loadConfiguration(s.dataFile("fire-trees.yml"))
                .getConfigurationSection("trees");
        return trees == null ? new HashSet<>() : new HashSet<>(trees.getKeys(false));
    }

    static boolean ignites(int x, int y, int z, IgniteCause cause) {
        BlockIgniteEvent event = new BlockIgniteEvent(s.block(x, y, z), cause, null);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    static String regions() {
        return s.runText("region list");
    }

    @Test
    void colossalTreeGetsANoFireRegion() {
        String id = colossal(22, -28);
        assertTrue(regions().contains("tree/customtrees." + id + " by CustomTrees"));
        assertTrue(regions().contains("{fire=false}"));
        assertFalse(ignites(18, 70, -20, IgniteCause.SPREAD));
    }

    @Test
    void fireZoneFollowsCausesCoreFlagsTheSwitchAndTheTrunk() {
        String id = colossal(22, 28);
        // Only spreading fire, lava and lightning are kept out, and only within the tree's height.
        assertFalse(ignites(18, 70, 36, IgniteCause.LAVA));
        assertTrue(ignites(18, 70, 36, IgniteCause.FLINT_AND_STEEL));
        assertTrue(ignites(18, 300, 36, IgniteCause.SPREAD));
        Block fire = s.block(18, 90, 36);
        fire.setType(Material.FIRE);
        BlockSpreadEvent spread = new BlockSpreadEvent(s.block(18, 90, 37), fire);
        Bukkit.getPluginManager().callEvent(spread);
        assertTrue(spread.isCancelled());
        // Core's fire flag decides: an admin region allowing fire wins over the tree's.
        s.run("region add campfire world 10 60 30 20 100 40 5", "region flag campfire fire true");
        assertTrue(ignites(18, 70, 36, IgniteCause.SPREAD));
        s.run("region remove campfire");
        // Switched off, the regions are withdrawn; switched on, published again.
        s.config("settings.fire-protect-big-trees", false);
        assertFalse(regions().contains(id));
        assertTrue(ignites(18, 70, 36, IgniteCause.SPREAD));
        s.config("settings.fire-protect-big-trees", true);
        assertTrue(regions().contains(id));
        // After a restart the guard comes back from fire-trees.yml; it ends once no base wood is left.
        s.restart(() -> { });
        g = new Grower(s, s.join("al", true));
        assertTrue(regions().contains(id));
        assertFalse(ignites(18, 70, 36, IgniteCause.SPREAD));
        s.set(24, 64, 30, Material.OAK_LOG);
        s.run("hold al air", "break al 24 64 30", "wait 2");
        assertFalse(regions().contains(id));
        assertFalse(guards().contains(id));
        assertTrue(ignites(18, 70, 36, IgniteCause.SPREAD));
    }
}
