/*
 * Holds a private copy of downloaded playlists, exposing a read-only view of all of them or a new
 * filtered list per music source type.
 */
package com.norlato.tasks.j;

import com.norlato.api.domain.playlists.MusicSourceType;
import com.norlato.api.domain.playlists.StationPlaylist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PlaylistsResult {
    private final List<StationPlaylist> playlists = new ArrayList<>();

    public PlaylistsResult(Collection<StationPlaylist> playlists) {
        // A null collection yields an empty result instead of failing.
        if (playlists != null) {
            this.playlists.addAll(playlists);
        }
    }

    public List<StationPlaylist> getPlaylists() {
        // Read-only view over the internal list, not a copy.
        return Collections.unmodifiableList(playlists);
    }

    public List<StationPlaylist> getPlaylistsBySource(MusicSourceType type) {
        List<StationPlaylist> result = new ArrayList<>();
        for (StationPlaylist current : playlists) {
            // Matches by identity; the returned list is new, mutable and keeps the original order.
            if (type == current.getType()) {
                result.add(current);
            }
        }
        return result;
    }
}
