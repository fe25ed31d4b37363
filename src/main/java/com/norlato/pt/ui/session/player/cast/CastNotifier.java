/*
 * Keeps the cast service's notification in step with the session player. As a session annotation
 * it receives the session and its start and pause events, and each event rebuilds one reused
 * NotificationCompat builder. The result goes to the running CastService. setSession stores the
 * session and starts an artwork download whose bitmap becomes the large icon. Notification buttons
 * send broadcasts with fixed action strings, while tapping the notification opens SessionActivity
 * for the session. Static helpers build the pending intents and a base notification that has only
 * a disconnect action.
 */
package com.norlato.pt.ui.session.player.cast;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.api.b.ImageUrls;
import com.norlato.core.utils.ContextUtils;
import com.norlato.notifications.NotificationUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.session.player.SessionActivity;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.pt.ui.session.player.PlayerController;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

/**
 * Session annotation that keeps the cast media notification
 * in sync with the state and metadata of the playing session.
 */
final class CastNotifier implements SessionAnnotation {

    /**
     * Shared by every showNotification call and by the artwork target, so title, text, icon and
     * actions persist between updates unless they are overwritten.
     */
    private final NotificationCompat.Builder builder;
    private final Context context;

    /**
     * Latest session from setSession. While it is null, the notification gets no title and no
     * content intent.
     */
    private Session session;

    /**
     * Artwork target that updates underlying
     * notification builder with downloaded bitmap.
     *
     * The image is requested in the size of the
     * system's large notification icon.
     */
    private final Target artworkTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap stays on the builder and is shown the next time showNotification passes a
            // built notification to the service.
            builder.setLargeIcon(bitmap).build();
            builder.build();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // do nothing
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // do nothing
        }
    };

    CastNotifier(Context context) {
        this.context = context;
        this.builder = NotificationUtils.createBaseBuilder(context);
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) {

    }

    @Override
    public void setSession(Session session) {
        this.session = session;
        if (session != null) {
            // Prefers the plain image URL and falls back to the regular one. When the URL is null
            // or empty, loadArtwork does nothing and the large icon stays as it was.
            String url = session.getPlainImageUrl();
            if (url == null) {
                url = session.getImageUrl();
            }
            loadArtwork(url);
        }
    }

    private void loadArtwork(String artworkUrl) {
        if (!TextUtils.isEmpty(artworkUrl)) {
            // Width and height are pixel sizes for the current screen density, so the URL from
            // ImageUrls.imageSizeUrl asks for an image of that exact pixel size.
            int w = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int h = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            artworkUrl = ImageUrls.imageSizeUrl(artworkUrl, w, h);
            // Picasso holds targets only weakly, so the target is kept in a field to stay
            // reachable until the download finishes.
            Picasso.get()
                    .load(artworkUrl)
                    .into(artworkTarget);
        }
    }

    @Override
    public void onSessionPlayerReleased() {
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        NotificationCompat.Action pause = NotificationUtils.createAction(
                context,
                R.drawable.ic_pause_dark,
                R.string.cast_notification_play,
                actionPendingIntent(context, "MediaActionsReceiver.ACTION_MEDIA_PAUSE"));
        showNotification(pause);
    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        NotificationCompat.Action play = NotificationUtils.createAction(
                context,
                R.drawable.ic_play_dark,
                R.string.cast_notification_pause,
                actionPendingIntent(context, "MediaActionsReceiver.ACTION_MEDIA_PLAY"));
        showNotification(play);
    }

    @Override
    public void onSessionEvent(SectionBoundary sectionBoundary, long positionUs) {

    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean userSeek, long positionUs) {

    }

    private void showNotification(NotificationCompat.Action action) {
        // The builder is reused across calls, so builder.mActions is cleared before the two actions are
        // added again.
        builder.mActions.clear();
        // setShowActionsInCompactView({0, 1}) refers to action indices. The state action must be
        // added before close so that both actions appear in the compact view.
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(new int[]{0, 1}))
                .addAction(action)
                .setShowWhen(false)
                .setColor(ContextCompat.getColor(context, R.color.teal))
                .setSmallIcon(R.drawable.notification_icon);

        // The close action is rebuilt on every call because mActions was cleared above.
        NotificationCompat.Action close = NotificationUtils.createAction(
                context,
                R.drawable.ic_close_dark,
                R.string.cast_notification_close,
                actionPendingIntent(context, "MediaActionsReceiver.ACTION_MEDIA_CLOSE"));
        builder.addAction(close);

        if (session != null) {
            builder.setContentTitle((CharSequence) session.getName());
            builder.setContentIntent(sessionPendingIntent(context, session.getId()));
        }

        // When the selected route has no cast device, the content text and subtext keep whatever
        // earlier calls set.
        String connectedDeviceName = getConnectedDeviceName(context);
        String deviceHint = context.getString(R.string.cast_casting_to);
        if (connectedDeviceName != null) {
            // cast_casting_to is used as a format string: a device named "TV" fills its
            // placeholder with "TV".
            builder.setContentText(String.format(deviceHint, connectedDeviceName));
            builder.setSubText("");
        }

        // Without a running service the rebuilt notification is dropped, because it is shown only
        // through the service's notification settings.
        CastService instance = CastService.getInstance();
        if (instance != null) {
            CastRemoteDisplayLocalService.NotificationSettings.Builder style =
                    new CastRemoteDisplayLocalService.NotificationSettings.Builder().setNotification(builder.build());
            instance.updateNotificationSettings(style.build());
        }
    }

    /**
     * @return the name of the connected Chromecast device, if there is one, or {@code null}
     */
    private static String getConnectedDeviceName(Context context) {
        // Reads the device from the currently selected route's extras; for a non-cast route
        // getFromBundle finds no device and null is returned.
        MediaRouter mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();

        Bundle deviceExtras = route.getExtras();
        CastDevice castDevice = CastDevice.getFromBundle(deviceExtras);
        String deviceName = null;
        if (castDevice != null) {
            deviceName = castDevice.getFriendlyName();
        }
        return deviceName;
    }

    private static PendingIntent actionPendingIntent(Context context, String action) {
        final Intent mediaIntent = new Intent(action);
        // Request code 0 is shared, but PendingIntents are told apart by their intent action. The
        // pause, play and close broadcasts therefore each get their own PendingIntent.
        return PendingIntent.getBroadcast(context, 0, mediaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent sessionPendingIntent(Context context, String sessionId) {
        Intent intent = new Intent(context, SessionActivity.class);
        // The session id travels in the SESSION_ID extra. CLEAR_TOP together with SINGLE_TOP hands
        // the intent to an existing SessionActivity instead of stacking a new one.
        intent.putExtra("SESSION_ID", sessionId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every session intent targets the same component with request code 0, so
        // FLAG_UPDATE_CURRENT replaces the extra on the one PendingIntent. After session A and
        // then session B, the notification opens B.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent viewPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // send data
        Activity activity = ContextUtils.unwrapActivity(context);
        if (activity != null) {
            Uri data = activity.getIntent().getData();
            if (data != null) {
                intent.setData(data);
                Bundle bundle = activity.getIntent().getExtras();
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
            }
        }

        // fill intent as default
        if (intent.getData() == null) {
            intent.setData(Uri.parse(AppPaths.getAppRoot()));
        }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Produces base cast notification. This notification
     * contains action to stop projection.
     */
    static Notification buildCastNotification(Context context,
                                              CastDevice castDevice,
                                              PendingIntent viewIntent) {
        // Unlike showNotification, this carries only the close broadcast, labelled as disconnect.
        NotificationCompat.Action close = NotificationUtils.createAction(
                context,
                R.drawable.ic_close_dark,
                R.string.cast_notification_disconnect,
                actionPendingIntent(context, "MediaActionsReceiver.ACTION_MEDIA_CLOSE"));
        return NotificationUtils.createCastNotification(
                context,
                castDevice,
                viewIntent,
                close);
    }

}
