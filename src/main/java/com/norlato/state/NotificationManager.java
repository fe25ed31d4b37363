/*
 * Keeps process-wide state for push notifications. An incoming message bundle becomes a
 * Notification, which is rebroadcast synchronously so local receivers can claim it. Claimed ones
 * go into an in-memory list, and the others are posted as system notifications. Taps and
 * dismissals return through NotificationEventReceiver, which cancels the posted item and opens its
 * link. A login or token-updated broadcast triggers a retried device-token upload. Nothing is
 * heard until registerReceivers has run.
 */
package com.norlato.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.notifications.Notification;
import com.norlato.notifications.NotificationUtils;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.user.UpdateDeviceTokenTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NotificationManager {

    /**
     * Returns one shared instance, created by the holder class on the first call.
     */
    public static NotificationManager getInstance() {
        return NotificationInstanceHolder.instance;
    }

    /**
     * Reply a broadcast receiver may send. PENDING keeps the item in the list without posting it,
     * while IGNORED or no reply posts it.
     */
    public enum NotificationStatus {
        PENDING,
        IGNORED
    }

    /**
     * Claimed notifications, newest first because each is inserted at index 0.
     */
    private final List<Notification> notifications = new ArrayList<>();
    /**
     * Tag list per notification id, given to the grouped-notification builder. It is created on an
     * id's first post, reused for repeats and dropped by cancelNotification.
     */
    private final Map<Integer, List<String>> pendingTags;
    private final IntentReceiverBase retryReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            retrySync();
        }
    };
    private final IntentReceiverBase messageReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            onNotificationReceived(intent.getBundleExtra("EXTRA_DATA"));
        }
    };

    private NotificationManager() {
        this.pendingTags = new HashMap<>();
    }

    public void registerReceivers() {
        IntentFilter tokenFilter = new IntentFilter();
        tokenFilter.addAction("ApplicationState.ACTION_LOGIN");
        tokenFilter.addAction("InstanceIdListenerService.ACTION_TOKEN_UPDATED");

        retryReceiver.registerLocal(tokenFilter);
        messageReceiver.registerLocal(new IntentFilter("NotificationListenerService.ACTION_MESSAGE_RECEIVED"));
    }

    public List<Notification> getNotifications() {
        return Collections.unmodifiableList(notifications);
    }

    public void removeNotification(Notification notification) {
        notifications.remove(notification);
    }

    /**
     * Linear scan comparing getId, so with an empty list every id is available.
     */
    public boolean isIdAvailable(int id) {
        for (Notification notification : notifications)
            if (notification.getId() == id)
                return false;

        return true;
    }

    private void retrySync() {
        NorlaToApplication app = NorlaToApplication.getInstance();
        // Uses backoff retries with a null listener, so the outcome is not reported here.
        app.getTaskManager().execute(new UpdateDeviceTokenTask().retryPolicy(new BackoffRetryPolicy()), null);
    }

    private void onNotificationReceived(Bundle data) {
        Logger.debug("NotificationManager", "Notification received: %s", data);
        if (data != null) {
            final Notification notification = Notification.fromBundle(data);

            final Intent intent = new Intent("NotificationManager.ACTION_NOTIFICATION");

            // Receivers of the synchronous broadcast report whether they handle the notification
            final NotificationStatus[] statusHolder = { NotificationStatus.IGNORED };
            // A one-slot array is used because the anonymous class can only capture final locals.
            // With a null handler the reply arrives on the sending thread. A receiver replying
            // during the synchronous broadcast therefore fills the slot before the switch reads
            // it, and the last reply wins.
            ResultReceiver resultReceiver = new ResultReceiver(null) {
                @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultData != null && resultData.containsKey("EXTRA_NOTIFICATION_STATUS"))
                        statusHolder[0] = (NotificationStatus) resultData.getSerializable("EXTRA_NOTIFICATION_STATUS");
                }
            };
            intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);

            intent.putExtra("EXTRA_NOTIFICATION", notification);
            BroadcastHelper.sendLocalBroadcastSync(intent);

            // For example, no reply leaves IGNORED and the item is posted. A PENDING reply
            // prepends it to the list and nothing is posted.
            switch (statusHolder[0]) {
                case IGNORED:
                    showNotification(notification);
                    break;
                case PENDING:
                    notifications.add(0, notification);
                    break;
            }
        }
    }

    private void showNotification(Notification notification) {
        final NorlaToApplication app = NorlaToApplication.getInstance();
        final int id = notification.getNotificationId();

        // Tap and dismissal both reach NotificationEventReceiver with the same id, and only the
        // tap carries the intent to open.
        final Intent tapAction = new Intent(app, NotificationEventReceiver.class);
        tapAction.setAction("NotificationManager.ACTION_NOTIFICATION_CLICKED");
        tapAction.putExtra("EXTRA_NOTIFICATION_ID", id);

        String url = notification.getUrl() != null ? notification.getUrl() : AppPaths.getHome();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the activity is started from a receiver, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tapAction.putExtra("EXTRA_PENDING_ACTION", intent);

        final Intent deleteAction = new Intent(app, NotificationEventReceiver.class);
        deleteAction.setAction("NotificationManager.ACTION_NOTIFICATION_DELETED");
        deleteAction.putExtra("EXTRA_NOTIFICATION_ID", id);

        List<String> tags = pendingTags.get(id);
        if (tags == null)
            pendingTags.put(id, tags = new ArrayList<>());

        android.app.Notification n = NotificationUtils.createGroupedNotification(app, notification, tapAction, deleteAction, tags, 6);
        // Posting under an id already shown replaces that notification.
        NotificationManagerCompat.from(app).notify(id, n);
    }

    /**
     * Clears the id's tags first, so the next post of that id starts with a fresh list.
     */
    public void cancelNotification(int id) {
        pendingTags.remove(id);
        NotificationManagerCompat.from(NorlaToApplication.getInstance()).cancel(id);
    }

    public static final class NotificationEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as -1. The action is not checked, so a tap and a dismissal both
            // cancel. A dismissal carries no pending action, so null is passed on.
            final int id = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
            NotificationManager.getInstance().cancelNotification(id);
            Intent pendingAction = (Intent) intent.getParcelableExtra("EXTRA_PENDING_ACTION");
            AppPathNavigator.openIntent(NorlaToApplication.getInstance(), pendingAction);
        }
    }

    private static class NotificationInstanceHolder {

        public static NotificationManager instance = new NotificationManager();
    }
}
