/*
 * Publishes a media session whose queue is the app's own playlists, and tracks play, pause, stop
 * and skip as session state. A browsing client connects through onGetRoot. Each onLoadChildren
 * call fetches the playlists on a loader thread, then, on the posted-back thread, rebuilds the
 * queue and sends the items. SessionCallback changes queueIndex and state through skipTo and
 * setState, which republish metadata and playback state. Position is not read from a player: it is
 * stored at each state change and extrapolated from the elapsed-realtime clock while playing.
 */
package com.norlato.music.local;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.norlato.api.PlaylistApi;
import com.norlato.api.domain.playlists.MusicSourceType;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.music.MusicSource;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.UserSavedState;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own music source ("Norlato tracks"). MusicController connects to it through
 * MediaBrowserCompat by the component name "com.norlato.music.local.MusicService". Its children
 * are the app's own (non Feed.fm) playlists from PlaylistApi; the media session plays through
 * them as a queue, starting at the playlist the user chose.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = "MusicService";
    /**
     * The root id handed to the app's own client; onLoadChildren serves items only for this id.
     */
    private static final String MEDIA_ROOT_ID = "norlato_tracks";
    private static final String LOADER_THREAD = "MusicServiceLoader";

    /**
     * Advertised in every published state. PLAY_FROM_MEDIA_ID is what lets clients reach
     * onPlayFromMediaId; seeking is not offered.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    /**
     * Created in onCreate and released in onDestroy; every other method relies on it existing.
     */
    private MediaSessionCompat mediaSession;
    private final List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
    /**
     * The index in queue of the current item, or -1 when there is none. setQueue and skipTo only
     * ever set it to -1 or a valid index.
     */
    private int queueIndex = -1;

    /**
     * The last state set through setState. currentPosition reads it to decide whether to
     * extrapolate.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    // Position at the time of the last state change, and when that was.
    private long position;
    /**
     * The elapsedRealtime value when position was recorded. It is also published as the update
     * time so controllers can extrapolate.
     */
    private long positionUpdatedAt;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");

        mediaSession = new MediaSessionCompat(this, TAG);
        // The token is set in onCreate, before any client connects, so browsing clients can reach
        // the session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new SessionCallback());
        // Lets the session receive media button and transport control commands, which are routed
        // to SessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Publishes STATE_NONE with the supported actions, so controllers see what they may
        // request before anything loads.
        updatePlaybackState();
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // Stops before release so that the final stopped state goes out while the session is still
        // usable.
        setState(PlaybackStateCompat.STATE_STOPPED);
        mediaSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only the app itself browses its own tracks.
        if (!getPackageName().equals(clientPackageName)) {
            // A null root refuses the connection.
            return null;
        }
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!MEDIA_ROOT_ID.equals(parentId)) {
            // Items are flat and playable, with no browsable children, so any other parent gets an
            // empty list at once.
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        // The playlists come from the network, so the result is sent from the loader thread.
        result.detach();
        // detach() lets this method return before the result is ready. The fetch then runs on the
        // named loader thread so the network call doesn't block the caller.
        ThreadRunner.postOn(LOADER_THREAD, new Runnable() {
            @Override
            public void run() {
                final List<MediaBrowserCompat.MediaItem> items = loadItems();
                // Switches back through ThreadRunner.post so that the queue, the session and the
                // result are updated there rather than on the loader thread. Each load replaces
                // the queue, so repeated subscriptions refresh it.
                ThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        setQueue(items);
                        result.sendResult(items);
                    }
                });
            }
        });
    }

    /**
     * The app's own playlists as playable items. Without a login, on an API error or when none is
     * listed, the built-in NORLATO_SOURCE is the only item.
     */
    private List<MediaBrowserCompat.MediaItem> loadItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Playlists need an auth session, so a logged-out user goes straight to the fallback.
        if (ApplicationState.getInstance().isLoggedIn()) {
            try {
                List<StationPlaylist> playlists = PlaylistApi.getInstance().getPlaylists(
                        ApplicationState.getInstance().getAuthSession(),
                        DistinctIdStorage.getInstance().getDistinctId());
                if (playlists != null) {
                    for (StationPlaylist playlist : playlists) {
                        // Feed.fm playlists are left out; only the app's own types become items,
                        // keyed by playlist key.
                        if (playlist.getType() != MusicSourceType.FEED_FM) {
                            items.add(createItem(playlist.getPlaylistKey(), playlist.getName(),
                                    playlist.getDescription(), playlist.getImageUrl()));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, network or parsing, is logged and treated as no playlists, so the
                // fallback below still runs.
                Logger.error(TAG, "Cannot load playlists", e);
            }
        }

        // This also covers a login with zero playlists, so the queue is never empty after a load.
        if (items.isEmpty()) {
            MusicSource source = MusicSource.NORLATO_SOURCE;
            items.add(createItem(source.getPlaylistKey(), source.getTitle(this),
                    source.getDescription(this), null));
        }
        return items;
    }

    private static MediaBrowserCompat.MediaItem createItem(String id, String title, String description, String imageUrl) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(description);
        // An icon URI is set only for a non-empty URL, so the fallback item has none.
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.setIconUri(Uri.parse(imageUrl));
        }
        // Marked playable but not browsable, matching the flat list onLoadChildren serves.
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The queue follows the loaded items; playback starts at the user's saved source when it is
     * one of them, else at the first.
     */
    private void setQueue(List<MediaBrowserCompat.MediaItem> items) {
        // Read before clear(), because the current id is lost once the queue is emptied. It lets a
        // reload keep the same playlist selected.
        String currentId = getCurrentMediaId();
        queue.clear();
        long id = 0;
        for (MediaBrowserCompat.MediaItem item : items) {
            // Queue ids run 0, 1, 2 and so on, matching positions, so the active queue item id
            // published later equals queueIndex.
            queue.add(new MediaSessionCompat.QueueItem(item.getDescription(), id++));
        }
        mediaSession.setQueue(queue);
        mediaSession.setQueueTitle(MusicSource.NORLATO_SOURCE.getTitle(this));

        if (currentId == null) {
            PlaylistSource saved = UserSavedState.getMusicSource();
            // With no current item, the user's saved source is the starting point; it may be
            // absent too.
            currentId = saved != null ? saved.getPlaylistKey() : null;
        }
        // Defaults to the first item, then moves to the matching id if one is found. Example: with
        // items A, B, C and B current, the index is 1; if B is missing after a reload, it is 0.
        queueIndex = queue.isEmpty() ? -1 : 0;
        int index = findIndex(currentId);
        if (index >= 0) {
            queueIndex = index;
        }
        updateMetadata();
    }

    private int findIndex(String mediaId) {
        for (int i = 0; i < queue.size(); i++) {
            // TextUtils.equals accepts nulls on either side; if ids repeat, the first match wins.
            if (TextUtils.equals(queue.get(i).getDescription().getMediaId(), mediaId)) {
                return i;
            }
        }
        return -1;
    }

    private String getCurrentMediaId() {
        return queueIndex >= 0 && queueIndex < queue.size()
                ? queue.get(queueIndex).getDescription().getMediaId() : null;
    }

    private void updateMetadata() {
        if (queueIndex < 0 || queueIndex >= queue.size()) {
            // With no current item the metadata is cleared rather than left over from an earlier
            // queue.
            mediaSession.setMetadata(null);
            return;
        }
        MediaDescriptionCompat description = queue.get(queueIndex).getDescription();
        // The artist is always the app's source title. The title comes from the queue description,
        // and album art is added only when an icon URI exists.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        description.getTitle() != null ? description.getTitle().toString() : null)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        MusicSource.NORLATO_SOURCE.getTitle(this));
        if (description.getIconUri() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, description.getIconUri().toString());
        }
        mediaSession.setMetadata(builder.build());
    }

    private long currentPosition() {
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, adds the time since the last state change. Example: playing from 0
            // started at elapsed time T gives 5000 at T + 5000.
            return position + SystemClock.elapsedRealtime() - positionUpdatedAt;
        }
        return position;
    }

    private void setState(int newState) {
        // The position is captured with the old state before it changes, since currentPosition
        // only extrapolates while still PLAYING. Stopping resets it to 0. Example: pausing 5 s
        // after playing from 0 stores 5000.
        position = newState == PlaybackStateCompat.STATE_STOPPED ? 0 : currentPosition();
        positionUpdatedAt = SystemClock.elapsedRealtime();
        state = newState;
        updatePlaybackState();
    }

    private void updatePlaybackState() {
        // Speed is 1 while playing and 0 otherwise. Together with positionUpdatedAt from the
        // elapsed-realtime clock, this lets controllers compute the live position themselves
        // without further updates.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f, positionUpdatedAt)
                .setActiveQueueItemId(queueIndex >= 0 && queueIndex < queue.size()
                        ? queue.get(queueIndex).getQueueId() : MediaSessionCompat.QueueItem.UNKNOWN_ID)
                .build();
        mediaSession.setPlaybackState(playbackState);
    }

    private void skipTo(int index) {
        // There is nothing to skip to in an empty queue, so state and index stay unchanged.
        if (queue.isEmpty()) return;
        // The queue wraps around at both ends.
        queueIndex = (index + queue.size()) % queue.size();
        // Because size is added before the modulo above, -1 maps to the last item: with 3 items,
        // -1 gives 2 and 3 gives 0. The new item starts at position 0 with the state left as it
        // was, so playback continues.
        position = 0;
        positionUpdatedAt = SystemClock.elapsedRealtime();
        updateMetadata();
        updatePlaybackState();
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            // Ignored until a queue exists. setActive comes before the state change so the session
            // is active when it reports playing.
            if (queue.isEmpty()) return;
            mediaSession.setActive(true);
            setState(PlaybackStateCompat.STATE_PLAYING);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            int index = findIndex(mediaId);
            // Unknown ids are ignored; a known one moves the queue there and then starts playing.
            if (index >= 0) {
                skipTo(index);
                onPlay();
            }
        }

        @Override
        public void onPause() {
            // Only a playing session pauses, so pausing while stopped or paused changes nothing
            // and keeps the position.
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            // The state goes to stopped, with position 0, before the session is deactivated.
            setState(PlaybackStateCompat.STATE_STOPPED);
            mediaSession.setActive(false);
        }

        @Override
        public void onSkipToNext() {
            // Past the last item wraps to the first and, in onSkipToPrevious, before the first
            // wraps to the last, both through skipTo.
            skipTo(queueIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            skipTo(queueIndex - 1);
        }
    }
}
