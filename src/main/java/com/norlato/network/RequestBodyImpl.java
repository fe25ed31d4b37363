package com.norlato.network;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;

/**
 * Creates a new RequestBody using specified content and media type. Bodies can be strings, bytes, or files.
 */
final class RequestBodyImpl extends RequestBody {

    /**
     * Every constructor sets this exactly once. execute sends this wrapped body.
     */
    private final okhttp3.RequestBody body;

    /**
     * Instantiate a request body with a string value.
     *
     * @param mediaType A MIME media type string.
     * @param content   The string content for the request.
     */
    public RequestBodyImpl(String mediaType, String content) {
        this.body = okhttp3.RequestBody.create(MediaType.parse(mediaType), content);
    }

    /**
     * Instantiate a request body with a byte array.
     *
     * @param mediaType A MIME media type string.
     * @param content   The content for the request.
     */
    public RequestBodyImpl(String mediaType, byte[] content) {
        this.body = okhttp3.RequestBody.create(MediaType.parse(mediaType), content);
    }

    /**
     * Instantiate a request body with a file.
     *
     * @param mediaType A MIME media type string.
     * @param file      The file used in the request.
     */
    public RequestBodyImpl(String mediaType, File file) {
        this.body = okhttp3.RequestBody.create(MediaType.parse(mediaType), file);
    }

    /**
     * This creates a body that will be added as form field parameters to the request body.
     *
     * @param requestBodyParams A map of form input key/value pairs (e.g. "username", "userExists").
     * @see #getBody()
     */
    public RequestBodyImpl(Map<String, String> requestBodyParams) {
        FormBody.Builder builder = new FormBody.Builder();
        // A null map throws NullPointerException here. An empty map gives a form with no fields.
        for (Map.Entry<String, String> entry : requestBodyParams.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        this.body = builder.build();
    }

    /**
     * @return The RequestBody data as an {@link com.norlato.network.RequestBody} for OkHttp.
     */
    public okhttp3.RequestBody getBody() {
        // Returns the same wrapped object on every call. execute reads it after casting the body
        // to this class.
        return body;
    }
}
