/*
 * Exercises the built-in timber and each player's own timber choice on one full server shared by
 * all tests. Because the server is shared, every test uses its own player name and its own tree
 * spots, and any setting it changes through config is set back in a finally block. The helpers
 * build trees, chop them, and run ticks until a condition holds. Other helpers count logs, leaves,
 * dropped items, block displays and tool wear. TimberConflictTest reuses the static helpers that
 * take a TestServer.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/**
 * Timber and the personal timber choice through one full server. Fells take more ticks when a tick's
 * time budget runs out, so the tests run ticks until the tree is down instead of counting them.
 */
class TimberTest {
    /**
     * Created once in start and closed in stop; every test uses this same server.
     */
    static TestServer ts;
    /**
     * Expected texts are read from the shipped English language file, so the tests follow any
     * change to the wording there.
     */
    static final String TIP = TestServer.text("timber.single-log");
    static final String OFFER = TestServer.text("regrowth.scheduled", "minutes", 5);

    @BeforeAll
    static void start() {
        ts = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        ts.close();
    }

    /** A small natural tree: a trunk of 5 logs (width x width) on the grass, leaves around its top. */
    static void tree(TestServer ts, int x, int z, int width, Material leaves) {
        // Leaves take up y 67 to 69; their radius is 2 on the lower two layers and 1 on the top
        // layer, and each layer's four corners are left out.
        for (int y = 67; y <= 69; y++) {
            int r = y == 69 ? 1 : 2;
            for (int dx = -r; dx < width + r; dx++) {
                for (int dz = -r; dz < width + r; dz++) {
                    // Example with width 1 at y 67: r is 2, dx and dz run from -2 to 2, giving 25
                    // spots minus 4 corners, which is 21; at y 69 it gives 9 minus 4, which is 5.
                    boolean corner = (dx == -r || dx == width + r - 1) && (dz == -r || dz == width + r - 1);
                    if (!corner) ts.set(x + dx, y, z + dz, leaves);
                }
            }
        }
        // The trunk is laid after the leaves, so its logs at y 67 and 68 replace the leaf in the
        // middle of those layers.
        for (int y = 64; y <= 68; y++) {
            // The index i walks the width by width cross-section; with width 2 it gives the
            // offsets (0,0), (1,0), (0,1) and (1,1), so a trunk 5 high has 20 logs.
            for (int i = 0; i < width * width; i++) ts.set(x + i % width, y, z + i / width, Material.OAK_LOG);
        }
    }

    static void tree(TestServer ts, int x, int z) {
        tree(ts, x, z, 1, Material.OAK_LEAVES);
    }

    /** Whether the tree at x z is down and landed: timber lands a fell in the tick its last block or display goes. */
    static BooleanSupplier down(TestServer ts, int x, int z) {
        // Any BlockDisplay in the whole world counts, not only this tree's, and the box from x-3
        // to x+4 and y 64 to 72 covers the widest leaf layer.
        return () -> ts.world().getEntitiesByClass(BlockDisplay.class).isEmpty() && Stream.of(Material.OAK_LOG,
                Material.OAK_LEAVES, Material.AZALEA_LEAVES).mapToInt(m -> ts.count(m, x - 3, 64, z - 3, x + 4, 72, z + 4)).sum() == 0;
    }

    /** The player's messages from the console lines and the ticks after them, until done holds or the ticks ran out. */
    static String said(TestServer ts, StandinPlayer p, int ticks, BooleanSupplier done, String... lines) {
        // Messages are taken from the index recorded before the lines run, so older messages are
        // left out.
        int before = p.messages().size();
        ts.run(lines);
        ts.until(ticks, done);
        return String.join("\n", p.messages().subList(before, p.messages().size()));
    }

    static String said(StandinPlayer p, String... lines) {
        // Runs no ticks, so it returns only what the console lines themselves caused.
        return said(ts, p, 0, () -> true, lines);
    }

    /** The player chops the tree's lowest log with an iron axe; whether its upper logs are gone within 200 ticks. */
    static boolean felled(TestServer ts, StandinPlayer p, int x, int z) {
        ts.run("hold " + p.getName() + " iron_axe", "break " + p.getName() + " " + x + " 64 " + z);
        // Only the column x z from y 65 to 68 is checked, so the chopped log at y 64 does not
        // count.
        return ts.until(200, () -> ts.count(Material.OAK_LOG, x, 65, z, x, 68, z) == 0);
    }

    static void tree(int x, int z) {
        tree(ts, x, z);
    }

    static int logs(int x, int z) {
        // The box reaches to x+2 and z+2, so it also covers a trunk 2 wide.
        return ts.count(Material.OAK_LOG, x - 1, 64, z - 1, x + 2, 69, z + 2);
    }

    static int leaves(int x, int z) {
        return ts.count(Material.OAK_LEAVES, x - 3, 60, z - 3, x + 4, 72, z + 4);
    }

    static StandinPlayer player(String name, Material tool) {
        StandinPlayer p = ts.join(name, false);
        ts.run("hold " + name + " " + tool.name());
        return p;
    }

    /** Chops the block and runs ticks until the tree at x z is down (at most 400); returns what the player was told. */
    static String fell(StandinPlayer p, int x, int y, int z) {
        return said(ts, p, 400, down(ts, x, z), "break " + p.getName() + " " + x + " " + y + " " + z);
    }

    /** Chops the block and runs 20 ticks, for chops that leave the tree standing. */
    static String chop(StandinPlayer p, int x, int y, int z) {
        // The check never holds, so all 20 ticks always run.
        return said(ts, p, 20, () -> false, "break " + p.getName() + " " + x + " " + y + " " + z);
    }

    /** Chops the block and runs ticks until the player is told the text (at most 400). */
    static String chop(StandinPlayer p, int x, int y, int z, String text) {
        // The start index is taken before the break, so a matching message from an earlier chop
        // does not end the wait.
        int from = p.messages().size();
        return said(ts, p, 400, () -> p.messages().subList(from, p.messages().size()).stream().anyMatch(m -> m.contains(text)),
                "break " + p.getName() + " " + x + " " + y + " " + z);
    }

    static String now(String stateKey) {
        // The state's own text is looked up first and then filled into the now message.
        return TestServer.text("timber.player.now", "state", TestServer.text(stateKey));
    }

    static int displays() {
        return ts.world().getEntitiesByClass(BlockDisplay.class).size();
    }

    static int items(Material type, int x, int z) {
        // Adds up stack amounts of dropped items of that type lying within 9 blocks of x and z.
        return ts.world().getEntitiesByClass(Item.class).stream()
                .filter(i -> i.getItemStack().getType() == type && Math.abs(i.getLocation().getX() - x) < 9
                        && Math.abs(i.getLocation().getZ() - z) < 9)
                .mapToInt(i -> i.getItemStack().getAmount()).sum();
    }

    static int damage(StandinPlayer p) {
        return ((Damageable) ((Player) p).getInventory().getItemInMainHand().getItemMeta()).getDamage();
    }

    static int held(Player p, Material type) {
        // Only storage slots are counted, and empty slots, which come back as null, are skipped.
        return Arrays.stream(p.getInventory().getStorageContents())
                .filter(i -> i != null && i.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void choppingOneLogFellsTheWholeTreeAsItFalls() {
        StandinPlayer p = player("ann", Material.IRON_AXE);
        tree(15, 15);
        // Waits until displays exist and the logs are gone, which is the moment the tree is
        // falling.
        String first = said(ts, p, 400, () -> displays() > 0 && logs(15, 15) == 0, "break ann 15 65 15");
        assertTrue(displays() > 0, "the tree falls as block displays");
        assertEquals(0, logs(15, 15));
        assertTrue(ts.until(400, down(ts, 15, 15)), "the displays go once the tree landed");
        // The tree has 5 logs, so this is the chopped one plus the four felled above it.
        assertEquals(5, items(Material.OAK_LOG, 15, 15), "the chopped log and the four felled ones");
        assertEquals(4, damage(p), "one wear per felled log");
        assertTrue(first.contains(TIP), first);
        tree(30, 15);
        // This player already had the hint on the first fell, so it is not sent again.
        assertFalse(fell(p, 30, 65, 15).contains(TIP), "the hint comes on the first chop only");
        assertEquals(0, logs(30, 15));
    }

    @Test
    void personalChoiceByCommandAndSettings() {
        StandinPlayer p = player("bob", Material.IRON_AXE);
        assertEquals(now("timber.player.mode-server"), said(p, "as bob customtrees timber"));
        // Choosing drop also sends the single-log tip before the confirmation.
        assertEquals(TIP + "\n" + now("timber.player.mode-drop"), said(p, "as bob customtrees timber drop"));
        assertTrue(said(p, "click bob settings customtrees:timber").contains("timber-mode = drop"),
                "the settings section shows what the command stored");
        // OFF is accepted in capitals, while an unknown word such as up only gets the usage text.
        assertEquals(now("timber.player.state-off"), said(p, "as bob customtrees timber OFF"));
        assertEquals(TestServer.text("timber.player.usage"), said(p, "as bob customtrees timber up"));
        // Turning use back on in the settings keeps the mode that was stored before, which is
        // drop.
        said(p, "click bob settings customtrees:timber timber-use true");
        assertEquals(now("timber.player.mode-drop"), said(p, "as bob customtrees timber"));
        try {
            ts.config("timber.player-choice", false);
            assertEquals(TestServer.text("timber.player.locked-chat"), said(p, "as bob customtrees timber fall"));
            assertEquals(TestServer.text("timber.player.locked"), said(p, "click bob settings customtrees:timber timber-mode fall"));
            // While the choice is locked, the status shows the server's mode in place of the
            // stored one.
            assertEquals(now("timber.player.mode-server"), said(p, "as bob customtrees timber"));
        } finally {
            ts.config("timber.player-choice", true);
        }
        assertEquals(now("timber.player.mode-drop"), said(p, "as bob customtrees timber"), "the choice outlasts the lock");
    }

    @Test
    void dropModeDropsInPlaceAndClearsSnow() {
        StandinPlayer p = player("cid", Material.IRON_AXE);
        said(p, "as cid customtrees timber drop");
        tree(-15, 15);
        // The snow sits just above the top leaf at y 69.
        ts.set(-15, 70, 15, Material.SNOW);
        said(ts, p, 400, () -> displays() > 0 || logs(-15, 15) == 0, "break cid -15 65 15");
        // In drop mode the fell makes no displays at all.
        assertEquals(0, displays());
        assertTrue(ts.until(400, down(ts, -15, 15)));
        assertEquals(Material.AIR, ts.block(-15, 70, 15).getType(), "snow above a removed leaf goes too");
        assertEquals(5, items(Material.OAK_LOG, -15, 15));
        assertEquals(4, damage(p));
    }

    @Test
    void gatesLeaveASingleLogChop() {
        StandinPlayer p = player("dan", Material.STICK);
        tree(-30, 15);
        chop(p, -30, 64, 15);
        ts.run("hold dan iron_axe", "sneak dan on");
        chop(p, -30, 65, 15);
        ts.run("sneak dan off", "as dan customtrees timber off");
        chop(p, -30, 66, 15);
        // Three chops, one for each gate (a stick, sneaking, and timber turned off), take one log
        // each, so 2 of 5 are left.
        assertEquals(2, logs(-30, 15), "no axe, sneaking, or personally off: one log each");
        assertEquals(0, displays());
    }

    @Test
    void refusalsLeaveTheTreeStanding() {
        StandinPlayer eve = player("eve", Material.IRON_AXE);
        tree(0, 30);
        // A plank touching the trunk makes the tree count as built, so only the chopped log goes.
        ts.set(1, 66, 30, Material.OAK_PLANKS);
        assertTrue(chop(eve, 0, 65, 30, TestServer.text("timber.built")).contains(TestServer.text("timber.built")));
        assertEquals(4, logs(0, 30));

        StandinPlayer fay = player("fay", Material.IRON_AXE);
        tree(-15, 30);
        // Bricks under the trunk make the timber refuse the fell because of the soil.
        ts.set(-15, 63, 30, Material.BRICKS);
        assertTrue(chop(fay, -15, 65, 30, TestServer.text("timber.soil")).contains(TestServer.text("timber.soil")));
        // The second chop comes within 20 ticks, so the refusal is not told again.
        assertEquals("", chop(fay, -15, 66, 30), "the refusal is told once per five seconds");
        assertEquals(3, logs(-15, 30));

        ItemStack worn = new ItemStack(Material.IRON_AXE);
        Damageable meta = (Damageable) worn.getItemMeta();
        // An iron axe has 250 durability, so with 248 damage it could not survive felling the
        // other logs.
        meta.setDamage(248);
        worn.setItemMeta(meta);
        ((Player) eve).getInventory().setItemInMainHand(worn);
        tree(15, 30);
        String spared = TestServer.text("timber.tool-spared");
        assertTrue(chop(eve, 15, 65, 30, spared).contains(spared));
        assertEquals(4, logs(15, 30));
        assertEquals(Material.IRON_AXE, ((Player) eve).getInventory().getItemInMainHand().getType());
        tree(30, 30);
        try {
            // The tree has more than 16 blocks, so the too-large refusal applies.
            ts.config("timber.detection.max-blocks", 16);
            String large = TestServer.text("timber.too-large");
            assertTrue(chop(eve, 30, 65, 30, large).contains(large));
            assertEquals(4, logs(30, 30));
        } finally {
            ts.config("timber.detection.max-blocks", 150000);
        }
    }

    @Test
    void overTheFallLimitsTheTreeDropsInstead() {
        StandinPlayer p = player("gus", Material.DIAMOND_AXE);
        tree(-30, -15);
        tree(-15, -15);
        try {
            ts.config("timber.performance.max-falling-trees-per-player", 1);
            // The first tree starts falling, and with the limit at 1 it uses up this player's only
            // falling slot.
            said(ts, p, 400, () -> displays() > 0, "break gus -30 65 -15");
            assertTrue(displays() > 0);
            assertTrue(said(ts, p, 400, () -> logs(-15, -15) + leaves(-15, -15) == 0, "break gus -15 65 -15")
                    .contains(TestServer.text("timber.busy-player")));
            assertTrue(displays() > 0, "the second tree dropped while the first falls");
            assertTrue(ts.until(400, down(ts, -30, -15)));
            // A tree here has 5 logs plus 20, 20 and 5 leaves, which is 50 blocks and more than
            // 40, so it drops in place instead of falling.
            ts.config("timber.fall.max-tree-blocks", 40);
            tree(-30, 30);
            assertTrue(said(ts, p, 400, () -> displays() > 0 || logs(-30, 30) == 0, "break gus -30 65 30")
                    .contains(TestServer.text("timber.too-big-to-fall")));
            assertEquals(0, displays());
            assertTrue(ts.until(400, down(ts, -30, 30)));
        } finally {
            // Both limits go back to the values the other tests rely on.
            ts.config("timber.performance.max-falling-trees-per-player", 6, "timber.fall.max-tree-blocks", 8000);
        }
    }

    @Test
    void percentTriggerFellsOnceEnoughOfTheTrunkIsCut() {
        StandinPlayer p = player("hal", Material.IRON_AXE);
        tree(ts, 15, -15, 2, Material.OAK_LEAVES);
        try {
            ts.config("timber.trigger", "percent", "timber.trunk-percent", 50);
            // A chop of one of the two bottom logs reports 1 chopped out of 2 required.
            String half = TestServer.text("timber.progress", "chopped", 1, "required", 2);
            assertTrue(chop(p, 15, 64, -15, half).contains(half));
            // One of the trunk's 20 logs is gone and the tree still stands.
            assertEquals(19, ts.count(Material.OAK_LOG, 13, 64, -17, 18, 69, -12));
            assertTrue(fell(p, 16, 64, -15).contains(TestServer.text("timber.progress", "chopped", 2, "required", 2)));
        } finally {
            ts.config("timber.trigger", "first-log");
        }
    }

    @Test
    void replantTakesSaplingsByPreferenceWhereTheyCanStand() {
        StandinPlayer p = player("ivy", Material.IRON_AXE);
        ts.run("as ivy customtrees timber drop", "give ivy oak_sapling 3", "give ivy azalea 2");
        tree(0, -30);
        // The player holds saplings, but with inventory saplings off by default the stump is left
        // empty and regrowth is offered.
        assertTrue(fell(p, 0, 65, -30).contains(OFFER), "inventory saplings are not used by default");
        assertEquals(Material.AIR, ts.block(0, 64, -30).getType());
        said(p, "click ivy settings customtrees:timber inventory-saplings true");
        tree(15, -30);
        assertFalse(fell(p, 15, 65, -30).contains(OFFER), "a replanted stump needs no regrowth");
        assertEquals(Material.OAK_SAPLING, ts.block(15, 64, -30).getType());
        // One of the three oak saplings was planted on the stump.
        assertEquals(2, held(p, Material.OAK_SAPLING));
        tree(ts, 30, -30, 1, Material.AZALEA_LEAVES);
        fell(p, 30, 65, -30);
        // Under azalea leaves the azalea is chosen over the oak sapling.
        assertEquals(Material.AZALEA, ts.block(30, 64, -30).getType(), "oak logs under azalea leaves");
        assertEquals(1, held(p, Material.AZALEA));
        tree(-15, -30);
        fell(p, -15, 65, -30);
        assertEquals(Material.AIR, ts.block(-15, 64, -30).getType(), "no sapling on the desert sand");
        // A cancelled place event stands for another plug-in refusing the replant; it is
        // unregistered in finally so later tests are not affected.
        Listener refuse = TestServer.listen(BlockPlaceEvent.class, e -> e.setCancelled(true));
        try {
            tree(45, -30);
            fell(p, 45, 65, -30);
        } finally {
            HandlerList.unregisterAll(refuse);
        }
        assertEquals(Material.AIR, ts.block(45, 64, -30).getType(), "a refused replant is undone");
        // Still 2, so the sapling from the refused replant went back to the player.
        assertEquals(2, held(p, Material.OAK_SAPLING));
    }

    @Test
    void leftoverDisplaysGoWhenTheirChunkUnloadsOrLoads() {
        player("jon", Material.AIR);
        ts.run("tp jon 400 64 400");
        World w = ts.world();
        // Only this display carries the timber tag; the one spawned next to it has no tag.
        BlockDisplay left = w.spawn(new Location(w, 400.5, 70, 400.5), BlockDisplay.class,
                d -> d.addScoreboardTag(TimberGuards.DISPLAY_TAG));
        BlockDisplay other = w.spawn(new Location(w, 400.5, 70, 400.5), BlockDisplay.class, d -> { });
        // Teleporting far away lets the chunk at 400 400 unload during the 40 ticks that follow.
        ts.run("tp jon 0 64 0");
        ts.tick(40);
        assertFalse(left.isValid());
        assertTrue(other.isValid(), "only timber displays are taken");
        BlockDisplay saved = w.spawn(new Location(w, -400.5, 70, -400.5), BlockDisplay.class,
                d -> d.addScoreboardTag(TimberGuards.DISPLAY_TAG));
        // The chunk at -400 -400 loads when the player arrives, and the tagged display is removed
        // at once.
        ts.run("tp jon -400 64 -400");
        assertFalse(saved.isValid());
        // The status reports 2, one removed on unload and one on load.
        assertTrue(ts.runText("customtrees status details").contains("leftover-displays-removed=2"));
        // The untagged display and the player's position are put back so later tests start the
        // same way.
        other.remove();
        ts.run("tp jon 0 64 0");
    }
}
