package at.pelnolin.customtrees;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.web.WebContext;
import Vystorm.vystorm_core.web.WebException;
import Vystorm.vystorm_core.web.WebModule;
import Vystorm.vystorm_core.web.WebRequest;
import Vystorm.vystorm_core.web.WebResponse;
import Vystorm.vystorm_core.web.WebRoute;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * CustomTrees' web module: it serves and publishes the tree guide, pushes the
 * live status to admins and lets admins read the status and reload the
 * configuration from the browser.
 */
final class TreesWeb {

    /**
     * Module id shared by registration, unregistration, data publishing, status pushes and
     * openOrLink. Changing it moves all of them together.
     */
    static final String MODULE = "trees";

    /**
     * The permission required for the admin routes and the live status push.
     */
    static final String ADMIN = "customtrees.admin";

    /**
     * How often the live status is checked and pushed to connected admins;
     * snapshots serve it instantly on open.
     */
    private static final long STATUS_PERIOD_TICKS = 40L;

    private final CustomTreesPlugin plugin;
    private final Lang lang;
    private final Supplier<TreeSettings> settings;

    private BukkitTask statusTask;
    /**
     * Serialized form of the last pushed status. It is null until the first push, so the first
     * status always goes out.
     */
    private String lastStatus;
    private boolean registered;

    TreesWeb(CustomTreesPlugin plugin, Lang lang, Supplier<TreeSettings> settings) {
        this.plugin = plugin;
        this.lang = lang;
        this.settings = settings;
    }

    /**
     * Registers the module, publishes the guide and starts the live status push.
     */
    void register() {
        plugin.core().web().register(plugin.owner(), WebModule.builder(MODULE, lang.ref("web.module.title"))
                .description(lang.ref("web.module.description"))
                .route(WebRoute.get("/guide", this::guide).rateLimit(60).build())
                .route(WebRoute.get("/admin/status", this::status)
                        .permission(ADMIN).rateLimit(60).build())
                .route(WebRoute.post("/admin/reload", this::reload)
                        .permission(ADMIN).rateLimit(6).maxBody(256).build())
                .snapshot(this::snapshot)
                .build());
        // Set before publishGuide, which returns early while the module is not registered.
        registered = true;
        publishGuide();
        // First run and period are both 40 ticks, which is two seconds at the nominal 20 ticks per
        // second.
        statusTask = Bukkit.getScheduler().runTaskTimer(plugin.owner(),
                this::tickStatus, STATUS_PERIOD_TICKS, STATUS_PERIOD_TICKS);
    }

    /**
     * Stops the live status push and drops the module.
     */
    void unregister() {
        if (statusTask != null) {
            statusTask.cancel();
        }
        statusTask = null;
        if (registered) {
            // Unregister failures are swallowed so the flag below still resets and a later
            // register starts from a clean state.
            try {
                plugin.core().web().unregister(plugin.owner(), MODULE);
            } catch (RuntimeException ignored) {
            }
        }
        registered = false;
    }

    /**
     * The full tree guide as structured data, built from the live config.
     */
    private WebResponse guide(WebRequest request) {
        TreeSettings current = settings.get();
        if (current == null) {
            throw new WebException(503, lang.plain(request.language(), "web.error.not-ready"));
        }
        return WebResponse.json(TreesGuide.build(current));
    }

    /**
     * Publishes the current guide as module data. Does nothing while the module
     * is not registered or no config is loaded.
     */
    void publishGuide() {
        TreeSettings current = settings.get();
        if (!registered || current == null) {
            return;
        }
        try {
            plugin.core().web().publishData(plugin.owner(), MODULE, "guide", TreesGuide.build(current));
        } catch (RuntimeException e) {
            DebugMessages.mid("[CustomTrees web] guide data not published: " + e);
        }
    }

    /**
     * The plugin status as JSON, built on the main thread.
     */
    private WebResponse status(WebRequest request) {
        // The admin check and the status build both run inside the main-thread task, so the player
        // lookup and permission check happen there too.
        return WebResponse.json(request.sync(() -> {
            requireAdmin(request);
            return plugin.status().toJson();
        }));
    }

    /**
     * Reloads the configuration, logs who triggered it and returns the fresh
     * status, which is also pushed to connected admins.
     */
    private WebResponse reload(WebRequest request) {
        JsonObject status = request.sync(() -> {
            requireAdmin(request);
            String error = plugin.reload(request.language());
            if (error != null) {
                // A failed reload reports the error instead of a success.
                throw WebException.conflict(
                        lang.plain(request.language(), "web.error.reload-failed", "error", error));
            }
            DebugMessages.mid("[CustomTrees web] configuration reloaded by " + request.playerName());
            JsonObject fresh = plugin.status().toJson();
            // This also updates lastStatus, so the next periodic tick skips the same status
            // instead of sending it again.
            pushStatus(fresh);
            return fresh;
        });
        // The response shape is {"ok": true, "status": {...}}. A failed reload never gets here
        // because the conflict above aborts it.
        JsonObject result = new JsonObject();
        result.addProperty("ok", true);
        result.add("status", status);
        return WebResponse.json(result);
    }

    private void requireAdmin(WebContext context) {
        Player player = Bukkit.getPlayer(context.playerId());
        // Only an online player without the permission is rejected here. An offline requester
        // passes this check, and the route's ADMIN permission still applies.
        if (player != null && !player.hasPermission(ADMIN)) {
            throw WebException.forbidden(lang.plain(context.language(), "web.error.no-permission"));
        }
    }

    /**
     * Fresh connect: the current status for admins, nothing for anyone else -
     * the guide reaches every visitor through its own endpoint.
     */
    private Map<String, JsonElement> snapshot(WebContext context) {
        // Offline contexts get an empty snapshot without a main-thread hop.
        if (!context.online()) {
            return Map.of();
        }
        return context.sync(() -> {
            Player player = Bukkit.getPlayer(context.playerId());
            // Status is sent only while a config is loaded, the same rule the periodic tick uses.
            if (player == null || !player.hasPermission(ADMIN) || settings.get() == null) {
                return Map.<String, JsonElement>of();
            }
            return Map.<String, JsonElement>of("status", plugin.status().toJson());
        });
    }

    /**
     * Pushes the live status to connected admins while a config is loaded.
     */
    private void tickStatus() {
        if (settings.get() == null) {
            return;
        }
        pushStatus(plugin.status().toJson());
    }

    /**
     * Pushes the given status to connected admins unless its serialized form
     * equals the last pushed one. Shared by the periodic tick and the reload.
     */
    private void pushStatus(JsonObject status) {
        String text = status.toString();
        if (text.equals(lastStatus)) {
            return;
        }
        lastStatus = text;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Permission is checked at each push, so an admin who loses it stops receiving
            // updates.
            if (player.hasPermission(ADMIN)) {
                plugin.core().web().push(player.getUniqueId(), MODULE, "status", status);
            }
        }
    }

    /**
     * Whether the web layer is present (for command feedback).
     */
    boolean available() {
        try {
            return plugin.core().web().available();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Sends the player into the trees console (or opens it when connected).
     */
    void open(Player player, String page, Runnable fallback) {
        plugin.core().web().openOrLink(player, MODULE, page, fallback);
    }
}
