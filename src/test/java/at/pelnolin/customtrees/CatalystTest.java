/*
 * Tests catalyst growth through a Grower that holds the item, clicks a sapling and collects what
 * the player is told. Glowstone growth and coal growth each quote their price on the first click
 * and charge on a second click at the same sapling. The tests check XP and coal payment,
 * re-quoting after a price change, creative play, cooldown and the daily limit. Every test that
 * changes a price or limit restores it before its assertions, because all tests share one server.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Glowstone and coal growth: prices, payment and use limits. */
class CatalystTest {
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /**
     * Each test uses its own player and its own area, so saplings and quotes from one test never
     * meet those of another.
     */
    static Grower grower(String name, int x, int z) {
        Grower g = new Grower(s, s.join(name, false));
        g.area(x, z);
        return g;
    }

    @Test
    void glowstoneGrowsALuminousTreeForXp() {
        Grower g = grower("gil", 128, -300);
        g.p().giveExp(150);
        g.plant("oak_sapling", 127, -301, 3);
        // Planting size 3 at 127,-301 fills the 3x3 square from 127 to 129 and from -301 to -299.
        // The quote grows nothing, so all 9 saplings remain.
        assertEquals(List.of("Glowstone growth costs 100 XP. Use it again to accept."), g.use("glowstone_dust", 128, -300));
        assertEquals(9, s.count(Material.OAK_SAPLING, 127, 64, -301, 129, 64, -299));
        assertTrue(g.use("glowstone_dust", 128, -300).contains("Used 100 XP."));
        assertTrue(g.grown(127, -301, 3, Material.OAK_LOG));
        assertTrue(s.count(Material.GLOWSTONE, 110, 64, -320, 146, 120, -280) > 0);
        // 150 XP minus the 100 XP price leaves 50, and one dust from the stack of 16 is used.
        assertEquals(List.of(50, 15), List.of(g.p().getTotalExperience(), g.hand().getAmount()));
    }

    @Test
    void glowstoneAsksAgainAfterAPriceChangeAndNeedsTheXp() {
        Grower g = grower("gus", 128, -200);
        g.plant("oak_sapling", 128, -200, 1);
        g.use("glowstone_dust", 128, -200);
        // The new player has no XP, so once the first click has quoted, the second click is
        // refused.
        assertEquals(List.of("You need 100 XP for glowstone growth."), g.use("glowstone_dust", 128, -200));
        s.config("settings.glowstone-xp-cost", 50);
        // A lower price brings back a new quote rather than charging against the quote already
        // given.
        assertEquals(List.of("Glowstone growth costs 50 XP. Use it again to accept."), g.use("glowstone_dust", 128, -200));
        s.config("settings.glowstone-xp-cost", 100);
        assertEquals(List.of(Material.OAK_SAPLING, Material.GLOWSTONE_DUST), List.of(g.at(128, 64, -200), g.hand().getType()));
        assertEquals(16, g.hand().getAmount());
    }

    @Test
    void coalIsQuotedThenChargedOnTheSecondClick() {
        Grower g = grower("col", 128, -100);
        g.plant("oak_sapling", 128, -100, 1);
        s.config("settings.coal-costs.normal", 3);
        // With a price above one coal, the first click only quotes and the sapling and coal stay
        // as they were.
        assertEquals(List.of("A normal tree costs 3 coal."), g.use("coal", 128, -100));
        assertEquals(List.of(Material.OAK_SAPLING, Material.COAL), List.of(g.at(128, 64, -100), g.hand().getType()));
        List<String> told = g.use("coal", 128, -100);
        s.config("settings.coal-costs.normal", 1);
        assertTrue(told.contains("This growth used 3 coal."), told.toString());
        assertTrue(g.trunk(128, -100) >= 3);
        // The 3 coal are taken from the stack of 16, leaving 13.
        assertEquals(13, g.hand().getAmount());
    }

    @Test
    void coalConfirmsOnlyItsOwnQuoteAndNeedsTheWholePriceInHand() {
        Grower g = grower("cid", 128, 0);
        g.plant("oak_sapling", 120, 0, 1);
        g.plant("oak_sapling", 130, 0, 2);
        s.config("settings.coal-costs.normal", 3, "settings.coal-costs.medium", 5);
        g.use("coal", 120, 0);
        // The size-2 sapling at 130 is priced as medium, and clicking it quotes again instead of
        // accepting the earlier quote for 120.
        assertEquals(List.of("A medium tree costs 5 coal."), g.use("coal", 130, 0));
        // Four coal in hand is short of the five needed, even though it is more than one.
        assertEquals(List.of("You need 5 coal in your hand."), g.use("coal 4", 130, 0));
        g.p().setGameMode(GameMode.CREATIVE);
        // In creative mode the growth at 120 runs without any coal message, and the single coal in
        // hand stays.
        List<String> creative = g.use("coal 1", 120, 0);
        g.p().setGameMode(GameMode.SURVIVAL);
        s.config("settings.coal-costs.normal", 1, "settings.coal-costs.medium", 1);
        assertEquals(List.of(), creative.stream().filter(line -> line.contains("coal")).toList());
        // The medium sapling was never charged, so all four of its saplings remain.
        assertEquals(4, s.count(Material.OAK_SAPLING, 130, 64, 0, 131, 64, 1));
        assertTrue(g.trunk(120, 0) >= 3);
        assertEquals(1, g.hand().getAmount());
    }

    @Test
    void coalUseIsLimitedByCooldownPendingGrowthsAndTheDay() {
        Grower g = grower("cat", 128, 100);
        // Saplings stand four blocks apart at x 120, 124, 128 and 132.
        for (int x = 120; x <= 132; x += 4) g.plant("oak_sapling", x, 100, 1);
        s.config("settings.coal-growth-cooldown-seconds", 600);
        // The normal price is back at 1 coal, so a single click at 120 grows it at once. The click
        // at 124 then falls inside the 600 s cooldown.
        assertTrue(g.told("hold cat coal 16", "use cat 120 64 100", "use cat 124 64 100", "wait 2")
                .contains("Wait 600 s before using coal again."));
        assertEquals(List.of(Material.OAK_LOG, Material.OAK_SAPLING), List.of(g.at(120, 64, 100), g.at(124, 64, 100)));
        assertEquals(15, g.hand().getAmount());
        // Counted from the growth a moment ago, by the clock.
        assertTrue(g.use("coal", 128, 100).getFirst().matches("Wait (59\\d|600) s before using coal again\\."));
        // With the cooldown off and a limit of one growth per day, the growth at 120 already uses
        // up the day.
        s.config("settings.coal-growth-cooldown-seconds", 0, "settings.coal-growth-daily-limit", 1);
        List<String> told = g.use("coal", 132, 100);
        s.config("settings.coal-growth-daily-limit", 0);
        assertTrue(told.getFirst().startsWith("Daily coal limit reached; try again in "), told.toString());
        assertEquals(3, s.count(Material.OAK_SAPLING, 120, 64, 100, 132, 64, 100));
        // The hand is full again after the refused click, which shows the refusal took no coal.
        assertEquals(16, g.hand().getAmount());
    }
}
