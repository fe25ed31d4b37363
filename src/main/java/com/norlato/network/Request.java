package com.norlato.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the information required by a network request.
 */
public final class Request {

    /**
     * The method used for the request.
     */
    public enum Method {
        GET,
        HEAD,
        POST,
        DELETE,
        PUT,
        PATCH
    }

    private String url;
    private Method method = Method.GET;
    /**
     * Headers sit in one mutable map that only addHeaders changes; getHeaders hands out a
     * read-only view of it.
     */
    private Map<String, String> headers = new HashMap<>();
    private RequestBody body;

    /**
     * @return The URL of the request.
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url The URL of the request.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return The {@link Method} set for the request.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * @param method The {@link Method} for the request.
     */
    public void setMethod(Method method) {
        // Null falls back to GET instead of being stored, so getMethod never returns null and
        // execute can call name() on it.
        this.method = method == null ? Method.GET : method;
    }

    /**
     * @return The headers for the request.
     */
    public Map<String, String> getHeaders() {
        // Returns an unmodifiable view
        return Collections.unmodifiableMap(headers);
    }

    /**
     * Add the headers onto the current headers for the request.
     *
     * @param headers The headers to add for the request.
     */
    public void addHeaders(Map<String, String> headers) {
        // A null map is ignored. A key already present is replaced by the new value.
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    /**
     * @return The body of the request.
     */
    public RequestBody getBody() {
        return body;
    }

    /**
     * @param body The body of the request.
     */
    public void setBody(RequestBody body) {
        this.body = body;
    }
}
