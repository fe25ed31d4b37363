/*
 * Gson maps the lowercase JSON values "basic" and "feed_fm" onto these two constants through
 * SerializedName.
 */
package com.norlato.api.domain.playlists;

import com.google.gson.annotations.SerializedName;

/**
 * Where a playlist is played: the app's own music service (BASIC) or Feed.fm (FEED_FM).
 */
public enum MusicSourceType {
    @SerializedName("basic") BASIC,
    @SerializedName("feed_fm") FEED_FM
}
