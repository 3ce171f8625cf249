/*
 * Resolves text for a player through the server's placeholders command and compares the whole
 * result string. The setup gives al two herbarium forms, a single oak and a giant oak grown from a
 * 3x3 of saplings, while bo grows nothing, and the expected strings rest on those counts. Tests
 * that switch features off switch them back on, as all tests share the server.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The trees_* placeholders and the rankings "herbarium" and "giants", as other plug-ins resolve them. */
class PlaceholdersTest {
    static TestServer s;

    /** al grows a single oak and a giant oak: two herbarium forms, one giant. */
    @BeforeAll
    static void start() {
        s = TestServer.full();
        s.run("join al op", "join bo", "hold al oak_sapling 10", "place al 20 64 20", "hold al bone_meal 10", "use al 20 64 20",
                "wait 40", "hold al oak_sapling 10");
        // Nine saplings at x and z 40 to 42 form the 3x3 square, which bone meal on the centre 41
        // 64 41 grows into a giant over 100 ticks.
        for (int x = 40; x <= 42; x++) for (int z = 40; z <= 42; z++) s.run("place al " + x + " 64 " + z);
        s.run("hold al bone_meal 10", "use al 41 64 41", "wait 100");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static String resolve(String player, String text) {
        // The last output line holds the resolved text.
        return s.run("placeholders " + player + " " + text).getLast();
    }

    @Test
    void treesPlaceholdersResolveForAPlayer() {
        // Left to right: 2 of 84 forms, rank Sprout with id sprout, 3 more needed, al leads with
        // 2, 1 tree and 1 giant grown, 0 keepers.
        assertEquals("2 84 Sprout sprout 3 al 2 1 1 0", resolve("al", "%trees_herbarium_found% %trees_herbarium_total% "
                + "%trees_herbarium_rank% %trees_herbarium_rank_id% %trees_herbarium_next_needed% %trees_herbarium_top_1_name% "
                + "%trees_herbarium_top_1_found% %trees_trees_grown% %trees_giant_grown% %trees_herbarium_keepers%"));
    }

    @Test
    void invalidRequestsStayAsWrittenOrEmptyAndGatedFeaturesGiveNothing() {
        // top_1_rank is not a known field and stays as written, second place and place 101 resolve
        // empty, and the bare top gives the leader al.
        assertEquals("%trees_herbarium_top_1_rank%|||al", resolve("bo",
                "%trees_herbarium_top_1_rank%|%trees_herbarium_top_2_name%|%trees_herbarium_top_101_name%|%trees_herbarium_top%"));
        // A cooldown ending 30 s from now reads 30 or twenty-something seconds depending on
        // elapsed time, while bo's 0 forms follow it.
        s.server.player("bo").getPersistentDataContainer().set(SaplingBreeding.COOLDOWN, PersistentDataType.LONG,
                System.currentTimeMillis() + 30_000);
        assertTrue(resolve("bo", "%trees_breed_cooldown%|%trees_herbarium_found%").matches("(2\\d|30)\\|0"));

        s.config("herbarium.enabled", false, "breeding.enabled", false, "settings.giant-3x3-saplings", false,
                "settings.connected-shrubs-and-hedges", false);
        // With the four switches off every gated value resolves empty; only trees_grown still
        // gives al's 1.
        assertEquals("|||||||1|||", resolve("al", "%trees_herbarium_found%|%trees_herbarium_total%|%trees_herbarium_rank%|"
                + "%trees_herbarium_next_needed%|%trees_herbarium_top_1_name%|%trees_herbarium_keepers%|%trees_breed_cooldown%|"
                + "%trees_trees_grown%|%trees_giant_grown%|%trees_shrubs_grown%|%trees_hedges_grown%"));
        s.config("herbarium.enabled", true, "breeding.enabled", true, "settings.giant-3x3-saplings", true,
                "settings.connected-shrubs-and-hedges", true);
        s.tick(20); // herbarium_top keeps its answers for 20 ticks
    }

    @Test
    void rankingsListTheTopCollectorsAndGiantGrowers() {
        // Rankings are the same for every asker: al leads with 2 forms and 1 giant.
        assertEquals("al 2 al 1", resolve("bo", "%trees_ranking_herbarium_1_name% %trees_ranking_herbarium_1_value% "
                + "%trees_ranking_giants_1_name% %trees_ranking_giants_1_value%"));
    }

    @Test
    void rankingsFollowTheirSwitches() {
        String both = "%trees_ranking_herbarium_1_name% %trees_ranking_giants_1_name%";
        // Herbarium off leaves its ranking as written while giants still resolves;
        // rankings.enabled off leaves both as written.
        s.config("herbarium.enabled", false);
        assertEquals("%trees_ranking_herbarium_1_name% al", resolve("al", both));
        s.config("herbarium.enabled", true, "rankings.enabled", false);
        assertEquals(both, resolve("al", both));
        s.config("rankings.enabled", true);
        assertEquals("al al", resolve("al", both));
    }
}
