/*
 * Adds a station id, a sort position and a source type to a playlist. Equality still comes only
 * from PlaylistDetails' component and key, so two stations differing only in sortOrder or type are
 * equal.
 */
package com.norlato.api.domain.playlists;

import android.content.ComponentName;

import com.norlato.api.domain.Color;
import com.google.gson.annotations.SerializedName;

/**
 * A playlist from the playlists endpoint. externalId is the station id in the playing service;
 * playlists are listed by ascending sortOrder.
 */
public final class StationPlaylist extends PlaylistDetails {

    /**
     * Only Gson sets this, because the constructor has no parameter for it, so instances built in
     * code keep it null.
     */
    @SerializedName("external_id")
    private String externalId;

    /**
     * A missing JSON key leaves 0, which sorts such playlists together with any whose sort order
     * really is 0.
     */
    @SerializedName("sort_order")
    private int sortOrder;

    private MusicSourceType type;

    public StationPlaylist(String playlistKey, String name, Color color, String imageUrl,
                           String description, ComponentName componentName, int sortOrder,
                           MusicSourceType type) {
        super(playlistKey, name, color, imageUrl, description, componentName);
        this.sortOrder = sortOrder;
        this.type = type;
    }

    public String getExternalId() {
        return externalId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public MusicSourceType getType() {
        return type;
    }
}
