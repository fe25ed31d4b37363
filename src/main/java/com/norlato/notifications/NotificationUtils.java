package com.norlato.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.google.android.gms.cast.CastDevice;

import java.util.List;

/**
 * Every notification built here uses one channel id. From Oreo on, they show only after
 * createChannels has run.
 */
public class NotificationUtils {

    // Id of the single notification channel used by the app
    private static final String NOTIFICATIONS_CHANNEL_ID = "NotificationUtils.NOTIFICATIONS_CHANNEL_ID";

    /**
     * Entry point to create the notification channel. The channel should be
     * created once and can take repeated calls.
     * <br>
     * Notification channels are only needed for the Oreo version or future
     * versions of the operating system.
     * <br>
     * Pre-Oreo versions can ignore this and calling this function is a no-op.
     */
    public static void createChannels() {
        // Channels exist only from Oreo. This guard keeps createChannel, targeted at O, from
        // running on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(NorlaToApplication.getInstance());
        }
    }

    /**
     * Build the notification channel object. Considers the notification channel importance and
     * the default notification channel name.
     *
     * @param context The context used to obtain the notification manager and the channel name.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);

        // An existing channel with this id is not recreated, so its user-set importance stays.
        // Repeat calls are harmless.
        NotificationChannel notificationChannel = new
                NotificationChannel(NOTIFICATIONS_CHANNEL_ID,
                context.getString(R.string.notifications_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
    }


    /**
     * Base notification builder using the NorlaTo notification channel.
     *
     * @param context This is the context of the application.
     * @return A base notification builder that can be used by the rest of the Norlato app.
     */
    public static NotificationCompat.Builder createBaseBuilder(Context context) {
        // Sets only the channel and, where supported, public visibility. Callers add everything
        // else.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID);

        // Lock screen visibility exists only from Lollipop. Older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        }

        return notificationBuilder;
    }

    /**
     * Create the notification for session complete.
     *
     * @param context       The context to pass to the builders.
     * @param session       The session that triggered the notification
     * @param pendingIntent The intent to open the UI.
     */
    public static android.app.Notification createSessionCompleteNotification(Context context,
                                                                             Session session,
                                                                             PendingIntent
                                                                                     pendingIntent) {
        final String title = context.getString(R.string
                .notification_default_title);
        final String body = context.getString(R.string
                .notification_session_complete);

        // session must not be null, since its name is read here.
        return new NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(

                        ContextCompat.getColor(context, R.color.teal))
                .setContentTitle((CharSequence) session.getName())
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setAutoCancel(true)
                .setTicker(title)
                .setContentText(body)
                .build();
    }

    /**
     * Create the notification that appears on cast dialogs
     *
     * @param context       The context to pass to the builders.
     * @param device        The cast device receiving the connection.
     * @param pendingIntent The intent to open when the notification is tapped.
     */
    public static android.app.Notification createCastNotification(Context context,
                                                                  CastDevice device,
                                                                  PendingIntent pendingIntent,
                                                                  NotificationCompat.Action mediaStyle) {
        // The resource string must not need more than one argument, or String.format throws.
        String contentText = String.format(context.getString(R.string
                .cast_notification_connected_message), device.getFriendlyName());

        return new NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID)
                .setContentText(contentText)
                .setContentTitle((CharSequence) context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.cast_ic_notification_on)

                .addAction(mediaStyle)

                .build();
    }

    /**
     * Create the notification for a grouped notification.
     *
     * @param context                         The context to pass to the builders.
     * @param notification                    The notification object received from the backend.
     * @param notificationTapBroadcastIntent  The intent broadcast when the notification is tapped.
     * @param notificationDeleteBroadcastIntn The intent broadcast when the notification is removed.
     * @param oldNotificationList             The messages of the previously received notifications.
     * @param summaryCount                    The maximum number of lines shown in the summary.
     */
    public static android.app.Notification createGroupedNotification(Context context,
                                                                     Notification notification,
                                                                     Intent
                                                                             notificationTapBroadcastIntent,
                                                                     Intent
                                                                             notificationDeleteBroadcastIntn,
                                                                     List<String>
                                                                             oldNotificationList,
                                                                     int summaryCount) {
        // Built fresh rather than through createBaseBuilder, so no lock screen visibility is set
        // here.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID);

        // Lights are optional. Without them all defaults apply.
        final Notification.Lights actionItem = notification.getLights();

        if (null != actionItem) {
            // Default sound and vibration, custom lights
            builder.setDefaults(android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE);
            builder.setLights(actionItem.getArgb(),
                    actionItem.getOnMs(), actionItem.getOffMs());
        } else {
            // Apply all defaults
            builder.setDefaults(android.app.Notification.DEFAULT_ALL);
        }

        // getGroup() is used without a null check, so every grouped notification must carry a
        // group.
        builder.setGroup(notification.getGroup()
                .getKey())
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(

                        ContextCompat.getColor(context, R.color.teal))
                .setTicker(notification.getTitle())
                .setAutoCancel(false);

        /**
         * Add relevant call back intents
         */
        builder.setContentIntent(PendingIntent.getBroadcast(context, notification.getId(),
                notificationTapBroadcastIntent, 0));
        // Tap and delete both use the notification id as request code with flags 0. If the two
        // intents differ only in extras, Android returns one PendingIntent for both and keeps the
        // first one's extras.
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notification.getId(),
                notificationDeleteBroadcastIntn, 0));

        if (null != notification.getCategory()) {
            builder.setCategory(notification.getCategory().getKey());
        }

        // index is the count before this message is added. The message goes in front, so the list
        // is newest first. The caller's list is changed in place, so it must be mutable.
        int index = oldNotificationList
                .size();
        // Add the new notification to the past list of notifications received
        oldNotificationList.add(0, notification.getMessage());

        // If was a previous notification then show the notification in summary view
        if (0 < index) {
            // Declare the group title based on the notification category
            String summaryTitle = null;
            // A missing category uses the default group title.
            if (null == notification.getCategory()) {
                summaryTitle = context.getString(R.string
                        .notification_title_default);
            } else {
                // A category outside these four cases leaves summaryTitle null, and String.format
                // then prints "null" in the title.
                switch (notification.getCategory()) {
                    case SOCIAL:
                        summaryTitle = context.getString(R.string
                                .notification_title_default);
                        break;
                    case PROMO:
                        summaryTitle = context.getString(R.string
                                .notification_title_default);
                        break;
                    case REMINDER:
                        summaryTitle = context.getString(R.string
                                .notification_title_reminders);
                        break;
                    case RECOMMENDATION:
                        summaryTitle = context.getString(R.string
                                .notification_title_recommendation);
                        break;
                }
            }

            // Expanded message title with the number of messages received
            String titleFormat = context.getString(R.string
                    .notification_title_format);
            // The count includes the new message. For example, with 2 earlier messages index is 2
            // and the title shows 3.
            builder.setContentTitle((CharSequence) String.format(titleFormat, String
                    .valueOf(index + 1), summaryTitle));

            // Fallback message with a generic app related string
            builder.setContentText(context.getString(R.string.notification_default_title));

            // for each notification add the notification text line
            NotificationCompat.InboxStyle inbBoxStyle =
                    new NotificationCompat.InboxStyle();
            // At most summaryCount lines, newest first. For example, 7 messages with summaryCount
            // 5 show the 5 newest lines plus the show-more line.
            for (int i = 0; i < Math.min(oldNotificationList.size(), summaryCount); i++) {
                inbBoxStyle.addLine(oldNotificationList.get(i));
            }

            // The extra line appears only when the list is longer than the cap. With exactly
            // summaryCount messages none is added.
            if (oldNotificationList.size() > summaryCount) {
                inbBoxStyle.addLine(context.getString(R.string
                        .notification_show_more));
            }

            inbBoxStyle.setBigContentTitle(context.getString(R.string
                    .notification_default_title));
            builder.setStyle(inbBoxStyle);
        } else {
            // Single notification: show its own title and message
            String title = TextUtils.isEmpty(notification.getTitle()) ? context.getString(R.string
                    .notification_default_title) : notification.getTitle();
            // Falls back to the default title when the backend title is null or empty.
            builder.setContentTitle((CharSequence) title);
            // The same message fills both the collapsed text and the expanded big text below.
            builder.setContentText(notification.getMessage());

            // Big text style that shows the expanded notification message
            NotificationCompat.BigTextStyle style =
                    new NotificationCompat.BigTextStyle()
                            .bigText(notification.getMessage());
            builder.setStyle(style);
        }

        return builder.build();
    }

    /**
     * Create the notification for session ready.
     *
     * @param context       The context to pass to the builders.
     * @param session       The session that triggered the notification
     * @param pendingIntent The intent to open the UI.
     */
    public static android.app.Notification createSessionReadyNotification(Context context,
                                                                          Session session,
                                                                          PendingIntent
                                                                                  pendingIntent) {
        // Declare the appropriate string for the title
        final String title;
        // Fit test sessions get their own ready title. Every other session shares one.
        if (session.isFitTest()) {
            title = context.getString(R.string.assets_manager_fit_test_ready);
        } else {
            title = context.getString(R.string.assets_manager_session_ready);
        }

        final String body = context.getString(R.string
                .notification_explore_workout_message);

        return new NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(

                        ContextCompat.getColor(context, R.color.teal))
                .setContentIntent(pendingIntent)
                .setContentTitle((CharSequence) title)
                .setContentText(body)
                .setTicker(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setAutoCancel(true)

                .build();
    }

    /**
     * Builds the fit test notification. It reuses the body message from
     * createSessionReadyNotification.
     */
    public static android.app.Notification createFittestNotification(Context context,
                                                                     PendingIntent pendingIntent) {
        final String title = context.getString(R.string.notification_description_fittest);
        final String body = context.getString(R.string
                .notification_explore_workout_message);

        return new NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID)
                .setContentTitle((CharSequence) title)
                .setContentText(body)
                .setTicker(body)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(

                        ContextCompat.getColor(context, R.color.teal))
                .setAutoCancel(true)
                .build();
    }

    /**
     * Action for the notification.
     *
     * @param context         The context to obtain string resources.
     * @param drawableId      Icon for the action.
     * @param titleResourceId Title for the action.
     * @param intent          to execute for the event.
     * @return Action for the notification.
     */
    public static NotificationCompat.Action createAction(Context context,
                                                             int drawableId,
                                                             int titleResourceId, PendingIntent
                                                                     intent) {
        // The title is resolved immediately, so an unknown resource id throws
        // Resources.NotFoundException here.
        return new NotificationCompat.Action.Builder(drawableId,
                context.getResources().getString(titleResourceId),
                intent).build();
    }
}
