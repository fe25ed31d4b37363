/*
 * Reads the short_url key of a response into a string that getShortUrl returns.
 */
package com.norlato.api.a;

import com.google.gson.annotations.SerializedName;

/**
 * Short url response
 */
public final class ShortUrlResponse {

    @SerializedName("short_url")
    private String shortUrl;

    public String getShortUrl() {
        return shortUrl;
    }

}
