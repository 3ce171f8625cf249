/*
 * Checks the regrowth that follows timber: the offer and its Cancel button, persistence across
 * restarts, and pausing when the store is unreadable or timber is off. A single shared server is
 * used, and the tests read state through the "CustomTrees regrowth:" line of the detailed status.
 * fell() joins or reuses a player, sets drop mode with an axe, and breaks a generated tree. edit()
 * rewrites regrowth.yml while the server is down during ts.restart.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Forest regrowth after timber. */
class RegrowthTest {
    static TestServer ts;

    @BeforeAll
    static void start() {
        ts = TestServer.full();
    }

    @AfterAll
    static void stop() throws IOException {
        ts.close();
    }

    static String regrowth() {
        // Takes the regrowth line from the detailed status; orElseThrow fails the test if that
        // line is missing.
        return ts.run("customtrees status details").stream().filter(l -> l.startsWith("CustomTrees regrowth:"))
                .findFirst().orElseThrow();
    }

    /** Joins (or re-joins) a player who fells a tree with an axe in drop mode; returns the fell's messages. */
    static String fell(String name, int x, int z) {
        // Reuses an online player of that name, so a second fell by the same name does not join
        // twice; otherwise the player joins with false.
        StandinPlayer p = ts.server.onlinePlayers().stream().filter(o -> o.getName().equals(name)).findFirst()
                .orElseGet(() -> ts.join(name, false));
        ts.run("hold " + name + " iron_axe", "as " + name + " customtrees timber drop");
        TimberTest.tree(ts, x, z);
        // Returns the messages that TimberTest.said collects for the break of the block at y 65 in
        // the column.
        return TimberTest.said(ts, p, 400, TimberTest.down(ts, x, z), "break " + name + " " + x + " 65 " + z);
    }

    /**
     * Loads, changes and saves a YAML file. IOException is wrapped unchecked so that edit can run
     * inside the lambda passed to restart.
     */
    static void edit(Path file, java.util.function.Consumer<YamlConfiguration> change) {
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
            change.accept(yaml);
            yaml.save(file.toFile());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Test
    void aFelledTreeIsOfferedForRegrowthAndTheOfferCancels() {
        // The offer comes with a clickable [Cancel] and leaves exactly one pending entry.
        assertTrue(fell("kim", 10, 10).contains(TimberTest.OFFER + " [Cancel]"));
        assertTrue(regrowth().contains("pending=1"));
        StandinPlayer kim = ts.server.player("kim");
        assertEquals(List.of(TestServer.text("regrowth.cancelled")), ts.told(kim, "click kim Cancel"));
        assertTrue(regrowth().contains("pending=0"));
        // A second click finds nothing to cancel and tells the player nothing.
        assertEquals(List.of(), ts.told(kim, "click kim Cancel"), "cancelled once");
    }

    @Test
    void aPendingRegrowthOutlastsARestartAndPlantsWhenDue() {
        fell("lea", 30, 10);
        ts.tick(200);
        Path file = ts.dataFile("regrowth.yml").toPath();
        // The restart hook rewrites the store between shutdown and start. The one pending oak
        // entry is kept, and a copy is added whose only spot is the packed position (40, 64, 10).
        // Both get due 0, so they are due as soon as the server runs.
        ts.restart(() -> edit(file, yaml -> {
            List<Map<?, ?>> pending = yaml.getMapList("pending");
            assertEquals(List.of("OAK_SAPLING"), pending.stream().map(m -> m.get("sapling")).toList());
            Map<Object, Object> occupied = new HashMap<>(pending.getFirst());
            occupied.put("spots", List.of(String.valueOf(TimberScanner.pack(40, 64, 10))));
            List<Map<?, ?>> due = new java.util.ArrayList<>();
            for (Map<?, ?> m : List.of(pending.getFirst(), occupied)) {
                Map<Object, Object> copy = new HashMap<>(m);
                copy.put("due", 0L);
                due.add(copy);
            }
            yaml.set("pending", due);
        }));
        ts.tick(200);
        // Both entries stay pending because their chunks are not loaded without a player nearby.
        assertTrue(regrowth().contains("pending=2"), "due saplings wait for their chunks");
        // The stone goes in before lea rejoins, so the copied entry finds its spot occupied.
        ts.set(40, 64, 10, Material.STONE);
        ts.join("lea", false);
        ts.tick(200);
        assertEquals(Material.OAK_SAPLING, ts.block(30, 64, 10).getType());
        assertEquals(Material.STONE, ts.block(40, 64, 10).getType(), "an occupied stump stays as it is");
        assertTrue(regrowth().contains("pending=0"));
    }

    @Test
    void pausedWhenTheStoreIsUnreadableOrTimberIsOff() throws IOException {
        Path file = ts.dataFile("regrowth.yml").toPath();
        try {
            // The unclosed bracket makes regrowth.yml invalid YAML at startup.
            ts.restart(() -> TestServer.write(file, "pending: [unclosed\n"));
            StandinPlayer admin = ts.join("max", true);
            assertTrue(String.join("\n", ts.told(admin, "as max customtrees status")).contains(TestServer.text("command.storage-paused", "files", "regrowth.yml")));
            assertTrue(regrowth().contains("healthy=false"));
            ts.restart(() -> { });
            // Restarting again must leave the broken text byte for byte, so nothing was saved over
            // it.
            assertEquals("pending: [unclosed\n", Files.readString(file), "an unreadable store is never overwritten");
        } finally {
            // The store is emptied in finally, so the server and later tests start healthy even if
            // an assertion failed.
            ts.restart(() -> TestServer.write(file, ""));
        }
        assertTrue(regrowth().contains("enabled=true"));
        try {
            ts.config("timber.enabled", false);
            assertTrue(regrowth().contains("enabled=false"), "regrowth needs timber");
        } finally {
            // Restored in finally so the other tests keep timber, and with it regrowth.
            ts.config("timber.enabled", true);
        }
    }
}
