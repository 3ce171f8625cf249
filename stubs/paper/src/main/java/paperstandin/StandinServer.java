// Stand-in for the Paper server (not Paper): one server in this process. The thread that starts it is its main
// thread; tick(n) advances time, console(line) runs console verbs and commands.
package paperstandin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandinServer implements Server {
    private static volatile StandinServer current;
    private final List<String> output = new ArrayList<>();
    private final Thread mainThread = Thread.currentThread();
    private final Plugins plugins = new Plugins(this);
    private final Scheduler scheduler = new Scheduler(this);
    private final Commands commands = new Commands();
    private final ConsoleSender console = new ConsoleSender();
    private final ServicesManager services = new ServicesManager();
    private final List<StandinWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, StandinPlayer> online = new ConcurrentHashMap<>();
    /** Players who joined before, by name: they keep inventory and data over a quit. */
    private final Map<String, StandinPlayer> known = new ConcurrentHashMap<>();
    private final List<BiPredicate<Player, String>> clickHooks = new CopyOnWriteArrayList<>();
    private final Console verbs = new Console(this);
    private volatile int tick;

    private StandinServer() { }

    /**
     * Starts a server on the folder: worlds "world" and "world_nether", then the plug-ins of folder/plugins/*.jar.
     * A server left running (e.g. by a failed test) is stopped first.
     */
    public static StandinServer start(Path folder) {
        if (current != null) current.stop();
        StandinServer server = new StandinServer();
        Bukkit.setServer(server);
        current = server;
        try {
            Files.createDirectories(folder.resolve("plugins"));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot use " + folder, failure);
        }
        server.worlds.add(new StandinWorld(server, "world", 20240601L, false));
        server.worlds.add(new StandinWorld(server, "world_nether", 20240601L, true));
        server.plugins.load(folder.resolve("plugins"));
        server.plugins.enableAll();
        log("Done: " + server.plugins.getPlugins().length + " plug-in(s), worlds \"world\", \"world_nether\"");
        return server;
    }

    /** Writes a line to the server output (stdout), kept for output(). */
    public static void log(String line) {
        StandinServer server = current;
        if (server != null) {
            synchronized (server.output) {
                server.output.add(line);
            }
        }
        System.out.println(line);
    }

    /** Everything the server printed since it started. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Runs n ticks: due tasks, chunks around players, then ServerTickEndEvent. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick++;
            scheduler.runDue(tick);
            for (StandinWorld world : worlds) world.tick(tick);
            plugins.callEvent(new ServerTickEndEvent());
        }
    }

    /** Runs a console line (a verb, else a command of the console); returns the output lines it produced. */
    public List<String> console(String line) {
        int before = output().size();
        verbs.run(line.stripLeading());
        List<String> all = output();
        return all.subList(before, all.size());
    }

    public StandinPlayer join(String name, boolean op) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(name + " is online");
        StandinPlayer player = known.get(name.toLowerCase(Locale.ROOT));
        boolean before = player != null;
        if (player == null) player = new StandinPlayer(this, name, worlds.getFirst());
        player.joined(op, before);
        known.put(name.toLowerCase(Locale.ROOT), player);
        online.put(name.toLowerCase(Locale.ROOT), player);
        log(name + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(player));
        player.getWorld().updateChunks();
        return player;
    }

    public void quit(Player player) {
        if (online.remove(player.getName().toLowerCase(Locale.ROOT)) == null) return;
        plugins.callEvent(new PlayerQuitEvent(player));
        ((StandinPlayer) player).left();
        log(player.getName() + " left the game");
    }

    /** Quits players, disables plug-ins in reverse order, stops tasks and frees Bukkit for the next server. */
    public void stop() {
        for (StandinPlayer p : List.copyOf(online.values())) quit(p);
        plugins.disableAll();
        scheduler.shutdown();
        HandlerList.unregisterAll();
        plugins.close();
        log("Server stopped");
        current = null;
        Bukkit.setServer(null);
    }

    /** Hooks offered the "click" verb's text when it names no chest slot; the first that returns true took it. */
    public void addClickHook(BiPredicate<Player, String> hook) {
        clickHooks.add(hook);
    }

    List<BiPredicate<Player, String>> clickHooks() {
        return clickHooks;
    }

    public StandinPlayer player(String name) {
        StandinPlayer p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    public Collection<StandinPlayer> onlinePlayers() {
        return List.copyOf(online.values());
    }

    public List<StandinWorld> worlds() {
        return worlds;
    }

    public Entity entity(UUID id) {
        for (StandinWorld w : worlds) {
            Entity e = w.entity(id);
            if (e != null) return e;
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public CommandMap getCommandMap() {
        return commands;
    }

    public BukkitScheduler scheduler() {
        return scheduler;
    }

    public ServicesManager services() {
        return services;
    }

    public ConsoleSender consoleSender() {
        return console;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public int currentTick() {
        return tick;
    }

    /** Runs a command line ("/" optional) for the sender; false when no command has that name. */
    List<String> complete(CommandSender sender, String line) {
        return commands.complete(sender, line);
    }

    public boolean dispatch(CommandSender sender, String line) {
        return commands.dispatch(sender, line);
    }

}
