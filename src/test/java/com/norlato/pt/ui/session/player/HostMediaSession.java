/*
 * Robolectric shadows that link MediaSession and MediaController objects through static maps keyed
 * by session token. A session registers itself when built, and so does each controller. A
 * session's setMetadata or setPlaybackState stores the value under its token and then notifies
 * every controller on that token. The controllers' getters read the same maps. TransportControls
 * calls are forwarded by reflection to the registered session's callback stub.
 */
package com.norlato.pt.ui.session.player;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android's media session service does: the metadata and playback state a session sets are
 * what every controller of that session reads, and its controllers' callbacks hear of each change;
 * a controller's transport controls (play, pause, stop, skip) reach the session's callback.
 */
public final class HostMediaSession {

    /**
     * Every access to the four collections, including states, sessions and controllers,
     * synchronizes on this map, so it serves as their single lock.
     */
    private static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();
    private static final Map<MediaSession.Token, PlaybackState> states = new HashMap<>();
    /**
     * Lets a TransportControls call find the session behind its controller's token.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    /**
     * Kept in creation order; controllersOf filters it by token on each change.
     */
    private static final List<Controller> controllers = new ArrayList<>();

    private HostMediaSession() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            // Registration follows the super constructor, keyed by the real session's token.
            super.__constructor__(context, tag);
            synchronized (metadata) {
                sessions.put(session.getSessionToken(), session);
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            // The value is stored before anyone is notified, so a controller callback that calls
            // getMetadata already sees it.
            synchronized (metadata) {
                metadata.put(session.getSessionToken(), value);
            }
            // controllersOf returns a copy taken under the lock. The callbacks run on that copy,
            // so a callback that builds a controller does not change the list being walked.
            for (Controller controller : controllersOf(session.getSessionToken())) {
                controller.executeOnMetadataChanged(value);
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState value) {
            // Same order as for metadata: store first, then notify, so getPlaybackState inside a
            // callback returns the new state.
            synchronized (metadata) {
                states.put(session.getSessionToken(), value);
            }
            for (Controller controller : controllersOf(session.getSessionToken())) {
                controller.executeOnPlaybackStateChanged(value);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            synchronized (metadata) {
                // Registered whatever its token. A controller on a token no session has set
                // anything on hears no callbacks and reads null from both getters.
                controllers.add(this);
            }
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            synchronized (metadata) {
                // Null until the session on this token has set metadata at least once.
                return metadata.get(controller.getSessionToken());
            }
        }

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            synchronized (metadata) {
                return states.get(controller.getSessionToken());
            }
        }
    }

    private static List<Controller> controllersOf(MediaSession.Token token) {
        List<Controller> found = new ArrayList<>();
        synchronized (metadata) {
            for (Controller controller : controllers) {
                if (token.equals(controller.controller.getSessionToken())) {
                    found.add(controller);
                }
            }
        }
        return found;
    }

    /** A controller's transport controls: the service hands each command to the session's callback stub. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        private MediaController.TransportControls controls;

        private void send(String command) {
            // this$0 is the synthetic field through which the inner TransportControls instance
            // reaches its enclosing MediaController.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            MediaSession session;
            synchronized (metadata) {
                session = sessions.get(controller.getSessionToken());
            }
            // A command for a token with no registered session is dropped without error.
            if (session != null) {
                // The stub method named by command (onPlay, onPause, onStop, onNext or onPrevious)
                // is called with the controller's package name and this process's pid and uid.
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), command,
                        ClassParameter.from(String.class, controller.getPackageName()),
                        ClassParameter.from(int.class, Process.myPid()), ClassParameter.from(int.class, Process.myUid()));
            }
        }

        @Implementation
        protected void play() {
            send("onPlay");
        }

        @Implementation
        protected void pause() {
            send("onPause");
        }

        @Implementation
        protected void stop() {
            send("onStop");
        }

        @Implementation
        protected void skipToNext() {
            send("onNext");
        }

        @Implementation
        protected void skipToPrevious() {
            send("onPrevious");
        }
    }
}
