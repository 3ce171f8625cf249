/*
 * Tests ForestRegrowth.felled directly on a lightweight server, checking which felled trees are
 * accepted for regrowth. Each refusal case changes one input against an accepted baseline: tree
 * size, the list of packed log positions, the log material, and the regrowth.enabled switch.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Regrowth takes a felled tree only where a sapling can return to its stump (a replanted one and an unreadable store: TimberTest, RegrowthTest). */
class ForestRegrowthTest {
    private static final TimberOptions.SizeClass SMALL = TimberOptions.SizeClass.SMALL;

    /** A regrowth of the running plug-in's data folder, with regrowth.enabled as given. */
    private static ForestRegrowth regrowth(boolean enabled) {
        ForestRegrowth regrowth = new ForestRegrowth(
                new CustomTreesPlugin((JavaPlugin) Bukkit.getPluginManager().getPlugin("CustomTrees")));
        YamlConfiguration config = new YamlConfiguration();
        config.set("regrowth.enabled", enabled);
        regrowth.apply(config);
        return regrowth;
    }

    @Test
    void felledRefusesWhatCannotRegrow() throws Exception {
        // try-with-resources closes the lightweight server even when an assertion fails.
        try (TestServer test = TestServer.lite()) {
            World world = test.world();
            // Two logs stacked at x 0 z 0 make a stump a sapling can return to.
            List<Long> stump = List.of(TimberScanner.pack(0, 64, 0), TimberScanner.pack(0, 65, 0));
            // Two logs side by side, three blocks apart, with nothing above either one, so there
            // is no stump column.
            List<Long> apart = List.of(TimberScanner.pack(0, 64, 0), TimberScanner.pack(3, 64, 0));
            ForestRegrowth regrowth = regrowth(true);
            // A WORLD-sized tree is refused even with a valid stump and log.
            assertFalse(regrowth.felled(world, TimberOptions.SizeClass.WORLD, stump, Material.OAK_LOG, false), "world tree");
            assertFalse(regrowth.felled(world, SMALL, List.of(), Material.OAK_LOG, false), "no logs");
            // Stone has no sapling to plant back.
            assertFalse(regrowth.felled(world, SMALL, stump, Material.STONE, false), "no sapling");
            assertFalse(regrowth.felled(world, SMALL, apart, Material.OAK_LOG, false), "no stump");
            assertTrue(regrowth.felled(world, SMALL, stump, Material.OAK_LOG, false));
            // The baseline that passed above is refused once the switch is off.
            assertFalse(regrowth(false).felled(world, SMALL, stump, Material.OAK_LOG, false), "switched off");
        }
    }
}
