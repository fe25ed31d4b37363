package com.norlato.api.a;

/**
 * Request body carrying a url
 */
public final class UrlRequest {

    private final String url;

    /**
     * The url is stored unchanged, null included.
     */
    public UrlRequest(final String url) {
        this.url = url;
    }

}
