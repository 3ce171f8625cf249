/*
 * Exercises the hub, guide, status, reload and repair commands against one TestServer started once
 * for the whole class. Player commands go through the "as" console command and console commands
 * through runText, and each answer is matched against language texts from text. Player al is
 * joined with the flag set and gets the admin answers, while bo does not. Tests that restart the
 * server or change the config put it back in finally blocks, because every later test shares the
 * same server.
 */
package at.pelnolin.customtrees;

import static at.pelnolin.customtrees.TestServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The hub, guide, status, reload and repair commands, and a wrong subcommand word. */
class AdminCommandsTest {
    /**
     * Shared by all tests. Blocks, trees and config that one test leaves behind are seen by the
     * next.
     */
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        s.join("al", true);
        s.join("bo", false);
    }

    @AfterAll
    static void stop() throws IOException {
        s.close();
    }

    /**
     * Runs the command as the named player and returns everything the server printed for it.
     */
    static String as(String player, String command) {
        return s.runText("as " + player + " " + command);
    }

    @Test
    void theBareCommandOpensTheHubAndAWrongWordGetsTheUsage() {
        String hub = as("al", "customtrees");
        assertTrue(hub.contains(text("qol.hub")), hub);
        for (String key : new String[] {"planting.menu-title", "planting.sapling-tab", "herbarium.menu-title",
                "switch-names.timber", "switch-names.guide"}) {
            assertTrue(hub.contains("[" + text(key) + "]"), key);
        }
        // The bare command with no player behind it is refused rather than opening a menu.
        assertTrue(s.runText("customtrees").contains(text("command.players-only")));
        String admin = as("al", "customtrees bogus");
        // The admin usage lists the admin subcommands. Through the vtrees alias, bo's usage must
        // not contain status at all.
        assertTrue(admin.contains("Usage: /customtrees <guide|") && admin.contains("|status|reload|repair>"), admin);
        String player = as("bo", "vtrees bogus");
        assertTrue(player.contains("Usage: /vtrees <guide|") && !player.contains("status"), player);
    }

    @Test
    void theGuideLinksTheWebPageOrAnswersWhyNot() throws IOException {
        assertTrue(as("al", "customtrees guide").contains("/trees/?token="));
        assertTrue(as("bo", "vtrees web species").contains("/trees/?page=species&token="));
        assertTrue(as("al", "customtrees guide preview").contains(text("growth.preview-note")));
        assertTrue(as("al", "customtrees guide nope").contains(text("command.usage")));
        assertTrue(s.runText("customtrees guide").contains(text("command.players-only")));
        // The trailing space asks for completions of the next word after guide.
        assertTrue(s.runText("tab al customtrees guide ").contains("admin"), "admins are offered the admin page");
        assertTrue(s.runText("tab bo customtrees guide ").endsWith("tab: guide, species"));
        Path web = s.folder.resolve("plugins/vystorm_core/config.yml");
        try {
            // A negative web port leaves no web guide, so guide falls back to the in-game menu
            // text. Disabling the tutorial as well then leaves nothing to offer.
            s.restart(() -> TestServer.write(web, "web:\n  port: -1\n"));
            s.join("al", true);
            assertTrue(as("al", "customtrees guide").contains(text("planting.menu-description")));
            s.config("tutorial.enabled", false);
            assertTrue(as("al", "customtrees guide").contains(text("command.guide-unavailable")));
        } finally {
            s.config("tutorial.enabled", true);
            // Restores port 0 and the tutorial. Both players are joined again because the restart
            // leaves them out.
            s.restart(() -> TestServer.write(web, "web:\n  port: 0\n"));
            s.join("al", true);
            s.join("bo", false);
        }
    }

    @Test
    void statusShowsTheHealthAndDetailsCountTheTreesGrown() {
        // Plants an oak sapling and bone-meals it, then waits two ticks. The details below can
        // then count exactly one grown oak.
        s.run("hold al oak_sapling", "place al 5 64 12", "hold al bone_meal 4", "use al 5 64 12", "wait 2");
        String health = as("al", "customtrees status");
        assertTrue(health.contains(text("command.health", "version", "1.53.0", "worlds", text("command.all-worlds"))), health);
        // The short health answer leaves out the detail line.
        assertFalse(health.contains("CustomTrees: player-grown"));
        String details = as("al", "customtrees status details");
        assertTrue(details.contains(", grown=1,") && details.contains("species-grown=oak:1,"), details);
        assertTrue(details.contains("CustomTrees timber: enabled=true"), details);
        for (String key : new String[] {"action.settings", "action.tutorial", "action.web-guide"}) {
            assertTrue(details.contains(text(key)), key);
        }
        String console = s.runText("customtrees status");
        // The console gets the detail line but no clickable action buttons.
        assertTrue(console.contains("CustomTrees: player-grown=true, grown=1,") && !console.contains(text("action.settings")), console);
        assertFalse(as("bo", "customtrees status").contains("CustomTrees"));
    }

    @Test
    void reloadAppliesSwitchesAndKeepsTheLastGoodSettingsOnErrors() throws IOException {
        // The config before the test, written back in finally so later tests start from it.
        String good = Files.readString(s.dataFile("config.yml").toPath());
        try {
            assertTrue(as("al", "customtrees reload").contains(text("command.reloaded")));
            assertTrue(s.config("timber.enabled", false).contains(text("command.reloaded")));
            assertTrue(as("al", "customtrees timber").contains(text("feature-off")));
            assertFalse(as("al", "customtrees").contains("[" + text("switch-names.timber") + "]"));
            assertFalse(as("al", "customtrees bogus").contains("timber"));
            // Turning timber on in the same change as an out-of-range crown scale (allowed 1 to 2)
            // fails the whole reload. Timber therefore stays off under the last good settings.
            assertTrue(s.config("timber.enabled", true, "settings.crown-scale", 5.0)
                    .contains(text("command.reload-failed", "error", text("validation.crown-scale", "min", 1, "max", 2))));
            assertTrue(as("al", "customtrees timber").contains(text("feature-off")));
            TestServer.write(s.dataFile("config.yml").toPath(), "settings: [broken\n");
            String failed = as("al", "customtrees reload");
            assertTrue(failed.contains(text("command.reload-failed", "error", text("config-error", "problem", "line 2, column 1"))), failed);
            assertTrue(failed.contains("[" + text("action.settings") + "]"), failed);
            assertTrue(as("al", "customtrees timber").contains(text("feature-off")));
        } finally {
            TestServer.write(s.dataFile("config.yml").toPath(), good);
            assertTrue(as("al", "customtrees reload").contains(text("command.reloaded")));
        }
        assertFalse(as("al", "customtrees timber").contains(text("feature-off")));
    }

    @Test
    void repairFindsFloatingSnowAndTrunkGapsAndFixesThemOnApply() {
        // Snow hanging in the air at 10,70,-10 is the floating case. Snow between two logs at
        // 13,65,-10 is the trunk gap.
        s.set(10, 70, -10, Material.SNOW);
        s.set(13, 64, -10, Material.OAK_LOG);
        s.set(13, 65, -10, Material.SNOW);
        s.set(13, 66, -10, Material.OAK_LOG);
        assertTrue(s.runText("customtrees repair").contains(text("repair.console")));
        assertTrue(as("al", "customtrees repair 0").contains(text("repair.usage")));
        assertTrue(as("al", "customtrees repair 16 now").contains(text("repair.usage")));
        // The second run, issued right after the first, is answered with repair.busy. Radius 16
        // covers 9 chunks, and without apply the scan only reports, so the snow stays.
        String dry = s.runText("as al customtrees repair 16", "as al customtrees repair 16", "wait 40");
        assertTrue(dry.contains(text("repair.started", "chunks", 9)) && dry.contains(text("repair.busy")), dry);
        assertTrue(dry.contains(text("repair.result", "floating", 1, "gaps", 1, "displays", 0, "chunks", 9))
                && dry.contains(text("repair.dry")), dry);
        assertEquals(Material.SNOW, s.block(10, 70, -10).getType());
        // The loaded variant scans the whole world and offers an apply button instead of changing
        // blocks.
        String preview = s.runText("customtrees repair loaded", "wait 40");
        assertTrue(preview.contains(text("qol.world-scan", "world", "world", "floating", 1, "gaps", 1, "displays", 0))
                && preview.contains(text("qol.apply-scan")), preview);
        assertEquals(Material.SNOW, s.block(10, 70, -10).getType());
        // With apply, the floating snow becomes air and the gap becomes oak log. No new scan start
        // message appears.
        String applied = s.runText("customtrees repair loaded apply", "wait 5");
        assertTrue(applied.contains(text("repair.done", "floating", 1, "gaps", 1, "displays", 0))
                && !applied.contains(text("repair.started").replaceAll("\\{.*", "")), applied);
        assertEquals(Material.AIR, s.block(10, 70, -10).getType());
        assertEquals(Material.OAK_LOG, s.block(13, 65, -10).getType());
    }
}
