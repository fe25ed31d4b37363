/*
 * Switches the app's music source and fetches the app's own track list. The chosen source is kept
 * in MusicSourceState. Each source carries a display-name resource, an optional media service
 * component and a debug-only flag. Changing the source broadcasts CHANGE_SOURCE_ACTION so that
 * listeners can react.
 */
package com.norlato.music;

import android.content.ComponentName;
import android.content.Intent;

import com.norlato.core.broadcast.BroadcastSender;
import com.norlato.music.local.MusicService;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.state.MusicSourceState;
import com.norlato.tasks.TaskCallback;

/**
 * Manager for handling switching between different music sources.
 */
public final class MusicSourceManager {
    public enum MusicSource {
        /**
         * This component is built from the application instance when the enum is first loaded, so
         * that instance must already exist.
         */
        NORLATO(R.string.music_player_norlato_tracks, new ComponentName(NorlaToApplication.getInstance(), MusicService.class), false),
        /**
         * OTHER has no component name, so callers must handle null from getComponentName.
         */
        OTHER(R.string.music_player_alternate_source, null, false),
        /**
         * Points at a service in another package and is the only source flagged debug-only.
         */
        UAMP(R.string.music_player_uamp, new ComponentName("com.example.android.uamp", "com.example.android.uamp.MusicService"), true);

        final boolean isDebugOnly;
        final int name;
        final ComponentName componentName;

        MusicSource(int name, ComponentName componentName, boolean isDebugOnly) {
            this.isDebugOnly = isDebugOnly;
            this.name = name;
            this.componentName = componentName;
        }

        public boolean isDebugOnly() {
            return isDebugOnly;
        }

        public int getName() {
            return name;
        }

        public ComponentName getComponentName() {
            return componentName;
        }

        @Override
        public String toString() {
            // Resolves the string resource at each call, so the label follows the current locale.
            return NorlaToApplication.getInstance().getString(name);
        }
    }

    /**
     * Fetch the list of the track played by NorlaTo.
     * @param callback Callback to be notified of a successful/failed request.
     */
    public static void fetchTracks(TaskCallback<MusicTrack> callback) {
        final TrackListRequest trackListRequest = new TrackListRequest();

        NorlaToApplication.getInstance().getTaskManager().execute(trackListRequest, callback);
    }

    public static MusicSource getSource() {
        return MusicSourceState.getMusicSource();
    }

    public static void setSource(MusicSource source) {
        // Setting the current source again does nothing and sends no broadcast, so listeners only
        // hear of real changes.
        if (MusicSourceState.getMusicSource() != source) {
            MusicSourceState.setMusicSource(source);

            BroadcastSender.send(new Intent("CHANGE_SOURCE_ACTION"));
        }
    }
}
