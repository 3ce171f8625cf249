/*
 * Builds a tiny second timber plug-in jar while the test runs, starts a full server with it, and
 * checks that the built-in timber pauses for it. The test then switches the setting to run-both
 * and back, and finally disables the other plug-in to see timber work again. Tree building and
 * felling come from TimberTest's static helpers, used here with this test's own server.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import paperstandin.StandinPlayer;

/** Another timber plug-in pauses the built-in timber. */
class TimberConflictTest {
    /** Main class of the test's own "SmoothTimber" jar: a plug-in that does nothing. */
    public static final class Other extends JavaPlugin {
    }

    /**
     * The jar holds just a plugin.yml naming Other as its main class, plus Other's compiled class
     * file copied from the test classpath.
     */
    static Path smoothTimber(Path dir) throws Exception {
        Path jar = dir.resolve("SmoothTimber.jar");
        String main = Other.class.getName();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream type = Other.class.getResourceAsStream(main.substring(main.lastIndexOf('.') + 1) + ".class")) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(("name: SmoothTimber\nversion: 1.0\nmain: " + main + "\n").getBytes(StandardCharsets.UTF_8));
            // The entry path mirrors the binary name, here
            // at/pelnolin/customtrees/TimberConflictTest$Other.class, so the plug-in loader can
            // find the main class.
            out.putNextEntry(new JarEntry(main.replace('.', '/') + ".class"));
            type.transferTo(out);
        }
        return jar;
    }

    static long warnings(TestServer ts, String text) {
        // Counts matching lines over all output since start, so repeated warnings show as a higher
        // total.
        return ts.server.output().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void anotherTimberPluginPausesTimberUntilItIsGone(@TempDir Path dir) throws Exception {
        try (TestServer ts = TestServer.full(smoothTimber(dir).toString())) {
            StandinPlayer p = ts.join("kai", false);
            // Two ticks give the plug-in time to notice the other plug-in before the warning is
            // counted.
            ts.tick(2);
            String paused = "SmoothTimber is installed, so the built-in CustomTrees timber is paused";
            assertEquals(1, warnings(ts, paused));
            TimberTest.tree(ts, 10, 10);
            assertFalse(TimberTest.felled(ts, p, 10, 10), "paused: one log only");
            assertTrue(ts.runText("customtrees status details").contains("paused-by=SmoothTimber"));
            ts.run("customtrees reload");
            // The count stays at 1, so a reload with the same conflict adds no new line.
            assertEquals(1, warnings(ts, paused), "an unchanged conflict is logged once");

            // config saves the value and runs a reload, which is what switches the mode.
            ts.config("timber.other-timber-plugins", "run-both");
            assertEquals(1, warnings(ts, "SmoothTimber and the built-in CustomTrees timber both run"));
            TimberTest.tree(ts, 30, 10);
            assertTrue(TimberTest.felled(ts, p, 30, 10), "run-both fells");

            ts.config("timber.other-timber-plugins", "pause");
            // Pause is set again first, so the fell below can only succeed because the other
            // plug-in is gone.
            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("SmoothTimber"));
            ts.tick(1);
            TimberTest.tree(ts, 20, 10);
            assertTrue(TimberTest.felled(ts, p, 20, 10), "with the other plug-in gone timber runs");
        }
    }
}
