/*
 * Integration tests for the plugin's HTTP module, run against a full test server over
 * java.net.http. The setup has player al (joined with the op argument) and plain player bo each
 * run the guide command. Each player's link is read from the command output to learn the module's
 * base address and that player's token. Each test then sends requests through call, which ticks
 * the server while it waits, and checks status codes and JSON fields. The static fields are shared
 * by every test, and base must be set by link before call can build a URI.
 */
package at.pelnolin.customtrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web module "trees": guide, admin status and reload, with the tokens of the players' guide links. */
class WebTest {
    /**
     * One client for all tests; sendAsync lets the test thread keep ticking the server while a
     * request is open.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static TestServer s;
    static String base;
    /**
     * Token of al; the 403 tests depend on bo's token getting less than this one.
     */
    static String admin;
    static String member;

    /**
     * json is null when the body is empty, so reading json() on a bodiless answer (such as the 204
     * below) throws a NullPointerException.
     */
    record Answer(int status, JsonObject json) {}

    @BeforeAll
    static void start() {
        s = TestServer.full();
        s.run("join al op", "join bo");
        admin = link("al");
        member = link("bo");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /** The player's guide link; keeps the module's address and returns the player's token. */
    static String link(String player) {
        Matcher url = Pattern.compile("(http://\\S+/trees)/\\?token=(\\S+)").matcher(s.runText("as " + player + " customtrees guide"));
        assertTrue(url.find());
        // Overwritten by every call; both players' links are expected to share one base.
        base = url.group(1);
        return url.group(2);
    }

    /** Sends the call from another thread and runs ticks until it is answered, since the test thread is the main thread. */
    static Answer call(String method, String path, String token) {
        // The token is the only query parameter, so path must not carry its own query; a null
        // token sends the request unauthenticated, as the guide routes are.
        URI uri = URI.create(base + path + (token == null ? "" : "?token=" + token));
        // POST requests carry an empty JSON object "{}" as their body, and other methods send an
        // empty body.
        HttpRequest request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.ofString(method.equals("POST") ? "{}" : ""))
                .build();
        CompletableFuture<HttpResponse<String>> pending = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        // At most 2000 rounds of a 5 ms wait plus one tick, which is about 10 seconds of waiting
        // before giving up.
        for (int tick = 0; tick < 2_000; tick++) {
            try {
                HttpResponse<String> response = pending.get(5, TimeUnit.MILLISECONDS);
                // The body must be a JSON object; an array or plain text would make
                // getAsJsonObject throw.
                return new Answer(response.statusCode(), response.body().isEmpty() ? null : JsonParser.parseString(response.body()).getAsJsonObject());
            } catch (TimeoutException notYet) {
                s.tick(1);
            } catch (InterruptedException | ExecutionException failed) {
                // ExecutionException carries the client's own failure, such as a refused
                // connection, and is not retried.
                throw new IllegalStateException(failed);
            }
        }
        throw new IllegalStateException("no answer to " + uri);
    }

    static void edit(String path, Object value) {
        // Writes the data folder's config.yml directly and does not apply it; the change takes
        // effect only when the plugin next reloads, as the admin reload route does.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(s.dataFile("config.yml"));
        yaml.set(path, value);
        try {
            yaml.save(s.dataFile("config.yml"));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Test
    void guideStatusAndReloadAreServed() {
        Answer guide = call("GET", "/guide", null);
        assertEquals(200, guide.status());
        assertEquals("customtrees.grow", guide.json().get("growPermission").getAsString());
        assertTrue(guide.json().getAsJsonObject("giant").size() > 0 && guide.json().has("species"), guide.json().toString());
        Answer status = call("GET", "/admin/status", admin);
        assertEquals(200, status.status());
        // The version is compared literally and must match what the running plugin reports.
        assertEquals("1.53.0", status.json().get("version").getAsString());
        Answer reload = call("POST", "/admin/reload", admin);
        assertEquals(200, reload.status());
        assertTrue(reload.json().get("ok").getAsBoolean());
        // A successful reload returns the refreshed status inside its own answer.
        assertEquals("1.53.0", reload.json().getAsJsonObject("status").get("version").getAsString());
    }

    @Test
    void adminRoutesAndTheStatusSnapshotAreForAdminsOnly() {
        assertEquals(403, call("GET", "/admin/status", member).status());
        assertEquals(403, call("POST", "/admin/reload", member).status());
        // The root page's snapshot carries the status only for a token with admin rights; for bo
        // it is an empty object.
        assertTrue(call("GET", "/", admin).json().getAsJsonObject("snapshot").has("status"));
        assertEquals(0, call("GET", "/", member).json().getAsJsonObject("snapshot").size());
        // Lets 40 ticks pass before the push route is polled. The admin then gets 200, while the
        // member gets 204 with no body (json null).
        s.tick(40);
        assertEquals(200, call("GET", "/push/status", admin).status());
        assertEquals(204, call("GET", "/push/status", member).status());
    }

    @Test
    void aFailedReloadAnswersConflictAndKeepsTheGuide() {
        // A minimum giant height of 90 has to make the settings invalid for this reload, as the
        // expected error message says.
        edit("settings.giant-min-height", 90);
        Answer failed = call("POST", "/admin/reload", admin);
        // Restored before any assertion, so a failing check cannot leave the bad value in the file
        // for later reloads.
        edit("settings.giant-min-height", 36);
        assertEquals(409, failed.status());
        assertTrue(failed.json().get("error").getAsString()
                .startsWith("Reload failed: Giant heights must be from 16 to 96, min not above max."), failed.json().toString());
        // After the rejected reload, the guide is still served from the configuration that was in
        // effect before it.
        assertEquals(200, call("GET", "/guide", null).status());
    }

    @Test
    void guideDataFollowsEverySettingsApplyAndTheSwitch() {
        // The setting is changed through the in-game config command, and the next /data/guide
        // answer must already show 250.
        s.run("config customtrees settings.glowstone-xp-cost 250");
        assertEquals(250, call("GET", "/data/guide", null).json().getAsJsonObject("glowstone").get("xpCost").getAsInt());
        // Switching the guide off makes /guide answer 404. Switching it back on must restore the
        // route and keep the 250 set above.
        s.config("guide.enabled", false);
        assertEquals(404, call("GET", "/guide", null).status());
        s.config("guide.enabled", true);
        assertEquals(200, call("GET", "/guide", null).status());
        assertEquals(250, call("GET", "/data/guide", null).json().getAsJsonObject("glowstone").get("xpCost").getAsInt());
    }
}
