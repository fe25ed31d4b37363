/*
 * Shows a Cast second-screen presentation that switches between a splash slideshow while idle and
 * a session player view while a session plays. startSession builds a TimelineSessionPlayer,
 * registers the shared annotations and listeners, and attaches a TextureView whose surface becomes
 * the player's output once it is available. When the session ends or the presentation stops,
 * endPlayback releases the player and returns to the splash. The locale is applied at construction
 * and again on every configuration change, through callbacks registered in the constructor and
 * unregistered in onStop.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlato.api.domain.session.Session;
import com.norlato.core.AppLocale;
import com.norlato.core.ui.WindowUtils;
import com.norlato.player.Action;
import com.norlato.player.PlayerStatus;
import com.norlato.player.SessionPlayer;
import com.norlato.player.SessionPlayerListener;
import com.norlato.player.TimelineSessionPlayer;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerRegistry;
import com.norlato.pt.ui.session.player.SessionPlayerView;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.pt.ui.session.player.CompositeSessionAnnotation;

import java.util.Objects;

class CastPresentation extends com.google.android.gms.cast.CastPresentation implements SessionPlayerListener {
    /**
     * The composite is handed to the player as its controller listener. startSession fills it with
     * the player view's annotation, the caller's annotation and a CastNotifier, and endPlayback
     * empties it, so it only holds entries while a player exists.
     */
    private final CompositeSessionAnnotation annotations = CompositeSessionAnnotation.createEmpty();

    SessionPlayer sessionPlayer;
    private SessionPlayerListener playerListener;
    private Session session;
    private SessionPlayerView playerView;
    private CastSlideshow slideshow;

    CastPresentation(Context context, Display display) {
        super(context, display);

        // The locale must be applied before onCreate inflates the layout so the presentation's
        // strings resolve in the app locale; componentCallbacks re-applies it after configuration
        // changes.
        AppLocale.applyLocale(getContext());
        getContext().registerComponentCallbacks(componentCallbacks);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v_chromecast_presentation);

        playerView = findViewById(R.id.session_player_layout);

        slideshow = new CastSlideshow(
                findViewById(R.id.cast_splash_logo), // splash
                (ImageView) findViewById(R.id.cast_slideshow_imageview1), // slide 1
                (ImageView) findViewById(R.id.cast_slideshow_imageview2)  // slide 2
        );

        // The presentation starts in splash mode: the player view is hidden and the slideshow's
        // first rotation is scheduled until a session starts.
        showSplash();

        WindowUtils.setAltFocusableIm(getWindow(), false);
    }

    @Override protected void onStop() {
        super.onStop();

        // endPlayback ends in splash mode, which restarts the slideshow, so showPlayer is needed
        // afterwards to cancel the posted rotation before the presentation goes away.
        endPlayback();
        showPlayer();

        getContext().unregisterComponentCallbacks(componentCallbacks);
    }

    @Override public boolean onInterceptSessionStart() {
        return false;
    }

    @Override public void onSessionStarted(PlayerStatus status) {
        showPlayer();
    }

    @Override public void onSessionPaused(PlayerStatus status) {
    }

    /**
     * A session that reaches its end also stops the cast service, not just the local player.
     */
    @Override public void onSessionFinished() {
        endPlayback();
        CastService.stopService();
        showPlayer();
    }

    @Override public void onVideoSizeChanged(int width, int height) {
    }

    @Override public void onAction(Action action) {
    }

    @Override public void onError(Exception error ) {
    }

    void showSplash() {
        if (sessionPlayer != null) {
            sessionPlayer.start();
        }
        playerView.setVisibility(View.GONE);
        slideshow.start();
    }

    void showPlayer() {
        playerView.setVisibility(View.VISIBLE);
        slideshow.stop();
    }

    /**
     * There are three cases. If a player already exists, only the new annotation is added and the
     * session argument is ignored. If none exists and the session differs from the stored one, a
     * new player is built. Otherwise nothing is created. In each case the external playerListener
     * is attached whenever a player exists afterwards.
     */
    void startSession(Session session, SessionAnnotation newAnnotation) {
   		if (sessionPlayer != null) {
            annotations.add(newAnnotation);
        } else if (!Objects.equals(this.session, session)) {
   			this.session = session;

            // All annotations are added before the player is created and given the composite, so
            // the player view's annotation comes first, then the caller's, then the notifier.
            annotations.add(playerView.getSessionAnnotation());
   			annotations.add(newAnnotation);

            // Add the CastNotifier
            annotations.add(new CastNotifier(getContext()));

            final ViewGroup videoView = playerView.getVideoView();

			sessionPlayer = new TimelineSessionPlayer(videoView.getContext(), session);

            sessionPlayer.addControllerListener(annotations);
            sessionPlayer.addListener(this);

            // Attach TextureView to SessionPlayerView
            final TextureView textureView = new TextureView(videoView.getContext());
            // The TextureView fills the video container. The player only receives a surface later,
            // in surfaceListener, once the texture is available after layout.
            videoView.addView(textureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            textureView.setSurfaceTextureListener(surfaceListener);

			// Restore the saved player status, or start playing immediately
			PlayerStatus status = PlayerRegistry.getInstance().getPlayer(session.getId());
			// A status saved in PlayerRegistry under this session's id resumes at its component
			// and position with its play-when-ready flag; without one, playback starts from the
			// player's default position and plays as soon as it is ready.
			if (status != null) {
	        	sessionPlayer.setPosition(status.getCurrentComponent(), status.getPosition(), status.isPlayWhenReady());
			} else {
				sessionPlayer.setPlayWhenReady(true);
			}
   		}
   		if (sessionPlayer != null) {
   			sessionPlayer.addListener(playerListener);
   		}
        showPlayer();
    }

    /**
     * The splash is shown first. Then both listeners and the controller listener are removed
     * before release so no callbacks reach this object afterwards. Clearing session lets a later
     * startSession with the same session build a fresh player.
     */
    void endPlayback() {
        showSplash();

        if (sessionPlayer != null) {
            sessionPlayer.start();
            sessionPlayer.removeListener(playerListener);
            sessionPlayer.removeListener(this);
            sessionPlayer.addControllerListener((SessionAnnotation) null);
            sessionPlayer.release();
            sessionPlayer = null;
            session = null;
        }

        // Annotations are cleared even when no player existed.
        clearAnnotations();
    }

    void pause() {
        if (sessionPlayer != null) {
            sessionPlayer.setPlayWhenReady(false);
        }
    }

    void resume() {
        if (sessionPlayer != null) {
            sessionPlayer.setPlayWhenReady(true);
        }
    }

    void stop() {
        endPlayback();
    }

    void clearAnnotations() {
        annotations.clear();
    }

    public void setPlayerListener(SessionPlayerListener listener) {
        playerListener = listener;
    }


    /**
     * A new Surface wraps the texture each time it becomes available. Returning true from
     * onSurfaceTextureDestroyed lets the TextureView release the SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (sessionPlayer != null) {
                sessionPlayer.setSurface(new Surface(surface));
            }
        }
    };

    private final ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
        public void onConfigurationChanged(Configuration configuration) {
            AppLocale.applyLocale(getContext());
        }

        public void onLowMemory() {
        }
    };
}
