/*
 * Stand-in for the app's backend: the API host (/2/{clientId}/... and the root paths /oauth/...,
 * /users/auth/...), the upload URL, the consents JSON and the asset/image CDN. An in-memory
 * replacement on the JDK's HttpServer, seeded from the JSON and media fixtures under /backend/
 * (stubs/backend/fixtures). Start it with BackendServer.start() and point ApiConfig at
 * getHost() with the scheme "http".
 */
package com.norlato.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class BackendServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final AssetHost assetHost;
    private final Store store;
    private final List<Route> apiRoutes = new ArrayList<>();
    private final List<Route> rootRoutes = new ArrayList<>();
    private volatile int failNextStatus;

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        assetHost = new AssetHost();
        store = new Store(this);
        new AccountRoutes(store).register(this);
        new CatalogueRoutes(store).register(this);
        new SessionRoutes(store).register(this);
        http.createContext("/", this::handle);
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

    public void stop() {
        http.stop(0);
        assetHost.stop();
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

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.handler = handler;
        }

        boolean matches(String method, String[] path) {
            if (!this.method.equals(method) || parts.length != path.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("*") && !parts[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A route under /2/{clientId}; "*" matches one segment, read with Call.arg. */
    void api(String method, String pattern, Handler handler) {
        apiRoutes.add(new Route(method, pattern, handler));
    }

    /** A route from the host root. */
    void root(String method, String pattern, Handler handler) {
        rootRoutes.add(new Route(method, pattern, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            Call call = new Call(exchange);
            int fail = failNextStatus;
            if (fail != 0) {
                failNextStatus = 0;
                throw new Fail(fail, "Upstream unavailable");
            }
            Route route = find(call);
            if (route == null) {
                throw Fail.notFound("Route", call.method + " " + exchange.getRequestURI().getPath());
            }
            call.bind(route.parts);
            synchronized (store) {
                result = route.handler.handle(call);
            }
            if (result instanceof Redirect) {
                exchange.getResponseHeaders().add("Location", ((Redirect) result).location);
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
        send(exchange, status, result);
    }

    private Route find(Call call) {
        String[] path = call.path;
        List<Route> routes = rootRoutes;
        if (path.length >= 2 && path[0].equals("2")) {
            // /2/{clientId}/rest: any client id is accepted.
            String[] rest = new String[path.length - 2];
            System.arraycopy(path, 2, rest, 0, rest.length);
            for (Route r : apiRoutes) {
                if (r.matches(call.method, rest)) {
                    call.path = rest;
                    return r;
                }
            }
            return null;
        }
        for (Route r : routes) {
            if (r.matches(call.method, path)) {
                return r;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, Object result) throws IOException {
        byte[] bytes = null;
        if (result instanceof byte[]) {
            bytes = (byte[]) result;
        } else if (result instanceof JsonElement) {
            bytes = result.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        } else if (result != null) {
            bytes = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        boolean empty = bytes == null || bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** A 302 answer. */
    static final class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }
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
            JsonObject o = new JsonObject();
            o.addProperty("message", message);
            return o;
        }

        /** 404 with details {resource, code}. */
        static Fail notFound(String resource, String code, String message) {
            Fail f = new Fail(404, message);
            JsonObject details = new JsonObject();
            details.addProperty("resource", resource);
            details.addProperty("code", code);
            f.body.add("details", details);
            return f;
        }

        static Fail notFound(String resource, String id) {
            return notFound(resource, "not_found", resource + " " + id + " not found");
        }

        /** 422 with one field error. */
        static Fail field(String field, String error) {
            Fail f = new Fail(422, field + " " + error);
            JsonObject errors = new JsonObject();
            errors.addProperty(field, error);
            f.body.add("errors", errors);
            return f;
        }
    }
}
