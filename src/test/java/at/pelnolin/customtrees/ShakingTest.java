/*
 * Checks shaking trees for loot by right-clicking a log, with drops found as the item entities
 * that appear during the click. tree() builds an oak with a square crown, and player() joins a
 * fresh player for each shake so a player's own pause does not interfere. The tests cover the
 * crown size, sneaking and held items, the region flag, the world list, the per-tree rest time and
 * the loot table setting. Tests that change shaking settings set them back, because the server is
 * shared.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Shaking trees for loot through the loot service of the vystorm_core replacement. */
class ShakingTest {
    /**
     * Every item type an oak shake may drop.
     */
    static final Set<Material> OAK_LOOT = Set.of(Material.APPLE, Material.STICK, Material.OAK_SAPLING, Material.GOLDEN_APPLE);
    static TestServer s;
    /**
     * Counter that gives each joined player a new name, p0, p1 and so on.
     */
    static int players;

    /** Loot rolls draw at random; a wide crown and many rolls make an empty shake (air each time) practically impossible. */
    @BeforeAll
    static void start() {
        s = TestServer.full();
        // Raises the roll cap so a radius-6 crown gets its 16 rolls.
        s.config("shaking.max-rolls", 27);
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /** An oak at x z: a trunk from 64 to 69 in a crown of radius r from 66 to 69 (r 6: 16 rolls). */
    static void tree(int x, int z, int r) {
        // Leaves fill a (2r+1) by (2r+1) square on four layers, and the logs placed after them
        // replace the centre column. With r 0 the only leaf becomes log, so the crown is empty.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) for (int y = 66; y < 70; y++) s.set(x + dx, y, z + dz, Material.OAK_LEAVES);
        for (int y = 64; y < 70; y++) s.set(x, y, z, Material.OAK_LOG);
    }

    /** A new player (shaking pauses a player for a second) near x z. */
    static StandinPlayer player(int x, int z) {
        StandinPlayer p = s.join("p" + players++, false);
        // Stands the player 3 blocks along -z from the trunk, at ground level.
        p.teleport(x + .5, 64, z - 3.5);
        return p;
    }

    /**
     * The messages told to the player and the item entities that are new after one shake.
     */
    record Shake(List<String> told, List<Item> drops) { }

    /** The player right-clicks the log at x y z holding the item ("air" for an empty hand). */
    static Shake shake(StandinPlayer p, String item, int x, int y, int z) {
        Set<UUID> before = new HashSet<>();
        // Item ids that exist before the click, so only new drops are counted.
        s.world().getEntitiesByClass(Item.class).forEach(i -> before.add(i.getUniqueId()));
        int seen = p.messages().size();
        s.run("hold " + p.getName() + " " + item, "use " + p.getName() + " " + x + " " + y + " " + z);
        return new Shake(p.messages().subList(seen, p.messages().size()),
                s.world().getEntitiesByClass(Item.class).stream().filter(i -> !before.contains(i.getUniqueId())).toList());
    }

    static Set<Material> types(Shake shake) {
        Set<Material> types = new HashSet<>();
        shake.drops().forEach(i -> types.add(i.getItemStack().getType()));
        return types;
    }

    @Test
    void shakingATreeDropsLootFromTheCrownAndTheTreeRests() {
        tree(10, 10, 6);
        Shake first = shake(player(10, 10), "air", 10, 65, 10);
        assertFalse(first.drops().isEmpty(), first.told().toString());
        assertTrue(OAK_LOOT.containsAll(types(first)), types(first).toString());
        for (Item drop : first.drops()) {
            // Each drop must land within 6.5 blocks of the trunk centre (10.5) on x and z, which
            // is inside the radius-6 crown, and no lower than y 65.
            assertTrue(Math.abs(drop.getLocation().getX() - 10.5) <= 6.5 && Math.abs(drop.getLocation().getZ() - 10.5) <= 6.5
                    && drop.getLocation().getBlockY() >= 65, drop.getLocation().toString());
        }
        Shake again = shake(player(10, 10), "air", 10, 68, 10);
        // A fresh player gets the rest message, so the rest belongs to the tree, not to the
        // player; clicking another log of the tree does not help.
        assertEquals(List.of("This tree needs 5 min of rest."), again.told());
        assertTrue(again.drops().isEmpty());
    }

    @Test
    void smallCrownsSneakingAndFullHandsDoNotShake() {
        tree(30, 10, 0);
        // A single leaf above the logs, which is too few leaves to shake.
        s.set(30, 70, 10, Material.OAK_LEAVES);
        StandinPlayer sneaker = player(30, 10);
        s.run("sneak " + sneaker.getName() + " on");
        assertEquals(List.of("This tree has too few leaves to shake."), shake(sneaker, "air", 30, 64, 10).told());
        Shake quiet = shake(player(30, 10), "air", 30, 64, 10);
        // Without sneaking, a tree with too few leaves gives neither a message nor drops.
        assertTrue(quiet.told().isEmpty() && quiet.drops().isEmpty());
        tree(30, 10, 6);
        StandinPlayer bigSneaker = player(30, 10);
        s.run("sneak " + bigSneaker.getName() + " on");
        Shake looked = shake(bigSneaker, "air", 30, 64, 10);
        // Sneaking at a full crown neither shakes nor tells anything.
        assertTrue(looked.told().isEmpty() && looked.drops().isEmpty());
        assertTrue(shake(player(30, 10), "stick", 30, 64, 10).drops().isEmpty());
        // These refusals started no rest, so an empty hand still shakes this tree.
        assertFalse(shake(player(30, 10), "air", 30, 64, 10).drops().isEmpty());
    }

    @Test
    void flagsWorldsAndTheRestTimeGateShaking() {
        tree(50, 10, 6);
        // The region covers the tree, and it is removed right after the denied shake so later
        // shakes are not blocked.
        s.run("region add orchard world 40 60 0 60 80 20", "region flag orchard tree-shaking false");
        Shake denied = shake(player(50, 10), "air", 50, 64, 10);
        s.run("region remove orchard");
        assertEquals(List.of("Not allowed in this area: Tree shaking (flag tree-shaking)."), denied.told());
        assertTrue(denied.drops().isEmpty());
        // A world list without this world stops shaking silently.
        s.config("shaking.worlds", List.of("elsewhere"));
        assertTrue(shake(player(50, 10), "air", 50, 64, 10).drops().isEmpty());
        // The empty list is followed by two drops in a row, which shows that it lets this world
        // shake again and that cooldown 0 removes the rest.
        s.config("shaking.worlds", List.of(), "shaking.cooldown-seconds", 0);
        assertFalse(shake(player(50, 10), "air", 50, 64, 10).drops().isEmpty());
        assertFalse(shake(player(50, 10), "air", 50, 64, 10).drops().isEmpty());
        s.config("shaking.cooldown-seconds", 300);
    }

    @Test
    void aConfiguredLootTableReplacesTheSpeciesTable() {
        tree(70, 10, 6);
        s.config("shaking.cooldown-seconds", 0, "shaking.loot-table", "customtrees:shaking/birch");
        Set<Material> birch = new HashSet<>();
        for (int n = 0; n < 4; n++) birch.addAll(types(shake(player(70, 10), "air", 70, 64, 10)));
        // A table id that does not exist makes shaking fall back to the oak species table.
        s.config("shaking.loot-table", "nowhere:none");
        Set<Material> fallback = new HashSet<>();
        for (int n = 0; n < 4; n++) fallback.addAll(types(shake(player(70, 10), "air", 70, 64, 10)));
        // The settings are restored before the assertions, so a failure cannot leave them changed
        // for other tests.
        s.config("shaking.cooldown-seconds", 300, "shaking.loot-table", "");
        assertTrue(!birch.isEmpty() && Set.of(Material.STICK, Material.BIRCH_SAPLING).containsAll(birch), birch.toString());
        assertTrue(!fallback.isEmpty() && OAK_LOOT.containsAll(fallback), fallback.toString());
    }
}
