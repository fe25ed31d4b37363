/*
 * Keeps a media-style notification for the session player service and drives background music
 * alongside it. It gets player annotation events through the service's controller and connection
 * events as a MusicController state listener. Component starts and pauses flip the playing flag,
 * start or pause music when the app is in the background, and rebuild the notification actions.
 * The service is foreground while playing and leaves foreground but keeps the notification when
 * paused. When a session finishes in the background, the media notification is removed and a
 * separate completion notification is posted.
 */
package com.norlato.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.norlato.api.b.ImageUrls;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.music.MusicController;
import com.norlato.notifications.NotificationUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.session.player.SessionActivity;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.state.SessionState;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public final class SessionNotificationManager implements MusicController.StateListener, SessionAnnotation {

  private final NorlatoSessionPlayerService service;
  private final NotificationCompat.Builder notificationBuilder;
  private boolean playing;
  private Session session;

  /**
   * Cancels the completion notification from updateNotification, id 103. The media notification
   * uses 102, so the two are handled separately.
   */
  public static void cancelNotification(Context context) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.cancel(103);
  }

  SessionNotificationManager(NorlatoSessionPlayerService service) {
    this.service = service;
    notificationBuilder = NotificationUtils.createBaseBuilder(service);
  }

  /**
   * Needs a non-null session, since its id goes into the tap intent.
   */
  private void updateNotification() {
    Notification sessionCompleteNotification = NotificationUtils.createSessionCompleteNotification(
        service, session, createActivityIntent(service, session.getId()));
    NotificationManagerCompat.from(service).notify(103, sessionCompleteNotification);
  }

  /**
   * The controller argument is not used. The call only rebuilds the actions with no component, so
   * the content text keeps its last value.
   */
  @Override
  public void setSessionPlayerController(PlayerController controller) {
    updateNotificationActions(null);
  }

  /**
   * Prefers the plain image URL and falls back to the regular one. A null session is stored but
   * loads no artwork.
   */
  @Override
  public void setSession(Session session) {
    this.session = session;
    if (session != null) {
      String imageUrl = session.getPlainImageUrl();
      if (imageUrl == null) {
        imageUrl = session.getImageUrl();
      }
      loadArtwork(imageUrl);
    }
  }

  private void loadArtwork(String imageUrl) {
    if (!TextUtils.isEmpty(imageUrl)) {
      // Requests an image sized to the system's large notification icon.
      imageUrl = ImageUrls.imageSizeUrl(
          imageUrl,
          service.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
          service.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
      );
      Picasso.get().load(imageUrl).into(artworkTarget);
    }
  }

  /**
   * Picasso holds Target objects only weakly, so keeping this one in a field stops it from being
   * collected before the bitmap arrives.
   */
  private final Target artworkTarget = new Target() {
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      notificationBuilder.setLargeIcon(bitmap);
      service.startForeground(102, notificationBuilder.build());
    }

    @Override
    public void onBitmapFailed(Exception exception, Drawable drawable) {
      // Don't care...
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
      // Don't care...
    }
  };

  @Override
  public void onSessionPlayerReleased() {
    // Undoes what updateNotificationActions and onSessionComponentStarted registered, and removes
    // the media notification.
    service.removeListener(serviceListener);
    service.stopForeground(true);
    MusicController.getInstance().removeStateListener(this);
  }

  @Override
  public void onSessionComponentStarted(SessionComponent component) {
    playing = true;
    MusicController.getInstance().addStateListener(this);
    // Music is started or paused here only while the app is in the background.
    if (SessionState.getInstance().isBackground()) {
      MusicController.getInstance().startPlayback();

    }
    updateNotificationActions(component);
  }

  @Override
  public void onSessionPaused(SessionComponent component) {
    playing = false;
    if (SessionState.getInstance().isBackground()) {
      MusicController.getInstance().pausePlayback();
    }
    MusicController.getInstance().removeStateListener(this);
    updateNotificationActions(component);
  }

  @Override
  public void onSessionEvent(SectionBoundary event, long positionUs) {
    // Only component-start boundaries change the content text. Other boundary types and section
    // ends are ignored.
    if (event.isOfType(Section.SectionType.Component) && event.isStart()) {
      updateNotificationActions(event.getSection().getComponent());
    }
  }

  @Override
  public void onSessionSeek(List<Section> overlappingSections, boolean isBackwards, long positionUs) {
    // Not interested...
  }

  /**
   * Registered with the service each time the actions are rebuilt. Only onSessionFinished acts.
   */
  private final SessionPlayerListener serviceListener = new SessionPlayerListener() {
    @Override
    public boolean onInterceptSessionStart() {
      return false;
    }

    @Override
    public void onSessionStarted(PlayerStatus status) {

    }

    @Override
    public void onSessionPaused(PlayerStatus status) {

    }

    @Override
    public void onSessionFinished() {
      // In the foreground nothing is posted. The playing flag is cleared either way, so a later
      // rebuild shows the play button.
      if (SessionState.getInstance().isBackground()) {
        service.removeListener(this);
        service.stopForeground(true);
        updateNotification();
      }
      playing = false;
    }

    @Override
    public void onAction(Action action) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }
  };

  private void updateNotificationActions(SessionComponent component) {
    // addAction appends, so the old actions are cleared first to keep exactly three.
    notificationBuilder.mActions.clear();
    notificationBuilder.addAction(
        NotificationUtils.createAction(service, R.drawable.ic_skip_previous,
            R.string.cast_notification_rewind,
            createBroadcastIntent(service, "MediaActionsReceiver.ACTION_MEDIA_REWIND", 1302)));
    NotificationCompat.Action actionPlay;
    if (playing) {
      actionPlay = NotificationUtils.createAction(service, R.drawable.ic_pause_dark,
          R.string.cast_notification_pause,
          createBroadcastIntent(service, "MediaActionsReceiver.ACTION_MEDIA_PAUSE", 1304));
    } else {
      actionPlay = NotificationUtils.createAction(service, R.drawable.ic_play_dark,
          R.string.cast_notification_play,
          createBroadcastIntent(service, "MediaActionsReceiver.ACTION_MEDIA_PLAY", 1303));
    }
    notificationBuilder.addAction(actionPlay);
    // Compact-view indexes 0, 1 and 2 are rewind, play or pause, and fast-forward, in the order
    // they are added. Setting the style between the additions does not change that order.
    notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
        .setShowWhen(false)
        .setColor(android.support.v4.content.ContextCompat.getColor(service, R.color.teal))
        .setSmallIcon(R.drawable.notification_icon);
    notificationBuilder.addAction(
        NotificationUtils.createAction(service, R.drawable.ic_skip_next,
            R.string.cast_notification_fast_forward,
            createBroadcastIntent(service, "MediaActionsReceiver.ACTION_MEDIA_FAST_FORWARD", 1301)));

    if (session != null) {
      notificationBuilder.setContentTitle(session.getName());
      notificationBuilder.setContentIntent(createActivityIntent(service, session.getId()));
    }

    if (component != null) {
      notificationBuilder.setContentText(component.getName());
    }

    service.addListener(serviceListener);
    service.startForeground(102, notificationBuilder.build());
    // stopForeground(false) lets the service leave the foreground while the notification stays
    // visible, so a paused session still shows its controls.
    if (!playing) {
      // Don't remove..
      service.stopForeground(false);
    }
  }

  /**
   * Each action has its own request code. FLAG_CANCEL_CURRENT cancels an existing matching
   * PendingIntent before the new one is made.
   */
  private static PendingIntent createBroadcastIntent(Context context, String action, int requestCode) {
    return PendingIntent.getBroadcast(context, requestCode, new Intent(action),
        PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private static PendingIntent createActivityIntent(Context context, String SessionId) {
    Intent intent = new Intent(context, SessionActivity.class);
    intent.putExtra("SESSION_ID", SessionId);
    // CLEAR_TOP with SINGLE_TOP brings an existing SessionActivity to the front instead of
    // stacking a new one. The fixed request code and FLAG_CANCEL_CURRENT mean the latest session
    // id wins.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, 1300, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  @Override
  public void onConnecting() {
  }

  @Override
  public void onConnected() {
    // Resumes music after the music connection comes up, but only while the session is playing.
    if (playing) {
      MusicController.getInstance().resumeIfAllowed();
    }
  }

  @Override
  public void onConnectionLost() {
  }

  @Override
  public void onDisconnected() {
  }

}
