/*
 * Drives a full test server through console lines to check garden trees end to end. A player grows
 * an oak from a growth sapling, which stores the tree's root, owner, root material and one entry
 * per leaf in garden-trees.properties. The prune command then removes leaves around the leaf the
 * player looks at. The helpers reload that file on every call, so assertions check the persisted
 * entries. Every test grows its tree at its own x z, and tests that change a setting set it again
 * before ending.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Garden trees: pruning, registering, regrowing and forgetting pruned leaves. */
class GardenTest {
    /**
     * One server serves the whole class, so its tests share players and store entries.
     */
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** The player grows a garden oak from a growth sapling at x 64 z; returns what the player was told. */
    static List<String> grow(StandinPlayer p, int x, int z) {
        String n = p.getName();
        // Teleports the player 6 blocks north and tags a held oak sapling as a forest/normal
        // growth sapling. It then places the sapling at y 64, uses bone meal on it twice and waits
        // 2. The result is every line told while these run, including any refusal.
        return s.told(p, "tp " + n + " " + x + " 64 " + (z - 6), "hold " + n + " oak_sapling", "as " + n + " customtrees sapling forest normal",
                "place " + n + " " + x + " 64 " + z, "hold " + n + " bone_meal 2", "use " + n + " " + x + " 64 " + z,
                "use " + n + " " + x + " 64 " + z, "wait 2");
    }

    /** Puts the player north of the tree at x z, eyes level with a leaf next to the trunk, looking south. */
    static void look(StandinPlayer p, int x, int z) {
        // Standing eye height 1.62 puts the eyes at leafY + 0.5, the middle of the leaf block,
        // about 4 blocks north of its centre.
        p.teleport(x + .5, leafY(x, z) - 1.12, z - 4.5);
    }

    /** The lowest height with a leaf just north of the trunk. */
    static int leafY(int x, int z) {
        // The scan starts just above the root at y 64 and gives up at 80. When no oak leaf stands
        // at z - 1 below that, the result is 80.
        int y = 65;
        while (y < 80 && s.block(x, y, z - 1).getType() != Material.OAK_LEAVES) y++;
        return y;
    }

    /** The player prunes; returns the reply. */
    static String prune(StandinPlayer p) {
        s.run("as " + p.getName() + " customtrees prune");
        // The last message is taken as the reply, so this needs the command to have told the
        // player at least one line.
        return p.messages().getLast();
    }

    /** A protection that refuses every block break, until HandlerList.unregisterAll(it). */
    static Listener refuseBreaks() {
        // Prune is refused and breaks are not forgotten while this listener cancels
        // BlockBreakEvent, as the tests below show.
        return TestServer.listen(BlockBreakEvent.class, e -> e.setCancelled(true));
    }

    static int leaves(int x, int z) {
        // Counts within an 11 by 11 box around the trunk. Trees at x 4, 16, 28 and 40 are 12
        // apart, so their boxes never overlap.
        return s.count(Material.OAK_LEAVES, x - 5, 64, z - 5, x + 5, 80, z + 5);
    }

    static int pruned(String reply) {
        Matcher m = Pattern.compile("Pruned (\\d+) leaves, they grow back in \\d+ s\\.").matcher(reply);
        // A reply of another shape fails the test with the reply as the message.
        assertTrue(m.matches(), reply);
        return Integer.parseInt(m.group(1));
    }

    static Properties store() {
        Properties p = new Properties();
        // Read anew on each call, so the latest write by the plugin is seen.
        try (FileReader in = new FileReader(s.dataFile("garden-trees.properties"))) {
            p.load(in);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return p;
    }

    /** The id of the stored tree whose root is at x 64 z, or null. */
    static String tree(int x, int z) {
        Properties p = store();
        // A key such as "abc.root" with value "4,64,10" matches the tree at 4 10. Dropping the 5
        // characters of ".root" gives "abc".
        return p.stringPropertyNames().stream().filter(k -> k.endsWith(".root") && p.getProperty(k).equals(x + ",64," + z))
                .map(k -> k.substring(0, k.length() - 5)).findFirst().orElse(null);
    }

    /** The positions ("x y z") of the stored tree's leaves that wait to regrow. */
    static List<String> waiting(String id) {
        Properties p = store();
        // Leaf values are split on ';'. Field 0 is "x,y,z" and field 1 is "0" unless the leaf
        // waits. So "4,70,9;5;..." yields "4 70 9".
        return p.stringPropertyNames().stream().filter(k -> k.startsWith(id + ".leaf.")).map(k -> p.getProperty(k).split(";"))
                .filter(leaf -> !leaf[1].equals("0")).map(leaf -> leaf[0].replace(',', ' ')).toList();
    }

    static long recorded(String id) {
        // Counts every recorded leaf, waiting or not.
        return store().stringPropertyNames().stream().filter(k -> k.startsWith(id + ".leaf.")).count();
    }

    @Test
    void pruneRemovesLeavesAroundTheLookedAtLeaf() {
        StandinPlayer ann = s.join("ann", false);
        grow(ann, 4, 10);
        int before = leaves(4, 10);
        look(ann, 4, 10);
        int count = pruned(prune(ann));
        // One prune removes at most 16 leaves.
        assertTrue(count > 0 && count <= 16, "pruned " + count);
        assertEquals(before - count, leaves(4, 10));
        // Each leaf removed becomes exactly one waiting entry.
        assertEquals(count, waiting(tree(4, 10)).size());
    }

    @Test
    void prunedLeavesGrowBackWhileTheOwnerIsOnline() throws IOException {
        StandinPlayer bo = s.join("bo", false);
        grow(bo, 16, 10);
        String id = tree(16, 10);
        Properties p = store();
        assertEquals(bo.getUniqueId().toString(), p.getProperty(id + ".owner"));
        assertEquals("OAK_LOG", p.getProperty(id + ".rootMaterial"));
        // At growth, every oak leaf in the box is recorded.
        assertEquals(leaves(16, 10), recorded(id));
        look(bo, 16, 10);
        int count = pruned(prune(bo));
        List<String> gaps = waiting(id);
        assertEquals(count, gaps.size());
        // The regrowth time (at least 10 s of the clock) is over in the store; the restarted server's new world gets the root back.
        Path file = s.dataFile("garden-trees.properties").toPath();
        String stored = Files.readString(file);
        // Sets every nonzero second field to 1, e.g. ";1735;" becomes ";1;". Fields of "0" stay as
        // they are, since the pattern needs a leading nonzero digit.
        s.restart(() -> TestServer.write(file, stored.replaceAll(";[1-9]\\d*;", ";1;")));
        s.set(16, 64, 10, Material.OAK_LOG);
        // Nothing regrows while the owner is away.
        s.tick(40);
        // After 40 ticks, every pruned gap is still air.
        assertEquals(List.of(), gaps.stream().filter(gap -> !s.block(gap).getType().isAir()).toList());
        s.join("bo", false);
        // Once the owner is back near the tree, every gap is oak leaves again and no entry waits.
        s.run("tp bo 16 64 4", "wait 40");
        assertEquals(List.of(), gaps.stream().filter(gap -> s.block(gap).getType() != Material.OAK_LEAVES).toList());
        assertEquals(List.of(), waiting(id));
    }

    @Test
    void changedBlocksAreForgottenUnlessTheBreakWasRefused() {
        StandinPlayer cy = s.join("cy", false);
        grow(cy, 28, 10);
        String id = tree(28, 10);
        long all = recorded(id);
        Listener guard = refuseBreaks();
        s.run("break cy 28 " + leafY(28, 10) + " 9");
        HandlerList.unregisterAll(guard);
        // A cancelled break leaves the record count unchanged.
        assertEquals(all, recorded(id));
        s.run("break cy 28 " + leafY(28, 10) + " 9");
        // A break that goes through drops that leaf's entry.
        assertEquals(all - 1, recorded(id));
        look(cy, 28, 10);
        int count = pruned(prune(cy));
        // Placing stone into a waiting gap forgets that leaf as well: two fewer records in all,
        // and one fewer waiting.
        s.run("hold cy stone", "place cy " + waiting(id).getFirst());
        assertEquals(all - 2, recorded(id));
        assertEquals(count - 1, waiting(id).size());
        // Breaking the root log removes the whole tree from the store, and prune then finds
        // nothing there.
        s.run("break cy 28 64 10");
        assertEquals(null, tree(28, 10));
        look(cy, 28, 10);
        assertEquals("There is no garden tree here.", prune(cy));
    }

    @Test
    void pruningIsRefusedOutsideOwnTreesProtectionAndGardenWorlds() {
        StandinPlayer di = s.join("di", false);
        StandinPlayer ed = s.join("ed", false);
        grow(di, 40, 10);
        int full = leaves(40, 10);
        look(ed, 40, 10);
        // Another player gets the same reply as where there is no tree.
        assertEquals("There is no garden tree here.", prune(ed));
        // Far south of the tree, the owner finds no tree either.
        di.teleport(40.5, 64, -20.5);
        assertEquals("There is no garden tree here.", prune(di));
        look(di, 40, 10);
        Listener guard = refuseBreaks();
        assertEquals("You cannot prune this tree.", prune(di));
        HandlerList.unregisterAll(guard);
        // A region over the tree added with last argument 101 refuses pruning. With 0 and the
        // tree-garden flag false, the reply names the flag instead.
        s.run("region add yard world 30 60 0 50 90 20 101");
        assertEquals("You cannot prune this tree.", prune(di));
        s.run("region add yard world 30 60 0 50 90 20 0", "region flag yard tree-garden false");
        assertEquals("Not allowed in this area: Tree garden (flag tree-garden).", prune(di));
        s.run("region remove yard");
        // Listing only another world as a garden world pauses gardens. The empty list undoes it.
        s.config("garden.worlds", List.of("elsewhere"));
        assertEquals("Gardens are not available right now.", prune(di));
        s.config("garden.worlds", List.of());
        // None of the refused prunes removed a leaf.
        assertEquals(full, leaves(40, 10));
    }

    @Test
    void aFullGardenRefusesTaggedGrowth() {
        StandinPlayer fe = s.join("fe", false);
        // 16 is the lowest cap clampMaxTrees allows.
        s.config("settings.garden-max-trees", 16);
        List<String> told = List.of();
        int n = 0;
        // Trees from other tests share the store, so the number of grows until the cap is hit
        // varies. Grows go on a 5-wide grid 8 blocks apart, from z -28 to -4. n is incremented
        // after the refused attempt, so n - 1 is its index. If index 16 is refused, it sat at x 8,
        // z -4.
        for (; n < 20 && !told.contains("The garden is full; no more garden trees can be kept."); n++) {
            told = grow(fe, 8 * (n % 5), -28 + 8 * (n / 5));
        }
        s.config("settings.garden-max-trees", 128);
        assertTrue(told.contains("The garden is full; no more garden trees can be kept."), told.toString());
        // The refused growth leaves its sapling standing.
        assertEquals(Material.OAK_SAPLING, s.block(8 * ((n - 1) % 5), 64, -28 + 8 * ((n - 1) / 5)).getType());
        // The store keeps exactly the capped number of trees.
        assertEquals(16, store().stringPropertyNames().stream().filter(k -> k.endsWith(".root")).count());
    }

    @Test
    void anUnreadableStoreIsKeptAndPausesGardens() throws IOException {
        grow(s.join("gil", false), 40, 30);
        Path file = s.dataFile("garden-trees.properties").toPath();
        String good = Files.readString(file);
        // An extra key appended to the good content makes the store unreadable at the next start.
        s.restart(() -> TestServer.write(file, good + "stray=1\n"));
        StandinPlayer gil = s.join("gil", false);
        assertEquals("Gardens are not available right now.", prune(gil));
        // Growing still yields a tree, but the store is not touched.
        grow(gil, 40, 30);
        assertEquals(Material.OAK_LOG, s.block(40, 65, 30).getType());
        // The unreadable file is kept byte for byte and not overwritten.
        assertEquals(good + "stray=1\n", Files.readString(file));
        // Restores the good store so later tests see gardens working.
        s.restart(() -> TestServer.write(file, good));
    }
}
