/*
 * Turns media notification actions and hardware media-button intents into transport commands on
 * the media session that MediaRouter currently exposes. Every broadcast first needs a running
 * CastService. The close action stops that service directly. Other actions go through a
 * MediaControllerCompat that getMediaController builds or reuses for the current session token.
 * The controller is cached in a field, rebuilt only when the token changes, and cleared when the
 * token or the service is gone. The play, pause, stop and toggle helpers do nothing when no
 * controller is cached.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;

import java.util.Objects;

public class MediaActionsReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaActionsReceiver";

    private MediaControllerCompat mediaController;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "Media Action received: %s", intent);

        // With no service there is nothing to control, so the cached controller is dropped as
        // well.
        if (CastService.getInstance() == null) {
            mediaController = null;
            Logger.log(TAG, "Unable to process media action: CastService is null");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            Logger.log(TAG, "Unable to process media action: action is null");
            return;
        }
        // Close is handled before the controller lookup, so it works even when MediaRouter has no
        // session token.
        if ("MediaActionsReceiver.ACTION_MEDIA_CLOSE".equals(action)) {
            CastService.stopService();
        } else if (getMediaController() == null) {
            Logger.log(TAG, "Unable to process media action: MediaController is null");
        } else {
            switch (intent.getAction()) {
                case Intent.ACTION_MEDIA_BUTTON:
                    handleMediaKey(intent);
                    break;
                case "MediaActionsReceiver.ACTION_MEDIA_PLAY":
                    play();
                    break;
                case "MediaActionsReceiver.ACTION_MEDIA_PAUSE":
                    pause();
                    break;
                case "MediaActionsReceiver.ACTION_MEDIA_CLOSE":
                    stop();
                    break;
            }
        }
    }

    /**
     * Only the key-down half of a press is acted on, and the up event is ignored, so one press
     * gives one command. A missing key event, or any other key code, is ignored.
     */
    private void handleMediaKey(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    //A single press of the play-pause button triggers a play/pause event.
                    togglePlayPause();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    play();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    pause();
                    break;
            }
        }
    }

    private void pause() {
        if (mediaController == null) {
            return;
        }
        mediaController.getTransportControls().pause();
    }

    private void play() {
        if (mediaController == null) {
            return;
        }
        mediaController.getTransportControls().play();
    }

    private void stop() {
        if (mediaController == null) {
            return;
        }
        mediaController.getTransportControls().stop();
    }

    private void togglePlayPause() {
        if (mediaController == null) {
            return;
        }
        // Any state other than STATE_PLAYING, such as paused, stopped or buffering, counts as not
        // playing and triggers play.
        if (mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING) {
            mediaController.getTransportControls().play();
        } else {
            mediaController.getTransportControls().pause();
        }
    }

    /**
     * Reads the session token from MediaRouter on the application context. A null token clears the
     * cache. A new controller is built only when none is cached or its token differs from the
     * current one. A RemoteException leaves the field null after logging. Callers get the field
     * itself, which the helpers then use.
     */
    private MediaControllerCompat getMediaController() {
        CoreApplication app = CoreApplication.getInstance();
        MediaSessionCompat.Token mediaSessionToken = MediaRouter.getInstance(app).getMediaSessionToken();
        if (mediaSessionToken == null) {
            mediaController = null;
        } else if (mediaController == null || !Objects.equals(mediaController.getSessionToken(), mediaSessionToken)) {
            try {
                mediaController = new MediaControllerCompat(app, mediaSessionToken);
            } catch (RemoteException e) {
                mediaController = null;
                Logger.log(TAG, "Unable to create MediaController", e, new Object[0]);
            }
        }
        return mediaController;
    }
}
