/*
 * Drives the planting helper through command replies, menu clicks and sapling placement, then
 * counts saplings on the ground at y 64 and in inventories. A selection is armed by /customtrees
 * plant or a menu button; placing one sapling fills the rest of the shape from the player's stock,
 * or reports blocked spots or missing saplings and waits for a retry. Each test uses its own
 * player and its own stretch of ground, and undoes its config changes.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** The planting menu, planting an armed stencil and controlling it. */
class PlantingTest {
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** A new player standing north of x 64 z, facing south. */
    static StandinPlayer player(String name, int x, int z) {
        StandinPlayer p = s.join(name, false);
        // The .5 offsets centre the player on block x, three blocks north of z.
        p.teleport(x + .5, 64, z - 2.5);
        return p;
    }

    /** The player runs /customtrees with these words; returns the last reply. */
    static String say(StandinPlayer p, String words) {
        s.run("as " + p.getName() + " customtrees " + words);
        // messages() gathers everything the player was told, so its last entry is the reply.
        return p.messages().getLast();
    }

    /** The player places one sapling at x 64 z with more saplings in the inventory; returns what was said. */
    static List<String> place(StandinPlayer p, int x, int z, int more) {
        String n = p.getName();
        // With no extra saplings a wait 0 takes the place of the give step; told returns what the
        // player was told during these steps.
        return s.told(p, "hold " + n + " oak_sapling", more > 0 ? "give " + n + " oak_sapling " + more : "wait 0",
                "place " + n + " " + x + " 64 " + z, "wait 1");
    }

    static int saplings(int x1, int z1, int x2, int z2) {
        // Counts only at y 64, in the rectangle between the two corners.
        return s.count(Material.OAK_SAPLING, x1, 64, z1, x2, 64, z2);
    }

    static int carried(StandinPlayer p) {
        int n = 0;
        // Sums oak saplings over storage slots, skipping the empty ones, which come back as null.
        for (ItemStack item : ((Player) p).getInventory().getStorageContents()) if (item != null && item.getType() == Material.OAK_SAPLING) n += item.getAmount();
        return n;
    }

    @Test
    void plantOpensThePlantingMenu() {
        StandinPlayer gus = player("gus", 4, -20);
        s.run("as gus customtrees plant");
        assertTrue(gus.messages().stream().anyMatch(m -> m.contains("Planting helper")), gus.messages().toString());
        assertTrue(gus.messages().stream().anyMatch(m -> m.contains("3x3 square")), gus.messages().toString());
        s.run("click gus arm-3x3");
        assertTrue(gus.messages().stream().anyMatch(m -> m.startsWith("Place a sapling to plant a 3x3 square.")));
        assertTrue(say(gus, "plant status").startsWith("3x3 square: 9 saplings"));
        // The console is not a player and is refused.
        assertTrue(s.runText("customtrees plant").contains("Only players can do that."));
        assertTrue(s.told(gus, "as gus customtrees herbarium", "click gus planting", "wait 1").stream().anyMatch(m -> m.endsWith("Planting helper ==")));
    }

    @Test
    void placingOneSaplingPlantsTheArmedSquare() {
        StandinPlayer hal = player("hal", 4, 10);
        assertTrue(say(hal, "plant 3").startsWith("Place a sapling to plant a 3x3 square."));
        // A 3x3 square needs 9: the placed sapling plus 8 from stock, so hal carries none
        // afterwards and the selection ends.
        assertEquals(List.of("Planted a 3x3 square with 8 saplings."), place(hal, 4, 10, 8));
        // From 4, 10 the square spreads over x 2 to 4 and z 10 to 12.
        assertEquals(9, saplings(2, 10, 4, 12));
        assertEquals(0, carried(hal));
        assertEquals("No planting selection.", say(hal, "plant status"));
    }

    @Test
    void offStatusRepeatAndRetryControlTheSelection() {
        StandinPlayer ida = player("ida", 16, 10);
        assertEquals("No planting selection.", say(ida, "plant status"));
        say(ida, "plant 2");
        assertTrue(say(ida, "plant status").matches("2x2 square: 4 saplings, \\d+ s left\\. Planting once\\."), ida.messages().getLast());
        assertEquals("Planting repeats.", say(ida, "plant repeat"));
        // Repeat keeps the selection, so the second placement at z 13 plants another square.
        assertEquals(List.of("Planted a 2x2 square with 3 saplings."), place(ida, 16, 10, 3));
        assertTrue(say(ida, "plant status").endsWith("Planting repeats."));
        assertEquals(List.of("Planted a 2x2 square with 3 saplings."), place(ida, 16, 13, 3));
        s.run("click ida Off");
        assertEquals("Planting helper off.", ida.messages().getLast());
        assertEquals("No planting selection.", say(ida, "plant status"));
        // After Off the sapling at 16, 16 stands alone: one in x 15 to 16, z 16 to 17.
        place(ida, 16, 16, 3);
        assertEquals(1, saplings(15, 16, 16, 17));
        assertEquals("No planting selection.", say(ida, "plant retry"));
        assertEquals("Planting once.", say(ida, "plant repeat"));
        // Both earlier squares still stand, 8 saplings over z 10 to 11 and 13 to 14.
        assertEquals(8, saplings(15, 10, 16, 14));
        // The server default keeps selections, but a player's own choice wins.
        try {
            s.config("planting-helper.keep-active", true);
            // ida's plant repeat at 514 switched her to once, so her choice wins, while ivo never
            // chose and gets the repeating default.
            say(ida, "plant 2");
            StandinPlayer ivo = player("ivo", 16, 30);
            say(ivo, "plant 2");
            assertTrue(say(ida, "plant status").endsWith("Planting once."), ida.messages().getLast());
            assertTrue(say(ivo, "plant status").endsWith("Planting repeats."), ivo.messages().getLast());
        } finally {
            s.config("planting-helper.keep-active", false);
        }
    }

    @Test
    void blockedAndUnstockedFieldsWaitForARetryButCreativeNeedsNoStock() {
        StandinPlayer jo = player("jo", 28, 10);
        say(jo, "plant 2");
        // Stone at 27, 11 blocks one spot, so only the placed sapling stands and all 3 from stock
        // stay carried.
        s.set(27, 64, 11, Material.STONE);
        assertTrue(place(jo, 28, 10, 3).contains("Blocked spots of the 2x2 square: 1."));
        assertEquals(1, saplings(27, 10, 28, 11));
        assertEquals(3, carried(jo));
        s.set(27, 64, 11, Material.AIR);
        // With the spot cleared, Retry plants the remaining three.
        s.run("click jo Retry");
        assertEquals("Planted a 2x2 square with 3 saplings.", jo.messages().getLast());
        say(jo, "plant 2");
        // With one extra sapling the square still lacks 2 of the 3 it needs beyond the placed one.
        assertTrue(place(jo, 28, 14, 1).contains("You need 2 more saplings for the 2x2 square."));
        assertEquals(1, saplings(27, 14, 28, 15));
        s.run("give jo oak_sapling 2");
        // Retrying from z 30.5 finds no selection, while from z 11.5 beside the field it plants.
        jo.teleport(28.5, 64, 30.5);
        assertEquals("No planting selection.", say(jo, "plant retry"));
        jo.teleport(28.5, 64, 11.5);
        assertEquals("Planted a 2x2 square with 3 saplings.", say(jo, "plant retry"));
        assertEquals(4, saplings(27, 14, 28, 15));
        // In creative jo still carries one sapling after planting, so the square took no stock.
        jo.setGameMode(GameMode.CREATIVE);
        say(jo, "plant 2");
        assertEquals(List.of("Planted a 2x2 square with 3 saplings."), place(jo, 28, 18, 0));
        assertEquals(1, carried(jo));
    }

    @Test
    void limitsSwitchesHedgesAndGrowthSaplings() {
        StandinPlayer kim = player("kim", 40, 10);
        say(kim, "plant 5");
        // Lowering the limits drops kim's armed 5x5, as the next status reports none.
        s.config("planting-helper.max-size", 3, "planting-helper.max-hedge-length", 8);
        assertEquals("No planting selection.", say(kim, "plant status"));
        assertEquals("This size is limited by planting-helper.max-size.", say(kim, "plant 5"));
        assertEquals("This size is limited by planting-helper.max-hedge-length.", say(kim, "plant hedge10"));
        // The usage reply lists hedge8, matching max-hedge-length 8.
        assertEquals("This size is limited by master-trees.enabled / customtrees.master.", say(kim, "plant 25x25"));
        assertEquals("Use /customtrees plant [2x2|3x3|5x5|10x10|hedge8|off|status|repeat|retry].", say(kim, "plant 4"));
        s.config("planting-helper.enabled", false);
        assertEquals("This feature is switched off.", say(kim, "plant 2"));
        s.config("planting-helper.max-size", 10, "planting-helper.max-hedge-length", 16, "planting-helper.enabled", true);
        assertTrue(say(kim, "plant hedge4").startsWith("Place a sapling to plant a hedge of 4."));
        assertEquals(List.of("Planted a hedge of 4 with 3 saplings."), place(kim, 40, 10, 3));
        // A hedge of 4 runs along z 10 to 13 at x 40, with nothing at x 39 or 41.
        assertEquals(4, saplings(40, 10, 40, 13));
        assertEquals(0, saplings(39, 10, 39, 13) + saplings(41, 10, 41, 13));
        say(kim, "plant 2");
        // A sapling set to a growth mode by sapling forest normal is planted alone even with a 2x2
        // armed.
        s.run("hold kim oak_sapling", "as kim customtrees sapling forest normal", "give kim oak_sapling 3", "place kim 40 64 20");
        assertEquals("Growth saplings are planted one by one.", kim.messages().getLast());
        s.run("wait 1");
        assertEquals(1, saplings(39, 20, 40, 21));
    }

    @Test
    void refusalsLeaveTheFieldUntouched() {
        StandinPlayer lu = player("lu", 4, 30);
        // The listener cancels placement at 3, 31, one spot of the 2x2 at 4, 30; it is
        // unregistered right after so later placements go through.
        Listener guard = TestServer.listen(BlockPlaceEvent.class, e -> {
            if (e.getBlock().getX() == 3 && e.getBlock().getZ() == 31) e.setCancelled(true);
        });
        say(lu, "plant 2");
        List<String> told = place(lu, 4, 30, 3);
        HandlerList.unregisterAll(guard);
        assertTrue(told.contains("You may not plant here."), told.toString());
        assertEquals(1, saplings(3, 30, 4, 31));
        assertEquals(3, carried(lu));
        // The region flagged tree-garden false covers x 10 to 14, z 26 to 30, so the square at 12,
        // 26 is refused.
        s.run("region add plot world 10 60 26 14 80 30", "region flag plot tree-garden false");
        lu.teleport(12.5, 64, 20.5);
        say(lu, "plant 2");
        assertTrue(place(lu, 12, 26, 3).contains("Not allowed in this area: Tree garden (flag tree-garden)."));
        s.run("region remove plot");
        // With the helper limited to another world nothing is filled at 12, 24, leaving 2 saplings
        // in the area: the one at 12, 26 and this one.
        s.config("planting-helper.worlds", List.of("elsewhere"));
        place(lu, 12, 24, 3);
        s.config("planting-helper.worlds", List.of());
        assertEquals(2, saplings(10, 20, 14, 30));
    }
}
