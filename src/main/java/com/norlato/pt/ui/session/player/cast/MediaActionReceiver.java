/*
 * Receives the app's own media-action broadcasts and system media-button intents and forwards them
 * to a MediaControllerCompat bound to MediaRouter's current media session token. A close action
 * stops CastService directly. Every other action first obtains a controller through
 * getMediaController, which caches it and rebuilds it when the token changes, and then dispatches
 * the action or key code to small helpers that do nothing when no controller is available.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;
import com.norlato.state.SessionManager;

import java.util.Objects;

public class MediaActionReceiver extends BroadcastReceiver {
    public static final String ACTION_MEDIA_PLAY = "MediaActionsReceiver.ACTION_MEDIA_PLAY";
    public static final String ACTION_MEDIA_PAUSE = "MediaActionsReceiver.ACTION_MEDIA_PAUSE";
    public static final String ACTION_MEDIA_CLOSE = "MediaActionsReceiver.ACTION_MEDIA_CLOSE";
    public static final String ACTION_MEDIA_REWIND = "MediaActionsReceiver.ACTION_MEDIA_REWIND";
    public static final String ACTION_MEDIA_FAST_FORWARD = "MediaActionsReceiver.ACTION_MEDIA_FAST_FORWARD";
    public static final String ACTION_MEDIA_BUTTON = "MediaActionsReceiver.ACTION_MEDIA_BUTTON";

    private MediaControllerCompat mediaController;


    /**
     * Each call registers a new receiver instance with the given context. The filter takes both
     * the app's own ACTION_MEDIA_BUTTON string and the system Intent.ACTION_MEDIA_BUTTON.
     */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MEDIA_PLAY);
        filter.addAction(ACTION_MEDIA_PAUSE);
        filter.addAction(ACTION_MEDIA_CLOSE);
        filter.addAction(ACTION_MEDIA_REWIND);
        filter.addAction(ACTION_MEDIA_FAST_FORWARD);
        filter.addAction(ACTION_MEDIA_BUTTON);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        context.registerReceiver(new MediaActionReceiver(), filter);
    }

    public void onReceive(Context context, Intent intent) {
        Logger.log("MediaActionsReceiver", "Media Action received: %s", intent);

        if (CastService.getInstance() == null) {
            mediaController = null;
            Logger.log("MediaActionsReceiver", "Unable to process media action: CastService is null");
        }

        String action = intent.getAction();
        if (action == null) {
            Logger.log("MediaActionsReceiver", "Unable to process media action: action is null");
            return;
        }

        // Close is handled before the controller lookup, so it works even when there is no media
        // session.
        if (ACTION_MEDIA_CLOSE.equals(action)) {
            CastService.stopService();
            return;
        }

        // The lookup also refreshes the mediaController field that the helper methods read, so it
        // must run before the switch.
        if (getMediaController() == null) {
            Logger.log("MediaActionsReceiver", "Unable to process media action: MediaController is null");
            return;
        }

        switch (intent.getAction()) {
            case ACTION_MEDIA_PLAY:
                play();
                break;
            case ACTION_MEDIA_PAUSE:
                pause();
                break;
            case ACTION_MEDIA_CLOSE:
                stop();
                break;
            case ACTION_MEDIA_REWIND:
                rewind();
                break;
            case ACTION_MEDIA_FAST_FORWARD:
                fastForward();
                break;
            // System media-button intents are always handled; the app's own button action is
            // handled only while SessionManager reports an active player.
            case Intent.ACTION_MEDIA_BUTTON:
                handleKeyEvent(intent);
                break;
            case ACTION_MEDIA_BUTTON:
                if (SessionManager.getInstance().hasActivePlayer()) {
                    handleKeyEvent(intent);
                }
                break;
        }
    }

    private void handleKeyEvent(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down events are handled, so a press-and-release pair triggers a single action.
        // An intent without a key event is ignored.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (keyEvent.getKeyCode()) {
            // Previous is treated as rewind, next as fast-forward, and the headset hook as a
            // play/pause toggle.
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                rewind();
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                fastForward();
                break;
        }
    }

    /**
     * Each helper depends on the field set by getMediaController in the same onReceive call and
     * skips the call when that lookup failed.
     */
    private void pause() {
        if (mediaController != null) {
            mediaController.a().b();
        }
    }

    private void play() {
        if (mediaController != null) {
            mediaController.a().a();
        }
    }

    private void stop() {
        if (mediaController != null) {
            mediaController.a().c();
        }
    }

    private void togglePlayPause() {
        if (mediaController != null) {
            // Makes the same call as play() unless the value read through b().a() equals
            // STATE_PLAYING, in which case it makes the same call as pause().
            if (mediaController.b().a() != PlaybackStateCompat.STATE_PLAYING) {
                mediaController.a().a();
            } else {
                mediaController.a().b();
            }
        }
    }

    private void fastForward() {
        if (mediaController != null) {
            mediaController.a().d();
        }
    }

    private void rewind() {
        if (mediaController != null) {
            mediaController.a().e();
        }
    }


    /**
     * A missing token clears the cached controller. A cached controller is reused while the
     * comparison with the token matches. A RemoteException from the constructor is logged and
     * leaves the field null, so the callers stop.
     */
    private MediaControllerCompat getMediaController() {
        CoreApplication coreApp = CoreApplication.getInstance();
        MediaRouter router = MediaRouter.getInstance(coreApp);
        MediaSessionCompat.Token token = router.getMediaSessionToken();
        if (token == null) {
            mediaController = null;
        }

        // Create a new MediaController if the current one no longer exists,
        // or if the current MediaSession's token is different from what is
        // provided by MediaRouter.
        else if (mediaController == null
                || !Objects.equals(mediaController.e(), token)) {
            try {
                mediaController = new MediaControllerCompat(coreApp, token);
            } catch (RemoteException e) {
                mediaController = null;
                Logger.log("MediaActionsReceiver", "Unable to create MediaController", e, new Object[0]);
            }
        }
        return mediaController;
    }

}
