package com.norlato.pt.ui.session.player;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.HashMap;
import java.util.Map;

/**
 * What Android's media session service does: the metadata and playback state a session sets are
 * what every controller of that session reads.
 */
public final class HostMediaSession {

    private static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();
    private static final Map<MediaSession.Token, PlaybackState> states = new HashMap<>();

    private HostMediaSession() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            synchronized (metadata) {
                metadata.put(session.getSessionToken(), value);
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState value) {
            synchronized (metadata) {
                states.put(session.getSessionToken(), value);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            synchronized (metadata) {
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
}
