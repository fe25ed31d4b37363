/*
 * Holds stateless helpers for the music player: checks on queue items and playback state, a
 * readable state label, the default volume from config, creating a media controller, classifying
 * source types, and building the fallback basic playlist. MusicController relies on
 * createController and createBasicPlaylist when connecting and when rebuilding its sources.
 */
package com.norlato.music;

import android.content.Context;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.Color;
import com.norlato.api.domain.playlists.MusicSourceType;
import com.norlato.api.domain.playlists.PlaylistDetails;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.core.logging.Logger;
import com.norlato.state.AppConfigManager;

import java.util.List;

public final class MusicUtils {

    public static boolean isValidQueueIndex(int index, List<MediaSessionCompat.QueueItem> queue) {
        // False for a null queue or an index outside 0 to size - 1; for example, index 3 in a
        // 3-item queue is invalid.
        return queue != null && index >= 0 && index < queue.size();
    }

    public static String getQueueItemMediaId(MediaSessionCompat.QueueItem queueItem) {
        // Returns null when the item or its description is missing, rather than throwing.
        String mediaId = null;
        if (queueItem != null) {
            MediaDescriptionCompat description = queueItem.getDescription();
            if (description != null) {
                mediaId = description.getMediaId();
            }
        }
        return mediaId;
    }

    public static String describePlaybackState(int state) {
        String stateString;
        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
                stateString = "None";
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                stateString = "Playing";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                stateString = "Paused";
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                stateString = "Buffering";
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                stateString = "Stopped";
                break;
            default:
                // Unlisted states come back as their number, so state 6 gives "6".
                stateString = String.valueOf(state);
                break;
        }
        return stateString;
    }

    public static float getDefaultVolume() {
        AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        // 0.2 applies when there is no config or it has no default volume set.
        float defaultVolume = 0.2F;

        if (config != null && config.getDefaultMusicVolume() != null) {
            defaultVolume = config.getDefaultMusicVolume().floatValue();
        }

        return defaultVolume;
    }

    public static boolean isPlayingState(MediaControllerCompat controller) {
        // A null controller or a null playback state counts as not playing; only STATE_PLAYING
        // returns true.
        return controller != null && controller.getPlaybackState() != null &&
                controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    static MediaControllerCompat createController(Context context, MediaSessionCompat.Token token) {

        MediaControllerCompat controller = null;
        // Returns null instead of throwing when the session token cannot be bound.
        try {
            controller = new MediaControllerCompat(context, token);
        } catch (RemoteException e) {
            Logger.error("MusicUtils", "Cannot create media controller", e);
        }
        return controller;
    }

    public static boolean isRemoteSource(PlaylistSource playlist) {
        // Classification is by runtime type alone.
        return playlist instanceof PlaylistDetails;
    }

    public static boolean isLocalSource(PlaylistSource playlist) {
        return playlist instanceof MusicSource;
    }

    /**
     * Built anew on each call, typed BASIC and pointed at the component of NORLATO_SOURCE.
     */
    static StationPlaylist createBasicPlaylist(Context context) {

        // Built-in fallback playlist backed by the local music service
        final MusicSource source = MusicSource.NORLATO_SOURCE;
        Color color = new Color(0xFF252742);
        String iconUrl = "https://assets.example/a/584f0267299c380445004dab";

        // The title and description are resolved from resources through the given context on each
        // call.
        return new StationPlaylist(
                source.getPlaylistKey(),
                source.getTitle(context),
                color,
                iconUrl,
                source.getDescription(context),
                source.getComponentName(),
                10000,
                MusicSourceType.BASIC
                );
    }

}
