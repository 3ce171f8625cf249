// Stand-in for vystorm_core (replacement written from CustomTrees' calls): one HTTP endpoint of a web module.
package Vystorm.vystorm_core.web;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Served at /<module><path>; the handler runs on a web thread, see {@link WebContext#sync}. */
public final class WebRoute {
    private static final long MINUTE_NANOS = 60_000_000_000L;

    final String method;
    final String path;
    final Function<WebRequest, WebResponse> handler;
    /** Null: anybody, also without a token. */
    final String permission;
    /** Requests per minute and client; 0 = no limit. */
    final int rateLimit;
    final int maxBody;
    /** Request times of the last minute per client (player id or address). */
    private final Map<String, Deque<Long>> calls = new ConcurrentHashMap<>();

    private WebRoute(Builder builder) {
        method = builder.method;
        path = builder.path;
        handler = builder.handler;
        permission = builder.permission;
        rateLimit = builder.rateLimit;
        maxBody = builder.maxBody;
    }

    public static Builder get(String path, Function<WebRequest, WebResponse> handler) {
        return new Builder("GET", path, handler);
    }

    public static Builder post(String path, Function<WebRequest, WebResponse> handler) {
        return new Builder("POST", path, handler);
    }

    /** Counts the call unless the client already made rateLimit calls within the last minute. */
    boolean admit(String client) {
        if (rateLimit <= 0) return true;
        long now = System.nanoTime();
        Deque<Long> times = calls.computeIfAbsent(client, any -> new ArrayDeque<>());
        synchronized (times) {
            while (!times.isEmpty() && now - times.peekFirst() >= MINUTE_NANOS) times.pollFirst();
            if (times.size() >= rateLimit) return false;
            times.addLast(now);
            return true;
        }
    }

    public static final class Builder {
        private final String method;
        private final String path;
        private final Function<WebRequest, WebResponse> handler;
        private String permission;
        private int rateLimit;
        private int maxBody = 65536;

        private Builder(String method, String path, Function<WebRequest, WebResponse> handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder rateLimit(int perMinute) {
            this.rateLimit = perMinute;
            return this;
        }

        /** Largest accepted body in bytes (default 64 KiB); larger ones get a 413. */
        public Builder maxBody(int bytes) {
            this.maxBody = bytes;
            return this;
        }

        public WebRoute build() {
            return new WebRoute(this);
        }
    }
}
