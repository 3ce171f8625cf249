/*
 * Checks that a square of saplings, mushrooms or fungi bone-mealed by a player grows a large world
 * tree over several ticks. It also covers the messages the player gets, how much bone meal is
 * used, the sneaking preview, the size cut when room above is short, the queue for a second tree,
 * and the confirmation when the tree is blocked. square clears a wide area and plants the square,
 * use teleports the player and clicks with an item, and count and meal read back the results. The
 * server, the player and the world-tree settings are shared. Tests use separate coordinates, and
 * they set changed settings back to 32 and 12 when they finish.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** World trees and giant fungi from squares of saplings, mushrooms or fungi. */
class WorldTreeTest {
    static TestServer s;
    static StandinPlayer p;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        p = s.join("wes", false);
        // Arguments are key/value pairs; tree height 32 and radius 12 are the base sizes that the
        // 10x10 messages below expect.
        s.config("world-trees.tree-height", 32, "world-trees.tree-radius", 12);
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** Clears the air around x y z and plants a width x width square there on the soil. */
    static void square(World world, Material plant, Material soil, int x, int y, int z, int width) {
        // Clears 20 blocks beyond the square on each side and 50 layers up, stopping at the
        // world's top. For a width of 10 that is 50 × 50 columns, so trees grown earlier nearby
        // cannot get in the way.
        for (int dx = -20; dx < width + 20; dx++) for (int dz = -20; dz < width + 20; dz++) for (int dy = 0; dy < 50 && y + dy < world.getMaxHeight(); dy++) {
            world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
        }
        // Soil goes only under the square, on layer y-1, and the plants stand on layer y.
        for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < width; dz++) {
            world.getBlockAt(x + dx, y - 1, z + dz).setType(soil);
            world.getBlockAt(x + dx, y, z + dz).setType(plant);
        }
    }

    static void square(Material plant, int x, int y, int z, int width) {
        square(s.world(), plant, Material.GRASS_BLOCK, x, y, z, width);
    }

    /** The player stands south of x z and right-clicks x y z with the item; returns what it is told in the next ticks. */
    static List<String> use(String item, int x, int y, int z, int ticks) {
        // Centred on block x and 4.5 blocks toward negative z, so the player stands outside the
        // square and the click reaches the plant at x y z.
        p.teleport(x + .5, y, z - 4.5);
        // Collects only the messages received while these commands and the waited ticks run.
        return s.told(p, "hold wes " + item, "use wes " + x + " " + y + " " + z, "wait " + ticks);
    }

    static int count(Material type, int x, int y, int z, int width, int height) {
        // Searches 10 below y up to y+height, widened by 20 on every side like the area that
        // square clears.
        return s.count(type, x - 20, y - 10, z - 20, x + width + 20, y + height, z + width + 20);
    }

    static int meal() {
        // Reads whatever the player holds in the main hand, so it also counts the coal stack in
        // the test where coal is used.
        return ((Player) p).getInventory().getItemInMainHand().getAmount();
    }

    @Test
    void boneMealOnATenByTenSquareGrowsAWorldTree() {
        square(Material.OAK_SAPLING, 0, 64, 0, 10);
        List<String> told = use("bone_meal 16", 3, 64, 3, 40);
        assertEquals("Planning the world tree...", told.getFirst());
        assertTrue(told.stream().anyMatch(m -> m.matches("The world tree is growing: \\d+ blocks\\.")), told.toString());
        assertTrue(told.contains("The world tree is grown."), told.toString());
        // Only one bone meal out of the held 16 is spent for the whole tree.
        assertEquals(15, meal());
        assertEquals(0, count(Material.OAK_SAPLING, 0, 64, 0, 10, 40));
        // A log at y 90 is 26 blocks above the saplings at y 64, which is within the 32-block
        // height.
        assertTrue(s.block(5, 90, 5).getType() == Material.OAK_LOG && count(Material.OAK_LEAVES, 0, 64, 0, 10, 40) > 100);
        assertTrue(s.runText("customtrees status").contains("CustomTrees world-trees: enabled=true, height=32, radius=12, grown="));
    }

    @Test
    void smallFungusSquaresGrowTheirConfiguredSizeOnTheirOwnSoil() {
        // With a 12-block height from y 64, the tree takes layers 64 to 75. That is why caps are
        // expected on layer 75 and none from 76 up.
        s.config("world-trees.fungi.3x3.mushroom-height", 12);
        square(Material.RED_MUSHROOM, 0, 64, 60, 3);
        assertTrue(use("bone_meal 16", 1, 64, 61, 20).contains("The world tree is grown."));
        assertEquals(Material.MUSHROOM_STEM, s.block(1, 70, 61).getType());
        // The search box is a single layer, y 75, around the 3x3 square.
        assertTrue(s.count(Material.RED_MUSHROOM_BLOCK, -10, 75, 50, 12, 75, 72) > 0);
        assertEquals(0, s.count(Material.RED_MUSHROOM_BLOCK, -10, 76, 50, 12, 100, 72) + count(Material.RED_MUSHROOM, 0, 64, 60, 3, 30));
        // Fungi need nylium: on grass the square is not taken; on crimson nylium in the Nether it grows.
        square(Material.CRIMSON_FUNGUS, 40, 64, 60, 2);
        // On grass, the fungus square gets no world-tree message at all within 5 ticks.
        assertEquals(List.of(), use("bone_meal 16", 40, 64, 60, 5).stream().filter(m -> m.contains("world tree")).toList());
        World nether = Bukkit.getWorld("world_nether");
        square(nether, Material.CRIMSON_FUNGUS, Material.CRIMSON_NYLIUM, 40, 41, 60, 2);
        s.run("tp wes 40.5 41 55.5 world_nether");
        // Clicks through s.told instead of use, so the position set by the tp command in
        // world_nether is kept; the coordinates are the ones use would pick.
        assertTrue(s.told(p, "use wes 40 41 60", "wait 20").contains("The world tree is grown."), p.messages().toString());
        int stems = 0;
        // Searches the 6x6 area around the 2x2 square at y 50, nine blocks above the fungi.
        for (int x = 38; x < 44; x++) for (int z = 58; z < 64; z++) if (nether.getBlockAt(x, 50, z).getType() == Material.CRIMSON_STEM) stems++;
        assertTrue(stems > 0);
        s.run("tp wes 0 64 0 world");
        // Sets the 3x3 mushroom height to 28 so the 12 set above does not carry over to later
        // tests.
        s.config("world-trees.fungi.3x3.mushroom-height", 28);
    }

    @Test
    void sneakingWithAnEmptyHandPreviewsTheFittedSize() {
        square(Material.OAK_SAPLING, 60, 64, 0, 10);
        s.run("sneak wes on");
        // With an empty hand while sneaking, the player gets only the fitted size; nothing is
        // grown and one tick is enough.
        assertEquals(List.of("A 10x10 world tree: 32 blocks high, radius 12."), use("air", 63, 64, 3, 1));
        square(Material.BROWN_MUSHROOM, 60, 64, 30, 2);
        // A 2x2 square gets its own smaller size (16 high, radius 5) instead of the configured 32
        // and 12.
        assertEquals(List.of("A 2x2 world tree: 16 blocks high, radius 5."), use("air", 60, 64, 30, 1));
        // Too little room above shrinks the height and the radius with it, or refuses the tree.
        s.config("world-trees.tree-height", 64, "world-trees.tree-radius", 24);
        square(Material.OAK_SAPLING, 60, 270, 0, 10);
        // From y 270 the expected height is 50, the room left if the world's top is 320. The
        // radius 19 fits 24 scaled by 50/64 = 18.75, rounded.
        assertEquals(List.of("A 10x10 world tree: 50 blocks high, radius 19."), use("air", 63, 270, 3, 1));
        square(Material.OAK_SAPLING, 100, 300, 0, 10);
        assertEquals(List.of("There is not enough room above for a world tree."), use("air", 103, 300, 3, 1));
        s.run("sneak wes off");
        // Without sneaking, bone meal gets the same refusal, and the saplings at y 300 stay (see
        // the count of 100 below).
        assertEquals(List.of("There is not enough room above for a world tree."), use("bone_meal 16", 103, 300, 3, 1));
        List<String> told = use("bone_meal 16", 63, 270, 3, 40);
        // The first message tells the player that the tree grows at the reduced size, then it
        // grows.
        assertEquals("There is not enough room; the tree grows 50 high with radius 19.", told.getFirst());
        assertTrue(told.contains("The world tree is grown."), told.toString());
        assertEquals(0, s.count(Material.OAK_SAPLING, 60, 270, 0, 69, 270, 9));
        assertEquals(100, s.count(Material.OAK_SAPLING, 100, 300, 0, 109, 300, 9));
        s.config("world-trees.tree-height", 32, "world-trees.tree-radius", 12);
    }

    @Test
    void onlyBoneMealGrowsOneTreeAtATimeAndOnlyWhileHeld() {
        square(Material.OAK_SAPLING, 120, 64, 0, 10);
        square(Material.OAK_SAPLING, 120, 64, 40, 10);
        square(Material.OAK_SAPLING, 160, 64, 0, 10);
        // Any item other than bone meal is refused, and the held stack stays at 16.
        assertEquals(List.of("World trees grow only with bone meal."), use("coal 16", 123, 64, 3, 1));
        assertEquals(16, meal());
        // No ticks are waited here, so the first tree is still being planned when the second
        // square is clicked and has to queue.
        assertEquals("Planning the world tree...", use("bone_meal 16", 123, 64, 3, 0).getFirst());
        assertEquals(List.of("Another world tree is growing; yours is next."), use("bone_meal 16", 123, 64, 43, 0));
        // 80 ticks are enough for both the running tree and the queued one to finish.
        List<String> told = s.told(p, "wait 80");
        assertEquals(2, told.stream().filter(m -> m.equals("The world tree is grown.")).count(), told.toString());
        assertEquals(0, count(Material.OAK_SAPLING, 120, 64, 0, 10, 40) + count(Material.OAK_SAPLING, 120, 64, 40, 10, 40));
        // Bone meal put away before the blocks are written leaves the square and the meal as they were.
        p.teleport(163.5, 64, -4.5);
        assertEquals(List.of("Planning the world tree...", "Your bone meal is not used up.", "Your bone meal is not used up."),
                s.told(p, "hold wes bone_meal 16", "use wes 163 64 3", "hold wes stick", "wait 40"));
        // A height of 0 limits the count to y 54–64, which holds the square; all 100 saplings must
        // still stand.
        assertEquals(100, count(Material.OAK_SAPLING, 160, 64, 0, 10, 0));
        // A tagged growth sapling in the square keeps it for its own growth.
        s.set(160, 64, 0, Material.AIR);
        s.run("hold wes oak_sapling", "as wes customtrees sapling forest normal", "place wes 160 64 0");
        // Clicking a plain sapling of the same square now gives only this 1x1 growth message
        // instead of world-tree planning.
        assertEquals(List.of("Grows from a 1x1 square: this sapling and 0 more."), use("bone_meal 16", 163, 64, 3, 5));
    }

    @Test
    void aMostlyBlockedTreeGrowsOnlyOnASecondClick() {
        square(Material.OAK_SAPLING, 200, 64, 0, 10);
        // Fills 40 × 40 columns from y 65 to 99 (56,000 blocks) with stone over and around the
        // square, so most of the tree's space is taken.
        for (int x = 185; x < 225; x++) for (int z = -15; z < 25; z++) for (int y = 65; y < 100; y++) s.set(x, y, z, Material.STONE);
        List<String> told = use("bone_meal 16", 203, 64, 3, 40);
        assertTrue(told.stream().anyMatch(m -> m.matches("\\d+% of the world tree is blocked\\. Use bone meal again to grow it anyway\\.")), told.toString());
        // After the first click nothing is written: all 100 saplings stay and no bone meal is
        // spent.
        assertEquals(100, count(Material.OAK_SAPLING, 200, 64, 0, 10, 0));
        assertEquals(16, meal());
        told = use("bone_meal 16", 203, 64, 3, 40);
        assertTrue(told.contains("The world tree is grown."), told.toString());
        // On the second click the trunk replaces the sapling at ground level, but the stone at y
        // 80 inside the tree's space is left as it was.
        assertEquals(Material.OAK_LOG, s.block(205, 64, 5).getType());
        assertEquals(Material.STONE, s.block(205, 80, 5).getType());
        assertEquals(15, meal());
    }
}
