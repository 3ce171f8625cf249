/*
 * Checks that bone-mealing a single mushroom, azalea or fungus produces a shape from forms.yml
 * instead of the vanilla one, and that the player is told about a new herbarium entry. grow plants
 * and bone-meals at a spot, waits one tick, then records and clears every block in a box above the
 * ground, so maps from repeated grows at the same spot can be compared directly. The server and
 * the player al are shared by every test. told searches all messages received so far, so the order
 * of grows and checks across tests matters.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Mushrooms, fungi and azaleas grown with bone meal take forms from forms.yml. */
class WildGrowthTest {
    static TestServer s;
    static StandinPlayer p;

    @BeforeAll
    static void start() throws IOException {
        s = TestServer.full();
        p = s.join("al", true);
        // Forms draw their size at random; stems taller than the stand-in's vanilla mushrooms (at most 6) keep a form
        // from ever matching the vanilla shape by chance.
        YamlConfiguration forms = YamlConfiguration.loadConfiguration(s.dataFile("forms.yml"));
        for (String mushroom : List.of("red_mushroom", "brown_mushroom")) forms.set("species." + mushroom + ".variants.basic.trunk.height", List.of(7, 8));
        forms.save(s.dataFile("forms.yml"));
        // A single mushroom the wild growth leaves alone would otherwise grow a world tree.
        s.config("world-trees.enabled", false);
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** Bone-meals the plant at x y z; returns the blocks then standing above the ground nearby, and clears them. */
    static Map<String, Material> grow(String plant, int x, int y, int z) {
        // Coordinates as the "x y z" text that the test server's commands take.
        String at = x + " " + y + " " + z;
        // Order matters: the plant is placed from the hand first, then four bone meal are held and
        // used on it, and one tick is waited for the growth to happen.
        s.run("hold al " + plant, "place al " + at, "hold al bone_meal 4", "use al " + at, "wait 1");
        World world = p.getWorld();
        Map<String, Material> grown = new HashMap<>();
        // Box of x±7, y to y+17 and z±7, which is 15 × 18 × 15 = 4050 blocks. Its lowest layer is
        // the plant's own layer, so the soil at y-1 is neither recorded nor removed.
        for (int bx = x - 7; bx <= x + 7; bx++) {
            for (int by = y; by < y + 18; by++) {
                for (int bz = z - 7; bz <= z + 7; bz++) {
                    Material m = world.getBlockAt(bx, by, bz).getType();
                    if (!m.isAir()) grown.put(bx + " " + by + " " + bz, m);
                    // Every block in the box is cleared, including ones that were not recorded, so
                    // the next grow at the same spot starts from bare ground.
                    world.getBlockAt(bx, by, bz).setType(Material.AIR);
                }
            }
        }
        return grown;
    }

    static boolean told(String text) {
        // Matches any message since the player joined, not only those from the latest grow.
        return p.messages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void aBoneMealedMushroomGrowsAFormAndIsCredited() {
        // First a vanilla baseline with custom growth for players switched off: no herbarium
        // message, only vanilla mushroom blocks.
        s.config("settings.custom-player-grown-trees", false);
        Map<String, Material> vanilla = grow("red_mushroom", 10, 64, 10);
        assertTrue(!told("Red mushroom") && vanilla.containsValue(Material.RED_MUSHROOM_BLOCK));
        s.config("settings.custom-player-grown-trees", true);
        Map<String, Material> form = grow("red_mushroom", 10, 64, 10);
        // The forms' 7–8 block stems make the custom result differ from any vanilla mushroom.
        assertNotEquals(vanilla, form);
        assertTrue(form.containsValue(Material.MUSHROOM_STEM) && form.containsValue(Material.RED_MUSHROOM_BLOCK));
        assertTrue(told("New herbarium entry: Red mushroom (1x1)"));
    }

    @Test
    void theVanillaShapeStaysWhereNoFormFitsOrGrowthIsNotAllowed() {
        s.config("settings.custom-player-grown-trees", false);
        Map<String, Material> vanilla = grow("brown_mushroom", 10, 64, -10);
        s.config("settings.custom-player-grown-trees", true);
        // A log one block east of and one above the plant blocks every form, so vanilla growth
        // runs. grow also clears the log, so the expected map is the baseline plus that one log;
        // this relies on vanilla growth giving the same shape twice at this spot.
        s.set(11, 65, -10, Material.OAK_LOG);
        Map<String, Material> beside = new HashMap<>(vanilla);
        beside.put("11 65 -10", Material.OAK_LOG);
        assertEquals(beside, grow("brown_mushroom", 10, 64, -10));
        // The region covers x 5–15 and z -15 to -5 over the full height, so the plant at 10 64 -10
        // is inside it and tree-growth false keeps the vanilla shape.
        s.run("region add still world 5 -64 -15 15 319 -5", "region flag still tree-growth false");
        assertEquals(vanilla, grow("brown_mushroom", 10, 64, -10));
        s.run("region remove still");
        // Allowing only the Nether excludes this world; the empty list afterwards lets the form
        // grow again, as the last assertions show.
        s.config("settings.enabled-worlds", List.of("world_nether"));
        assertEquals(vanilla, grow("brown_mushroom", 10, 64, -10));
        s.config("settings.enabled-worlds", List.of());
        // None of the blocked grows above may have credited the brown mushroom.
        assertTrue(!told("Brown mushroom"));
        assertNotEquals(vanilla, grow("brown_mushroom", 10, 64, -10));
        assertTrue(told("New herbarium entry: Brown mushroom (1x1)"));
    }

    @Test
    void azaleasAndNetherFungiAreCreditedAsWhatGrew() {
        // An azalea is credited under the name "Azalea (Single)" and leaves oak logs.
        Map<String, Material> azalea = grow("azalea", 30, 64, 10);
        assertTrue(azalea.containsValue(Material.OAK_LOG));
        assertTrue(told("New herbarium entry: Azalea (Single)"));
        // grow uses the player's current world, so the player has to be in the Nether for the
        // fungus grow.
        s.run("tp al 0 41 0 world_nether");
        Map<String, Material> fungus = grow("crimson_fungus", 3, 41, 3);
        // Returned to the overworld before the assertions, so a failed check cannot leave the
        // player in the Nether for other tests.
        s.run("tp al 0.5 64 0.5 world");
        assertTrue(fungus.containsValue(Material.CRIMSON_STEM) && fungus.containsValue(Material.NETHER_WART_BLOCK));
        assertTrue(told("New herbarium entry: Crimson fungus (1x1)"));
    }
}
