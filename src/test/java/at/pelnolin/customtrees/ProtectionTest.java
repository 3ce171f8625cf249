/*
 * Grows small oaks with glowstone dust or bone meal, then fires block events through the plugin
 * manager and checks whether they were cancelled or how their block lists changed. Glowstone in a
 * luminous tree is tracked by position: it breaks without drops, is taken out of explosions, stops
 * pistons and is no longer tracked once broken. The fire guard relies on markers on logs and
 * leaves, and its result depends on two switches and on whether the block is still the wood that
 * was marked.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Glowstone guard, fire guard of placed blocks, and CoreProtect logging without CoreProtect. */
class ProtectionTest {
    static TestServer s;
    static StandinPlayer al;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        al = s.join("al", true);
        // Every leaf counts as dark and one light per 16 leaves, so a small tree gets several lights.
        s.config("settings.glowstone-dark-light-level", 15, "settings.glowstone-leaves-per-block", 16);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static boolean cancelled(Event event) {
        // callEvent runs the listeners before returning, and the result is read from the cancelled
        // flag, so only Cancellable events may be passed or the cast fails.
        Bukkit.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    static String at(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    /** Grows a single oak at x 64 z with the catalyst (glowstone needs XP and a second click). */
    static List<Block> grow(int x, int z, String catalyst, Material find) {
        // 200 XP pays for the glowstone catalyst, the second use is the second click, and 25 ticks
        // let the tree grow.
        al.giveExp(200);
        s.run("hold al oak_sapling", "place al " + x + " 64 " + z, "hold al " + catalyst + " 2",
                "use al " + x + " 64 " + z, "use al " + x + " 64 " + z, "wait 25");
        return find(x, z, find);
    }

    static List<Block> find(int x, int z, Material find) {
        List<Block> found = new ArrayList<>();
        // Scans 9x9 columns from y 64 to 79 in dx, dz, y order, and callers pick blocks by their
        // index in that order.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) for (int y = 64; y < 80; y++) {
            if (s.block(x + dx, y, z + dz).getType() == find) found.add(s.block(x + dx, y, z + dz));
        }
        return found;
    }

    @Test
    void luminousTreeGlowstoneDropsNothing() {
        Block light = grow(8, -24, "glowstone_dust", Material.GLOWSTONE).getFirst();
        // With an empty hand the output names the broken glowstone but reports no drop.
        String out = s.runText("hold al air", "break al " + at(light));
        assertTrue(out.contains("broke GLOWSTONE") && !out.contains("dropped"), out);
    }

    @Test
    void glowstoneGuardRemovesWithoutDropsAndStopsPistons() {
        List<Block> lights = grow(24, -24, "glowstone_dust", Material.GLOWSTONE);
        assertTrue(lights.size() >= 3, lights.toString());
        Block broken = lights.get(0), blown = lights.get(1), pushed = lights.get(2);
        // Broken once, the spot is no longer tree glowstone: glowstone placed there drops as usual.
        s.run("hold al air", "break al " + at(broken), "hold al glowstone", "place al " + at(broken));
        // Once the tracked glowstone is broken, glowstone placed in that spot drops two dust.
        assertTrue(s.runText("hold al air", "break al " + at(broken)).contains("dropped [GLOWSTONE_DUST x2]"));

        Block stone = s.block(24, 63, -30);
        // An explosion another plug-in cancelled leaves the glowstone alone.
        BlockExplodeEvent stopped = new BlockExplodeEvent(stone, new ArrayList<>(List.of(blown)));
        stopped.setCancelled(true);
        Bukkit.getPluginManager().callEvent(stopped);
        assertEquals(Material.GLOWSTONE, blown.getType());
        List<Block> blast = new ArrayList<>(List.of(blown, stone));
        // The explosion goes ahead, but blown is removed from the mutable block list and set to
        // air, leaving only stone.
        assertFalse(cancelled(new BlockExplodeEvent(stone, blast)));
        assertEquals(List.of(stone), blast);
        assertEquals(Material.AIR, blown.getType());

        // A piston moving tracked glowstone is refused on extending and on retracting, while one
        // moving only stone goes ahead.
        assertTrue(cancelled(new BlockPistonExtendEvent(stone, List.of(stone, pushed))));
        assertTrue(cancelled(new BlockPistonRetractEvent(stone, List.of(pushed))));
        assertFalse(cancelled(new BlockPistonExtendEvent(stone, List.of(stone))));
        // A tracked spot that holds another block is not protected, until it holds glowstone again.
        pushed.setType(Material.STONE);
        assertFalse(cancelled(new BlockPistonExtendEvent(stone, List.of(pushed))));
        pushed.setType(Material.GLOWSTONE);
        // An entity change that keeps glowstone is allowed, while one turning it to air is
        // cancelled and the block still ends as air.
        assertFalse(cancelled(new EntityChangeBlockEvent(pushed, Material.GLOWSTONE)));
        assertTrue(cancelled(new EntityChangeBlockEvent(pushed, Material.AIR)));
        assertEquals(Material.AIR, pushed.getType());
    }

    @Test
    void withoutCoreProtectTreesAreNotLogged() {
        assertFalse(grow(40, -24, "glowstone_dust", Material.GLOWSTONE).isEmpty());
        // The status shows zero CoreProtect log entries, and the server output reports CoreProtect
        // unavailable exactly once.
        assertTrue(s.runText("customtrees status").contains("coreprotect-logs=0"));
        assertEquals(1, s.server.output().stream().filter(l -> l.contains("CoreProtect is unavailable")).count());
    }

    @Test
    void markedTrunkDoesNotBurn() {
        s.config("settings.fire-protect-trunks", true);
        // Takes the second log found in scan order.
        Block log = grow(8, 8, "bone_meal", Material.OAK_LOG).get(1);
        assertTrue(cancelled(new BlockBurnEvent(log)));
        s.config("settings.fire-protect-trunks", false);
    }

    @Test
    void fireGuardFollowsSwitchesAndBlockChanges() {
        s.config("settings.fire-protect-trunks", true);
        List<Block> logs = grow(24, 8, "bone_meal", Material.OAK_LOG), leaves = find(24, 8, Material.OAK_LEAVES);
        Block log = logs.get(1), swapped = logs.get(2), replaced = logs.get(3), burnt = leaves.get(0), leaf = leaves.get(1);
        Block air = s.block(30, 70, 8);
        // Fire spreading from a marked log is refused, lightning with no source block is not, and
        // spread events from the log are cancelled.
        assertTrue(cancelled(new BlockIgniteEvent(air, BlockIgniteEvent.IgniteCause.SPREAD, log)));
        assertFalse(cancelled(new BlockIgniteEvent(air, BlockIgniteEvent.IgniteCause.LIGHTNING, null)));
        assertTrue(cancelled(new BlockSpreadEvent(air, log)));
        // Crowns are off by default; a leaf that burns then loses its marker for good.
        assertFalse(cancelled(new BlockBurnEvent(burnt)));
        s.config("settings.fire-protect-crowns", true);
        // A refused burn keeps the marker, so the fire is refused again.
        assertTrue(cancelled(new BlockBurnEvent(leaf)));
        assertTrue(cancelled(new BlockBurnEvent(leaf)));
        assertFalse(cancelled(new BlockBurnEvent(burnt)));
        // A leaf that decays loses its marker, so it burns afterwards.
        Bukkit.getPluginManager().callEvent(new LeavesDecayEvent(leaves.get(2)));
        assertFalse(cancelled(new BlockBurnEvent(leaves.get(2))));
        // Another wood in a marked spot, or a log a player broke and placed again, burns.
        swapped.setType(Material.BIRCH_LOG);
        assertFalse(cancelled(new BlockBurnEvent(swapped)));
        s.run("hold al air", "break al " + at(replaced), "hold al oak_log", "place al " + at(replaced));
        assertFalse(cancelled(new BlockBurnEvent(replaced)));
        // With both switches off even the marked log burns; the switches end off, as they were
        // before this test.
        s.config("settings.fire-protect-trunks", false, "settings.fire-protect-crowns", false);
        assertFalse(cancelled(new BlockBurnEvent(log)));
    }
}
