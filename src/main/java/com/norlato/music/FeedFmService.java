/*
 * Runs the Feed.fm player behind a media session so media controllers can play, pause, stop and
 * skip the station chosen by MusicController. Session callbacks set desiredState, and
 * applyDesiredState then starts, pauses or stops the player. The player and navigation listeners
 * report back, and each report becomes a PlaybackStateCompat or metadata on the session. Every
 * session callback and each PlayerListener state, skip-status and error event first checks
 * isPlayingElsewhere, which stops this player when MusicController's current source belongs to
 * another component. Skips are limited per station using timestamps kept in UserSavedState.
 */
package com.norlato.music;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.norlato.api.domain.playlists.PlaylistDetails;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.core.logging.Logger;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.cast.MediaActionsReceiver;
import com.norlato.state.UserSavedState;

import fm.feed.android.playersdk.NavListener;
import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.PlayerError;
import fm.feed.android.playersdk.PlayerListener;
import fm.feed.android.playersdk.PlayerState;
import fm.feed.android.playersdk.model.Artist;
import fm.feed.android.playersdk.model.AudioFile;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;
import fm.feed.android.playersdk.model.Track;
import fm.feed.android.playersdk.service.PlayInfo;
import fm.feed.android.playersdk.service.constant.PlayerErrorEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Service responsible for working with Feed.fm
 */
public final class FeedFmService extends MediaBrowserServiceCompat {

    /**
     * A MusicController source whose component name equals this one is played by this service; any
     * other non-null source makes isPlayingElsewhere stop the player.
     */
    public static final ComponentName SERVICE_COMPONENT = new ComponentName(
            NorlaToApplication.getInstance().getPackageName(), FeedFmService.class.getName());

    private Player player;
    private MediaSessionCompat mediaSession;

    /**
     * Progress of the current track. It stays null until the first onTrackChanged; until then
     * buffer and progress updates are dropped and playback states carry position -1.
     */
    private PlayerStatus playerStatus;
    /**
     * A stop in applyDesiredState sets this back to false, so the next play calls startService
     * again.
     */
    private boolean serviceStarted;

    /**
     * Target state set by the last session command. onPlaybackStateChanged resets it to STATE_NONE
     * once the player reports that state, and toPlaybackStateCode reads it to tell a pause from a
     * stop.
     */
    private int desiredState = PlaybackStateCompat.STATE_NONE;
    /**
     * Last player state as mapped by toPlaybackStateCode. That mapping reads this field, so once a
     * stop is recorded, a later PAUSED report still maps to STOPPED until another state such as
     * PLAYING replaces it.
     */
    private int lastPlaybackState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log("FeedFmService", "onCreate");
        player = Player.getInstance();

        syncStation();

        player.registerPlayerListener(playerListener);
        player.registerNavListener(navListener);

        // Media keys are left to the session created below, which sets FLAG_HANDLES_MEDIA_BUTTONS
        // and routes buttons to SessionCallback.
        player.setHandleMediaKeys(false);

        if (player.isAvailable()) {
            player.setVolume(0.4f);
            player.setDuckVolume(0.2f);
        }

        Context context = NorlaToApplication.getInstance().getApplicationContext();
        ComponentName mediaButtonReceiverName = new ComponentName(context, MediaActionsReceiver.class.getName());
        // The session gets MediaActionsReceiver as its media button receiver, and a broadcast
        // PendingIntent carrying that action string as its button intent.
        PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(context, 1305,
                new Intent("MediaActionsReceiver.ACTION_MEDIA_BUTTON"), 0);

        // Create a new MediaSession.
        mediaSession = new MediaSessionCompat(context, FeedFmService.class.getSimpleName(),
                mediaButtonReceiverName, mediaButtonIntent);
        // Publishing the token lets connected MediaBrowser clients reach this session's
        // controller.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new SessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The session starts out with the player's current state and track, so a controller that
        // connects now sees them.
        refreshPlaybackState();
        updateMetadata();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service after killing it;
        // startPlayback starts it again when playback is requested.
        return START_NOT_STICKY;
    }

    /**
     * Sync local player state with music controller prefered source if needed.
     */
    private void syncStation() {
        Logger.log("FeedFmService", "setCurrentMusicStation");

        PlaylistSource source = MusicController.getInstance().getCurrentSource();
        // The cast to StationPlaylist is made only when the source names this service's component.
        if (source != null && SERVICE_COMPONENT.equals(source.getComponentName())) {
            StationPlaylist details = (StationPlaylist) source;
            Station station = player.getStation();
            String externalId = details.getExternalId();
            // The player retunes only when its station's "norlato_id" option differs from the
            // source's external id. If no station in the list matches, the current station is
            // kept.
            if (station == null || !Objects.equals(station.getOption("norlato_id"), externalId)) {
                station = findStationById(externalId);
                if (station != null) {
                    player.setStationId(station.getId());
                    player.tune();
                }
            }
        }
    }

    /**
     * Looks up the Station whose "norlato_id" option matches the given id, or null if there is none.
     */
    private Station findStationById(String id) {
        // A null station list yields null, as does an id that matches no station; the first
        // matching station wins.
        List<Station> stationList = player.getStationList();
        if (stationList != null) {
            for (Station station : stationList) {
                if (Objects.equals(station.getOption("norlato_id"), id)) {
                    return station;
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.log("FeedFmService", "onDestroy");

        // The Player comes from getInstance and is not released here; only this service's
        // listeners are removed before the session is released.
        player.unregisterPlayerListener(playerListener);
        player.unregisterNavListener(navListener);

        mediaSession.setCallback(null);
        mediaSession.release();
    }

    private void startPlayback() {
        // The explicit start keeps the service running after browser clients unbind, until a stop.
        // The flag makes sure startService is called at most once per start.
        if (!serviceStarted) {
            Logger.log("FeedFmService", "Starting service");
            startService(new Intent(getApplicationContext(), FeedFmService.class));
            serviceStarted = true;
        }

        // An active session receives media buttons and is offered to controllers as the current
        // player.
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
        // Volume is set back to the level used in onCreate before each play.
        if (player.isAvailable()) {
            player.setVolume(0.4f);
            player.play();
        }

        // Disable Feed.fm notifications
        player.disableNotifications();
    }

    /**
     * Only a PLAYING player is paused, and the resulting change then arrives through
     * onPlaybackStateChanged. In any other state no change event follows, so the current state is
     * published at once. After a stop request, toPlaybackStateCode then turns a PAUSED player into
     * STOPPED.
     */
    private void handlePause() {
        Logger.log("FeedFmService", "handlePauseRequest: " + "state=" + player.getState());
        if (player.isAvailable() && player.getState() == PlayerState.PLAYING) {
            player.pause();
        } else {
            refreshPlaybackState();
        }
    }

    /**
     * Sends total time and position as session extras on each progress update, without rebuilding
     * the playback state.
     */
    private void pushProgressExtras() {
        if (playerStatus != null) {
            Bundle extras = new Bundle();
            extras.putInt("TRACK_TOTAL_TIME", playerStatus.getTotalTime());
            extras.putInt("TRACK_CURRENT_POSITION", playerStatus.getPlaybackPosition());
            mediaSession.setExtras(extras);
        }
    }

    /**
     * Publishes the current state with no error.
     */
    private void refreshPlaybackState() {
        updatePlaybackState(null);
    }

    /**
     * Builds the session's PlaybackStateCompat from the player state, the last PlayerStatus and
     * the allowed actions. A non-null errorKey replaces the mapped state with STATE_ERROR and uses
     * its name as the message. Nothing is published while the player is unavailable. Without a
     * PlayerStatus, the position is -1 and neither buffered position nor total time is set.
     */
    private void updatePlaybackState(SourceKey errorKey) {
        PlayerState state = player.getState();
        long playbackPosition = -1;
        if (player.isAvailable()) {
            Logger.log("FeedFmService", "updatePlaybackState, playback state=" + state);
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

            if (playerStatus != null) {
                playbackPosition = playerStatus.getPlaybackPosition();
                stateBuilder.setBufferedPosition(playerStatus.getBufferedPosition());
                Bundle data = new Bundle();
                data.putInt("TRACK_TOTAL_TIME", playerStatus.getTotalTime());
                stateBuilder.setExtras(data);
            }
            if (player.isAvailable()) {
                stateBuilder.setActions(getPlaybackActions());
            }

            int stateInt;
            if (errorKey != null) {
                stateBuilder.setErrorMessage(0, errorKey.getName());
                stateInt = PlaybackStateCompat.STATE_ERROR;
            } else {
                stateInt = toPlaybackStateCode(state);
            }
            // Speed 1.0 and the elapsedRealtime stamp let controllers extrapolate the position
            // between updates.
            stateBuilder.setState(stateInt, playbackPosition, 1.0f, SystemClock.elapsedRealtime());
            mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Maps Feed.fm states onto session states. A PAUSED player is reported as STOPPED when a stop
     * was requested or is the last recorded state. TUNED and READY count as stopped, and any state
     * not listed becomes STATE_NONE.
     */
    private int toPlaybackStateCode(PlayerState state) {
        int stateInt;
        switch (state) {
            case PAUSED: {
                if (desiredState != PlaybackStateCompat.STATE_STOPPED &&
                        lastPlaybackState != PlaybackStateCompat.STATE_STOPPED) {
                    stateInt = PlaybackStateCompat.STATE_PAUSED;
                } else {
                    stateInt = PlaybackStateCompat.STATE_STOPPED;
                }
                break;
            }
            case TUNED:
            case READY: {
                stateInt = PlaybackStateCompat.STATE_STOPPED;
                break;
            }
            case TUNING:
                stateInt = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case PLAYING:
                stateInt = PlaybackStateCompat.STATE_PLAYING;
                break;
            case REQUESTING_SKIP:
                stateInt = PlaybackStateCompat.STATE_FAST_FORWARDING;
                break;
            default:
                stateInt = PlaybackStateCompat.STATE_NONE;
                break;
        }
        return stateInt;
    }

    /**
     * Play, pause and play/pause are always offered. Fast forward and skip to next are added only
     * while canSkip holds, so a throttled station loses its skip actions.
     */
    private long getPlaybackActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY;
        if (canSkip()) {
            actions |= PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        return actions;
    }

    /**
     * Metadata is set only when the player is available and has a current play; otherwise the
     * session keeps its previous metadata. Artist, title and album art URI are added only when the
     * play id is non-empty.
     */
    private void updateMetadata() {
        Play play;
        if (player.isAvailable()) {
            play = player.getPlay();
        } else {
            play = null;
        }
        if (play != null) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

            String id = play.getId();
            if (!TextUtils.isEmpty(id)) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id);

                AudioFile audioFile = play.getAudioFile();
                if (audioFile != null) {
                    Artist artist = audioFile.getArtist();
                    if (artist != null) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist.getName());
                    }
                    Track track = audioFile.getTrack();
                    if (track != null) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getTitle());
                    }

                    String url = audioFile.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, url);
                    }
                }
            }

            // The station image from the current source is added even when the play id is empty,
            // as long as that source belongs to this service.
            PlaylistSource source = MusicController.getInstance().getCurrentSource();
            if (source != null && Objects.equals(source.getComponentName(), SERVICE_COMPONENT)) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, ((PlaylistDetails) source).getImageUrl());
            }

            MediaMetadataCompat metadata = metadataBuilder.build();
            mediaSession.setMetadata(metadata);
        }
    }

    /**
     * Skipping needs both the player's own permission and a station that recent skips have not
     * throttled; a null station is never throttled.
     */
    public boolean canSkip() {
        return player.isSkippable() && !isStationThrottled(player.getStation());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only uid 1000 or this app's own uid gets a browser root; any other caller gets null,
        // which refuses the connection.
        return 1000 == clientUid || Process.myUid() == clientUid
                ? new BrowserRoot("MUSIC_SERVICE_BROWSER_ID", null) : null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The browser tree is always empty; clients use this service only through its session.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    /**
     * Holds the buffer and progress figures the NavListener reports for the current track; a fresh
     * all-zero instance replaces it on each track change.
     */
    private static final class PlayerStatus {
        private int bufferedPercentage;
        private int playbackPosition;
        private int totalTime;

        long getBufferedPosition() {
            // Converts the percentage into a position on the total-time scale: 25 percent of
            // 200000 gives 0.25 * 200000 = 50000. The float division keeps percentages below 100
            // from truncating to zero.
            return (long) (bufferedPercentage / (float) 100 * totalTime);
        }

        void setBufferedPercentage(int bufferedPercentage) {
            this.bufferedPercentage = bufferedPercentage;
        }

        void setProgress(int playbackPosition, int totalTime) {
            this.playbackPosition = playbackPosition;
            this.totalTime = totalTime;
        }

        int getPlaybackPosition() {
            return playbackPosition;
        }

        int getTotalTime() {
            return totalTime;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "PlayerStatus{bufferedPercentage=%s, playbackPosition=%s, totalTime=%s}",
                    bufferedPercentage, playbackPosition, totalTime);
        }
    }

    /**
     * Turns session transport commands into desiredState and applies it; each command is ignored
     * while another source is current.
     */
    private final class SessionCallback extends MediaButtonCallback {
        @Override
        public void onPlay() {
            Logger.log("FeedFmService", "onPlay from callback");
            if (!isPlayingElsewhere()) {
                // The station is resynced before play, so a source change in MusicController takes
                // effect.
                syncStation();
                desiredState = PlaybackStateCompat.STATE_PLAYING;
                applyDesiredState();
            }
        }

        @Override
        public void onPause() {
            Logger.log("FeedFmService", "onPause. current state=", player.getState());
            if (!isPlayingElsewhere()) {
                desiredState = PlaybackStateCompat.STATE_PAUSED;
                applyDesiredState();
            }
        }

        @Override
        public void onStop() {
            Logger.log("FeedFmService", "onStop");
            if (!isPlayingElsewhere()) {
                super.onStop();
                desiredState = PlaybackStateCompat.STATE_STOPPED;
                applyDesiredState();
            }
        }

        @Override
        public void onSkipToNext() {
            Logger.log("FeedFmService", "onSkipToNext");
            // The skip is recorded before the throttle check, so the skip that fills the window
            // still happens but also posts the change-playlist error. With five skips in the last
            // hour, canSkip passes, the sixth is stored, isStationThrottled turns true and
            // player.skip still runs. After that, canSkip is false.
            if (!isPlayingElsewhere() && canSkip()) {

                recordStationPlay(player.getStation());

                if (isStationThrottled(player.getStation())) {
                    updatePlaybackState(new SourceKey(getResources().getString(R.string.music_radio_change_playlist)));
                }

                // desiredState is set to playing, so the playback that follows the skip counts as
                // requested.
                desiredState = PlaybackStateCompat.STATE_PLAYING;
                player.skip();
            }
        }
    }

    private PlayerListener playerListener = new PlayerListener() {
        @Override
        public void onPlayerInitialized(PlayInfo playerInfo) {
            Logger.log("FeedFmService", "onPlayerInitialized: %s", playerInfo);
            // Once the player is initialized, a pending play request starts playback; otherwise
            // the station is only tuned.
            if (desiredState == PlaybackStateCompat.STATE_PLAYING) {
                player.play();
            } else {
                player.tune();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlayerState playerState) {
            Logger.log("FeedFmService", "onPlaybackStateChanged: %s", playerState);
            if (!isPlayingElsewhere()) {
                lastPlaybackState = toPlaybackStateCode(playerState);
                // Reaching the requested state clears desiredState, so a later PAUSED report is no
                // longer read as a stop request.
                if (desiredState == lastPlaybackState) {
                    desiredState = PlaybackStateCompat.STATE_NONE;
                }
                refreshPlaybackState();
            }
        }

        @Override
        public void onSkipStatusChange(boolean isSkippable) {
            if (!isPlayingElsewhere()) {
                Logger.log("FeedFmService", "onSkipStatusChange: %s", isSkippable);
                refreshPlaybackState();
            }
        }

        @Override
        public void onError(PlayerError playerError) {
            if (!isPlayingElsewhere()) {
                Logger.log("FeedFmService", "onError: %s", playerError);
                // The error code and a localized message go into an error playback state.
                updatePlaybackState(new SourceKey(getErrorMessage(playerError), playerError.getCode()));
            }
        }
    };

    /**
     * Handles station, track, buffer and progress events; unlike the state events above, none of
     * these checks isPlayingElsewhere.
     */
    private final NavListener navListener = new NavListener() {
        @Override
        public void onStationChanged(Station station) {
            Logger.log("FeedFmService", "onStationChanged: %s[id:%s, object:%s]", station.getName(), station.getId(), station);
            // Landing on a throttled station shows the change-playlist message as an error state
            // before the metadata is refreshed.
            if (isStationThrottled(station)) {
                updatePlaybackState(new SourceKey(getResources().getString(R.string.music_radio_change_playlist)));
            }
            updateMetadata();
        }

        @Override
        public void onTrackChanged(Play play) {
            // A new PlayerStatus resets buffered percentage, position and total time to zero for
            // the new track.
            playerStatus = new PlayerStatus();
            Logger.log("FeedFmService", "onTrackChanged: %s", player.getPlay());
            updateMetadata();
        }

        @Override
        public void onEndOfPlaylist() {
            Logger.log("FeedFmService", "onEndOfPlaylist");
            refreshPlaybackState();
        }

        @Override
        public void onSkipFailed() {
            Logger.log("FeedFmService", "onSkipFailed");
            refreshPlaybackState();
        }

        @Override
        public void onBufferUpdate(Play play, int percentage) {
            if (playerStatus != null) {
                playerStatus.setBufferedPercentage(percentage);
                Logger.log("FeedFmService", "onBufferUpdate: %s", playerStatus);
            }
        }

        @Override
        public void onProgressUpdate(Play play, int position, int duration) {
            if (playerStatus != null) {
                // Progress goes out only through session extras; the playback state itself is
                // refreshed only on state events.
                playerStatus.setProgress(position, duration);
                pushProgressExtras();
            }
        }
    };

    /**
     * Function which should be called on each skip action.
     * It saves time of current skip and keeps only the 6 most recent skips
     */
    private void recordStationPlay(Station station) {
        // The TreeSet keeps timestamps in ascending order, so pollFirst drops the oldest. Two
        // skips in the same millisecond collapse into one entry.
        TreeSet<Long> skipTracks = UserSavedState.getSkipTracks(String.valueOf(station.getId()));
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        skipTracks.add(currentTimeInMillis);

        while (skipTracks.size() > 6) skipTracks.pollFirst();

        UserSavedState.setSkipTracks(String.valueOf(station.getId()), skipTracks);
    }

    /**
     * Method which ask if user currently skip too much tracks
     *
     * @return true if user skipped at least 6 tracks within the last hour
     */
    private boolean isStationThrottled(Station station) {
        boolean limitedSkips = false;
        if (player.isAvailable() && station != null) {
            String stationId = String.valueOf(station.getId());
            TreeSet<Long> skipTracks = UserSavedState.getSkipTracks(stationId);
            // Fewer than six stored skips never throttle. With six, the oldest one decides: if it
            // lies 30 minutes back, 1800000 <= 3600000 and skipping is throttled. Once it is more
            // than an hour old, throttling ends without any new write.
            if (skipTracks.size() >= 6) {
                long oldestRecord = skipTracks.first();
                long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
                if (currentTimeInMillis - oldestRecord <= 3600000L) {
                    limitedSkips = true;
                }
            }
        }
        return limitedSkips;
    }

    private String getErrorMessage(PlayerError error) {
        // A NO_NETWORK code gets the offline message; every other code gets the default track
        // error message.
        return error.getCode() == PlayerErrorEnum.NO_NETWORK.getCode() ?
                getResources().getString(R.string.music_radio_offline_state) :
                getResources().getString(R.string.error_music_track_default);
    }

    private void applyDesiredState() {
        // STATE_NONE and any other value of desiredState do nothing here.
        switch (desiredState) {
            case PlaybackStateCompat.STATE_PLAYING:
                startPlayback();
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                // A stop ends the explicit start, so the service ends once its clients unbind.
                mediaSession.setActive(false);
                serviceStarted = false;
                stopSelf();
            // The stop case falls through to here, so a stop also pauses a playing player, or
            // republishes the state, which is then mapped to STOPPED.
            case PlaybackStateCompat.STATE_PAUSED:
                handlePause();
                break;
        }
    }

    /**
     * Checks if the current MusicController PlaylistSource is not associated with the player. If so and the player is
     * available, also sets the desired state to STATE_STOPPED and immediately applies it.
     *
     * @return true if the current source's componentName does not match the service's component name.
     */
    private boolean isPlayingElsewhere() {
        boolean differentSource = false;
        PlaylistSource source = MusicController.getInstance().getCurrentSource();
        // A null source counts as this service's own, so the player is not stopped.
        if (source != null && !Objects.equals(source.getComponentName(), SERVICE_COMPONENT)) {
            differentSource = true;
        }
        // Stopping here deactivates the session and ends the explicit start, so this player gives
        // way to the other source.
        if (differentSource && player.isAvailable()) {
            desiredState = PlaybackStateCompat.STATE_STOPPED;
            applyDesiredState();
        }
        return differentSource;
    }
}
