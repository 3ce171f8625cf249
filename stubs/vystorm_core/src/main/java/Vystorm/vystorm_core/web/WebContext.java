// Stand-in for vystorm_core (replacement written from CustomTrees' calls): who a web call is for.
package Vystorm.vystorm_core.web;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** The player behind a web call (identified by the token of their link; null for anonymous calls) and their language. */
public class WebContext {
    private static final long SYNC_TIMEOUT_SECONDS = 10;

    private final Plugin core;
    private final UUID playerId;
    private final String language;

    WebContext(Plugin core, UUID playerId, String language) {
        this.core = core;
        this.playerId = playerId;
        this.language = language;
    }

    /** The requesting player, or null for a call without a token. */
    public UUID playerId() {
        return playerId;
    }

    public String language() {
        return language;
    }

    public boolean online() {
        return playerId != null && Bukkit.getPlayer(playerId) != null;
    }

    /**
     * Runs the task on the server's main thread (directly when already there) and returns its result;
     * its exceptions are rethrown here. A main thread that does not get to it in time gives a 503.
     */
    public <T> T sync(Supplier<T> task) {
        if (Bukkit.isPrimaryThread()) return task.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        BukkitTask scheduled = Bukkit.getScheduler().runTask(core, () -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof RuntimeException e) throw e;
            if (failed.getCause() instanceof Error e) throw e;
            throw new IllegalStateException(failed.getCause());
        } catch (TimeoutException | InterruptedException late) {
            scheduled.cancel();
            if (late instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new WebException(503, "The server did not answer in time.");
        }
    }
}
