/*
 * Checks how saplings grow on a shared full-mode server with one player, al, who plants and clicks
 * through Grower. Each test first clears the air above y 64 for 20 blocks around its own x z, then
 * plants saplings. It then right-clicks with bone meal, a bone block or an empty hand. Finally it
 * inspects blocks, counters from the status line and the lines al is told. A setting changed by a
 * test is set to a fixed value again before its assertions run.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.block.BlockState;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sapling growth in full mode: preview, every formation, natural and vanilla growth, ground and trunk extras. */
class GrowthTest {
    /**
     * Started once for the class, so tests use areas far enough apart that their trees do not
     * meet.
     */
    static TestServer s;
    static Grower g;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        g = new Grower(s, s.join("al", false));
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** How far leaves above y 90 reach out from the column x z. */
    static int reach(int x, int z) {
        // Takes the largest of |dx| and |dz| over leaves from y 90 to 129. A leaf at dx 13, dz -4
        // gives 13. Lower leaves are ignored, so only a giant's crown counts.
        int reach = 0;
        for (int dx = -18; dx <= 18; dx++) for (int dz = -18; dz <= 18; dz++) for (int y = 90; y < 130; y++) {
            if (g.at(x + dx, y, z + dz).name().endsWith("_LEAVES")) reach = Math.max(reach, Math.max(Math.abs(dx), Math.abs(dz)));
        }
        return reach;
    }

    /** A growth counter of the console's status line. */
    static int counter(String name) {
        Matcher m = Pattern.compile(" " + name + "=(\\d+)").matcher(s.runText("customtrees status"));
        // Gives -1 when the counter is absent, so a comparison fails instead of the parse
        // throwing.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    void sneakingWithAnEmptyHandPreviewsTheFormation() {
        g.area(128, -600);
        // The 3x3 runs from 127 -601 to 129 -599, centred on 128 -600.
        g.plant("oak_sapling", 127, -601, 3);
        g.plant("birch_sapling", 110, -600, 1);
        // Stone 6 blocks above the birch is reported as blocked space.
        s.set(110, 70, -600, Material.STONE);
        s.run("sneak al on");
        try {
            assertEquals(List.of("Giant tree of Oak (detected): ground good, space free, no protection"), g.use("air", 128, -600));
            assertEquals(List.of("Single tree of Birch (detected): ground good, space blocked, no protection"), g.use("air", 110, -600));
            s.config("settings.enabled-worlds", List.of("elsewhere"));
            // Leaving the world out of the enabled worlds switches the preview off. The finally
            // block restores the setting and sneaking.
            assertEquals(List.of("The growth preview is switched off."), g.use("air", 128, -600));
        } finally {
            s.config("settings.enabled-worlds", List.of());
            s.run("sneak al off");
        }
        // The previews grew nothing.
        assertEquals(Material.OAK_SAPLING, g.at(128, 64, -600));
    }

    @Test
    void boneMealGrowsSingleAndTwoByTwoTrees() {
        g.area(128, -400);
        g.plant("oak_sapling", 120, -400, 1);
        g.plant("oak_sapling", 130, -400, 2);
        g.use("bone_meal", 120, -400);
        // 131 -399 lies inside the 2x2 of 130..131 by -400..-399, and the whole square grows.
        g.use("bone_meal", 131, -399);
        assertTrue(g.trunk(120, -400) >= 3);
        assertTrue(g.grown(130, -400, 2, Material.OAK_LOG));
        assertTrue(g.trunk(130, -400) > g.trunk(120, -400));
        assertTrue(s.count(Material.OAK_LEAVES, 110, 64, -410, 140, 100, -390) > 20);
    }

    @Test
    void boneMealGrowsAGiantFromThreeByThree() {
        g.area(128, -300);
        g.plant("oak_sapling", 127, -301, 3);
        // Using bone meal on a corner is enough to grow the whole 3x3.
        List<String> told = g.use("bone_meal", 127, -301);
        assertTrue(g.grown(127, -301, 3, Material.OAK_LOG));
        assertTrue(g.trunk(128, -300) > 18, "giant trunk " + g.trunk(128, -300));
        assertTrue(told.stream().anyMatch(line -> line.startsWith("New herbarium entry: Oak (Giant)")), told.toString());
    }

    @Test
    void aBoneBlockWidensTheGiantCrown() {
        // At 0 percent the two giants differ only in the item used. The bone block's crown must
        // reach past 12.
        s.config("settings.giant-world-form-percent", 0);
        g.area(128, 700);
        g.plant("oak_sapling", 127, 699, 3);
        g.use("bone_meal", 128, 700);
        g.area(128, 800);
        g.plant("oak_sapling", 127, 799, 3);
        g.use("bone_block", 128, 800);
        s.config("settings.giant-world-form-percent", 50);
        assertTrue(reach(128, 700) <= 12 && reach(128, 800) > 12, reach(128, 700) + " " + reach(128, 800));
    }

    @Test
    void boneMealGrowsAColossalFromFiveByFive() {
        g.area(128, -200);
        g.plant("oak_sapling", 126, -202, 5);
        // Clicks the centre of the 5x5 square spanning 126..130 by -202..-198.
        g.use("bone_meal", 128, -200);
        assertTrue(g.grown(126, -202, 5, Material.OAK_LOG));
        assertTrue(g.trunk(128, -200) >= 40, "colossal trunk " + g.trunk(128, -200));
    }

    @Test
    void connectedSaplingsGrowShrubsAndHedges() {
        g.area(128, -100);
        g.plant("oak_sapling", 120, -110, 1);
        g.plant("oak_sapling", 121, -109, 1);
        for (int x = 120; x < 126; x++) g.plant("oak_sapling", x, -100, 1);
        // A bone block grows nothing from the diagonal pair, and it stays a sapling.
        g.use("bone_block", 120, -110);
        assertEquals(Material.OAK_SAPLING, g.at(120, 64, -110));
        int shrubs = counter("shrubs"), hedges = counter("hedges");
        g.use("bone_meal", 120, -110);
        g.use("bone_meal", 123, -100);
        // Bone meal grows the diagonal pair as one shrub and the row of six as one hedge. Counters
        // are compared before and after to ignore earlier tests.
        assertEquals(List.of(shrubs + 1, hedges + 1), List.of(counter("shrubs"), counter("hedges")));
        assertTrue(g.grown(120, -110, 1, Material.OAK_LOG) && g.grown(121, -109, 1, Material.OAK_LOG));
        assertEquals(6, s.count(Material.OAK_LOG, 120, 64, -100, 125, 64, -100));
        assertEquals(6, s.count(Material.OAK_LEAVES, 120, 65, -100, 125, 65, -100));
        // A hedge is one layer of logs at 64 under one layer of leaves at 65, with no logs above.
        assertEquals(0, s.count(Material.OAK_LOG, 110, 65, -115, 135, 75, -95));
    }

    @Test
    void mixedHedgesGrowPerSpeciesOnlyWhenSwitchedOn() {
        g.area(128, 0);
        for (int x = 120; x < 126; x++) g.plant(x < 123 ? "oak_sapling" : "birch_sapling", x, 0, 1);
        for (int x = 120; x < 126; x++) g.plant(x < 123 ? "oak_sapling" : "birch_sapling", x, 10, 1);
        g.use("bone_meal", 120, 0);
        assertEquals(3, s.count(Material.OAK_LOG, 120, 64, 0, 125, 64, 0));
        // With the default setting, only the oak part of a mixed row grows. The birch saplings
        // stay.
        assertEquals(3, s.count(Material.BIRCH_SAPLING, 120, 64, 0, 125, 64, 0));
        s.config("settings.mixed-hedges", true);
        g.use("bone_meal", 120, 10);
        s.config("settings.mixed-hedges", false);
        assertEquals(3, s.count(Material.OAK_LOG, 120, 64, 10, 122, 64, 10));
        assertEquals(3, s.count(Material.BIRCH_LOG, 123, 64, 10, 125, 64, 10));
        // Switched on, each species grows its own logs and leaves.
        assertEquals(List.of(Material.OAK_LEAVES, Material.BIRCH_LEAVES), List.of(g.at(120, 65, 10), g.at(125, 65, 10)));
    }

    @Test
    void naturalAndVanillaGrowthAreTakenOver() {
        g.area(128, 100);
        g.plant("oak_sapling", 120, 100, 1);
        g.plant("oak_sapling", 130, 100, 1);
        BlockGrowEvent natural = new BlockGrowEvent(s.block(120, 64, 100));
        Bukkit.getPluginManager().callEvent(natural);
        List<BlockState> vanilla = new ArrayList<>(List.of(s.block(130, 64, 100).getState(), s.block(130, 65, 100).getState()));
        vanilla.forEach(state -> state.setType(Material.OAK_LOG));
        StructureGrowEvent event = new StructureGrowEvent(new Location(s.world(), 130, 64, 100), TreeType.TREE, false, null, vanilla);
        Bukkit.getPluginManager().callEvent(event);
        // Both the natural growth event and the vanilla structure growth are cancelled. The
        // vanilla log states are not placed.
        assertTrue(natural.isCancelled() && event.isCancelled());
        assertEquals(List.of(Material.OAK_SAPLING, Material.OAK_SAPLING), List.of(g.at(120, 64, 100), g.at(130, 64, 100)));
        // One tick later, the plugin's own trees stand where both saplings were.
        s.tick(1);
        assertTrue(g.trunk(120, 100) >= 3 && g.trunk(130, 100) >= 3);
        assertTrue(s.count(Material.OAK_LEAVES, 115, 64, 95, 135, 80, 105) > 20);
    }

    @Test
    void withoutRoomBoneMealStopsButNaturalGrowthTakesASmallerFormation() {
        g.area(128, 200);
        g.plant("oak_sapling", 127, 199, 3);
        // Stone at y 100 blocks the giant's space.
        s.set(127, 100, 199, Material.STONE);
        List<String> told = g.use("bone_meal", 128, 200);
        assertEquals("There is no room for this tree here.", told.getFirst());
        assertEquals(9, s.count(Material.OAK_SAPLING, 127, 64, 199, 129, 64, 201));
        // Refused bone meal is not used up.
        assertEquals(16, g.hand().getAmount());
        Bukkit.getPluginManager().callEvent(new BlockGrowEvent(s.block(128, 64, 200)));
        s.tick(1);
        assertTrue(g.grown(128, 200, 2, Material.OAK_LOG));
        // Natural growth falls back to a 2x2 from 128 200, leaving 5 of the 9 saplings.
        assertEquals(5, s.count(Material.OAK_SAPLING, 127, 64, 199, 129, 64, 201));
    }

    @Test
    void switchesAndFlagsDecideWhichTreeGrows() {
        g.area(128, 300);
        g.plant("spruce_sapling", 120, 300, 3);
        // With 3x3 bone meal growth switched off, a 2x2 grows from the clicked corner, leaving 5
        // saplings.
        s.config("settings.bonemeal-3x3-growth", false);
        g.use("bone_meal", 120, 300);
        s.config("settings.bonemeal-3x3-growth", true);
        assertTrue(g.grown(120, 300, 2, Material.SPRUCE_LOG));
        assertEquals(5, s.count(Material.SPRUCE_SAPLING, 120, 64, 300, 122, 64, 302));

        g.plant("spruce_sapling", 130, 300, 3);
        s.run("region add wild world 125 0 295 140 319 310", "region flag wild giant-trees false");
        g.use("bone_meal", 131, 301);
        s.run("region remove wild");
        // With the region's giant-trees flag false, nothing grows and all 9 saplings remain.
        assertEquals(9, s.count(Material.SPRUCE_SAPLING, 130, 64, 300, 132, 64, 302));
    }

    @Test
    void spruceSquaresGetPodzolAndSnowOnlyWhereCold() {
        g.area(128, 400);
        g.plant("spruce_sapling", 128, 400, 2);
        g.use("bone_meal", 128, 400);
        g.area(2680, 0);
        g.plant("spruce_sapling", 2680, 0, 2);
        g.use("bone_meal", 2680, 0);
        assertTrue(s.count(Material.PODZOL, 124, 63, 396, 133, 63, 405) + s.count(Material.COARSE_DIRT, 124, 63, 396, 133, 63, 405) > 20);
        assertEquals(0, s.count(Material.SNOW, 124, 64, 396, 133, 64, 405));
        // The square at x 2680 gets snow, and the one at x 128 gets none. Both get podzol or
        // coarse dirt.
        assertTrue(s.count(Material.SNOW, 2676, 64, -4, 2685, 64, 5) > 20);
    }

    @Test
    void paleOakAndJungleTrunksGetHeartsAndCocoa() {
        g.area(128, 500);
        // 100 percent makes a creaking heart and cocoa appear every time.
        s.config("settings.pale-oak-heart-planted-percent", 100, "settings.jungle-cocoa-percent", 100);
        g.plant("pale_oak_sapling", 120, 500, 2);
        g.plant("jungle_sapling", 130, 500, 2);
        g.use("bone_meal", 120, 500);
        g.use("bone_meal", 130, 500);
        assertTrue(s.count(Material.CREAKING_HEART, 120, 66, 500, 121, 90, 501) >= 1);
        assertTrue(s.count(Material.COCOA, 129, 64, 499, 132, 68, 502) >= 1);
    }

    @Test
    void aVanillaPaleOakLeftStandingGetsAHeart() {
        g.area(128, 600);
        // With custom trees for player growth off, the tree grows the vanilla way. The failure
        // message shows what the second click told al.
        s.config("settings.custom-player-grown-trees", false, "settings.pale-oak-heart-planted-percent", 100);
        g.plant("pale_oak_sapling", 128, 600, 2);
        g.use("bone_meal", 128, 600);
        List<String> told = g.use("bone_meal", 128, 600);
        s.config("settings.custom-player-grown-trees", true);
        assertTrue(g.grown(128, 600, 2, Material.PALE_OAK_LOG), told.toString());
        // The vanilla pale oak left standing still gets a creaking heart.
        assertTrue(s.count(Material.CREAKING_HEART, 128, 66, 600, 129, 80, 601) >= 1);
    }
}
