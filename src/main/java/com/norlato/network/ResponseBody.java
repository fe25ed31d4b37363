package com.norlato.network;

import java.io.IOException;

/**
 * The response body corresponding to the HTTP response object {@link NetworkResponse}.
 */
public interface ResponseBody {

    /**
     * Reads the body of the response into a string. For example, if the response is JSON, then the string would be a
     * JSON-formatted string.
     * <p>
     * Warning: this should only be called once on the same body.
     *
     * @return The body of the response as a string.
     * @throws IOException if the body can't be read.
     */
    String readString() throws IOException;

    /**
     * Closes the response body and releases its resources. Call this when done with the body.
     */
    void close();
}
