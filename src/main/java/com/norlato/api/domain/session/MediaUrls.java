/*
 * Abstract base whose one map, filled by Gson, stays null when the JSON has no "urls" key.
 */
package com.norlato.api.domain.session;

import java.util.Map;

/**
 * Urls of one media item, keyed by file format (for example "m4a").
 */
public abstract class MediaUrls {

    private Map<String, String> urls;

    public Map<String, String> getUrls() {
        return urls;
    }
}
