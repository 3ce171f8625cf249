/*
 * Tests how the plug-in chooses between full and Lite mode, how it starts, how it handles broken,
 * old or invalid config and data files, and how it gives back pending growth on disable and on
 * quit. Each test opens a full-mode TestServer in try-with-resources, so the server is stopped and
 * its folder deleted even when an assertion fails. Files that must be read at start are written
 * through restart, which runs the change while the server is stopped. The helpers read the
 * server's collected output and the plug-in's data folder under plugins/CustomTrees.
 */
package at.pelnolin.customtrees;

import static at.pelnolin.customtrees.TestServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import paperstandin.StandinPlayer;

/** Choosing the mode, start-up and config safety, shutdown and quitting players. */
class StartTest {

    /**
     * Looked up by name on each call rather than held in a field; Bukkit returns null when no
     * plug-in of that name is loaded.
     */
    static Plugin trees() {
        return Bukkit.getPluginManager().getPlugin("CustomTrees");
    }

    /** CustomTreesBootstrap.fullPlugin(), called as another plug-in would (the jar has its own class loader). */
    static Object fullPlugin() throws ReflectiveOperationException {
        // The result is only ever compared by class name or with null, never cast, and null is
        // what the Lite-mode test expects.
        return trees().getClass().getMethod("fullPlugin").invoke(trees());
    }

    /**
     * Keeps only lines whose level prefix is WARNING or SEVERE over the whole output so far, so an
     * empty list means nothing was warned about since the server started.
     */
    static List<String> problems(TestServer t) {
        return t.server.output().stream().filter(line -> line.startsWith("WARNING") || line.startsWith("SEVERE")).toList();
    }

    /**
     * Paths are relative to the plug-in's data folder; an IOException comes back unchecked from
     * TestServer.write.
     */
    static void write(TestServer t, String file, String text) {
        TestServer.write(t.dataFile(file).toPath(), text);
    }

    static String read(TestServer t, String file) {
        return TestServer.read(t.dataFile(file).toPath());
    }

    @Test
    void withCoreTheFullPluginStartsCleanlyAndWritesItsFiles() throws Exception {
        try (TestServer t = TestServer.full()) {
            // One tick lets start-up work scheduled for the first tick run before anything is
            // checked.
            t.tick(1);
            Object full = fullPlugin();
            // Compared by name because the plug-in's class comes from the jar's loader and is not
            // the same Class object as the test's copy.
            assertEquals("at.pelnolin.customtrees.CustomTreesPlugin", full.getClass().getName());
            assertNotNull(full.getClass().getMethod("core").invoke(full));
            for (String file : List.of("config.yml", "forms.yml", "masters.yml", "lang/en.yml")) {
                assertTrue(t.dataFile(file).isFile(), file);
            }
            assertEquals(List.of(), problems(t));
            // The log must hold some line containing this number; the assertion message names it
            // the update check.
            assertTrue(t.server.output().stream().anyMatch(line -> line.contains("139850")), "update check");
        }
    }

    @Test
    void coreDisabledOrTooOldMeansLiteMode() throws Exception {
        try (TestServer t = TestServer.full()) {
            PluginManager plugins = Bukkit.getPluginManager();
            plugins.disablePlugin(trees());
            plugins.disablePlugin(plugins.getPlugin("vystorm_core"));
            // The output size before re-enabling marks where new lines begin, so only lines from
            // this enable are searched.
            int seen = t.server.output().size();
            ((JavaPlugin) trees()).setEnabled(true);
            assertTrue(t.server.output().subList(seen, t.server.output().size()).stream()
                    .anyMatch(line -> line.contains("Running in Lite mode")));
            assertNull(fullPlugin());
        }
        for (String version : List.of("0.65", "0.65.2-SNAPSHOT", "1.0+build.7")) {
            // Accepted: exactly 0.65, a snapshot of a later patch, and a higher major with build
            // metadata.
            assertTrue(CustomTreesBootstrap.supportsCore(version), version);
        }
        for (String version : List.of("0.64.99-SNAPSHOT", "0.65.0.1", "v0.65", "", "99999999999.0")) {
            // Rejected: a snapshot below 0.65, a four-part version, a leading 'v', an empty
            // string, and a major number too large for an int.
            assertFalse(CustomTreesBootstrap.supportsCore(version), version);
        }
    }

    @Test
    void aBrokenConfigPausesTheStartUntilTheFileIsFixed() throws IOException {
        try (TestServer t = TestServer.full()) {
            String good = read(t, "config.yml");
            t.restart(() -> write(t, "config.yml", "settings: [broken\n"));
            assertTrue(problems(t).stream().anyMatch(line -> line.contains("config.yml has a YAML error at line")
                    && line.contains("world changes are paused")), problems(t).toString());
            // The plug-in keeps running but must not report status while the file stays broken,
            // even after 100 ticks.
            t.tick(100);
            assertFalse(t.runText("customtrees status").contains("CustomTrees: player-grown="));
            write(t, "config.yml", good);
            // Writing the good text back without a restart is enough; within 100 ticks the status
            // line appears again.
            t.tick(100);
            assertTrue(t.runText("customtrees status").contains("CustomTrees: player-grown="));
        }
    }

    @Test
    void anOldConfigIsUpdatedAndBadWorldsAndDataFilesAreReported() throws IOException {
        try (TestServer t = TestServer.full()) {
            String old = "settings:\n  replacement-chance: 0.5\n  enabled-worlds: [world, atlantis]\n";
            t.restart(() -> {
                write(t, "config.yml", old);
                write(t, "herbarium.yml", "players: [broken\n");
            });
            t.tick(1);
            String updated = read(t, "config.yml");
            // The old text is kept as it was and the missing sections are added after it.
            assertTrue(updated.startsWith(old));
            assertTrue(ConfigUpdate.hasSection(updated, "forest-mix") && ConfigUpdate.hasSection(updated, "ground-cover"));
            // A copy of the config as it was before the update is written to the file named by
            // ConfigUpdate.ASIDE.
            assertEquals(old, read(t, ConfigUpdate.ASIDE));
            String log = String.join("\n", t.server.output());
            assertTrue(log.contains("Your settings.replacement-chance 0.50 still counts"), log);
            assertTrue(log.contains("unknown world 'atlantis'"), log);
            try (var files = Files.list(t.dataFile("").toPath())) {
                // The broken data file is moved aside under a name starting with
                // herbarium.yml.broken-, followed by a suffix the test does not check.
                assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("herbarium.yml.broken-")));
            }
            t.join("ad", true);
            assertTrue(t.runText("as ad customtrees status").contains(text("command.storage-paused", "files", "herbarium.yml")));
        }
    }

    @Test
    void invalidSettingsStopTheStartAndTheDisableCopes() throws IOException {
        try (TestServer t = TestServer.full()) {
            // A crown-scale of 5 is outside the allowed range of 1 to 2, so the start is refused.
            t.restart(() -> write(t, "config.yml", "settings:\n  crown-scale: 5\n"));
            assertFalse(trees().isEnabled());
            assertTrue(t.server.output().stream().anyMatch(line -> line.contains("CustomTrees cannot start: "
                    + text("validation.crown-scale", "min", 1, "max", 2))));
            // WARNING lines may appear, but none at SEVERE, so disabling after a refused start
            // raises no error.
            assertEquals(List.of(), problems(t).stream().filter(line -> line.startsWith("SEVERE")).toList());
        }
    }

    @Test
    void disablingRefundsPendingGrowthAndSavesTheHerbarium() throws IOException {
        try (TestServer t = TestServer.full()) {
            Player al = t.join("al", false);
            t.run("hold al oak_sapling", "place al 3 64 3", "hold al bone_meal 4", "use al 3 64 3", "wait 2");
            // The first sapling has already grown, which puts a log one block above it.
            assertEquals(Material.OAK_LOG, t.block(3, 65, 3).getType());
            // The herbarium need not be saved yet at this point.
            assertFalse(t.dataFile("herbarium.yml").exists() && read(t, "herbarium.yml").contains(al.getUniqueId().toString()));
            // The second use has no wait after it, so its growth is still pending when the plug-in
            // is disabled.
            t.run("hold al oak_sapling", "place al 8 64 3", "hold al bone_meal 4", "use al 8 64 3");
            Bukkit.getPluginManager().disablePlugin(trees());
            // The held bone meal goes back to 4 because the pending use is refunded.
            assertEquals(4, al.getInventory().getItemInMainHand().getAmount());
            assertEquals(Material.OAK_SAPLING, t.block(8, 64, 3).getType());
            assertTrue(read(t, "herbarium.yml").contains(al.getUniqueId().toString()));
        }
    }

    @Test
    void aPlayerWhoLeavesGetsThePendingCatalystBack() throws IOException {
        try (TestServer t = TestServer.full()) {
            StandinPlayer bo = t.join("bo", false);
            // The player quits before the two ticks the growth needs, then joins again.
            t.run("hold bo oak_sapling", "place bo 12 64 3", "hold bo bone_meal 3", "use bo 12 64 3", "quit bo", "wait 2", "join bo");
            assertEquals(3, ((Player) bo).getInventory().getItemInMainHand().getAmount());
            assertEquals(Material.OAK_SAPLING, t.block(12, 64, 3).getType());
            // The refund message names one item and no experience.
            assertTrue(bo.messages().contains(text("growth.refunded", "amount", 1, "xp", 0)), bo.messages().toString());
        }
    }
}
