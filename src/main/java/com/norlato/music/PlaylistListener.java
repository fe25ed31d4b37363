/*
 * Receives the rebuilt list of available music sources.
 */
package com.norlato.music;

import com.norlato.tasks.j.PlaylistsResult;

public interface PlaylistListener {

    public void onSourcesChanged(PlaylistsResult source);

}
