package com.norlato.network;

import java.io.IOException;

/**
 * {@link ResponseBody} implementation for OkHttp.
 */
final class OkHttpResponseBody implements ResponseBody {

    private final okhttp3.ResponseBody response;

    /**
     * This wrapper owns the passed body. Its close releases it.
     */
    OkHttpResponseBody(okhttp3.ResponseBody response) {
        this.response = response;
    }

    /**
     * Once this method is invoked, it can no longer be invoked.
     *
     * @return The body of the response as a string.
     * @see #close()
     */
    @Override
    public String readString() throws IOException {
        // string() buffers the whole body in memory and consumes it.
        return response.string();
    }

    /**
     * Releases the resources held by the response body. Call this method when done reading the body.
     */
    @Override
    public void close() {
        response.close();
    }
}
