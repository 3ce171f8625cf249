/*
 * Checks master trees, which are grown from a complete 25x25 square of saplings through a menu and
 * can be listed and removed. One server and one operator player, al, are shared by every test, and
 * each test builds its square at its own x so the trees never overlap. The helpers take the server
 * as a parameter so other test classes can reuse them. square builds the saplings, grow opens the
 * menu with bone meal and clicks through it, and await waits for the closing message, because
 * growth and removal run over many ticks within a time budget. entry and newest read the YAML file
 * that each master tree keeps under masters.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/**
 * Master trees and their menu, list and removal. The squares stand high up (y 270), where the
 * little room left above keeps the trees small (master-trees.min-height 48).
 */
class MasterTreeTest {
    static TestServer s;
    static StandinPlayer al;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        al = s.join("al", true);
        // A minimum height of 48 lets the small trees at y 270 pass, and a 40 ms budget per tick
        // lets the work finish within the waits.
        s.config("master-trees.min-height", 48, "master-trees.max-ms-per-tick", 40);
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** A 25x25 square of oak saplings on the soil at x y z (north-west corner); al stands just north of it. */
    static void square(TestServer t, int x, int y, Material soil) {
        // Puts soil at y-1 and saplings at y, 625 in all, with z always 0 to 24; square(s, 0, 270,
        // DIRT) fills x 0 to 24 and puts al at 12 271 -3, north of the centre 12 270 12.
        for (int dx = 0; dx < 25; dx++) for (int dz = 0; dz < 25; dz++) {
            t.set(x + dx, y - 1, dz, soil);
            t.set(x + dx, y, dz, Material.OAK_SAPLING);
        }
        t.run("tp al " + (x + 12) + " " + (y + 1) + " -3");
    }

    /** What al is told while the console lines run. */
    static List<String> told(TestServer t, String... lines) {
        // Always follows al, by name, on whichever server is passed in.
        return t.told(t.server.player("al"), lines);
    }

    /** Runs ticks until al is told a message that starts with the text (at most 600), as growth and removal take a time budget per tick; returns what al was told. */
    static List<String> await(TestServer t, String start) {
        StandinPlayer p = t.server.player("al");
        // Counts al's messages first so that only the newer ones are searched and returned; the
        // copy keeps later messages out of the result.
        int seen = p.messages().size();
        t.until(600, () -> p.messages().subList(seen, p.messages().size()).stream().anyMatch(m -> m.startsWith(start)));
        return List.copyOf(p.messages().subList(seen, p.messages().size()));
    }

    /** Bone meal on the square at x y, the menu's choices, then its grow button; returns what al is told until the plan is done. */
    static List<String> grow(TestServer t, int x, int y, String... choices) {
        // The bone meal goes on x+3, z 3 inside the square; clicking rune-default first resets the
        // runes to Fehu alone, so the choices start from a known plan.
        List<String> told = new ArrayList<>(told(t, "hold al bone_meal 8", "use al " + (x + 3) + " " + y + " 3", "wait 1",
                "click al rune-default"));
        for (String choice : choices) told.addAll(told(t, "click al " + choice));
        told.addAll(told(t, "click al master-grow", "click al master-grow confirm"));
        // Waits one tick at a time, at most 400, while the newest message is still the planning
        // line, so the result ends with the planner's outcome or a refusal.
        for (int i = 0; i < 400 && told.getLast().startsWith("Planning the "); i++) told.addAll(told(t, "wait 1"));
        return told;
    }

    static boolean shows(List<String> told, String start) {
        // Trims each message so that menu lines with leading spaces still match.
        return told.stream().anyMatch(m -> m.trim().startsWith(start));
    }

    static YamlConfiguration entry(TestServer t, String id) {
        // Loads the file again on each call, so it shows what is saved at that moment.
        return YamlConfiguration.loadConfiguration(t.dataFile("masters/" + id + ".yml"));
    }

    /** The id of the newest master tree file (ids end in the time of growth). */
    static String newest(TestServer t) {
        // Takes the greatest file name by String order, strips ".yml" and fails if the folder has
        // no entry.
        return List.of(t.dataFile("masters").list((dir, name) -> name.endsWith(".yml"))).stream().max(String::compareTo)
                .orElseThrow().replace(".yml", "");
    }

    @Test
    void boneMealOnACompleteSquareOpensTheRite() {
        square(s, 0, 270, Material.DIRT);
        // With one corner sapling missing, the square is incomplete and the find button reports
        // none.
        s.set(24, 270, 24, Material.AIR);
        assertEquals("No complete 25x25 square of saplings was found.", told(s, "as al customtrees master", "click al master-find").getLast());
        s.set(24, 270, 24, Material.OAK_SAPLING);
        List<String> told = told(s, "hold al bone_meal 8", "use al 3 270 3", "wait 1");
        assertEquals("Found a square of Oak at 12 270 12.", told.getFirst());
        assertTrue(told.contains("Oak square at 12 270 12"), told.toString());
        // The default plan for a 25x25 oak is Fehu alone, rings and veins off, 460,000 blocks.
        assertTrue(told.stream().anyMatch(m -> m.matches("Oak: runes Fehu, rings off, veins off, facing \\w+, 460,000 blocks, about 22 s")), told.toString());
        // Opening the menu leaves all 8 bone meal in hand.
        assertEquals(8, ((org.bukkit.entity.Player) al).getInventory().getItemInMainHand().getAmount());
        // Runes: one to four; rings follow more than one rune until set.
        told = told(s, "click al rune-uruz", "click al rune-thurisaz", "click al rune-ansuz", "click al rune-raidho");
        // Four runes are accepted and the fifth, Raidho, is not, so the list ends after Ansuz with
        // no comma.
        assertTrue(shows(told, "Chosen runes: Fehu, Uruz, Thurisaz, Ansuz") && !shows(told, "Chosen runes: Fehu, Uruz, Thurisaz, Ansuz,"));
        // With more than one rune, rings switch to rough until they are set by hand.
        assertTrue(shows(told, "Oak: runes Fehu, Uruz, Thurisaz, Ansuz, rings rough, veins off"));
        told = told(s, "click al master-rings off", "click al master-veins on", "click al master-facing south");
        assertTrue(shows(told, "Oak: runes Fehu, Uruz, Thurisaz, Ansuz, rings off, veins on, facing south"), told.toString());
        assertTrue(shows(told(s, "click al rune-default"), "Chosen runes: Fehu"));
        assertEquals("Only players can do that.", s.runText("customtrees master"));
        // "confirm" without "remove" is not a valid form, so the usage line is shown.
        assertEquals("Use /customtrees master [remove [confirm]|list].", told(s, "as al customtrees master confirm").getLast());
        StandinPlayer bo = s.join("bo", false);
        s.run("as bo customtrees master");
        // bo joined without the second flag and is refused the command.
        assertEquals("You do not have permission for this.", bo.messages().getLast());
        assertTrue(told(s, "click al master-arm").getLast().startsWith("Place a sapling to plant a 25x25 square."));
        s.run("as al customtrees plant off");
        s.config("master-trees.enabled", false);
        // Switched off, the command is hidden and the square is left to the world trees.
        told = new ArrayList<>(told(s, "hold al bone_meal 8", "as al customtrees master", "use al 3 270 3"));
        // With master trees off, the complete square is grown as a world tree instead, so the test
        // waits for that message.
        told.addAll(await(s, "The world tree is grown."));
        assertEquals("You may not do that.", told.getFirst());
        assertTrue(told.contains("The world tree is grown.") && !shows(told, "Found a"), told.toString());
        // Switched back on for the other tests.
        s.config("master-trees.enabled", true);
    }

    @Test
    void growButtonBuildsTheTreeAndRecordsItsEntry() {
        square(s, 100, 270, Material.DIRT);
        // Adds Uruz to the default Fehu, so the entry must list both.
        List<String> told = grow(s, 100, 270, "rune-uruz");
        assertTrue(told.contains("Planning the Oak master tree..."), told.toString());
        assertTrue(told.stream().anyMatch(m -> m.matches("Your Oak master tree is growing: [\\d,]+ blocks, about \\d+ s\\.")), told.toString());
        // Only one master tree is worked on at a time, so removal is refused while this one grows.
        assertEquals("A master tree is already being worked on; try again later.", told(s, "as al customtrees master remove").getLast());
        told = await(s, "The Oak master tree is grown");
        assertTrue(told.stream().anyMatch(m -> m.matches("The Oak master tree is grown: [\\d,]+ blocks, 0 skipped, \\d+ s\\.")), told.toString());
        assertTrue(told.contains("Master tree recorded in your herbarium: Oak."), told.toString());
        YamlConfiguration entry = entry(s, newest(s));
        assertEquals("GROWN", entry.getString("status"));
        assertEquals(List.of("fehu", "uruz"), entry.getStringList("runes"));
        // Rings were not set by hand, so the second rune turned them on, as the menu showed above.
        assertTrue(entry.getBoolean("rings"));
        // placed equal to index means the work went through every planned block.
        assertEquals(entry.getInt("placed"), entry.getInt("index"));
        assertEquals(0, s.count(Material.OAK_SAPLING, 100, 270, 0, 124, 270, 24));
        // The count spans y 256 to 319, below and above the square, and expects more than 1,000
        // logs.
        assertTrue(s.count(Material.OAK_LOG, 100, 256, 0, 124, 319, 24) > 1000);
        assertTrue(s.count(Material.OCHRE_FROGLIGHT, 100, 256, 0, 124, 319, 24) > 0);
    }

    @Test
    void refusalsLeaveTheSquareStanding() {
        square(s, 200, 270, Material.STONE);
        // Stone is not soil, so the plan is refused before anything is placed.
        assertEquals("The saplings must stand on soil.", grow(s, 200, 270).getLast());
        square(s, 200, 285, Material.DIRT);
        // A square at y 285 leaves 320 - 285 = 35 blocks of room, under the 48 set above.
        assertEquals("There is only 35 blocks of room; 48 are needed.", grow(s, 200, 285).getLast());
        square(s, 200, 270, Material.DIRT);
        // The region box x 210 to 212, y 250 to 300, z 10 to 12 lies inside the square's
        // footprint.
        s.run("region add guard world 210 250 10 212 300 12 200");
        assertEquals("The tree would reach into the protected area admin guard.", grow(s, 200, 270).getLast());
        s.run("region remove guard");
        // Cancelling every StructureGrowEvent makes the plugin report a refusal; the listener is
        // removed at once so later growth is not blocked.
        Listener veto = TestServer.listen(StructureGrowEvent.class, e -> e.setCancelled(true));
        assertEquals("Another plug-in refused the master tree.", grow(s, 200, 270).getLast());
        HandlerList.unregisterAll(veto);
        // Every refusal left all 625 saplings of the square at x 200 standing.
        assertEquals(625, s.count(Material.OAK_SAPLING, 200, 270, 0, 224, 270, 24));
        square(s, 29_999_960, 270, Material.DIRT);
        assertEquals("The tree would reach past the world border.", grow(s, 29_999_960, 270).getLast());
        String list = s.runText("customtrees master list");
        // Refused plans must not be listed; 212 and 29999972 are the centre x values of the two
        // squares.
        assertFalse(list.contains(" at 212 ") || list.contains(" at 29999972 "), list);
    }

    /** The first block of the type in the tree over the square at x 270 (above y 275), as "x y z". */
    static String first(Material type, int x) {
        // Scans y 276 to 319 over the square and 12 blocks around it on each side, in a fixed
        // order, so the same block is found each time.
        for (int y = 276; y < 320; y++) for (int bx = x - 12; bx < x + 37; bx++) for (int z = -12; z < 37; z++) {
            if (s.block(bx, y, z).getType() == type) return bx + " " + y + " " + z;
        }
        throw new AssertionError("no " + type);
    }

    @Test
    void removalRestoresTheSquareAndKeepsWhatPlayersPlaced() {
        square(s, 300, 270, Material.DIRT);
        grow(s, 300, 270);
        await(s, "The Oak master tree is grown");
        String id = newest(s);
        // Decoration drops nothing; a log a player breaks and puts back is theirs and stays.
        String deco = first(Material.BROWN_TERRACOTTA, 300);
        String out = s.runText("break al " + deco);
        // Breaking decoration gives no drop.
        assertTrue(out.contains("broke BROWN_TERRACOTTA") && !out.contains("dropped"), out);
        String log = first(Material.OAK_LOG, 300);
        assertTrue(s.runText("break al " + log).contains("dropped [OAK_LOG x1]"));
        s.run("hold al oak_log", "place al " + log);
        Block placed = s.block(log);
        org.bukkit.Chunk chunk = placed.getChunk();
        // Putting a log back marks the chunk with a key under master_edit and the tree id, which
        // keeps that block through the removal.
        assertTrue(chunk.getPersistentDataContainer().getKeys().stream().anyMatch(k -> k.getKey().startsWith("master_edit/" + id + "/")));
        Block blasted = s.block(first(Material.BROWN_TERRACOTTA, 300));
        List<Block> blast = new ArrayList<>(List.of(blasted, s.block(300, 100, 100)));
        Bukkit.getPluginManager().callEvent(new EntityExplodeEvent(blast));
        // The explosion event loses the tree block but keeps the far block at 300 100 100.
        assertEquals(List.of(s.block(300, 100, 100)), blast);
        // The tree block is cleared even though it was taken out of the blast list.
        assertEquals(Material.AIR, blasted.getType());

        s.run("tp al 312 271 60");
        // At z 60 al is too far from the tree to remove it.
        assertEquals("There is no master tree near you.", told(s, "as al customtrees master remove").getLast());
        s.run("tp al 312 271 -3");
        assertTrue(told(s, "as al customtrees master remove confirm").getLast().matches("Remove the Oak master tree at 312 12 \\([\\d,]+ blocks\\)\\? \\[Remove]"));
        List<String> told = new ArrayList<>(told(s, "click al Remove"));
        told.addAll(await(s, "The Oak master tree was removed"));
        assertEquals("Removing the Oak master tree...", told.getFirst());
        // At least one block is kept: the log al placed.
        assertTrue(told.getLast().matches("The Oak master tree was removed: [\\d,]+ blocks, [1-9]\\d* kept\\."), told.toString());
        assertEquals(625, s.count(Material.OAK_SAPLING, 300, 270, 0, 324, 270, 24));
        assertEquals(625, s.count(Material.DIRT, 300, 269, 0, 324, 269, 24));
        // Around the square only one oak log is left, the one al placed; all grown wood and
        // froglights are gone.
        assertEquals(1, s.count(Material.OAK_LOG, 288, 256, -12, 336, 319, 36));
        assertEquals(Material.OAK_LOG, placed.getType());
        assertEquals(0, s.count(Material.OCHRE_FROGLIGHT, 288, 256, -12, 336, 319, 36));
        // Removal moves both the entry and its block journal into masters/removed.
        assertTrue(s.dataFile("masters/removed/" + id + ".yml").isFile() && s.dataFile("masters/removed/" + id + ".orig").isFile());
        assertFalse(s.dataFile("masters/" + id + ".yml").exists());
        // Once the chunk unloads, the markers of the removed tree are dropped.
        s.run("tp al 3000 64 3000", "wait 25");
        assertTrue(chunk.getPersistentDataContainer().getKeys().stream().noneMatch(k -> k.getKey().startsWith("master_edit")));
    }

    @Test
    void listShowsTheTreesAndTheNearOneIsRemovedFromIt() {
        square(s, 400, 270, Material.DIRT);
        grow(s, 400, 270);
        await(s, "The Oak master tree is grown");
        String id = newest(s);
        // The console list shows the id, the kind, the world, the centre and the status.
        assertTrue(s.runText("customtrees master list").contains(id + ": Oak in world at 412 270 12, grown, "));
        String out = s.runText("as al customtrees master list");
        // For a player the list is a menu, printed as slot: item; group 1 is the slot of the axe
        // whose name is this tree.
        java.util.regex.Matcher axe = java.util.regex.Pattern.compile("(\\d+): IRON_AXE x1 \"" + id + ": Oak in world at 412 270 12, grown").matcher(out);
        assertTrue(axe.find(), out);
        // Clicking that slot opens the same removal prompt as the remove command.
        out = s.runText("click al " + axe.group(1), "wait 1");
        assertTrue(out.contains("Remove the Oak master tree at 412 12"), out);
        s.run("click al Remove");
        assertTrue(await(s, "The Oak master tree was removed").getLast().startsWith("The Oak master tree was removed: "));
        assertFalse(s.runText("customtrees master list").contains(id));
    }
}
