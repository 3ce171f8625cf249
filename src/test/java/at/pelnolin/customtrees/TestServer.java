package at.pelnolin.customtrees;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import paperstandin.StandinPlayer;
import paperstandin.StandinServer;

/**
 * Starts the stand-in server in a temporary folder with the built jars in its plugins/ folder,
 * as the README's start command does. The test's thread is the server's main thread.
 */
final class TestServer implements AutoCloseable {
    static final String CORE = "stubs/vystorm_core/target/vystorm_core.jar";
    static final String CORE_PROTECT = "stubs/coreprotect/target/CoreProtect.jar";

    final Path folder;
    StandinServer server;

    private TestServer(Path folder, List<String> jars) throws IOException {
        this.folder = folder;
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        for (String jar : jars) {
            Files.copy(Path.of(jar), plugins.resolve(Path.of(jar).getFileName()));
        }
        // The web service takes any free port, so tests never clash with a running server.
        Files.createDirectories(plugins.resolve("vystorm_core"));
        Files.writeString(plugins.resolve("vystorm_core/config.yml"), "web:\n  port: 0\n");
        server = StandinServer.start(folder);
    }

    /** Full mode: vystorm_core and CustomTrees, plus the given extra jars. */
    static TestServer full(String... extra) {
        return start(Stream.concat(Stream.of(CORE), Stream.of(extra)).toList());
    }

    /** Lite mode: CustomTrees alone. */
    static TestServer lite() {
        return start(List.of());
    }

    private static TestServer start(List<String> extra) {
        try {
            Path folder = Files.createTempDirectory("customtrees-test");
            return new TestServer(folder, Stream.concat(extra.stream(), Stream.of("target/CustomTrees.jar")).toList());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Stops the server, runs the change to its files, and starts it again on the same folder. */
    void restart(Runnable whileStopped) {
        server.stop();
        whileStopped.run();
        server = StandinServer.start(folder);
    }

    /** Runs console lines; returns what they printed. */
    List<String> run(String... lines) {
        return Stream.of(lines).flatMap(line -> server.console(line).stream()).toList();
    }

    String runText(String... lines) {
        return String.join("\n", run(lines));
    }

    StandinPlayer join(String name, boolean op) {
        return server.join(name, op);
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    /**
     * Runs ticks until the check holds, at most the given number; returns whether it holds. Work the plug-in
     * spreads over ticks by a time budget takes more ticks on a busy machine.
     */
    boolean until(int ticks, BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) tick(1);
        return done.getAsBoolean();
    }

    /** What the player is told while the console lines run. */
    List<String> told(StandinPlayer p, String... lines) {
        int seen = p.messages().size();
        run(lines);
        return List.copyOf(p.messages().subList(seen, p.messages().size()));
    }

    /** A listener of another plug-in for the event type, until HandlerList.unregisterAll(it). */
    static <E extends Event> Listener listen(Class<E> type, Consumer<E> handler) {
        Listener listener = new Listener() { };
        Bukkit.getPluginManager().registerEvent(type, listener, EventPriority.NORMAL,
                (l, event) -> { if (type.isInstance(event)) handler.accept(type.cast(event)); },
                Bukkit.getPluginManager().getPlugin("CustomTrees"), false);
        return listener;
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    static void write(Path file, String text) {
        try {
            Files.writeString(file, text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    World world() {
        return server.worlds().getFirst();
    }

    Block block(int x, int y, int z) {
        return world().getBlockAt(x, y, z);
    }

    /** The block at "x y z". */
    Block block(String xyz) {
        String[] at = xyz.split(" ");
        return block(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
    }

    void set(int x, int y, int z, Material type) {
        block(x, y, z).setType(type);
    }

    File dataFile(String name) {
        return folder.resolve("plugins/CustomTrees").resolve(name).toFile();
    }

    private static final YamlConfiguration TEXTS = YamlConfiguration.loadConfiguration(new File("src/main/resources/lang/en.yml"));

    /** The shipped English text of a language key, with its {name} placeholders filled from name, value pairs. */
    static String text(String key, Object... nameValues) {
        String text = TEXTS.getString(key, key);
        for (int i = 0; i + 1 < nameValues.length; i += 2) text = text.replace("{" + nameValues[i] + "}", String.valueOf(nameValues[i + 1]));
        return text;
    }

    /** Sets config.yml values (path, value, ...) and reloads the plug-in as an admin would. */
    String config(Object... pathValues) {
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
            for (int i = 0; i < pathValues.length; i += 2) yaml.set((String) pathValues[i], pathValues[i + 1]);
            yaml.save(dataFile("config.yml"));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return runText("customtrees reload");
    }

    /** Counts the blocks of one type in a box. */
    int count(Material type, int x1, int y1, int z1, int x2, int y2, int z2) {
        int n = 0;
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    if (block(x, y, z).getType() == type) n++;
                }
            }
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        server.stop();
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
