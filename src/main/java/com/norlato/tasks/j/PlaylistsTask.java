/*
 * Downloads the playlist listing as a cacheable task: execute calls fetchPlaylists, which reads
 * the session and distinct ID, asks the playlist API for the stations, sorts them by sort order
 * and wraps them in a PlaylistsResult.
 */
package com.norlato.tasks.j;

import com.norlato.api.PlaylistApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Downloads the list of playlists from the API
 */
public class PlaylistsTask extends CacheableTask<PlaylistsResult> {
    /**
     * Default constructor
     */
    public PlaylistsTask() {
        super(PlaylistsResult.class);
    }

    /**
     * Loads the playlist listing from the API
     *
     * @return The playlists result
     */
    protected PlaylistsResult fetchPlaylists() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        PlaylistApi api = PlaylistApi.getInstance();

        List<StationPlaylist> stations = api.getPlaylists(authSession, distinctId);
        // Sorts the list returned by the API in place, so that list must be modifiable; the sort
        // is stable, so entries with equal sort order keep the API's order.
        sortPlaylists(stations);
        // PlaylistsResult copies the list after sorting, so the sorted order is what it keeps.
        return new PlaylistsResult(stations);
    }

    private void sortPlaylists(final List<StationPlaylist> playlists) {
        Collections.sort(playlists, new Comparator<StationPlaylist>() {
            @Override
            public int compare(StationPlaylist lhs, StationPlaylist rhs) {
                // Ascending order; e.g. sort orders 5 and 2 compare as positive, so 2 comes first,
                // and Integer.compare avoids the overflow a subtraction could hit.
                return Integer.compare(lhs.getSortOrder(), rhs.getSortOrder());
            }
        });
    }

    @Override
    protected PlaylistsResult execute() throws NorlaToApiException, NetworkUnreachableException {
        return fetchPlaylists();
    }

    @Override
    protected String getName() {
        return "GetPlaylistsTask";
    }

}
