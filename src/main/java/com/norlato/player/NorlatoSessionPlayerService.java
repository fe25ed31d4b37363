/*
 * Bound Android service that owns one TimelineSessionPlayer for the current Session and forwards
 * client calls to it. setSession stores the session and, through ensurePlayer, builds the player
 * only once the session reports its media loaded. onBind and onStartCommand retry that step, and
 * until it succeeds every forwarding method does nothing. Annotation callbacks go through one
 * CompositeSessionAnnotation, which also carries the SessionNotificationManager added for
 * audio-coaching sessions. releasePlayer tears the player down, clears the session and resets
 * sessionStarted, so a new setSession is needed afterwards.
 */
package com.norlato.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.Surface;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.logging.Logger;
import com.norlato.music.MusicController;
import com.norlato.player.exception.DecoderException;
import com.norlato.pt.ui.session.player.CompositeSessionAnnotation;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;

import java.util.Objects;

public class NorlatoSessionPlayerService extends Service implements SessionPlayerListener {
  private static final String TAG = "SessionActivity[Service]";
  private final IBinder binder = new LocalBinder();
  private TimelineSessionPlayer player;
  private Session session;
  /**
   * Fan-out target handed to every player. It outlives players, so annotations added here before a
   * player exists still get events once ensurePlayer wires it in.
   */
  private final CompositeSessionAnnotation controller = CompositeSessionAnnotation.createEmpty();
  private SessionNotificationManager notificationManager;
  private boolean sessionStarted;

  @Override
  public IBinder onBind(Intent intent) {
    Logger.debug(TAG, "onBind called.  session = %s player = %s", session == null ? "null" : "not null",
        player == null ? "null" : "not null");
    Logger.debug(TAG, "onBind(%s)", intent);
    ensurePlayer();
    return binder;
  }

  /**
   * An equal session is ignored, so calling again with the same session does not retry player
   * creation; onBind or onStartCommand do that. The notification manager is created only while the
   * field is null, which releasePlayer restores.
   */
  public void setSession(final Session session) {
    if (!Objects.equals(this.session, session)) {
      this.session = session;
      ensurePlayer();
      if (session != null && session.isAudioCoaching() && null == notificationManager) {
        notificationManager = new SessionNotificationManager(this);
        controller.add(notificationManager);
      }
    }
  }

  /**
   * An existing player is kept even if the session has since changed, so releasePlayer must run
   * before a different session can get its own player.
   */
  private void ensurePlayer() {
    if (session != null && session.isMediaLoaded() && player == null) {
      Logger.debug(TAG, "player is null");
      player = new TimelineSessionPlayer(this, session);
      player.addListener(this);
      player.addControllerListener(controller);
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // All clients have unbound with unbindService()
    Logger.debug(TAG, "onUnbind called.");
    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.debug(TAG, "NorlatoSessionPlayerService onCreate() called..");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.debug(TAG, "onStartCommand called... %s", intent);
    if (intent != null) {
      ensurePlayer();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    super.onDestroy();
  }

  public void addControllerListener(final SessionAnnotation annotation) {
    controller.add(annotation);
  }

  public void removeControllerListener(final SessionAnnotation annotation) {
    controller.remove(annotation);
  }

  /**
   * Dropped without effect when no player exists yet, unlike addControllerListener, so callers
   * must add these after the player has been built.
   */
  public void addListener(final SessionPlayerListener listener) {
    if (null != player) {
      player.addListener(listener);
    }
  }

  public void removeListener(final SessionPlayerListener listener) {
    if (null != player) {
      player.removeListener(listener);
    }
  }

  /**
   * Marks the session started whether playMode is true or false, as long as a player exists.
   */
  public void setPlayWhenReady(boolean playMode) {
    if (null != player) {
      player.setPlayWhenReady(playMode);
      sessionStarted = true;
    }
  }

  public void resumePlayback() {
    if (null != player) {
      player.pause();
    }
  }

  public boolean isSessionStarted() {
    return sessionStarted;
  }

  public void releasePlayer() {
    if (null != player) {
      // The service stops listening first, then the shared controller is emptied of session,
      // player controller and notification manager, so the next player starts from a bare
      // controller.
      player.removeListener(this);
      controller.setSession(null);
      controller.setSessionPlayerController(null);
      controller.remove(notificationManager);
      notificationManager = null;
      player.release();
      player.addControllerListener((SessionAnnotation) null);
      player = null;
      Logger.debug(TAG, "player is null");
    }
    // Cleared even when there is no player, so a later setSession with the previous session is
    // treated as a new one.
    session = null;
    sessionStarted = false;
  }

  public void setPosition(SessionComponent component, long position, boolean playWhenReady) {
    if (null != player) {
      Logger.debug(TAG, "setPosition called %s %d", component.getName(), position);
      player.setPosition(component, position, playWhenReady);
    }
  }

  public void setSurface(Surface mPlayerSurface) {
    if (null != player) {
      player.setSurface(mPlayerSurface);
    }
  }

  public void pausePlayback() {
    if (null != player) {
      player.onResume();
    }
  }

  public void stopPlayback() {
    if (null != player) {
      player.onStop();
    }
  }

  @Override
  public boolean onInterceptSessionStart() {
    return false;
  }

  @Override
  public void onSessionStarted(PlayerStatus playerStatus) {
    sessionStarted = true;
  }

  @Override
  public void onSessionPaused(PlayerStatus playerStatus) {
    sessionStarted = true;
  }

  @Override
  public void onSessionFinished() {
    MusicController.getInstance().stopPlayback();
  }

  @Override
  public void onAction(Action action) {
    // Don't care..
  }

  @Override
  public void onError(Exception e) {
    Logger.error(TAG, "Session player error", e);
    if (!(e instanceof DecoderException)) {
      // Decoder exceptions are not reported as analytics errors.
      AnalyticsManager.getInstance().track("Session Player - Error");
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height) {
    // Don't care..
  }

  public class LocalBinder extends Binder {
    public NorlatoSessionPlayerService getService() {
      // Return this service instance so clients can call its public methods
      return NorlatoSessionPlayerService.this;
    }
  }
}
