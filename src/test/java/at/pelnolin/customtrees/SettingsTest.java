/*
 * Checks the server settings screen, the config editor command and the feature switches, plus the
 * tutorial and its no-room hint. Every edit is verified twice: on disk through file(), which
 * rereads config.yml, and live through the status or the player's output. Rejected edits must
 * leave both the file and the live config as they were. "al" joins with op and "bo" without, which
 * tests whether non-admins may edit. The hint tests use blocked saplings and bone meal, each in
 * its own column with its own player.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server settings screen, the config editor and feature switches, the tutorial and its hint. */
class SettingsTest {
    /**
     * Exact English texts of the hint and of the giant-height rejection.
     */
    static final String HINT = "New to custom trees? Open the tutorial.";
    static final String HEIGHTS = "Giant heights must be from 16 to 96, min not above max.";
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.full();
        s.run("join al op", "join bo");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static YamlConfiguration file() {
        // Reread from disk on every call, so assertions see what was saved, not a cached copy.
        return YamlConfiguration.loadConfiguration(s.dataFile("config.yml"));
    }

    static String screen(String player, String key, Object value) {
        // Simulates a click on the customtrees:server settings screen that sets one settings key.
        return s.runText("click " + player + " settings customtrees:server settings." + key + " " + value);
    }

    static String status() {
        return s.runText("customtrees status details");
    }

    /** A sapling at (x 64 z) with stone two blocks above it, so its tree has no room. */
    static void blocked(String player, int x, int z) {
        // The stone at y 66 leaves the sapling at 64 no room to grow.
        s.set(x, 66, z, Material.STONE);
        s.run("hold " + player + " oak_sapling", "place " + player + " " + x + " 64 " + z);
    }

    static String boneMeal(String player, int x, int z) {
        // A stack of 8 bone meal, so repeated uses in one test do not run out.
        return s.runText("hold " + player + " bone_meal 8", "use " + player + " " + x + " 64 " + z);
    }

    @Test
    void settingsScreenWritesAndAppliesAChange() {
        String out = screen("al", "replacement-chance", 0.5);
        assertTrue(out.contains("Settings applied."), out);
        assertEquals(0.5, file().getDouble("settings.replacement-chance"));
        // The 0.5 chance is shown in status as 50%.
        assertTrue(status().contains("replace-generated=true (50%)"));
    }

    @Test
    void aScreenEditThatFailsToLoadIsRolledBackAndOnlyAdminsMayEdit() {
        int max = file().getInt("settings.giant-max-height");
        // A minimum 10 above the current maximum breaks the min-not-above-max rule.
        String out = screen("al", "giant-min-height", max + 10);
        assertTrue(out.contains("These settings were not applied: " + HEIGHTS), out);
        assertFalse(out.contains("Settings applied."), out);
        // The file keeps min 36, so the rejected value was never saved.
        assertEquals(36, file().getInt("settings.giant-min-height"));
        // The live config was rolled back too, so the next good edit does not bring the bad value back.
        assertTrue(screen("al", "giant-max-height", max + 2).contains("Settings applied."));
        assertEquals(36, file().getInt("settings.giant-min-height"));
        assertEquals(max + 2, file().getInt("settings.giant-max-height"));

        // bo is not an op, so the screen shows bo no height entry, and a forged click changes
        // nothing.
        assertFalse(s.runText("click bo settings customtrees:server").contains("giant-min-height"));
        assertFalse(screen("bo", "giant-max-height", max).contains("Settings applied."));
        assertEquals(max + 2, file().getInt("settings.giant-max-height"));
    }

    @Test
    void configEditorSavesAndAppliesAnEditAndUndoesARejectedReload() {
        String out = s.runText("config customtrees settings.replacement-chance 0.25");
        assertTrue(out.contains("saved and reloaded"), out);
        assertEquals(0.25, file().getDouble("settings.replacement-chance"));
        assertTrue(status().contains("replace-generated=true (25%)"));

        int max = file().getInt("settings.giant-max-height");
        // 20 is below the giant minimum of 16..96 together with min 36, so the reload is rejected,
        // the file is restored, and the earlier 25% stays live.
        out = s.runText("config customtrees settings.giant-max-height 20");
        assertTrue(out.contains("Rejected: " + HEIGHTS), out);
        assertEquals(max, file().getInt("settings.giant-max-height"));
        assertTrue(status().contains("replace-generated=true (25%)"));
    }

    @Test
    void everyEntryAndFeatureSwitchIsEditableWithItsTextsAndSwitchesApply() {
        // Maps each "path = ..." line of the editor listing to its path. Collectors.toMap throws
        // on a duplicate path, so each path must appear once.
        Map<String, String> lines = Arrays.stream(s.runText("config customtrees").split("\n"))
                .filter(line -> line.contains(" = "))
                .collect(Collectors.toMap(line -> line.strip().split(" = ")[0], Function.identity()));
        for (Feature feature : Feature.values()) {
            String line = lines.get(feature.path);
            // Each feature switch must be listed as a boolean tagged feature, without its label
            // text in the line.
            assertTrue(line != null && line.contains("[true|false, feature]") && !line.contains(feature.label()), feature.path);
        }
        for (TreesConfigEditor.Entry entry : TreesConfigEditor.ENTRIES) {
            String line = lines.get(entry.path());
            // Each entry shows a real value and no raw ".label" key; ranged entries also show
            // their step.
            assertTrue(line != null && !line.contains(" = null") && !line.contains(".label"), entry.path() + ": " + line);
            if (entry.ranged()) assertTrue(line.contains("step"), line);
        }
        // Each allowed choice appears as "value (" with its description, and no raw timber.choice.
        // key is left untranslated.
        TreesConfigEditor.CHOICES.forEach((path, values) -> values.forEach(value ->
                assertTrue(lines.get(path).contains(value + " (") && !lines.get(path).contains("timber.choice."), path)));

        assertTrue(s.runText("config customtrees guide.enabled false").contains("saved and reloaded"));
        // With guide.enabled false, the command answers with the switched-off text instead of
        // opening the guide.
        assertTrue(s.runText("as al customtrees guide").contains("This feature is switched off."));
        s.run("config customtrees guide.enabled true");
        assertFalse(s.runText("as al customtrees guide").contains("This feature is switched off."));
    }

    @Test
    void noRoomHintOpensTheTutorialMenu() {
        s.run("join cy");
        blocked("cy", 30, 30);
        String out = boneMeal("cy", 30, 30);
        assertTrue(out.contains("There is no room for this tree here.") && out.contains(HINT), out);
        out = s.runText("click cy Tutorial");
        assertTrue(out.contains("CustomTrees tutorial") && out.contains("[Herbarium]") && out.contains("[Planting helper]"), out);
        assertTrue(s.runText("click cy herbarium").contains("Herbarium of cy"));
    }

    @Test
    void hintComesOncePerCooldownNeverAfterDismissAndNotWithTheTutorialOff() {
        s.run("join dy");
        blocked("dy", 34, 30);
        // The first no-room message carries the hint; the next one within the cooldown does not.
        assertTrue(boneMeal("dy", 34, 30).contains(HINT));
        String again = boneMeal("dy", 34, 30);
        assertTrue(again.contains("There is no room") && !again.contains(HINT), again);
        // Leaving forgets the cooldown; the dismissal is kept with the player.
        s.run("quit dy", "join dy");
        assertTrue(boneMeal("dy", 34, 30).contains(HINT));
        // Dismiss is clicked, then the player leaves and rejoins, so a hint now could only come
        // from a lost dismissal.
        s.run("click dy Dismiss", "quit dy", "join dy");
        assertFalse(boneMeal("dy", 34, 30).contains(HINT));

        s.config("tutorial.enabled", false);
        s.run("join ey");
        blocked("ey", 38, 30);
        String off = boneMeal("ey", 38, 30);
        assertTrue(off.contains("There is no room") && !off.contains(HINT), off);
        // The chat buttons of earlier hints no longer open the tutorial.
        assertFalse(s.runText("click dy Tutorial").contains("CustomTrees tutorial"));
        // Restored, after which the same old button works again.
        s.config("tutorial.enabled", true);
        assertTrue(s.runText("click dy Tutorial").contains("CustomTrees tutorial"));
    }
}
