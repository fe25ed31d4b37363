/*
 * Picks the M4A entry from the inherited map of format keys to URLs, using the key "m4a".
 */
package com.norlato.api.domain.session;

import java.util.Map;

public final class Audio extends MediaUrls {
    private static enum Format {
        MP3("mp3"), M4A("m4a");

        private String value;

        Format(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public String getM4aUrl() {
        final Map<String, String> map = getUrls();
        // Returns null when no map is set or when the map has no "m4a" entry.
        return map != null ? map.get(Format.M4A.getValue()) : null;
    }
}
