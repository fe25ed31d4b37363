/*
 * Holds the stream url parsed from JSON. Nothing in code sets it.
 */
package com.norlato.api.domain.video;

/**
 * Location of a streamed video.
 */
public final class StreamUrls {

    private String url;

    public String getUrl() {
        return url;
    }
}
