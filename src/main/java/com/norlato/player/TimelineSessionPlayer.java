/*
 * Drives a TimelineMediaPlayer for one Session and republishes its progress to
 * SessionPlayerListeners, an optional SessionAnnotation, the PlayerRegistry snapshot keyed by
 * session id, and an Android MediaSessionCompat. Timeline boundaries arriving through
 * onTimelineEvent and onSeekEvents update the current component, the stored position and the
 * feedback flag, and mark components complete through SessionManager. Transport requests from the
 * UI, media buttons, headset, noisy-audio and phone-call events go to play, start (which pauses),
 * fastForward and rewind, which seek through startAt or call the media player's play and pause.
 * onResume and onStop rebuild and drop the media player and receivers only for sessions that are
 * not audio coaching, while release frees the player, media session and receivers.
 */
package com.norlato.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.phone.PhoneStateMonitor;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.session.player.PlayerRegistry;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.pt.ui.session.player.cast.MediaActionsReceiver;
import com.norlato.state.ProgramManager;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * TimelineSessionPlayer interacts with TimelineMediaPlayer and translates Timeline events into PlayerStatus events.
 */
public class TimelineSessionPlayer implements TimelineRenderer.TimelineEventListener, SessionPlayer, TimelineMediaPlayer.Callbacks, PlayerController {

    private static final String TAG = "TimelineSessionPlayer";

    private Context context;
    /**
     * Every notification iterates over a copy from copyListeners, so a listener may add or remove
     * itself during a callback without a ConcurrentModificationException.
     */
    private Set<SessionPlayerListener> listeners;
    /**
     * Single annotation observer set through addControllerListener; it may be null, and when
     * present it receives component, pause, seek and event callbacks before the
     * SessionPlayerListeners.
     */
    private SessionAnnotation listener;

    private SessionComponent currentComponent;
    /**
     * Holds the position in the units startAt receives (setPosition multiplies milliseconds by
     * 1000 before storing), so buildProgress and updatePlaybackState divide it by 1000 when
     * publishing.
     */
    private long positionMs;
    /**
     * True when the registry snapshot found at construction or resume was in the loading state;
     * the next onSeekEvents clears it and forces that seek to be treated as forward.
     */
    private boolean resumeAfterFeedback;
    /**
     * Set while playback is inside a Feedback section; it suppresses position updates and
     * finishing on onEnded, and is reported as loading in the registry snapshot.
     */
    private boolean inFeedback = false;
    /**
     * Play state last requested through startAt or cleared by start; only used to fill the
     * registry snapshot.
     */
    private boolean playing;
    private TimelineMediaPlayer mediaPlayer;

    private final Session session;
    private MediaSessionCompat mediaSession;

    /**
     * Picasso target that puts the loaded artwork into the media session metadata; it is held in a
     * field because Picasso keeps only a weak reference to targets.
     */
    private final Target artworkTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mediaSession == null) return;
            if (bitmap.isRecycled()) return;

            Logger.debug(TAG, "bitmap.getByteCount() = " + bitmap.getByteCount());
            // The builder starts empty, so this metadata holds only the artwork and replaces any
            // title or subtitle already set on the session.
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap).build();
            mediaSession.setMetadata(metadata);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Do nothing
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Not implemented
        }
    };

    private final IntentReceiverBase headsetReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            // Sticky broadcasts are skipped so the last headset state replayed on registration
            // does not pause playback; only a live unplug (state 0) pauses, while plug-in (state
            // 1) only logs and a missing extra (-1) does nothing.
            if (!isStickyBroadcast() && Objects.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        Logger.debug(TAG, "Headset unplugged");
                        start();
                        break;
                    case 1:
                        Logger.debug(TAG, "Headset plugged");
                        break;
                }
            }
        }
    };

    /**
     * Pauses playback through start on each broadcast, which registerReceivers limits to the
     * audio-becoming-noisy action.
     */
    private final IntentReceiverBase noisyReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            start();
        }
    };

    /**
     * Re-reads the coaching-tips preference on each local broadcast and toggles the media player's
     * audio to match.
     */
    private final IntentReceiverBase configReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            if (mediaPlayer != null) {
                mediaPlayer.setAudioEnabled(UserSavedState.isCoachingTipsEnabled());
            }
        }
    };

    private final PhoneStateMonitor phoneStateMonitor = new PhoneStateMonitor(new PhoneStateListener() {

        // Kept across callbacks so a call that rings and then goes off-hook still resumes
        // afterwards; the OR keeps the first true value even though start has already paused the
        // player by the second state.
        private boolean wasPlayingBeforeCall;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    wasPlayingBeforeCall = wasPlayingBeforeCall || (mediaPlayer != null && mediaPlayer.isPlayWhenReady() && session.isAudioCoaching());
                    start();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // When the call ends, playback resumes through setPlayWhenReady, which
                    // restarts at the first pending component's start rather than the paused
                    // position; the flag is then cleared so later idle events do nothing.
                    if (wasPlayingBeforeCall) {
                        setPlayWhenReady(true);
                    }
                    wasPlayingBeforeCall = false;
                    break;
            }
        }
    });

    @SuppressWarnings("WeakerAccess")
    public TimelineSessionPlayer(Context context, Session session) {
        this.context = context;
        this.session = session;
        listeners = new HashSet<>();

        // A registry entry left in the loading state, as written while in feedback, makes the next
        // seek resume forward; see onSeekEvents.
        PlayerStatus playerStatus = PlayerRegistry.getInstance().getPlayer(session.getId());
        resumeAfterFeedback = playerStatus != null && playerStatus.isLoading();
        initController();
        registerReceivers();

        positionMs = 0;
        setupMediaSession();

        if (session.isAudioCoaching()) {
            registerReceivers();
        }
    }

    /**
     * Creates the media player only when none exists, so onResume can call it repeatedly; the
     * player reports timeline events and media callbacks back to this object on the current
     * thread's handler, and an attached annotation is rebound to the session and this controller.
     */
    private void initController() {
        if (mediaPlayer == null) {
            mediaPlayer = new TimelineMediaPlayer(context, session.getSessionTimeline(), this, ThreadRunner.getCurrentHandler(), this);
            mediaPlayer.setAudioEnabled(UserSavedState.isCoachingTipsEnabled());
            if (listener != null) {
                listener.setSession(session);
                listener.setSessionPlayerController(this);
            }
        }
    }

    @Override
    public void addListener(SessionPlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SessionPlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Records the requested play state and component, seeks the media player, stores the target as
     * the new position and then calls play or pause; without a player or a component it does
     * nothing, so a null currentComponent blocks the seek.
     */
    public void startAt(SessionComponent component, long movePositionUs, boolean playWhenReady) {
        if (mediaPlayer == null || component == null) return;

        this.playing = playWhenReady;
        currentComponent = component;
        mediaPlayer.seekTo(movePositionUs);
        positionMs = movePositionUs;
        if (playWhenReady) {
            play();
        } else {
            pause();
        }
    }

    @Override
    public void setPosition(SessionComponent component, long movePositionMs, boolean playWhenReady) {
        // Converts milliseconds to the units startAt expects, for example 4,500 becomes 4,500,000.
        startAt(component, movePositionMs * 1000L, playWhenReady);
    }

    @Override
    public void start() {
        // Pauses playback: it returns early unless the player is set to play and has not ended, so
        // repeated calls only act once.
        if (mediaPlayer == null || !mediaPlayer.isPlayWhenReady() || mediaPlayer.isEnded()) return;

        Logger.debug(TAG, "Player paused");
        mediaPlayer.pause();
        playing = false;
        PlayerRegistry.getInstance().putPlayer(session.getId(), buildProgress());
        // The snapshot is written before this check, so the registry records the pause even when
        // no component is known; listeners and the media session are told only when one is.
        if (currentComponent == null) return;

        if (listener != null) listener.onSessionPaused(currentComponent);
        for (final SessionPlayerListener playerListener : copyListeners()) {
            playerListener.onSessionPaused(new PlayerStatus(currentComponent));
        }
        updatePlaybackState(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Ignores the stored position and restarts from the session's first pending component;
        // when none is pending the session finishes instead.
        currentComponent = session.getFirstPendingComponent();
        if (currentComponent == null) {
            finishSession();
        } else {
            long offsetUs = getComponentPosition(currentComponent);
            Logger.debug(TAG, "Starting session for %s at %d", currentComponent.getMove().getId(), offsetUs);
            startAt(currentComponent, offsetUs, playWhenReady);
        }
    }

    /**
     * Returns the time of the first Component boundary the event timeline reports for the
     * component, or 0 when it reports none, so such a component starts from the timeline's
     * beginning.
     */
    private long getComponentPosition(SessionComponent currentComponent) {
        List<SectionBoundary> boundaries = session.getSessionTimeline().getEventTimeline().getEvents(currentComponent, Section.SectionType.Component, true);

        return boundaries.isEmpty()
                ? 0
                : boundaries.get(0).getTime();
    }

    /**
     * Refreshes the media session state first; audio-coaching sessions keep their player and
     * receivers through onStop, so nothing else is rebuilt for them.
     */
    public void onResume() {
        updatePlaybackState(mediaPlayer != null && mediaPlayer.isPlayWhenReady());
        if (session.isAudioCoaching()) return;

        if (currentComponent != null) {
            initController();
            // Restores the position saved in the registry, in milliseconds, in the paused state,
            // so playback waits for a play request after returning.
            PlayerStatus playerStatus = PlayerRegistry.getInstance().getPlayer(session.getId());
            resumeAfterFeedback = playerStatus != null && playerStatus.isLoading();
            if (playerStatus != null) {
                setPosition(currentComponent, playerStatus.getPosition(), false);
            }
        }
        registerReceivers();
    }

    /**
     * Sessions that are not audio coaching drop the player and receivers while stopped and get
     * them back in onResume; audio-coaching sessions keep both.
     */
    public void onStop() {
        updatePlaybackState(mediaPlayer != null && mediaPlayer.isPlayWhenReady());
        if (!session.isAudioCoaching()) {
            releasePlayer();
            unregisterReceivers();
        }
    }

    /**
     * Reuses and mutates the existing registry entry for this session when there is one, so fields
     * not set here survive; the position is divided by 1000 to milliseconds, and loading is true
     * while in feedback or waiting to resume after it.
     */
    private PlayerStatus buildProgress() {
        PlayerStatus playerStatus = PlayerRegistry.getInstance().getPlayer(session.getId());
        playerStatus = playerStatus != null ? playerStatus : new PlayerStatus();
        playerStatus.setPlayWhenReady(playing);
        playerStatus.setPosition(positionMs / 1000);
        playerStatus.setCurrentComponent(currentComponent);
        playerStatus.setLoading(inFeedback || resumeAfterFeedback);
        playerStatus.setEnded(mediaPlayer != null && mediaPlayer.isEnded());
        return playerStatus;
    }

    /**
     * The reference is nulled after release so every null check elsewhere treats the player as
     * gone until initController creates a new one.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            if (listener != null) listener.onSessionPlayerReleased();
            mediaPlayer = null;
        }
    }

    @Override
    public void release() {
        // Frees the player, then clears metadata and callbacks from the media session before
        // releasing it, detaches it from the MediaRouter and unregisters every receiver.
        releasePlayer();
        mediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
        mediaSession.setCallback((MediaSessionCompat.Callback) null);
        mediaSession.release();

        MediaRouter router = MediaRouter.getInstance(NorlaToApplication.getInstance().getApplicationContext());
        router.setMediaSessionCompat(null);
        unregisterReceivers();
    }

    /**
     * The annotation sees every boundary first; then Component starts switch the current
     * component, PositionUpdate boundaries save progress unless in feedback, and CompleteComponent
     * starts mark the component done.
     */
    @Override
    public void onTimelineEvent(SectionBoundary boundary, long elapsedMs) {
        if (listener != null) {
            listener.onSessionEvent(boundary, elapsedMs);
        }

        if (boundary.isOfType(Section.SectionType.Component)) {
            if (boundary.isStart()) {
                currentComponent = boundary.getSection().getComponent();
            }
        } else if (boundary.isOfType(Section.SectionType.PositionUpdate)) {
            if (!inFeedback) {
                positionMs = boundary.getTime();
                PlayerRegistry.getInstance().putPlayer(session.getId(), buildProgress());
            }
        } else if (boundary.isOfType(Section.SectionType.CompleteComponent) && boundary.isStart()) {
            SessionComponent component = boundary.getSection().getComponent();
            SessionManager.getInstance().completeComponent(component, session);
        }

        // PositionUpdate boundaries are left out of the debug log; all other types are logged with
        // their delay divided by 1000.
        if (!boundary.isOfType(Section.SectionType.PositionUpdate)) {
            Logger.debug(TAG, "Got %s, framePosition = %s, delay = %s ms", boundary, elapsedMs, (elapsedMs - boundary.getTime()) / 1000);
        }

        if (boundary.isOfType(Section.SectionType.Feedback) && UserSavedState.isFeedbackEnabled()) {
            // Both the start and end boundary of a Feedback section set the position to its
            // midpoint plus 2; for example a section from 10,000,000 to 14,000,000 stores
            // 12,000,002. Only the start sets inFeedback; it is cleared by a later seek or play.
            positionMs = (boundary.getSection().getStartTimeUs() + boundary.getSection().getEndTimeUs()) / 2 + 2;
            if (boundary.isStart()) {
                inFeedback = true;
            }
            PlayerRegistry.getInstance().putPlayer(session.getId(), buildProgress());
        }
    }

    /**
     * Replays the sections crossed by a seek: a Feedback section sets inFeedback on a forward seek
     * and clears it on a reverse one, the last Component section in the list becomes current, and
     * each CompleteComponent section is marked done.
     */
    @Override
    public void onSeekEvents(List<Section> sections, boolean reverse, long toUs) {
        Logger.debug(TAG, "Get onSessionSeek to %s, reverse = %s with %s", toUs, reverse, sections);

        inFeedback = false;
        // A pending resume after feedback forces this seek to count as forward once, so a Feedback
        // section in it re-enters feedback.
        if (resumeAfterFeedback) {
            resumeAfterFeedback = false;
            reverse = false;
        }

        for (Section section : sections) {
            if (section.getType().equals(Section.SectionType.Feedback) && UserSavedState.isFeedbackEnabled()) {
                inFeedback = !reverse;
            }
            if (section.getType().equals(Section.SectionType.Component)) {
                currentComponent = section.getComponent();
            }
            if (section.getType().equals(Section.SectionType.CompleteComponent)) {
                SessionComponent component = section.getComponent();
                SessionManager.getInstance().completeComponent(component, session);
            }
        }

        PlayerRegistry.getInstance().putPlayer(session.getId(), buildProgress());
        if (listener != null) {
            listener.onSessionSeek(sections, reverse, toUs);
        }

        // A seek that lands at or past the timeline's duration finishes the session unless it
        // ended inside feedback.
        if (!inFeedback && toUs >= session.getSessionTimeline().getDuration()) {
            finishSession();
        }
    }

    @Override
    public void onError(Exception e) {
        if (listeners == null) return;
        for (SessionPlayerListener playerListener : copyListeners()) {
            playerListener.onError(e);
        }
    }

    @Override
    public void onEnded() {
        // Reaching the end of the media while in feedback leaves the session open; otherwise the
        // session is finished.
        if (!inFeedback) {
            finishSession();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (listeners == null) return;
        for (SessionPlayerListener playerListener : copyListeners()) {
            playerListener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setVideoSurface(surface);
        }
    }

    @Override
    public void play() {
        // Clears the feedback flag and saves progress before asking listeners; the first listener
        // whose onInterceptSessionStart returns true cancels the start, leaving the media player
        // untouched but the snapshot already written.
        if (mediaPlayer == null || mediaPlayer.isEnded()) return;
        inFeedback = false;
        PlayerRegistry.getInstance().putPlayer(session.getId(), buildProgress());
        for (SessionPlayerListener playerListener : copyListeners()) {
            if (playerListener.onInterceptSessionStart()) return;
        }

        if (listener != null) listener.onSessionComponentStarted(currentComponent);
        for (SessionPlayerListener playerListener : copyListeners()) {
            playerListener.onSessionStarted(new PlayerStatus(currentComponent));
        }

        // Copies the current metadata so title and artwork are kept, and adds the component name
        // as subtitle when one is known.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(mediaSession.getController().getMetadata());
        if (currentComponent != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentComponent.getName());
        }
        mediaSession.setMetadata(builder.build());
        updatePlaybackState(true);

        Logger.debug(TAG, "Player start");
        mediaPlayer.play();
    }

    @Override
    public void pause() {
        Logger.debug(TAG, "Player paused");
        start();
    }

    @Override
    public void fastForward(boolean userAction) {
        // Jumps to the FFWD mark the timeline reports at a point just past the current position;
        // listeners can veto only user-initiated jumps.
        if (mediaPlayer == null || mediaPlayer.isEnded()) return;
        if (userAction) {
            for (SessionPlayerListener playerListener : copyListeners()) {
                if (playerListener.onInterceptSessionStart()) return;
            }
        }

        // The player's position plus 1 is scaled by 1000, for example 4,200 becomes 4,201,000; a
        // larger stored position wins, so the lookup never starts behind the stored position.
        long currentPosition = (mediaPlayer.getCurrentPosition() + 1) * 1000;
        long savedPosition = positionMs;

        if (savedPosition > currentPosition) {
            currentPosition = savedPosition;
        }

        SectionBoundary newMoveBoundary = null;

        List<SectionBoundary> boundaries = session.getSessionTimeline().getEventTimeline().getEventsAt(currentPosition);
        for (SectionBoundary boundary : boundaries) {
            if (boundary.isOfType(Section.SectionType.FFWDMark)) {
                newMoveBoundary = boundary;
                break;
            }
        }

        // Without an FFWD mark the target equals the current position, so startAt only re-applies
        // it with the requested play state; the check below blocks a mark earlier than the current
        // position.
        long positionToGo = newMoveBoundary == null ? currentPosition : newMoveBoundary.getTime();
        if (newMoveBoundary != null) {
            currentComponent = newMoveBoundary.getSection().getComponent();
        }

        long duration = session.getSessionTimeline().getDuration();
        Logger.debug(TAG, "FFWD currentPosition = %s, positionToGo = %s, sessionDuration = %s", currentPosition, positionToGo, duration);
        if (currentPosition <= positionToGo) {
            startAt(currentComponent, positionToGo, userAction);
        }
    }

    @Override
    public void rewind(boolean userAction) {
        // Seeks back to the start of the latest component that began more than 5,000,000 units
        // before the current position; for example at 12,000,000 a component starting at
        // 10,000,000 is skipped (12,000,000 is not above 15,000,000) and one starting at 0 is
        // chosen.
        if (mediaPlayer == null || mediaPlayer.isEnded()) return;

        if (userAction) {
            for (SessionPlayerListener playerListener : copyListeners()) {
                if (playerListener.onInterceptSessionStart()) return;
            }
        }

        long currentPosition = mediaPlayer.getCurrentPosition() * 1000;

        List<SectionBoundary> boundaries = session.getSessionTimeline().getEventTimeline().getEventsBetween(0, currentPosition);
        SectionBoundary newMoveBoundary = null;

        if (boundaries != null) {
            // Reversing puts the latest boundaries first, so the loop picks the nearest qualifying
            // component start.
            Collections.reverse(boundaries);
            for (SectionBoundary sectionBoundary : boundaries) {
                if (sectionBoundary.isOfType(Section.SectionType.Component)
                        && sectionBoundary.isStart()
                        && currentPosition > sectionBoundary.getTime() + 5 * 1000 * 1000) {
                    newMoveBoundary = sectionBoundary;
                    break;
                }
            }
        }

        // With no matching boundary the target is 0 and the current component is kept.
        long positionToGo = Math.max(newMoveBoundary == null ? 0 : newMoveBoundary.getTime(), 0);
        if (newMoveBoundary != null) {
            currentComponent = newMoveBoundary.getSection().getComponent();
        }
        startAt(currentComponent, positionToGo, userAction);
    }

    @Override
    public void onAction(Action action) {
        // Every listener sees the action before FINISH_SESSION additionally finishes the session.
        for (SessionPlayerListener playerListener : copyListeners()) {
            playerListener.onAction(action);
        }
        if (action == Action.FINISH_SESSION) {
            finishSession();
        }
    }

    private List<SessionPlayerListener> copyListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void addControllerListener(SessionAnnotation sessionAnnotation) {
        // Setting an annotation binds it to this session and controller and immediately replays
        // the paused or started state, falling back to the first pending component when none is
        // current.
        listener = sessionAnnotation;
        if (sessionAnnotation == null) return;

        sessionAnnotation.setSession(session);
        sessionAnnotation.setSessionPlayerController(this);
        if (mediaPlayer != null && session != null) {

            SessionComponent component = currentComponent != null ? currentComponent : session.getFirstPendingComponent();

            if (!mediaPlayer.isPlayWhenReady()) {
                sessionAnnotation.onSessionPaused(component);
            } else {
                sessionAnnotation.onSessionComponentStarted(component);
            }
        }
    }

    private void finishSession() {
        // Only audio-coaching sessions clear their registry entry, record completion with
        // SessionManager and send the analytics event; listeners are notified for every session,
        // skipping null entries.
        if (session.isAudioCoaching()) {
            PlayerRegistry.getInstance().putPlayer(session.getId(), null);
            SessionManager.getInstance().finishSession(session);
            AnalyticsManager.getInstance().track(
                "Finished Session",
                session.buildAnalyticsParams(ProgramManager.getInstance().getProgram())
            );
        }

        for (SessionPlayerListener playerListener : copyListeners()) {
            if (playerListener != null) {
                playerListener.onSessionFinished();
            }
        }
    }

    private void registerReceivers() {
        // Headset and noisy-audio receivers are registered globally and the coaching-tips receiver
        // locally; unregisterReceivers undoes all four registrations in the same order.
        headsetReceiver.registerGlobal(new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        noisyReceiver.registerGlobal(new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        phoneStateMonitor.start();
        configReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_CONFIG_ENABLE_COACHING_TIPS"));
    }

    private void unregisterReceivers() {
        headsetReceiver.unregisterGlobal();
        noisyReceiver.unregisterGlobal();
        phoneStateMonitor.stop();
        configReceiver.unregisterLocal();
    }

    private void updatePlaybackState(boolean playing) {
        // Does nothing until the media session and player exist; transport actions are advertised
        // only for audio-coaching sessions, so other sessions publish an empty action set.
        if (session == null || mediaSession == null || mediaPlayer == null) return;

        long actions = 0;

        if (session.isAudioCoaching()) {
            actions |= PlaybackStateCompat.ACTION_PLAY;
            actions |= PlaybackStateCompat.ACTION_PAUSE;
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
            actions |= PlaybackStateCompat.ACTION_REWIND;
            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE;
        }

        // Builds from the controller's current state so fields not set here are kept, with the
        // stored position divided by 1000.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder(mediaSession.getController().getPlaybackState())
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, positionMs / 1000, 1f)
                .setActions(actions)
                .build();
        mediaSession.setPlaybackState(state);
    }

    /**
     * Creates the media session that routes media buttons and transport controls back into play,
     * pause, rewind and fastForward, seeds it with the session name and a STATE_NONE state, loads
     * artwork in the background and hands the session to MediaRouter.
     */
    private void setupMediaSession() {
        Context appContext = NorlaToApplication.getInstance().getApplicationContext();
        ComponentName cn = new ComponentName(appContext, MediaActionsReceiver.class.getName());

        Intent mediaButtonIntent = new Intent("MediaActionsReceiver.ACTION_MEDIA_BUTTON");
        PendingIntent pi = PendingIntent.getBroadcast(appContext, 1305, mediaButtonIntent, 0);

        mediaSession = new MediaSessionCompat(appContext, TAG, cn, pi);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onRewind() {
                rewind(true);
            }

            @Override
            public void onFastForward() {
                fastForward(true);
            }

            @Override
            public void onSkipToNext() {
                // Skip buttons reuse fast-forward and rewind, so next jumps to the FFWD mark and
                // previous to an earlier component start.
                fastForward(true);
            }

            @Override
            public void onSkipToPrevious() {
                rewind(true);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
            }
        });

        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, session.getName())
                .build();
        mediaSession.setMetadata(metadata);

        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 1, 1)
                .build();
        mediaSession.setPlaybackState(state);

        // Sessions with a template id use the plain image; a null or empty URL skips artwork
        // loading.
        String image = session.hasTemplateId() ? session.getPlainImageUrl() : session.getImageUrl();
        if (image != null && !image.isEmpty()) {
            WindowManager windowManager = (WindowManager) appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            //noinspection ConstantConditions
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Requests an image as wide as the screen height and half as tall, for example 1920 by
            // 960 on a 1920-pixel-tall display, center-cropped; the result arrives later in
            // artworkTarget.
            Picasso.get()
                .load(image)
                .resize(size.y, size.y / 2)
                .centerCrop()
                .into(artworkTarget);
        }

        MediaRouter router = MediaRouter.getInstance(appContext.getApplicationContext());
        router.setMediaSessionCompat(mediaSession);
    }

}
