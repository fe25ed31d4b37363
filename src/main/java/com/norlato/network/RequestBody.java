package com.norlato.network;

import java.io.File;
import java.util.Map;

/**
 * Every factory returns RequestBodyImpl. That is the only subclass execute accepts, since it casts
 * the body.
 */
public abstract class RequestBody {

    /**
     * Instantiate a request body with a string value.
     *
     * @param mediaType A MIME media type string.
     * @param content   The string content for the request.
     */
    public static RequestBody create(String mediaType, String content) {
        return new RequestBodyImpl(mediaType, content);
    }

    /**
     * Instantiate a request body with a byte array.
     *
     * @param mediaType A MIME media type string.
     * @param content   The content for the request.
     */
    public static RequestBody create(String mediaType, byte[] content) {
        return new RequestBodyImpl(mediaType, content);
    }

    /**
     * Instantiate a request body with a file.
     *
     * @param mediaType A MIME media type string.
     * @param file      The file used in the request.
     */
    public static RequestBody create(String mediaType, File file) {
        return new RequestBodyImpl(mediaType, file);
    }

    /**
     * This creates a body that will be added as form field parameters to the request body.
     *
     * @param requestBodyParams A map of form input key/value pairs (e.g. "username", "userExists").
     */
    public static RequestBody create(Map<String, String> requestBodyParams) {
        // A null map throws NullPointerException inside the constructor.
        return new RequestBodyImpl(requestBodyParams);
    }
}
