/*
 * Keeps one app-wide connection to a media browser service and decides which music source that
 * connection points at. Broadcast receivers, a network monitor, a phone-state monitor, the
 * purchase manager and the player availability callback drive refreshSources, connect,
 * checkSourceChanged and the pause and resume calls. connect waits on config, purchase state and
 * fetched playlists, setting pendingConnect so that one of those callbacks retries it later. Once
 * a source resolves, it opens a MediaBrowserCompat whose root subscription produces the controller
 * used for every transport call. State listeners keep the connection alive, and removing the last
 * one disconnects it.
 */
package com.norlato.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.playlists.MusicSourceType;
import com.norlato.api.domain.playlists.PlaylistSource;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.Session;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.network.NetworkChangeMonitor;
import com.norlato.core.phone.PhoneStateMonitor;
import com.norlato.pt.NorlaToApplication;
import com.norlato.state.AppConfigManager;
import com.norlato.state.ApplicationState;
import com.norlato.state.PurchaseManager;
import com.norlato.state.SessionManager;
import com.norlato.state.SessionState;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.j.PlaylistsResult;
import com.norlato.tasks.j.PlaylistsTask;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.PlayerAvailabilityListener;
import fm.feed.android.playersdk.model.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MusicController {

    /**
     * The holder class loads on the first getInstance call, so the constructor and its receiver
     * registrations run at that point and only once.
     */
    private static class InstanceHolder {
        public static MusicController instance = new MusicController();
    }

    /**
     * Callbacks run on the thread that changes the state; onConnected follows a completed root
     * subscription, not merely a browser connection.
     */
    public interface StateListener {
        void onConnecting();
        void onConnected();
        void onConnectionLost();
        void onDisconnected();
    }

    public static abstract class StateListenerAdapter implements StateListener {
        public void onConnecting() {}
        public void onConnected() {}
        public void onConnectionLost() {}
        public void onDisconnected() {}
    }

    public static MusicController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * CONNECTED is set only in onChildrenLoaded, so a browser that connects but never loads its
     * root stays CONNECTING.
     */
    private static enum State {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * Cleared and refilled by rebuildAvailableSources. After any rebuild it holds at least one
     * entry, because the basic source is added when nothing else matches.
     */
    private List<StationPlaylist> availableSources = new ArrayList<>();
    /**
     * null means no fetch has succeeded yet; hasLoadedSources tests exactly this.
     */
    private List<StationPlaylist> fetchedSources = null;
    private Set<PlaylistListener> playlistListeners = new HashSet<>();

    private boolean autoPlay;
    private PlaylistSource currentSource;
    private boolean inBackground;
    /**
     * Set when connect has to wait on config, purchase state or sources. Each of those completions
     * checks it and calls connect again, and it is cleared once a connect finishes or fails.
     */
    private boolean pendingConnect;
    /**
     * Tracks an explicit pause by the user so that resumeIfAllowed does not restart playback on
     * its own.
     */
    private boolean userStopped = false;

    /**
     * Tracks callbacks registered on the current controller only. It is emptied whenever a new
     * controller is created, so callers have to add their callbacks again after each reconnect.
     */
    private Set<MediaControllerCompat.Callback> controllerCallbacks = new HashSet<>();
    /**
     * Insertion order is kept, so listeners are notified in the order they were added.
     */
    private Set<StateListener> stateListeners = new LinkedHashSet<>();

    private State state = State.DISCONNECTED;

    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    /**
     * Root id of the connected browser, kept so that it can be unsubscribed on disconnect or on a
     * lost connection.
     */
    private String mediaId;

    private final IntentReceiverBase configReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            // A config or time pass change either completes a connect that was waiting on config,
            // or checks whether the resolved source has moved.
            if (pendingConnect) {
                connect();
            } else {
                checkSourceChanged();
            }
        }
    };

    private final IntentReceiverBase sessionReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            // Logout and changes to the show-feed setting can change what resolveSource returns.
            checkSourceChanged();
        }
    };

    private final NetworkChangeMonitor lifecycleMonitor = new NetworkChangeMonitor(
            new NetworkChangeMonitor.NetworkChangeListener() {
        @Override
        public void onConnected() {
            // Only regaining a network triggers a refresh. After the first successful fetch, a
            // refresh rebuilds from stored data rather than fetching again.
            refreshSources();
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onNetworkChanged() {
        }
    });

    private final PurchaseManager.PurchaseListener purchaseListener = new PurchaseManager.PurchaseListener() {
        @Override
        public void onPurchaseLoaded(ProgramPurchase purchase) {
            // Success and error both retry connect; connect asks isIdle again, so a purchase that
            // is still loading simply parks the request once more.
            if (pendingConnect) {
                connect();
            }
        }

        @Override
        public void onPurchaseError(Exception e) {
            if (pendingConnect) {
                connect();
            }
        }
    };

    private final IntentReceiverBase foregroundReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            if ("ACTION_APPLICATION_BECOME_FOREGROUND".equals(intent.getAction())) {
                inBackground = false;
                // connect, not reconnect, so an existing connection only replays onConnecting and
                // onConnected to the listeners.
                connect();
            } else if ("ACTION_APPLICATION_BECOME_BACKGROUND".equals(intent.getAction())) {
                inBackground = true;
                // Going to the background pauses the music unless a session is currently playing.
                if (!(SessionManager.getInstance().isCurrentSessionPlaying())) {
                    pausePlayback();
                }
            }
        }
    };

    private final PhoneStateMonitor phoneStateMonitor = new PhoneStateMonitor(new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String number) {
            super.onCallStateChanged(state, number);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resume after a call when in the foreground or while a session is playing
                    if (SessionState.getInstance().isBackground() &&
                            SessionManager.getInstance().isCurrentSessionPlaying() ||
                            SessionState.getInstance().isForeground()) {
                        clearUserPause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                // A call pauses playback without setting userStopped, so the idle branch above can
                // resume it through clearUserPause.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    pausePlayback();
                    break;
            }
        }
    });

    private final MediaBrowserCompat.ConnectionCallback browserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            // Any earlier subscription on the root is dropped before subscribing again, so
            // subscriptionCallback receives a single load for it.
            mediaId = browser.getRoot();
            browser.unsubscribe(mediaId);
            browser.subscribe(mediaId, subscriptionCallback);
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            // Suspension and failure are handled the same way: listeners get onConnectionLost and
            // no retry is scheduled here.
            handleConnectionLost();
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            handleConnectionLost();
        }

    };

    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onError(String parentId, Bundle options) {
            super.onError(parentId, options);
            handleConnectionLost();
        }

        @Override
        public void onError(String parentId) {
            // Both overloads without options forward to the versions that take options, using an
            // empty Bundle.
            onError(parentId, new Bundle());
        }

        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children, Bundle options) {
            super.onChildrenLoaded(parentId, children, options);
            // createController returns null on RemoteException. In that case the state still
            // becomes CONNECTED, but every transport call does nothing.
            controller = MusicUtils.createController(getContext(), browser.getSessionToken());
            // Callbacks registered on the previous controller do not carry over to the new one.
            controllerCallbacks.clear();
            pendingConnect = false;
            state = State.CONNECTED;

            for (StateListener listener : copyStateListeners()) {
                listener.onConnected();
            }
        }

        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            onChildrenLoaded(parentId, children, new Bundle());
        }
    };

    /**
     * Order matters: the receivers and monitors are registered before the network monitor starts,
     * so refreshes and connects caused by early events already find listeners in place.
     */
    private MusicController() {
        initPlayer();
        registerConfigReceiver();
        registerSessionReceiver();
        registerForegroundReceiver();
        startPhoneListener();

        lifecycleMonitor.start();
    }

    private void initPlayer() {
        final PlayerAvailabilityListener listener = new PlayerAvailabilityListener() {
            @Override
            public void onAvailable() {
                // Availability and unavailability both trigger a rebuild, because the station list
                // used for filtering can change either way.
                refreshSources();
            }

            @Override
            public void onUnavailable() {
                refreshSources();
            }
        };
        Player.getInstance().onPlayerAvailability(listener);
    }

    private void registerSessionReceiver() {
        IntentFilter filter = new IntentFilter("ApplicationState.ACTION_LOGOUT");
        filter.addAction("ApplicationState.ACTION_CONFIG_SHOW_FEED_FM_CHANGED");
        sessionReceiver.registerLocal(filter);
    }

    private void registerConfigReceiver() {
        IntentFilter filter = new IntentFilter("AppConfigManager.ACTION_CONFIG_CHANGED");
        filter.addAction("TimePassManager.ACTION_TIME_PASS_CHANGED");
        configReceiver.registerLocal(filter);
    }

    private void registerForegroundReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_APPLICATION_BECOME_FOREGROUND");
        filter.addAction("ACTION_APPLICATION_BECOME_BACKGROUND");
        foregroundReceiver.registerLocal(filter);
    }

    private void startPhoneListener() {
        phoneStateMonitor.start();
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshSources() {
        // Does nothing while logged out, so fetchedSources stays null and connect keeps parking
        // requests until a later event arrives.
        if (ApplicationState.getInstance().isLoggedIn()) {
            // fetchedSources is set once, by the first success. Later calls only
            // rebuild from it.
            if (hasLoadedSources()) {  // At least one run has completed
                notifySourcesChanged();
                if (pendingConnect) {
                    connect();
                }
            } else {
                NorlaToApplication.getInstance().getTaskManager().execute(
                        new PlaylistsTask().retryPolicy(new DefaultRetryPolicy()),
                        new TaskListener<PlaylistsResult>() {

                            @Override
                            protected void onSuccess(PlaylistsResult result) {
                                super.onSuccess(result);
                                // The list is copied so that later changes to the result object do
                                // not reach the rebuild.
                                fetchedSources = new ArrayList<>(result.getPlaylists());
                                notifySourcesChanged();
                                if (pendingConnect) {
                                    connect();
                                }
                            }

                            @Override
                            protected void onFailure(Exception e) {
                                super.onFailure(e);
                                // An empty list counts as loaded while connecting, and the
                                // rebuild falls back to the basic source. It is then cleared so
                                // a later refresh fetches again.
                                fetchedSources = new ArrayList<>();
                                notifySourcesChanged();
                                if (pendingConnect) {
                                    connect();
                                }
                                fetchedSources = null;
                            }

                        });
            }
        }
    }

    private void notifySourcesChanged() {
        rebuildAvailableSources();
        for (PlaylistListener listener : playlistListeners) {
            // Every listener gets its own result object, but each wraps the same availableSources
            // list, which the next rebuild clears and refills.
            listener.onSourcesChanged(new PlaylistsResult(availableSources));
        }
    }

    /**
     * Returns the available entry equal to NORLATO_SOURCE, or else a newly built basic playlist.
     */
    private StationPlaylist findBasicSource() {
        StationPlaylist foundSource = null;
        if (availableSources != null) {
            for (StationPlaylist option : availableSources) {
                if (option.equals(MusicSource.NORLATO_SOURCE)) {
                    foundSource = option;
                    break;
                }
            }
        }

        if (foundSource == null) {
            // A fresh basic playlist is built only when no available entry equals NORLATO_SOURCE.
            foundSource = MusicUtils.createBasicPlaylist(getContext());
        }

        return foundSource;
    }

    @SuppressWarnings("ConstantConditions")
    private void rebuildAvailableSources() {
        // FEED_FM playlists are kept only when the player reports a station whose norlato_id
        // option equals the playlist key. All other types are pointed at the local music service
        // and always kept. For example, fetched [A: FEED_FM, key "x"; B: local] with no station
        // tagged "x" gives [B]. If every playlist is dropped, the basic source is used instead.
        availableSources.clear();
        List<Station> stations = Player.getInstance().getStationList();
        if (stations == null) {
            stations = Collections.emptyList();
        }

        if(hasLoadedSources()) {
            for (StationPlaylist playlist : fetchedSources) {
                if (playlist.getType() == MusicSourceType.FEED_FM) {
                    // Each playlist gets its own copy of the service component.
                    playlist.setComponentName(FeedFmService.SERVICE_COMPONENT.clone());
                    for (Station station : stations) {
                        if (Objects.equals(playlist.getPlaylistKey(), station.getOption("norlato_id"))) {
                            availableSources.add(playlist);
                            break;
                        }
                    }
                } else {
                    ComponentName localComponent = new ComponentName(NorlaToApplication.getInstance().getPackageName(), "com.norlato.music.local.MusicService");
                    playlist.setComponentName(localComponent);
                    availableSources.add(playlist);
                }
            }
        }

        // If there aren't any matching playlists, use a non-fetched "NorlaTo" source as fallback
        if (availableSources.isEmpty()) {
            availableSources.add(findBasicSource());
        }
    }

    private void checkSourceChanged() {
        PlaylistSource latestSource = resolveSource();
        // An equal source needs no reconnect; any difference, including null against a value,
        // stops playback and reconnects.
        if (Objects.equals(currentSource, latestSource)) {
            currentSource = latestSource;
        } else {
            reconnect();
        }
    }

    public void addPlaylistListener(PlaylistListener listener) {
        if (listener != null) {
            // Null is ignored. The refresh makes every listener, the new one included, receive the
            // current sources when the user is logged in.
            playlistListeners.add(listener);
            refreshSources();
        }
    }

    public void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        // An immediate onConnected happens only when connected with radio disabled. Otherwise a
        // full reconnect runs, which first sends onDisconnected to every listener, the new one
        // included.
        if (state == State.CONNECTED && !isRadioEnabled()) {
            listener.onConnected();
        } else {
            reconnect();
        }
    }

    public void removeStateListener(StateListener listener) {
        // onDisconnected goes only to a listener that was actually registered; removing the last
        // one tears down the connection whatever the outcome.
        if (stateListeners.remove(listener)) {
            listener.onDisconnected();
        }
        if (stateListeners.isEmpty()) {
            disconnect();
        }
    }

    private void connect() {

        // Config is required before anything else, because isRadioEnabled and resolveSource both
        // read it.
        if (AppConfigManager.getInstance().getConfig() == null) {
            pendingConnect = true;  // Wait until the config is loaded
            return;
        }

        // Check for prerequisites. If prereqs are not met, we will try again later
        if (isRadioEnabled()) {
            if (!PurchaseManager.getInstance().isIdle()) {
                pendingConnect = true;  // Purchase state pending; track and refresh when idle
                PurchaseManager.getInstance().fetchPurchase(purchaseListener);
                return;
            } else if (!hasLoadedSources()) {
                pendingConnect = true;  // Can't connect without sources; loading is async
                refreshSources();
                return;
            }
        }

        currentSource = resolveSource();

        // A null source means logged out or no config; nothing connects and the pending request is
        // dropped.
        if (currentSource == null) {
            pendingConnect = false;

        } else if (state == State.CONNECTED) {
            for (StateListener listener : copyStateListeners()) {
                listener.onConnecting();
                listener.onConnected();
            }
            pendingConnect = false;

        } else if (state == State.DISCONNECTED) {
            state = State.CONNECTING;
            for (StateListener listener : copyStateListeners()) {
                listener.onConnecting();
            }

            // Initialize the browser; the callback will handle actual connection
            browser = new MediaBrowserCompat(
                    getContext(),
                    currentSource.getComponentName(),
                    browserCallback,
                    null);
            browser.connect();

        } else {
            // Allow any pending state change to continue and handle state again after
            pendingConnect = false;
        }
    }

    private static boolean isOtherSource(PlaylistSource source) {
        return Objects.equals(source, MusicSource.OTHER_SOURCE);
    }

    private boolean isRadioEnabled() {
        AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        // Grouped as (config present and radio flag set) or saved user flag, so the saved flag
        // enables radio even without config.
        return config != null && config.isRadioEnabled() || UserSavedState.isFeedFm();
    }

    private boolean hasPremiumAccess() {
        final AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
        final boolean hasPurchased = hasActivePurchase();
        // Grouped as (config present and premium flag set) or active purchase.
        return config != null && config.isPremiumMusicEnabled() || hasPurchased;
    }

    private void disconnect() {
        pendingConnect = false;

        // Playback is stopped while the controller still exists, because stopping goes through its
        // transport controls.
        if (isPlaying()) {
            stopPlayback();
        }

        for (StateListener listener : copyStateListeners()) {
            listener.onDisconnected();
        }

        if (browser != null) {
            browser.disconnect();
        }

        if (browser != null && mediaId != null) {
            browser.unsubscribe(mediaId);
        }

        // Every connection field is reset, so the next connect takes the DISCONNECTED branch and
        // builds a new browser.
        browser = null;
        controller = null;
        mediaId = null;
        currentSource = null;
        state = State.DISCONNECTED;
    }

    private List<StateListener> copyStateListeners() {
        // Listeners may add or remove themselves from inside a callback, so iteration runs over a
        // snapshot.
        return new ArrayList<>(stateListeners);  // Avoid concurrent modification
    }

    public void stopPlayback() {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls != null) {
            controls.stop();
        }
    }

    public void resumeIfAllowed() {
        // Resumes only when the muted flag is clear and the user has not paused.
        if (!isStopRequested() && !userStopped) {
            clearUserPause();
        }
    }

    public void resumePlayback() {
        // An explicit resume clears both the muted flag and the user pause, then starts playback.
        clearRadioFlag();
        clearUserPause();
    }

    public void pauseByUser() {
        userStopped = true;
        pausePlayback();
    }

    private void clearUserPause() {
        userStopped = false;
        startPlayback();
    }

    public void pausePlayback() {
        if (isPlaying()) {
            MediaControllerCompat.TransportControls controls = getTransportControls();
            if (controls != null) {
                controls.pause();
            }
        }
    }

    public void startPlayback() {

        // Do not start playback if the app is in the background and there is no player
        if (inBackground && !(SessionManager.getInstance().hasActivePlayer())) {
            return;
        }

        if (!isPlaying()) {
            MediaControllerCompat.TransportControls controls = getTransportControls();
            if (controls != null) {
                controls.play();
            }
        }
    }

    public void skipToNext() {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls != null) {
            // The muted flag is cleared only when controls exist, that is, when a controller is
            // connected.
            clearRadioFlag();
            controls.skipToNext();
        }
    }

    public void skipToPrevious() {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls != null) {
            controls.skipToPrevious();
        }
    }

    public boolean isPlaying() {
        return MusicUtils.isPlayingState(controller);
    }

    public void selectSource(PlaylistSource source) {
        selectSource(source, true);
    }

    public void selectSource(PlaylistSource source, boolean checkEnabled) {
        // Choosing OTHER mutes and pauses without saving it as the source. Any other source is
        // saved, and its flags cleared, only when checkEnabled is true.
        if (Objects.equals(source, MusicSource.OTHER_SOURCE)) {
            enableRadio();

        } else if (checkEnabled) {
            userStopped = false;
            clearRadioFlag();
            UserSavedState.setMusicSource(source);
        }

        // With checkEnabled false, a reconnect happens only when the source differs:
        // selectSource(current, false) does nothing, while selectSource(current, true) always
        // reconnects.
        if (!Objects.equals(source, currentSource) || checkEnabled) {
            reconnect();
        }
    }

    /**
     * Reconnect the controller if the source has changed; used in response to changing state
     */
    public void refreshSourceIfChanged() {
        PlaylistSource latestSource = resolveSource();
        if (!Objects.equals(latestSource, currentSource)) {
            reconnect();
        }
    }

    /**
     * Reconnect the controller; used in response to a change
     */
    private void reconnect() {
        // Stopping here covers the case disconnect skips, because disconnect stops only when the
        // state reads as playing.
        stopPlayback();
        disconnect();
        connect();
    }

    /**
     * When true, resolvePlaylist ignores the pending session's default playlist.
     */
    public boolean getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaylistSource getCurrentSource() {
        return currentSource;
    }

    /**
     * Resolve the latest music source for the current user.
     * @return The current app-specific source or null if not yet available.
     */
    private PlaylistSource resolveSource() {
        PlaylistSource source = null;

        if (ApplicationState.getInstance().isLoggedIn()
                && AppConfigManager.getInstance().getConfig() != null) {

            // A saved "other" source mutes the built-in playback
            PlaylistSource savedSource = UserSavedState.getMusicSource();
            // Resolving has a side effect: each call with a saved OTHER source mutes and pauses
            // again, and the source passed on stays null.
            if (isOtherSource(savedSource)) {
                enableRadio();
            } else {
                source = savedSource;
            }

            if (isRadioEnabled()) {
                source = resolvePlaylist(source);
            } else {
                // Radio disabled ignores the saved source completely.
                source = MusicSource.NORLATO_SOURCE;  // Radio disabled; use the built-in source
            }
        }

        return source;
    }

    private StationPlaylist resolvePlaylist(PlaylistSource source) {
        final Session session = SessionManager.getInstance().getPendingSession();
        // Audio coaching counts only together with available sources: the condition below reads
        // premium or purchase or (coaching and sources).
        final boolean audioCoaching = session != null && session.isAudioCoaching();

        // If there is a pending session, allow that session to choose the default playlist.
        PlaylistSource sessionSource = null;
        // A session's default playlist applies only when autoPlay is off and the key is not blank.
        // It is treated as a FEED_FM-service source and takes precedence over the saved one.
        if (session != null && !getAutoPlay()) {
            String keyString = session.getDefaultPlaylist();
            if (keyString != null && keyString.trim().length() > 0) {
                sessionSource = new MusicSource(keyString, FeedFmService.SERVICE_COMPONENT);
            }
        }

        // Premium sources are used with premium access, an active purchase, or an
        // audio-coached session when sources are available.
        if (hasPremiumAccess() || hasActivePurchase() || audioCoaching && hasSources()) {

            // If the current or session source isn't in the available sources, pick another one
            if (source == null || !availableSources.contains(sessionSource != null
                    ? sessionSource : source)) {
                source = pickLowestRankedSource();
            }

            // Return the matching available playlist
            for (StationPlaylist option : availableSources) {
                if (Objects.equals(sessionSource != null ? sessionSource : source, option)) {
                    return option;
                }
            }
        }

        // Default to the "NorlaTo" self-hosted source
        return findBasicSource();
    }

    private StationPlaylist pickLowestRankedSource() {
        StationPlaylist source = null;
        if (!availableSources.isEmpty()) {
            // Returns the entry with the smallest getSortOrder, or null when the list is empty.
            source = (StationPlaylist) Collections.min(availableSources, new Comparator<StationPlaylist>() {
                @Override
                public int compare(StationPlaylist lhs, StationPlaylist rhs) {
                    return Integer.compare(lhs.getSortOrder(), rhs.getSortOrder());
                }
            });
        }
        return source;
    }

    public void resetToDefaultSource() {
        // Mutes and pauses, then connects. When already connected this only replays the listener
        // callbacks.
        enableRadio();
        connect();
    }

    private void enableRadio() {
        // Sets the saved muted flag, which isStopRequested reports, and pauses any current
        // playback.
        UserSavedState.setMuted(true);
        pausePlayback();
    }

    public boolean isStopRequested() {
        return UserSavedState.isMuted();
    }

    private void clearRadioFlag() {
        UserSavedState.setMuted(false);
    }

    private boolean hasActivePurchase() {
        return PurchaseManager.getInstance().getCurrentPurchase() != null;
    }

    private boolean hasLoadedSources() {
        // True once any fetch has succeeded; a failed fetch sets it back to null after its
        // notification.
        return fetchedSources != null;
    }

    private boolean hasSources() {
        return !availableSources.isEmpty();
    }

    public PlaybackStateCompat getPlaybackState() {
        return controller == null ? null : controller.getPlaybackState();
    }

    public MediaMetadataCompat getMetadata() {
        return controller == null ? null : controller.getMetadata();
    }

    public void addControllerCallback(MediaControllerCompat.Callback callback) {
        // Ignored while no controller exists, and duplicates are not registered twice.
        if (controller != null && !controllerCallbacks.contains(callback)) {
            controllerCallbacks.add(callback);
            controller.registerCallback(callback);
        }
    }

    public void removeControllerCallback(MediaControllerCompat.Callback callback) {
        if (controller != null) {
            controller.unregisterCallback(callback);
            controllerCallbacks.remove(callback);
        }
    }

    private void handleConnectionLost() {
        // The browser and mediaId are kept, but the DISCONNECTED state makes the next connect
        // build a new browser.
        state = State.DISCONNECTED;

        if (mediaId != null) {
            browser.unsubscribe(mediaId);
        }

        // A lost connection is not retried here; a later event or a reconnect has to call connect.
        pendingConnect = false;
        controller = null;
        for (StateListener listener : copyStateListeners()) {
            listener.onConnectionLost();
        }
    }

    private MediaControllerCompat.TransportControls getTransportControls() {
        return controller == null ? null : controller.getTransportControls();
    }

    private Context getContext() {
        return NorlaToApplication.getInstance();
    }

}
