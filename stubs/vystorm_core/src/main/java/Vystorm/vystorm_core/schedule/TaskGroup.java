// Stand-in for vystorm_core (replacement written from CustomTrees' calls): named tasks of a plug-in, closed together.
package Vystorm.vystorm_core.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TaskGroup {
    private final Plugin plugin;
    private final String name;
    private final List<BukkitTask> tasks = new ArrayList<>();

    public TaskGroup(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Runs on the main thread; a failing run is logged with the group's name and the timer goes on. */
    public void timer(long delayTicks, long periodTicks, Runnable task) {
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                task.run();
            } catch (RuntimeException failure) {
                plugin.getLogger().log(Level.WARNING, "Task group " + name + " failed", failure);
            }
        }, delayTicks, periodTicks));
    }

    public void close() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
