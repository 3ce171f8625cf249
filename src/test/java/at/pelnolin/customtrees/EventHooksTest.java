/*
 * Tests that another plug-in's listener can veto growth and sapling breeding. A StructureGrowEvent
 * listener either cancels the event or empties its block list, and in both cases the sapling stays
 * and the bone meal is given back with a refund message. A listener on the plug-in's own
 * SaplingBreedEvent cancels breeding and leaves both hands unchanged. Once that listener is
 * removed, the same breed succeeds. Each listener is unregistered afterwards so that later tests
 * grow normally.
 */
package at.pelnolin.customtrees;

import static at.pelnolin.customtrees.TestServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Another plug-in's listener vetoes tree growth and sapling breeding. */
class EventHooksTest {
    static TestServer s;
    static StandinPlayer al;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        al = s.join("al", false);
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    static PlayerInventory hands() {
        return al.getInventory();
    }

    @Test
    void aCancelledOrEmptiedGrowEventGrowsNothingAndRefunds() {
        // The flag is kept in an array so the listener lambda sees each change made by the loop.
        boolean[] cancel = {true};
        Listener listener = TestServer.listen(StructureGrowEvent.class, event -> {
            if (cancel[0]) event.setCancelled(true);
            else event.getBlocks().clear();
        });
        try {
            for (int x : new int[] {3, 9}) {
                // The sapling at x 3 is cancelled outright; the one at x 9 has its block list
                // emptied instead.
                cancel[0] = x == 3;
                s.run("hold al oak_sapling", "place al " + x + " 64 3", "hold al bone_meal 4", "use al " + x + " 64 3", "wait 2");
                assertEquals(Material.OAK_SAPLING, s.block(x, 64, 3).getType());
                assertEquals(Material.AIR, s.block(x, 65, 3).getType());
                // Four bone meal were held and four remain, so the one used was given back.
                assertEquals(4, hands().getItemInMainHand().getAmount());
                assertEquals(text("growth.denied-refund", "amount", 1, "xp", 0), al.messages().getLast());
            }
        } finally {
            // Unregistering in finally keeps the veto from leaking into other tests, even when an
            // assertion fails.
            HandlerList.unregisterAll(listener);
        }
    }

    @Test
    void aCancelledBreedEventKeepsBothParents() throws ClassNotFoundException {
        for (int i = 0; i < 2; i++) {
            // The previous main-hand item moves to the off hand, so after two rounds both hands
            // hold a created sapling, the parents for breeding.
            hands().setItemInOffHand(hands().getItemInMainHand());
            s.run("hold al oak_sapling", "as al customtrees sapling forest normal");
        }
        ItemStack main = hands().getItemInMainHand().clone();
        ItemStack off = hands().getItemInOffHand().clone();
        // The event class is the one the jar's class loader gives.
        ClassLoader jar = Bukkit.getPluginManager().getPlugin("CustomTrees").getClass().getClassLoader();
        // The class must come from the jar's class loader, because a copy loaded by the test's
        // loader would be a different class and the listener would never match.
        Listener listener = TestServer.listen(Class.forName("at.pelnolin.customtrees.SaplingBreedEvent", true, jar).asSubclass(Event.class),
                event -> ((Cancellable) event).setCancelled(true));
        assertTrue(s.runText("as al customtrees breed").contains(text("breeding.cancelled")));
        assertEquals(main, hands().getItemInMainHand());
        assertEquals(off, hands().getItemInOffHand());
        HandlerList.unregisterAll(listener);
        assertTrue(s.runText("as al customtrees breed").contains(text("breeding.success", "generation", 1)));
        // A successful breed uses up the off-hand parent.
        assertEquals(Material.AIR, hands().getItemInOffHand().getType());
    }
}
