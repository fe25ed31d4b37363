/*
 * Plays a session's ordered list of components one after another through a ComponentPlayer and
 * reacts to that player's callbacks. Each callback updates the SessionAnnotation view, notifies
 * the registered SessionPlayerListeners and writes a SessionState snapshot to SessionStateStore
 * under the session id. It also mirrors the play or pause state and the available skip directions
 * into a MediaSessionCompat, so media buttons and transport controls can drive playback.
 * Completing a component either advances to the next one or, when feedback is required, pauses for
 * it. Running out of components finishes the session and queues its update for sync. suspend and
 * resume bracket interruptions, and release tears down the player, receivers and media session.
 */
package com.norlato.pt.ui.session.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norlato.analytics.Analytics;
import com.norlato.analytics.AnalyticsEvent;
import com.norlato.api.domain.session.FinishedSessionUpdate;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.StartedComponentUpdate;
import com.norlato.api.image.ImageUrlBuilder;
import com.norlato.core.broadcast.SimpleBroadcastReceiver;
import com.norlato.core.logging.Logger;
import com.norlato.player.PlayerControl;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.pt.ui.session.player.cast.MediaActionsReceiver;
import com.norlato.state.SyncQueue;
import com.norlato.state.UserManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SessionPlayer abstracts media playback for the session player.
 */
public class SessionPlayer implements PlayerControl, ComponentPlayerListener {

    /**
     * Callbacks iterate over the copy from getListeners, so a listener may change this set while
     * being notified.
     */
    private final Set<SessionPlayerListener> listeners = new HashSet<>();
    private final View view;
    final SessionAnnotation annotationView;
    final ComponentPlayer player;
    final Session session;
    private final List<SessionComponent> components;
    private final SessionPlayerController controller = new SessionPlayerControllerImpl(this);
    /**
     * Component currently loaded in the player. It stays null until a component is first played or
     * moved to.
     */
    SessionComponent currentComponent;
    /**
     * When false, the next onComponentReady leaves the component paused instead of playing it and
     * resets this to true, so the suppression lasts for one load.
     */
    boolean autoAdvance = true;

    /**
     * Picasso holds targets weakly, so this one lives in a field to stay alive until the session
     * art arrives. A loaded bitmap that is not recycled becomes the media session's art.
     */
    private final Target artTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            if (mediaSession != null && !bitmap.isRecycled()) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putBitmap("android.media.metadata.ART", bitmap)
                        .build();
                mediaSession.setMetadata(metadata);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
    MediaSessionCompat mediaSession;
    /**
     * Position captured by suspend and replayed by resume, then reset to 0 once used.
     */
    private long savedPosition;
    final SimpleBroadcastReceiver headsetReceiver = new SimpleBroadcastReceiver() {
        @Override
        protected void onReceive(@NonNull Intent intent) {
            // Headset plug is a sticky broadcast, so registering delivers the last known state at
            // once. Skipping that initial delivery avoids pausing just because receivers were
            // registered. State 0 pauses, state 1 is only logged, and a missing extra falls to -1
            // and does nothing.
            if (!isInitialSticky() && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        Logger.debug("SessionPlayer", "Headset unplugged");
                        SessionPlayer.this.pause();
                        break;
                    case 1:
                        Logger.debug("SessionPlayer", "Headset plugged");
                        break;
                }
            }
        }
    };
    private final SimpleBroadcastReceiver noisyReceiver = new SimpleBroadcastReceiver() {
        @Override
        protected void onReceive(@NonNull Intent intent) {
            // Audio becoming noisy, such as output about to move to the speaker, always pauses
            // playback.
            SessionPlayer.this.pause();
        }
    };

    public SessionPlayer(@NonNull ViewGroup view, @NonNull SessionAnnotation annotationView, @NonNull Session session, @NonNull List<SessionComponent> components) {
        this.view = view;
        this.session = session;
        this.components = components;
        this.annotationView = annotationView;

        annotationView.setSession(session);
        annotationView.setSessionPlayerController(controller);

        registerReceivers();
        // Clears any state stored under this session id, so a new player starts without a leftover
        // snapshot.
        SessionStateStore.getInstance().save(session.getId(), null);

        player = new ComponentPlayer(view, session);
        player.setListener(this);

        // Runs last: it reads the session's name and image and hands the media session to
        // MediaRouter.
        setupMediaSession();
    }

    @Override
    public void addListener(@NonNull SessionPlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull SessionPlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void moveToNextComponent(boolean isUserIntent) {
        // A user-initiated move plays as soon as the component is ready; otherwise the component
        // loads paused.
        autoAdvance = isUserIntent;
        // Passing true skips skippable components, as getNextComponent shows.
        moveToComponent(getNextComponent(true));
    }

    @Override
    public void pause() {
        player.pause();
    }

    public void play() {
        player.play();
    }

    public void skipForward() {

        controller.skipForward();
    }

    public void skipBack() {

        controller.skipBack();
    }

    @Override
    public void requestNextComponent() {
        if (controller != null) {
            controller.performAction(SessionPlayer.Action.NEXT_COMPONENT);
        }
    }

    @Override
    public void release() {
        // Listeners are cleared and the player listener detached first, so nothing is notified
        // while the player and views are released.
        listeners.clear();
        player.setListener((ComponentPlayerListener) null);
        player.release();
        unregisterReceivers();
        annotationView.release();
        // release the media session
        mediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
        mediaSession.b();
        MediaRouter.getInstance(NorlaToApplication.getInstance().getApplicationContext()).setMediaSessionCompat(null);
    }

    @Override
    public void resume() {
        if(currentComponent != null) {
            // The component is reloaded at the saved position but left paused. With autoAdvance
            // false, onComponentReady reports a pause instead of playing.
            autoAdvance = false;
            player.setListener(this);
            player.load(currentComponent, savedPosition);
            savedPosition = 0;
        }
        // Receivers are registered again even when there is no component to reload, balancing the
        // unregisterReceivers call in suspend.
        registerReceivers();
    }

    @Override
    public void playComponent(@NonNull SessionComponent component, long startPosition, boolean isUserIntent) {
        if(component != null) {
            this.autoAdvance = isUserIntent;
            this.currentComponent = component;
            player.setListener(this);

            annotationView.setSessionComponent(this.currentComponent);
            savedPosition = startPosition;
            player.load(this.currentComponent, startPosition);
        }
    }

    @Override
    public void suspend() {
        // The position is read before stop. The listener is detached so that stopping reports
        // nothing back to this class.
        savedPosition = player.getCurrentPosition();
        player.setListener((ComponentPlayerListener) null);
        player.stop();
        unregisterReceivers();
    }

    private SessionState buildState() {

        SessionState state = new SessionState();
        state.component = currentComponent;
        state.setPosition(player.getCurrentPosition());
        state.setPlaying(player.isPlaying());

        return state;
    }

    @Override
    public void onComponentLoaded(@NonNull SessionComponent component) {

        annotationView.onComponentLoaded(component);
        // Saving on load records the new component as current before it starts playing.
        SessionStateStore.getInstance().save(session.getId(), buildState());
        mediaSession.setMetadata(new MediaMetadataCompat.Builder(mediaSession.d().c())
                .putString("android.media.metadata.DISPLAY_SUBTITLE", component.getTitle())
                .build());
    }

    @Override
    public void onComponentReady(@NonNull SessionComponent component) {
        annotationView.onComponentReady(component);
        // Example: after resume, autoAdvance is false, so the ready component is reported paused
        // and the flag returns to true for the following component.
        if(autoAdvance) {
            player.play();
        } else {
            autoAdvance = true;
            onComponentPaused(component);
        }
    }

    @Override
    public void onComponentStarted(@NonNull SessionComponent component) {
        annotationView.onComponentStarted(component);
        // Listener notification, and with it the media session playback state, happen only while
        // at least one listener is registered.
        if(!listeners.isEmpty()) {
            SessionState state = new SessionState();
            if (component != null) {
                state.component = component;
            }
            for(SessionPlayerListener listener: getListeners()) {
                if(listener != null) {
                    listener.onSessionStarted(state);
                }
            }

            // Pause is always offered while playing. Rewind is added unless the current component
            // is first in the list, and fast forward when any later component exists, skippable
            // ones included. With A, B and C and A current the flags are pause and fast forward;
            // with C current they are pause and rewind.
            long flag = PlaybackStateCompat.ACTION_PAUSE;
            boolean hasPrevious = this.components.indexOf(currentComponent) != 0;
            flag = hasPrevious ? (flag | PlaybackStateCompat.ACTION_REWIND) : flag;

            boolean hasNext = getNextComponent(false) != null;
            flag = hasNext ? (flag | PlaybackStateCompat.ACTION_FAST_FORWARD) : flag;
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder(mediaSession.d().b())
                    .setState(3, player.getCurrentPosition(), 1.0f)
                    .a(flag)
                    .build());
        }
    }

    @Override
    public void onComponentPaused(@NonNull SessionComponent component) {
        annotationView.onComponentPaused(component);
        if(!listeners.isEmpty()) {
            SessionState state = new SessionState();
            if (component != null) {
                state.component = component;
            }
            for (SessionPlayerListener listener : getListeners()) {
                if (listener != null) {
                    listener.onSessionPaused(state);
                }
            }

            // The state object handed to listeners is then completed with the position and a
            // not-playing flag and stored, so a paused session restores at this position.
            state.setPosition(player.getCurrentPosition());
            state.setPlaying(false);
            SessionStateStore.getInstance().save(session.getId(), state);

            // Same flag rules as onComponentStarted, but play is offered instead of pause.
            long flag = PlaybackStateCompat.ACTION_PLAY;
            boolean hasPrevious = this.components.indexOf(currentComponent) != 0;
            flag = hasPrevious ? (flag | PlaybackStateCompat.ACTION_REWIND) : flag;

            boolean hasNext = getNextComponent(false) != null;
            flag = hasNext ? (flag | PlaybackStateCompat.ACTION_FAST_FORWARD) : flag;
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder(mediaSession.d().b())
                    .setState(2, player.getCurrentPosition(), 1.0f)
                    .a(flag)
                    .build());
        }
    }

    @Override
    public void onComponentCompleted(@NonNull SessionComponent component) {
        // Uses the unfiltered next component, so a skippable component still follows on natural
        // completion. Null here means no component remains.
        SessionComponent next = getNextComponent(false);
        annotationView.onComponentCompleted(component, next);
        if (!component.requiresFeedback()) {
            // With next null this finishes the session and clears the stored state.
            moveToComponent(next);
        } else {
            // A component that needs feedback does not advance; listeners are told the session
            // paused instead.
            SessionState state = new SessionState();
            state.component = component;

            for (SessionPlayerListener listener : getListeners()) {
                if (listener != null) {
                    listener.onSessionPaused(state);
                }
            }
            new AnalyticsEvent("Component Feedback - Presented")
                    .put("move_id", component.getMove().getId())
                    .put("move_name", component.getMove().getName())
                    .send();
        }
        // Saved after any move that keeps the session going, so the state reflects the component
        // moveToComponent switched to.
        if (next != null || component.requiresFeedback()) {
            // Skipping the save when the session finished keeps the null written by
            // moveToComponent.
            SessionStateStore.getInstance().save(session.getId(), buildState());
        }
    }

    @Override
    public void onComponentProgress(@NonNull SessionComponent component, long millis) {
        annotationView.onComponentProgress(component, millis);
        // Saved on every progress tick, so a restored session resumes near the last reported
        // position.
        SessionStateStore.getInstance().save(session.getId(), buildState());
    }

    @Override
    public void onComponentError(@NonNull SessionComponent component, @NonNull Exception error) {
        if (error instanceof NorlaToMediaPlayer.AssetException) {
            // The component's stored assets are deleted before the failure is tracked.
            com.norlato.storage.assets.AssetStore.deleteAssets(component);
            // Log event to analytics
            Map<String,String> params = new HashMap<>();
            List<String> paths = ((NorlaToMediaPlayer.AssetException)error).getUri().getPathSegments();
            if (!paths.isEmpty()) {
                // The last segment of the failing asset's uri identifies the object. An empty path
                // adds no entry.
                params.put("Object ID", paths.get(paths.size()-1));
            }
            if (component != null) {
                com.norlato.api.domain.session.Move move = component.getMove();
                if (move != null) {
                    // Null move fields are sent as empty strings.
                    params.put("move_id", move.getId() == null ? "" : move.getId());
                    params.put("move_name", move.getName() == null ? "" : move.getName());
                }
            }
            // The session name is sent only together with a non-empty session id.
            if (!TextUtils.isEmpty(session.getId())) {
                params.put("session_id", session.getId());
                params.put("session_name", session.getName());
            }
            if (!TextUtils.isEmpty(session.getTemplateId())) {
                params.put("template_id", session.getTemplateId());
            }
            Analytics.getInstance().track("Move Asset Corrupted", params);
        }

        // Every error, asset-related or not, still reaches all listeners.
        for (SessionPlayerListener listener : getListeners()) {
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    // ------------------------------------------------------
    // Receivers
    // ------------------------------------------------------

    private void registerReceivers() {
        headsetReceiver.register(new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        noisyReceiver.register(new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    private void unregisterReceivers() {
        headsetReceiver.unregister();
        noisyReceiver.unregister();
    }

    private SessionComponent getNextComponent(boolean next) {
        // Starts right after the current component, or at 0 when there is none. A current
        // component missing from the list also gives -1 + 1 = 0.
        int index = currentComponent == null ? 0 : components.indexOf(currentComponent) + 1;
        for (; index >= 0 && index < components.size(); index++) {
            SessionComponent component = components.get(index);
            // With next true, skippable components are passed over. For A, B (skippable) and C
            // with A current, true returns C and false returns B. Null means no component remains.
            if(!next || !component.isSkippable()) {
                return component;
            }
        }
        return null;
    }

    final SessionComponent getPreviousComponent() {
        // Clamped at index 0, so on the first component this returns that same component.
        int index = Math.max(components.indexOf(currentComponent) -1, 0);
        return components.get(index);
    }

    final void moveToComponent(SessionComponent component) {
        // Null means the session has run out of components. Stored state is cleared, the end date
        // set, a finished update queued for sync, the finish tracked and listeners told.
        if (component == null) {
            SessionStateStore.getInstance().save(session.getId(), null);

            session.setEndDate(new Date());
            SyncQueue.getInstance().add(new FinishedSessionUpdate(session));
            
            Analytics.getInstance().track("Finished Session", session.getAnalyticsProperties(UserManager.getInstance().getCurrentUser()));
            for (SessionPlayerListener listener : getListeners()) {
                if (listener != null) {
                    listener.onSessionFinished();
                }
            }
        } else {
            currentComponent = component;
            // Components that need feedback get no start date and no started update.
            if (!currentComponent.requiresFeedback()) {
                currentComponent.setStartDate(new Date());
                SyncQueue.getInstance().add(new StartedComponentUpdate(session, currentComponent));
            }
            player.load(currentComponent);
            annotationView.setSessionComponent(currentComponent);
        }
    }
    
    /**
     * Returns a copy so callbacks may change the listener set while it is being iterated.
     */
    final Set<SessionPlayerListener> getListeners(){

        return new HashSet<>(listeners);
    }

    private void setupMediaSession(){
        Context context = NorlaToApplication.getInstance().getApplicationContext();
        // create the media session
        ComponentName mediaButtonReceiver = new ComponentName(context.getApplicationContext(),
                MediaActionsReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(mediaButtonReceiver);
        // The receiver component routes hardware media button intents to MediaActionsReceiver.
        mediaSession = new MediaSessionCompat(context.getApplicationContext(), SessionPlayer.class.getSimpleName(), mediaButtonReceiver, null);
        // The transport callbacks forward to play, pause, skipForward and skipBack on this player.
        // The one taking a media id and extras only defers to the base class.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void b() {
                SessionPlayer.this.play();
            }

            @Override
            public void c() {

                SessionPlayer.this.pause();
            }

            @Override
            public void g() {
                SessionPlayer.this.skipForward();
            }

            @Override
            public void f() {
                SessionPlayer.this.skipBack();
            }

            @Override
            public void e(String mediaId, Bundle extras) {
                super.e(mediaId, extras);
            }
        });
        mediaSession.setActive(true);
        mediaSession.a(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // add metadata
        MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.DISPLAY_TITLE", session.getName())
            .build();
        mediaSession.setMetadata(metadataCompat);
        // set the initial playback state
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(0, 1, 1.0f)
                .build();
        mediaSession.setPlaybackState(playbackState);
        String imageUrl = session.getImageUrl();
        if(!TextUtils.isEmpty(imageUrl)) {
            Display display = ((WindowManager) context.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Art is requested sized to the screen, passing height before width.
            String url = ImageUrlBuilder.build(imageUrl, size.y, size.x);
            Picasso.with(context).load(url).into(artTarget);
        }
        // Hands this media session to MediaRouter; release sets it back to null.
        MediaRouter.getInstance(context.getApplicationContext()).setMediaSessionCompat(mediaSession);
    }

    /**
     * Actions passed to the controller's performAction. This class itself only sends
     * NEXT_COMPONENT.
     */
    public enum Action {
        LEAVE_SESSION,
        CHOOSE_MUSIC,
        REPLAY_COMPONENT,
        NEXT_COMPONENT
    }
}
