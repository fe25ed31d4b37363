/*
 * Lets playlists of different classes be compared through the same two values, the playing
 * component and the playlist key.
 */
package com.norlato.api.domain.playlists;

import android.content.ComponentName;

/**
 * A source of music: the media service component that plays it and the key of the playlist in
 * that service.
 */
public interface PlaylistSource {

    ComponentName getComponentName();

    String getPlaylistKey();
}
