/*
 * Checks the sapling and breed commands and what a planted growth sapling keeps. make tags a plain
 * sapling in hand through the command. tag reads the values stored in the item's persistent data
 * under the customtrees namespace. planted reads the profile a placed growth sapling leaves in its
 * chunk's data. Assertions compare the exact lines the player is told, so message wording is part
 * of what they check.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Growth saplings: making, inspecting and breeding them, and planting them with their profile. */
class GrowthSaplingTest {
    /**
     * The reply for missing arguments, an unknown form or size, and inspect without a growth
     * sapling.
     */
    static final String USAGE = "Use /customtrees sapling [form] [size] with a plain sapling in hand, or inspect with a growth sapling.";
    static final NamespacedKey PLANTED = new NamespacedKey("customtrees", "planted_profiles");
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    static Grower player(String name) {
        return new Grower(s, s.join(name, false));
    }

    static PlayerInventory inventory(Grower g) {
        return g.p().getInventory();
    }

    /** Turns a plain sapling in the main hand into a growth sapling; returns what the player is told. */
    static List<String> make(Grower g, String sapling, String form, String size) {
        String name = g.p().getName();
        return g.told("hold " + name + " " + sapling + " 1", "as " + name + " customtrees sapling " + form + " " + size);
    }

    static String tag(ItemStack item, String key) {
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        NamespacedKey name = new NamespacedKey("customtrees", key);
        // The generation is stored as an integer and the rest as strings. Both come back as text,
        // and a missing generation reads "null".
        return key.equals("breeding_generation") ? String.valueOf(data.get(name, PersistentDataType.INTEGER))
                : data.get(name, PersistentDataType.STRING);
    }

    static String planted(int x, int z) {
        return s.block(x, 64, z).getChunk().getPersistentDataContainer().get(PLANTED, PersistentDataType.STRING);
    }

    @Test
    void saplingCommandTagsThePlainSaplingInHand() {
        Grower g = player("ada");
        assertEquals(List.of("Your growth sapling is ready."), make(g, "oak_sapling", "forest", "giant"));
        ItemStack item = g.hand();
        // Form and size are stored in upper case.
        assertEquals(List.of("FOREST", "GIANT"), List.of(tag(item, "growth_sapling_crown"), tag(item, "growth_sapling_class")));
        assertTrue(item.getItemMeta().toString().contains("Oak growth sapling"), item.getItemMeta().toString());
    }

    @Test
    void saplingCommandRefusesWhatItCannotTag() {
        Grower g = player("sam");
        assertEquals(List.of(USAGE), g.told("hold sam oak_sapling 1", "as sam customtrees sapling"));
        assertEquals(List.of(USAGE), make(g, "oak_sapling", "bushy", "normal"));
        assertEquals(List.of(USAGE), make(g, "oak_sapling", "forest", "huge"));
        assertEquals(List.of("Hold a plain sapling in your main hand."), make(g, "dirt", "forest", "normal"));
        // A birch growth sapling is in hand now. It is no plain sapling, so tagging it again is
        // refused and it stays FOREST.
        make(g, "birch_sapling", "forest", "normal");
        assertEquals(List.of("Hold a plain sapling in your main hand."), g.told("as sam customtrees sapling ancient medium"));
        assertEquals("FOREST", tag(g.hand(), "growth_sapling_crown"));

        g.told("hold sam oak_sapling 5");
        assertEquals(List.of("Your growth sapling is ready."), g.told("as sam customtrees sapling windswept medium"));
        // From a stack of 5, one sapling is split off and tagged. The hand keeps 4, and the tagged
        // one lands in another slot as a second oak sapling stack.
        assertEquals(List.of(4, 2), List.of(g.hand().getAmount(),
                (int) Arrays.stream(inventory(g).getStorageContents()).filter(i -> i != null && i.getType() == Material.OAK_SAPLING).count()));
        // Filling slots 1 to 35 leaves no room for the tagged sapling, so the command refuses and
        // the hand keeps its 4.
        for (int slot = 1; slot < 36; slot++) inventory(g).setItem(slot, new ItemStack(Material.DIRT, 64));
        assertEquals(List.of("Your inventory is full."), g.told("as sam customtrees sapling windswept medium"));
        assertEquals(4, g.hand().getAmount());
    }

    @Test
    void inspectDescribesTheGrowthSaplingInHand() {
        Grower g = player("ivy");
        make(g, "spruce_sapling", "ancient", "colossal");
        // Inspect lists species, form, size and generation in title case. A fresh sapling is
        // generation 0.
        assertEquals(List.of("Spruce / Ancient / Colossal / Generation 0"), g.told("as ivy customtrees sapling inspect"));
        assertEquals(List.of(USAGE), g.told("hold ivy spruce_sapling 1", "as ivy customtrees sapling inspect"));
    }

    @Test
    void breedingCrossesTheSaplingsInBothHands() {
        Grower g = player("bea");
        make(g, "oak_sapling", "forest", "normal");
        // The first growth sapling goes to the off hand, and the second make fills the main hand.
        inventory(g).setItemInOffHand(g.hand());
        make(g, "oak_sapling", "ancient", "giant");
        assertEquals(List.of("You bred a generation 1 sapling."), g.told("as bea customtrees breed"));
        // Breeding uses up the off-hand sapling and leaves a generation 1 sapling in the main
        // hand.
        assertEquals(List.of("1", Material.AIR), List.of(tag(g.hand(), "breeding_generation"), inventory(g).getItemInOffHand().getType()));
        String told = g.told("as bea customtrees sapling inspect").getFirst();
        // Only species and generation are fixed. Form and size are not checked.
        assertTrue(told.startsWith("Oak / ") && told.endsWith(" / Generation 1"), told);
    }

    @Test
    void breedingNeedsTwoSaplingsOfOneSpeciesInSurvivalAfterTheCooldown() {
        Grower g = player("bob");
        make(g, "oak_sapling", "forest", "normal");
        assertEquals(List.of("Hold one growth sapling in your off hand."), g.told("as bob customtrees breed"));
        make(g, "birch_sapling", "forest", "normal");
        inventory(g).setItemInOffHand(g.hand());
        make(g, "oak_sapling", "forest", "normal");
        assertEquals(List.of("Both saplings must be of the same species."), g.told("as bob customtrees breed"));
        g.p().setGameMode(GameMode.CREATIVE);
        assertEquals(List.of("Breeding works in survival and adventure mode only."), g.told("as bob customtrees breed"));
        g.p().setGameMode(GameMode.SURVIVAL);
        // The cooldown is stored on the player as an epoch-millisecond deadline 30 s ahead. The
        // pattern allows 20 to 30 s for time passing during the command.
        g.p().getPersistentDataContainer().set(SaplingBreeding.COOLDOWN, PersistentDataType.LONG,
                System.currentTimeMillis() + 30_000);
        assertTrue(g.told("as bob customtrees breed").getFirst().matches("Wait (2\\d|30) s before breeding again\\."));
    }

    @Test
    void aPlantedGrowthSaplingKeepsItsProfileUntilItGrows() {
        Grower g = player("eve");
        g.area(128, 300);
        make(g, "oak_sapling", "windswept", "normal");
        s.run("place eve 128 64 300");
        // The chunk record ends with species, form, size, generation 0 and true. What comes before
        // those is not checked.
        assertTrue(planted(128, 300).contains(";OAK;WINDSWEPT;NORMAL;0;true"), planted(128, 300));
        // Breaking drops the tagged item and removes the record.
        assertTrue(s.runText("break eve 128 64 300").contains("OAK_SAPLING x1 \"Oak growth sapling\""));
        assertNull(planted(128, 300));

        make(g, "oak_sapling", "windswept", "normal");
        s.run("place eve 128 64 300");
        g.use("bone_meal", 128, 300);
        assertEquals(Material.OAK_LOG, g.at(128, 64, 300));
        assertNull(planted(128, 300));
        // Growth clears the record and registers one garden tree.
        assertTrue(s.runText("customtrees status").contains("gardens: trees=1/"));
    }

    @Test
    void aGrowthSaplingGrowsOnlyInTheFootprintOfItsSize() {
        Grower g = player("fay");
        g.area(128, 400);
        make(g, "oak_sapling", "random", "giant");
        s.run("place fay 128 64 400");
        // A giant needs a 3x3 square of saplings. With one sapling, growth is refused and the one
        // bone meal used is refunded, so the hand is back at 16.
        assertEquals(List.of("Grows from a 3x3 square: this sapling and 8 more.", "Refunded 1 items and 0 XP."),
                g.use("bone_meal", 128, 400));
        assertEquals(Material.OAK_SAPLING, g.at(128, 64, 400));
        assertEquals(16, g.hand().getAmount());
    }
}
