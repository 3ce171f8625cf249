// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the web service (web()), served by the JDK's HttpServer.
package Vystorm.vystorm_core.web;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.Lang;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Serves the registered modules on 127.0.0.1 at the port of vystorm_core's config key "web.port" (default 8765,
 * 0 = any free port, negative = off). URLs of module "m": GET /m/?token=..&page=.. is the page a link opens (title,
 * routes, data keys, snapshot); a route is /m<path>; GET /m/data/<key> is published data; GET /m/push/<channel>?token=..
 * is the newest push for that player (204 when none). The token in a player's link identifies that player; calls
 * without one are anonymous and get 401 from routes with a permission. Answers are JSON, errors {"error": text}.
 */
public final class WebService {
    private static final int DEFAULT_PORT = 8765;

    private record Registered(Plugin owner, WebModule module, Map<String, JsonElement> data) { }

    private record Token(UUID player, String name) { }

    private record PushKey(UUID player, String module, String channel) { }

    private final CorePlugin core;
    private final Map<String, Registered> modules = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<UUID, String> tokenOf = new ConcurrentHashMap<>();
    private final Map<PushKey, JsonElement> pushed = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService workers = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "vystorm_core web");
        thread.setDaemon(true);
        return thread;
    });
    /** Null while the service is off. */
    private final HttpServer server;

    public WebService(CorePlugin core) {
        this.core = core;
        int port = core.getConfig().getInt("web.port", DEFAULT_PORT);
        HttpServer started = null;
        if (port >= 0) {
            try {
                started = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                started.createContext("/", this::handle);
                started.setExecutor(workers);
                started.start();
                core.getLogger().info("Web service on http://127.0.0.1:" + started.getAddress().getPort() + "/");
            } catch (IOException failure) {
                core.getLogger().warning("Web service off, port " + port + " not usable: " + failure.getMessage());
                started = null;
            }
        }
        server = started;
    }

    public boolean available() {
        return server != null;
    }

    /** Adds or replaces the module; an id that another plug-in holds is refused. */
    public void register(Plugin owner, WebModule module) {
        modules.compute(module.id, (id, old) -> {
            if (old != null && old.owner() != owner) {
                throw new IllegalArgumentException("Web module " + id + " belongs to " + old.owner().getName());
            }
            return new Registered(owner, module, new ConcurrentHashMap<>());
        });
    }

    public void unregister(Plugin owner, String moduleId) {
        Registered module = modules.get(moduleId);
        if (module != null && module.owner() == owner && modules.remove(moduleId, module)) {
            pushed.keySet().removeIf(key -> key.module().equals(moduleId));
        }
    }

    /** Served to anybody at GET /<module>/data/<key>. */
    public void publishData(Plugin owner, String module, String key, JsonElement data) {
        Registered registered = modules.get(module);
        if (registered == null || registered.owner() != owner) {
            throw new IllegalArgumentException(owner.getName() + " has no web module " + module);
        }
        registered.data().put(key, data);
    }

    /** Keeps the message as the newest of that channel for a player who holds a link token; others are not connected. */
    public void push(UUID player, String module, String channel, JsonElement message) {
        if (tokenOf.containsKey(player) && modules.containsKey(module)) {
            pushed.put(new PushKey(player, module, channel), message);
        }
    }

    /** Sends the player the link to the page (with their token), or runs the fallback while there is no such page. */
    public void openOrLink(Player player, String module, String page, Runnable fallback) {
        Registered registered = modules.get(module);
        if (server == null || registered == null) {
            fallback.run();
            return;
        }
        String token = tokenOf.computeIfAbsent(player.getUniqueId(), id -> {
            byte[] bytes = new byte[18];
            random.nextBytes(bytes);
            String fresh = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.put(fresh, new Token(id, player.getName()));
            return fresh;
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + module + "/?"
                + (page.isEmpty() ? "" : "page=" + URLEncoder.encode(page, StandardCharsets.UTF_8) + "&") + "token=" + token;
        player.sendMessage(Component.text(Lang.resolveRef(registered.module().title, player) + ": ")
                .append(Component.text(url).clickEvent(ClickEvent.openUrl(url))));
    }

    public void close() {
        if (server != null) server.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            answer = answer(exchange);
            if (answer == null) status = 204;
        } catch (WebException refused) {
            status = refused.status();
            answer = error(refused.getMessage());
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "Web call " + exchange.getRequestURI().getPath() + " failed", failure);
            status = 500;
            answer = error("Internal error.");
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String moduleId = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "/" : path.substring(slash);
        Registered registered = modules.get(moduleId);
        if (registered == null) throw new WebException(404, "No web module " + moduleId + ".");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Token who = query.containsKey("token") ? tokens.get(query.get("token")) : null;
        if (query.containsKey("token") && who == null) throw new WebException(401, "Unknown token.");
        UUID id = who == null ? null : who.player();
        Player viewer = id == null ? null : Bukkit.getPlayer(id);
        Lang lang = Lang.of(registered.owner());
        String language = lang != null ? lang.language(viewer) : Lang.languageOf(viewer);
        String method = exchange.getRequestMethod();
        WebRoute route = null;
        boolean pathKnown = false;
        for (WebRoute candidate : registered.module().routes) {
            if (!candidate.path.equals(rest)) continue;
            pathKnown = true;
            if (candidate.method.equals(method)) route = candidate;
        }
        if (route != null) {
            String client = id != null ? id.toString() : exchange.getRemoteAddress().getAddress().getHostAddress();
            if (!route.admit(client)) throw new WebException(429, "Too many requests, try again in a minute.");
            if (exchange.getRequestBody().readNBytes(route.maxBody + 1).length > route.maxBody) {
                throw new WebException(413, "Body larger than " + route.maxBody + " bytes.");
            }
            WebRequest request = new WebRequest(core, id, who == null ? null : who.name(), language);
            String permission = route.permission;
            if (permission != null) {
                if (who == null) throw new WebException(401, "Open this from the link you got in game.");
                if (!request.sync(() -> {
                    Player player = Bukkit.getPlayer(who.player());
                    return player != null && player.hasPermission(permission);
                })) {
                    throw new WebException(403, "Needs permission " + permission + " (and being online).");
                }
            }
            return route.handler.apply(request).json;
        }
        if (pathKnown) throw new WebException(405, method + " is not allowed here.");
        if (!method.equals("GET")) throw new WebException(404, "Nothing at " + path + ".");
        if (rest.equals("/")) return page(registered, new WebContext(core, id, language), viewer, who, query.getOrDefault("page", ""));
        if (rest.startsWith("/data/")) {
            JsonElement data = registered.data().get(rest.substring(6));
            if (data == null) throw new WebException(404, "No data " + rest.substring(6) + ".");
            return data;
        }
        if (rest.startsWith("/push/")) {
            if (who == null) throw new WebException(401, "Pushes need the token of your link.");
            return pushed.get(new PushKey(id, moduleId, rest.substring(6)));
        }
        throw new WebException(404, "Nothing at " + path + ".");
    }

    /** What a link opens: the module's texts in the viewer's language, its routes and data keys, and the snapshot. */
    private JsonObject page(Registered registered, WebContext context, Player viewer, Token who, String page) {
        WebModule module = registered.module();
        JsonObject out = new JsonObject();
        out.addProperty("module", module.id);
        out.addProperty("page", page);
        out.addProperty("title", Lang.resolveRef(module.title, viewer));
        out.addProperty("description", Lang.resolveRef(module.description, viewer));
        out.addProperty("player", who == null ? null : who.name());
        JsonArray routes = new JsonArray();
        module.routes.forEach(route -> routes.add(route.method + " /" + module.id + route.path));
        out.add("routes", routes);
        JsonArray data = new JsonArray();
        registered.data().keySet().forEach(data::add);
        out.add("data", data);
        JsonObject snapshot = new JsonObject();
        module.snapshot.apply(context).forEach(snapshot::add);
        out.add("snapshot", snapshot);
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                out.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out;
    }
}
