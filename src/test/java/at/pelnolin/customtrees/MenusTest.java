/*
 * Drives one shared test server through scripted commands and menu clicks, then checks the text
 * the menus render. The setup grows two forms for al and one for bo, and the tests rely on those
 * counts, 2 and 1 of 84, and on the collectors chest ranking al above bo. All tests run against
 * the same server and players, so a test that switches a setting off turns it back on at its end.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Player menus and panels: the hub, sapling, herbarium, planting and master panels and their buttons, the
 * collectors chest with its search dialog, and the herbarium entry of the player menu.
 */
class MenusTest {
    static TestServer s;

    /** al finds two forms (a single oak and a single birch), bo one. */
    @BeforeAll
    static void start() {
        s = TestServer.full();
        s.run("join al op", "join bo");
        grow("al", "oak_sapling", 20);
        grow("al", "birch_sapling", 24);
        grow("bo", "oak_sapling", 28);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /**
     * Holds the sapling, places it at x 64 20, bone-meals it and waits 40 ticks; the setup passes
     * x 20, 24 and 28, four blocks apart.
     */
    static void grow(String player, String sapling, int x) {
        s.run("hold " + player + " " + sapling, "place " + player + " " + x + " 64 20", "hold " + player + " bone_meal 8",
                "use " + player + " " + x + " 64 20", "wait 40");
    }

    @Test
    void hubLeadsToTheHerbariumWhoseCollectorsChestOpensAnotherRoom() {
        // Button destination-2 of the hub opens the herbarium, and its 2 of 84 count comes from
        // the two trees al grew in the setup.
        String out = s.runText("as al customtrees", "click al destination-2");
        assertTrue(out.contains("Herbarium of al") && out.contains("2 of 84 forms found"), out);
        out = s.runText("click al top");
        // The collectors chest lists players by forms found, so al with 2 takes slot 0 and bo with
        // 1 takes slot 1, which the next click opens.
        assertTrue(out.contains("opens \"Top collectors\"") && out.contains("0: BOOK x1 \"1. al: 2 (Sprout)\"")
                && out.contains("1: BOOK x1 \"2. bo: 1 (Sprout)\""), out);
        out = s.runText("click al 1", "wait 1");
        assertTrue(out.contains("Herbarium of bo") && out.contains("1 of 84 forms found"), out);
    }

    @Test
    void panelButtonsActAndLeadOn() {
        // Size: Giant is the sapling panel's label once the giant size button has been clicked.
        String out = s.runText("as al customtrees", "click al destination-1", "click al sapling-size giant");
        assertTrue(out.contains("Size: Giant"), out);
        // The planting panel's own buttons: PlantingTest.
        out = s.runText("click al hub", "click al destination-0");
        assertTrue(out.contains("Planting helper ==") && out.contains("3x3 square"), out);
        out = s.runText("click al herbarium", "click al list-trees birch");
        assertTrue(out.contains("## Birch") && out.contains("Single: found"), out);
        // The expected list shows Othala already chosen, with Fehu added after it.
        out = s.runText("as al customtrees master", "click al rune-fehu");
        assertTrue(out.contains("Chosen runes: Othala, Fehu"), out);
    }

    @Test
    void collectorsSearchFiltersByNameAndEveryWayBackWorks() {
        // Slot 2 of the collectors chest opens the search dialog checked below.
        s.run("as al customtrees herbarium", "click al top");
        String out = s.runText("click al 2", "wait 1");
        assertTrue(out.contains("== Search =="), out);
        // Searching for B leaves only bo's entry, and al's line must be gone from the result.
        out = s.runText("click al name B", "click al Search");
        assertTrue(out.contains("opens \"Search\"") && out.contains("0: BOOK x1 \"1. bo: 1 (Sprout)\"")
                && !out.contains("al: 2"), out);
        // Leaving the dialog reopens the page it came from; the chest's back button the herbarium room.
        out = s.runText("click al 1", "wait 1", "click al close");
        assertTrue(out.contains("opens \"Search\"") && out.contains("bo: 1"), out);
        out = s.runText("click al 2", "wait 1");
        assertTrue(out.contains("Herbarium of al"), out);
        // An empty name clears the filter, so both collectors are listed again.
        out = s.runText("click al top", "click al 2", "wait 1", "click al name ", "click al Search");
        assertTrue(out.contains("al: 2") && out.contains("bo: 1"), out);
    }

    @Test
    void playerMenuOffersTheTargetsHerbariumWhileTheFeatureIsOn() {
        String out = s.runText("click bo player-menu al");
        assertTrue(out.contains("0: OAK_SAPLING x1 \"Herbarium of al\""), out);
        out = s.runText("click bo 0", "wait 1");
        assertTrue(out.contains("Herbarium of al") && out.contains("2 of 84 forms found"), out);

        // With herbarium.enabled off, the player menu drops the entry and the hub drops the
        // [Herbarium] button while the planting helper stays.
        s.config("herbarium.enabled", false);
        assertFalse(s.runText("click bo player-menu al").contains("Herbarium of al"));
        out = s.runText("as al customtrees");
        assertTrue(out.contains("[Planting helper]") && !out.contains("[Herbarium]"), out);
        s.config("herbarium.enabled", true);
    }
}
