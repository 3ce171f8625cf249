/*
 * Tests fruit trees from a player's clicks. Holding a fruit on a sapling marks it in
 * fruittrees.yml, and growing a marked sapling founds a tree whose entry records its fruit, base
 * height, ripeness and packed leaf positions. Ripe fruit is shown as item displays and picked by
 * clicking a leaf, after which the ripening wait starts again. The tests also cover a tree ending
 * when its root log is gone, mixed fruits in one square, a mark travelling with a broken sapling,
 * and the world, fruit-list and region-flag checks on marking. Each test works on its own plot so
 * the shared server's orchard entries do not mix.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Marking saplings, founding and ripening fruit trees and harvesting them. */
class FruitTest {
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    static StandinPlayer player(String name, int x, int z) {
        StandinPlayer p = s.join(name, false);
        // The player stands four and a half blocks north of the sapling, facing the plot.
        p.teleport(x + .5, 64, z - 4.5);
        return p;
    }

    /** The player right-clicks x y z holding the items ("air" for an empty hand); returns what the player was told. */
    static List<String> use(StandinPlayer p, String item, int x, int y, int z) {
        return s.told(p, "hold " + p.getName() + " " + item, "use " + p.getName() + " " + x + " " + y + " " + z);
    }

    static void plant(StandinPlayer p, int x, int z) {
        s.run("hold " + p.getName() + " oak_sapling", "place " + p.getName() + " " + x + " 64 " + z);
    }

    static List<String> boneMeal(StandinPlayer p, int x, int z) {
        String n = p.getName(), at = " " + x + " 64 " + z;
        // Two bone meal clicks are made, each with a freshly held stack, and then two ticks pass
        // so the growth can finish before the messages are read.
        return s.told(p, "hold " + n + " bone_meal 2", "use " + n + at, "hold " + n + " bone_meal", "use " + n + at, "wait 2");
    }

    static int hand(StandinPlayer p) {
        return ((Player) p).getInventory().getItemInMainHand().getAmount();
    }

    static int carried(StandinPlayer p, Material type) {
        int n = 0;
        // Sums every stack of the type across storage, since picked fruit may go into any slot.
        for (ItemStack item : ((Player) p).getInventory().getStorageContents()) if (item != null && item.getType() == type) n += item.getAmount();
        return n;
    }

    /** fruittrees.yml once the orchard has been written. */
    static YamlConfiguration orchard() {
        // The file is saved on a later tick, so 200 ticks pass before it is read.
        s.tick(200);
        return YamlConfiguration.loadConfiguration(s.dataFile("fruittrees.yml"));
    }

    static String mark(YamlConfiguration orchard, int x, int z) {
        // Marks are stored under the packed position key as a string, so the same key is rebuilt
        // here to find the entry.
        String at = String.valueOf(FruitTrees.key(x, 64, z));
        // Returns null when no mark exists at that spot.
        return orchard.getMapList("marked").stream().filter(m -> at.equals(m.get("at"))).map(m -> (String) m.get("fruit"))
                .findFirst().orElse(null);
    }

    static Map<?, ?> tree(YamlConfiguration orchard, int x, int z) {
        return orchard.getMapList("trees").stream().filter(m -> m.get("x").equals(x) && m.get("z").equals(z)).findFirst().orElse(null);
    }

    @Test
    void fruitInHandMarksASapling() {
        StandinPlayer ada = player("ada", 4, 10);
        plant(ada, 4, 10);
        assertEquals(List.of("This tree now grows fruit."), use(ada, "apple 3", 4, 64, 10));
        // Marking takes one fruit, so 3 becomes 2.
        assertEquals(2, hand(ada));
        s.run("use ada 4 64 10");
        assertEquals("This tree already bears that fruit.", ada.messages().getLast());
        // Clicking again with the same fruit takes nothing.
        assertEquals(2, hand(ada));
        assertEquals("APPLE", mark(orchard(), 4, 10));
        // A different fruit replaces the mark instead of being refused.
        assertEquals(List.of("This tree now grows fruit."), use(ada, "sweet_berries 1", 4, 64, 10));
        assertEquals("SWEET_BERRIES", mark(orchard(), 4, 10));
    }

    @Test
    void aMarkedSaplingGrowsIntoAFruitTreeUntilItsTrunkIsGone() {
        StandinPlayer ben = player("ben", 16, 10);
        plant(ben, 16, 10);
        use(ben, "sweet_berries", 16, 64, 10);
        boneMeal(ben, 16, 10);
        YamlConfiguration orchard = orchard();
        Map<?, ?> tree = tree(orchard, 16, 10);
        // A new tree is recorded at base height 64 with ripe at 0.
        assertEquals(List.of("SWEET_BERRIES", 64, 0), List.of(tree.get("fruit"), tree.get("y"), tree.get("ripe")));
        List<?> leaves = (List<?>) tree.get("leaves");
        // A tree keeps between one and sixty-four leaf positions.
        assertTrue(!leaves.isEmpty() && leaves.size() <= 64, leaves.toString());
        for (Object leaf : leaves) {
            long key = Long.parseLong(leaf.toString());
            // Each stored leaf key decodes, through TimberScanner, to a block that is still oak
            // leaves.
            assertEquals(Material.OAK_LEAVES, s.block(TimberScanner.x(key), TimberScanner.y(key), TimberScanner.z(key)).getType());
        }
        // The sapling's mark is used up once the tree exists.
        assertEquals(null, mark(orchard, 16, 10));
        // The root is a log, so the click also shakes the tree.
        assertTrue(use(ben, "air", 16, 64, 10).stream().anyMatch(m -> m.matches("Not ripe yet, wait (89\\d|900) s\\.")));
        s.set(16, 64, 10, Material.AIR);
        // Removing the root log ends the tree, so its entry is gone once the file is saved again.
        assertEquals(null, tree(orchard(), 16, 10));
    }

    @Test
    void ripeFruitHangsUnderTheLeavesAndIsHarvested() {
        StandinPlayer cal = player("cal", 28, 10);
        plant(cal, 28, 10);
        use(cal, "sweet_berries", 28, 64, 10);
        boneMeal(cal, 28, 10);
        Map<?, ?> grown = tree(orchard(), 28, 10);
        List<?> leaves = (List<?>) grown.get("leaves");
        // A restart once the growth time is over; the stand-in's new world gets the tree back.
        Path file = s.dataFile("fruittrees.yml").toPath();
        // Setting every next time to 0 makes the fruit due when the server restarts.
        s.restart(() -> TestServer.write(file, TestServer.read(file).replaceAll("next: \\d+", "next: 0")));
        // The restarted world is empty, so the root log and stored leaves are put back for the
        // tree to be found.
        s.set(28, 64, 10, Material.OAK_LOG);
        for (Object leaf : leaves) {
            long key = Long.parseLong(leaf.toString());
            s.set(TimberScanner.x(key), TimberScanner.y(key), TimberScanner.z(key), Material.OAK_LEAVES);
        }
        cal = player("cal", 28, 10);
        s.tick(200);
        int shown = s.world().getEntitiesByClass(ItemDisplay.class).size();
        // Ripe fruit shows as one to six item displays.
        assertTrue(shown > 0 && shown <= 6, "displays " + shown);
        long leaf = Long.parseLong(leaves.getFirst().toString());
        int x = TimberScanner.x(leaf), y = TimberScanner.y(leaf), z = TimberScanner.z(leaf);
        // A click on any one leaf harvests the whole tree at once, giving 6 fruit and removing
        // every display.
        assertEquals(List.of("You picked 6 fruit."), use(cal, "air", x, y, z));
        assertEquals(6, carried(cal, Material.SWEET_BERRIES));
        assertEquals(0, s.world().getEntitiesByClass(ItemDisplay.class).size());
        // After a harvest the full 900 s wait starts again.
        assertEquals(List.of("Not ripe yet, wait 900 s."), use(cal, "air", x, y, z));
    }

    @Test
    void mixedFruitsInOneSquareStopTheGrowth() {
        StandinPlayer dee = player("dee", 40, 10);
        // Saplings fill the 2x2 square from 40,10 to 41,11.
        for (int x = 40; x < 42; x++) for (int z = 10; z < 12; z++) plant(dee, x, z);
        use(dee, "apple", 40, 64, 10);
        use(dee, "sweet_berries", 41, 64, 11);
        // The square holds two different marks, so growth is refused and all four saplings stay.
        assertTrue(boneMeal(dee, 40, 10).contains("This tree already bears another fruit."));
        assertEquals(4, s.count(Material.OAK_SAPLING, 40, 64, 10, 41, 64, 11));
    }

    @Test
    void aBrokenMarkedSaplingDropsTheFruitWithIt() {
        StandinPlayer eli = player("eli", 4, 30);
        plant(eli, 4, 30);
        use(eli, "apple", 4, 64, 30);
        s.run("break eli 4 64 30");
        Item drop = s.world().getEntitiesByClass(Item.class).stream()
                .filter(i -> i.getItemStack().getType() == Material.OAK_SAPLING && i.getLocation().distanceSquared(eli.getLocation()) < 64).findFirst().orElseThrow();
        ((Player) eli).getInventory().setItemInMainHand(drop.getItemStack());
        s.run("place eli 6 64 30");
        YamlConfiguration orchard = orchard();
        // The mark moves with the item: it now sits at the new spot and is cleared at the old one.
        assertEquals("APPLE", mark(orchard, 6, 30));
        assertEquals(null, mark(orchard, 4, 30));
        boneMeal(eli, 6, 30);
        assertEquals("APPLE", tree(orchard(), 6, 30).get("fruit"));
    }

    @Test
    void markingFollowsWorldsFlagsAndTheFruitList() {
        StandinPlayer fin = player("fin", 28, 30);
        plant(fin, 28, 30);
        s.config("fruit-trees.worlds", List.of("elsewhere"));
        // A world list that leaves out this world makes marking silent and free.
        assertEquals(List.of(), use(fin, "apple 2", 28, 64, 30));
        // An empty world list allows this world, but apple is no longer on the fruit list.
        s.config("fruit-trees.worlds", List.of(), "fruit-trees.fruits", List.of("glow_berries"));
        assertEquals(List.of(), use(fin, "apple 2", 28, 64, 30));
        // Neither silent refusal took any apples.
        assertEquals(2, hand(fin));
        // The region covers the sapling at 28,30 and turns the fruit-trees flag off.
        s.run("region add grove world 20 60 25 35 80 35", "region flag grove fruit-trees false");
        assertEquals(List.of("Not allowed in this area: Fruit trees (flag fruit-trees)."), use(fin, "glow_berries 2", 28, 64, 30));
        s.run("region remove grove");
        assertEquals(List.of("This tree now grows fruit."), use(fin, "glow_berries 2", 28, 64, 30));
        // The fruit list is restored before the final assertion so later tests keep the usual
        // fruits.
        s.config("fruit-trees.fruits", List.of("apple", "sweet_berries", "glow_berries", "cocoa_beans"));
        assertEquals("GLOW_BERRIES", mark(orchard(), 28, 30));
    }
}
