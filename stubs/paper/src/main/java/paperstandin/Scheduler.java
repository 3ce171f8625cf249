// Stand-in for the Paper server (not Paper): tasks run on the main thread in the tick they are due, async ones
// start in that tick on a thread pool.
package paperstandin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Standin Async Worker");
        t.setDaemon(true);
        return t;
    });
    private final Set<Future<?>> inFlight = ConcurrentHashMap.newKeySet();

    Scheduler(StandinServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        volatile long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            next = server.currentTick() + Math.max(1, delay);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable failure) {
                new PluginLogger(plugin.getName()).log(Level.WARNING,
                        "Task #" + id + " for " + plugin.getName() + " generated an exception", failure);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        // A null plugin and a disabled one both give IllegalStateException here, and a null task
        // is accepted. Bukkit gives IllegalArgumentException for a null plugin or task and
        // IllegalPluginAccessException for a disabled plugin.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, async, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    /**
     * Lets async tasks that are still running finish first (a hung one is given up after 30 s), so tick-driven
     * tests never outrun them, however busy the machine is.
     */
    void runDue(int tick) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        for (Future<?> f : inFlight) {
            try {
                f.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (TimeoutException slow) {
                break;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException | CancellationException ignored) {
                // run() reports failures itself
            }
            inFlight.remove(f);
        }
        List<Task> due = tasks.values().stream().filter(t -> t.next <= tick).sorted(Comparator.comparingInt(t -> t.id))
                .toList();
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.next = tick + t.period;
            else tasks.remove(t.id);
            if (t.async) inFlight.add(pool.submit(t::run));
            else t.run();
        }
    }

    void shutdown() {
        for (Task t : tasks.values()) t.cancel();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of -1 or below repeats every tick here; Bukkit runs such a timer only once.
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) if (t.plugin == plugin) t.cancel();
    }
}
