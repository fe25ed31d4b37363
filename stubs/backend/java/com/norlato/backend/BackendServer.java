/*
 * Stand-in for the app's backend: the API host (/2/{clientId}/... and the root paths /oauth/...,
 * /users/auth/...), the upload URL, the consents JSON and the asset/image CDN. An in-memory
 * replacement on the JDK's HttpServer, seeded from the JSON and media fixtures under /backend/
 * (stubs/backend/fixtures). Start it with BackendServer.start() and point ApiConfig at
 * getHost() with the scheme "http". It also answers for Facebook's Graph API (FacebookRoutes).
 */
package com.norlato.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends every request through one context that counts it in answering and stamps
 * lastAnsweredNanos, the two values quietFor reads. handle first consumes any failNext status, so
 * that status is used once. It then drops the /2/{clientId} prefix and takes the first route whose
 * method, api flag and segment count match, so the order of registration in the constructor
 * settles overlaps. Handlers run under the Store's lock, the one AssetHost also takes. A Redirect
 * result becomes a 302 with Location, a Fail gives its own status and body, and any other
 * exception gives a 500. A non-empty result goes out as its toString in UTF-8 JSON, while an empty
 * one is sent with length -1, meaning no body.
 */
public final class BackendServer {

    private final HttpServer http;
    private final AssetHost assetHost;
    private final Store store;
    private final FacebookRoutes facebook = new FacebookRoutes();
    private final List<Route> routes = new ArrayList<>();
    private volatile int failNextStatus;
    /** Requests being answered, and when the last one was answered. */
    private final AtomicInteger answering = new AtomicInteger();
    private volatile long lastAnsweredNanos = System.nanoTime();

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        assetHost = new AssetHost();
        store = new Store(this);
        new AccountRoutes(store).register(this);
        new CatalogueRoutes(store).register(this);
        new SessionRoutes(store).register(this);
        facebook.register(this);
        http.createContext("/", exchange -> {
            answering.incrementAndGet();
            try {
                handle(exchange);
            } finally {
                lastAnsweredNanos = System.nanoTime();
                answering.decrementAndGet();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts the API host and the asset host on free loopback ports. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.assetHost.start(server.store);
        server.http.start();
        return server;
    }

    private boolean stopped;

    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            http.stop(0);
            assetHost.stop();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value for ApiConfig.setHost. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public String getBaseUrl() {
        return "http://" + getHost();
    }

    /** URL of an object on the asset host. */
    public String assetUrl(String objectId) {
        return "http://127.0.0.1:" + assetHost.getPort() + "/a/" + objectId;
    }

    /** The stand-in Facebook account (id, name, first_name, last_name, access_token) of a phone's Facebook app. */
    public JsonObject facebookAccount() {
        return facebook.account();
    }

    /** Whether no request has been asked or answered for the given time: the app's calls have gone through. */
    public boolean quietFor(long ms) {
        return answering.get() == 0 && System.nanoTime() - lastAnsweredNanos >= ms * 1_000_000L;
    }

    /** The duration of a media fixture, read from its mvhd box. */
    public long mediaDurationMs(String objectId) {
        return store.mediaDurationsMs.get(objectId);
    }

    public Store store() {
        return store;
    }

    /** The next request is answered with this status, as a failing gateway in front of the API would. */
    public void failNext(int status) {
        failNextStatus = status;
    }

    // ------------------------------------------------------------------ routing

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A route; "*" in the pattern matches one path segment, read with Call.arg. */
    private record Route(String method, boolean api, String[] parts, Handler handler) {
        boolean matches(String method, boolean api, String[] path) {
            boolean same = this.method.equals(method) && this.api == api && parts.length == path.length;
            for (int i = 0; same && i < parts.length; i++) {
                same = parts[i].equals("*") || parts[i].equals(path[i]);
            }
            return same;
        }
    }

    /** A 302 answer. */
    record Redirect(String location) {
    }

    /** A route under /2/{clientId}. */
    void api(String method, String pattern, Handler handler) {
        routes.add(new Route(method, true, pattern.substring(1).split("/"), handler));
    }

    /** A route from the host root. */
    void root(String method, String pattern, Handler handler) {
        routes.add(new Route(method, false, pattern.substring(1).split("/"), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            Call call = new Call(exchange);
            int fail = failNextStatus;
            failNextStatus = 0;
            if (fail != 0) {
                throw new Fail(fail, "Upstream unavailable");
            }
            // /2/{clientId}/rest is an API path; any client id is accepted.
            boolean api = call.path.length >= 2 && call.path[0].equals("2");
            String[] path = api ? Arrays.copyOfRange(call.path, 2, call.path.length) : call.path;
            Route route = routes.stream().filter(r -> r.matches(call.method, api, path)).findFirst()
                    .orElseThrow(() -> Fail.notFound("Route", call.method + " " + exchange.getRequestURI().getPath()));
            call.bind(path, route.parts());
            synchronized (store) {
                result = route.handler().handle(call);
            }
            if (result instanceof Redirect) {
                exchange.getResponseHeaders().add("Location", ((Redirect) result).location());
                status = 302;
                result = null;
            }
        } catch (Fail f) {
            status = f.status;
            result = f.body;
        } catch (Exception e) {
            status = 500;
            result = Fail.body(e.toString());
        }
        byte[] bytes = result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** An error answer: status and an ApiError body (message, errors, details). */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, String message) {
            super(message);
            this.status = status;
            this.body = body(message);
        }

        static JsonObject body(String message) {
            return Store.obj("message", message);
        }

        /** An error with details {resource, code}. */
        static Fail with(int status, String message, String resource, String code) {
            Fail f = new Fail(status, message);
            f.body.add("details", Store.obj("resource", resource, "code", code));
            return f;
        }

        /** 404 with details {resource, code}. */
        static Fail notFound(String resource, String code, String message) {
            return with(404, message, resource, code);
        }

        static Fail notFound(String resource, String id) {
            return notFound(resource, "not_found", resource + " " + id + " not found");
        }

        /** 422 with one field error. */
        static Fail field(String field, String error) {
            return field(field, error, field + " " + error);
        }

        /** 422 with one field error and the message to show for it. */
        static Fail field(String field, String error, String message) {
            Fail f = new Fail(422, message);
            f.body.add("errors", Store.obj(field, error));
            return f;
        }
    }
}
