/*
 * Part of the backend stand-in (see BackendServer): one request as the routes see it.
 */
package com.norlato.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built once per exchange in handle, which later calls bind to fill the "*" arguments that arg
 * returns in pattern order. It splits and percent-decodes the raw path, parses the raw query and
 * reads the whole body up front. An absent query becomes String.valueOf's "null", which parseForm
 * treats as empty.
 */
final class Call {
    final String method;
    final Map<String, String> query = new HashMap<>();
    final byte[] body;
    private final HttpExchange exchange;
    final String[] path;
    private final List<String> args = new ArrayList<>();

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        // The app's client id may be empty (/2//config): only the leading slash is dropped.
        path = Arrays.stream(exchange.getRequestURI().getRawPath().substring(1).split("/"))
                .map(Call::decode).toArray(String[]::new);
        query.putAll(parseForm(String.valueOf(exchange.getRequestURI().getRawQuery())));
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
    }

    void bind(String[] path, String[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("*")) {
                args.add(path[i]);
            }
        }
    }

    /** The i-th "*" segment of the route. */
    String arg(int i) {
        return args.get(i);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The Bearer token of the Authorization header, or null. */
    String bearer() {
        String auth = header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The JSON object body; 400 when the body is no JSON object. */
    JsonObject json() {
        try {
            JsonElement e = JsonParser.parseString(text());
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
        }
        throw new BackendServer.Fail(400, "Expected a JSON object body");
    }

    /** The form body (application/x-www-form-urlencoded). */
    Map<String, String> form() {
        return parseForm(text());
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        for (String pair : s.equals("null") ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
