/*
 * Turns push payloads into notifications and keeps the device push token on the user record.
 * subscribe() wires three chains. Token-refresh requests fetch an FCM token and send it to
 * UserApi, with RetryPolicy.EXPONENTIAL handed to ApiSchedulers. The login-state chain calls
 * requestTokenRefresh. Payloads become Notification objects. A notification goes to the in-app
 * queue when that queue has an observer, and to the system tray otherwise. Tray notifications
 * route clicks and dismissals to NotificationEventReceiver, which cancels the notification and
 * passes its stored intent to ActivityLauncher.
 */
package com.norlato.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.norlato.api.ApiSchedulers;
import com.norlato.api.RetryPolicy;
import com.norlato.api.UserApi;
import com.norlato.api.domain.user.User;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.links.ActivityLauncher;
import com.norlato.pt.ui.links.FallbackUrls;
import com.norlato.state.AppState;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NotificationManager {

    /**
     * Receives both the click and the dismiss broadcasts built in showNotification. It never
     * checks the action, so either one clears the notification before the pending-action extra is
     * handed to ActivityLauncher.
     */
    public static final class NotificationEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the broadcast carries no id.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            NotificationManager.getInstance().cancel(notificationId);

            Intent pendingAction = intent.getParcelableExtra(EXTRA_PENDING_ACTION);
            ActivityLauncher.launch(NorlaToApplication.getInstance(), pendingAction);
        }
    }

    private static final String ACTION_NOTIFICATION_CLICKED = "NotificationManager.ACTION_NOTIFICATION_CLICKED";
    private static final String ACTION_NOTIFICATION_DELETED = "NotificationManager.ACTION_NOTIFICATION_DELETED";
    private static final String EXTRA_PENDING_ACTION = "EXTRA_PENDING_ACTION";
    private static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
    /**
     * Holds tag lists keyed by notification id and handed to NotificationFactory. A list is
     * created on first show, reused for later shows with the same id, and dropped in cancel.
     */
    private final Map<Integer, List<String>> notificationTags = new HashMap<>();
    private PublishRelay<Long> tokenRefreshRelay = PublishRelay.create();
    private PublishRelay<Map<String, String>> payloadRelay = PublishRelay.create();
    /**
     * This in-app queue is used instead of the tray while it has an observer.
     */
    private NotificationQueue queue = new NotificationQueue();

    private NotificationManager() {
    }

    /**
     * The instance is created lazily, through InstanceHolder, on the first call.
     */
    public static NotificationManager getInstance() {
        return InstanceHolder.instance;
    }

    private void showNotification(Notification notification) {
        NorlaToApplication application = NorlaToApplication.getInstance();

        final int notificationId = notification.getNotificationId();

        Intent pendingAction = new Intent(application, NotificationEventReceiver.class);
        pendingAction.setAction(ACTION_NOTIFICATION_CLICKED);
        pendingAction.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // A notification without a deep link opens the default fallback URL.
        Intent androidIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getDeepLink() != null ? notification.getDeepLink() : FallbackUrls.getDefaultUrl()));
        // The receiver later launches this intent with the application as context, which needs the
        // new-task flag.
        androidIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingAction.putExtra(EXTRA_PENDING_ACTION, androidIntent);

        // The dismissal intent carries only the id, so the receiver can forget that id's tag list.
        Intent intentDeleted = new Intent(application, NotificationEventReceiver.class);
        intentDeleted.setAction(ACTION_NOTIFICATION_DELETED);
        intentDeleted.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

        List<String> tags = notificationTags.get(notificationId);
        if (tags == null) {
            notificationTags.put(notificationId, (tags = new ArrayList<>()));
        }

        android.app.Notification androidNotification = NotificationFactory.create(application, notification, pendingAction, intentDeleted, tags, 6);
        // Posting under an id that is already shown replaces that tray entry.
        NotificationManagerCompat.from(application).notify(notificationId, androidNotification);
    }

    /**
     * Drops an in-app notification, then hands the queue's new head, if any, to its observers.
     */
    public void remove(Notification notification) {
        queue.remove(notification);
    }

    /**
     * Clears both the tag list and the tray entry for the id.
     */
    public void cancel(int id) {
        notificationTags.remove(id);
        NotificationManagerCompat.from(NorlaToApplication.getInstance()).cancel(id);
    }

    /**
     * Matches on Notification.getId with a linear scan over the queued items.
     */
    public boolean isNotQueued(int notificationId) {
        return !queue.containsId(notificationId);
    }

    public Flowable<Notification> observeNotifications() {
        return queue.observe();
    }

    /**
     * Push data enters here and is converted by the payload chain that subscribe() builds.
     */
    void onPayloadReceived(Map<String, String> data) {
        payloadRelay.f(data);
    }

    public void subscribe() {

        // For each refresh request, the lambdas fetch an FCM token for the sender id from
        // resources and store it as the user's DEVICE_TOKEN property.
        tokenRefreshRelay
                .y(Schedulers.b())
                .x(ignored -> FirebaseInstanceId.getInstance().getToken(NorlaToApplication.getInstance().getString(R.string.gcm_defaultSenderId), "FCM"))
                .p(token -> UserApi.getInstance().updateProperty(User.Property.DEVICE_TOKEN, token))
                .l(ApiSchedulers.applyCompletableWithRetry(RetryPolicy.EXPONENTIAL))
                .F(Functions.c, Functions.d());

        // The login-state callback calls requestTokenRefresh, which feeds the token chain above.
        AppState.getInstance().observeLoggedIn()
                .L(state -> state)
                .D0(state -> requestTokenRefresh());

        payloadRelay
                .I(BackpressureStrategy.DROP)
                .i0(payload -> {
                    // Copies each payload entry as a string into a Bundle presized to the entry
                    // count, the form that Notification.fromBundle reads.
                    Bundle bundle = new Bundle(payload.size());
                    for (Map.Entry<String, String> entry : payload.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                    return bundle;
                })
                .i0(Notification::fromBundle)
                .E0(notification -> {
                    // While someone observes the queue the notification is shown in-app instead of in the system tray
                    if (queue.hasSubscribers()) {
                        // A new notification goes to the front, so the newest arrival becomes the
                        // head that observers get.
                        queue.addFirst(notification);
                    } else {
                        showNotification(notification);
                    }
                }, Functions.d());
    }

    /**
     * The 0L value carries no meaning; the token chain's lambda ignores it.
     */
    void requestTokenRefresh() {
        tokenRefreshRelay.f(0L);
    }

    /**
     * Keeps a newest-first list of in-app notifications and a relay for changes to its head.
     */
    private static class NotificationQueue {

        private List<Notification> items = new ArrayList<>();

        private PublishRelay<Notification> updates = PublishRelay.create();

        private void addFirst(Notification notification) {
            items.add(0, notification);
            emitHead();
        }

        /**
         * Does nothing for an empty queue; otherwise hands items.get(0), the newest entry, to
         * updates.
         */
        private void emitHead() {
            if (items.size() > 0) {
                updates.f(items.get(0));
            }
        }

        /**
         * Returns false for an empty queue.
         */
        private boolean containsId(int notificationId) {
            for (Notification notification : items) {
                if (notification.getId() == notificationId) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasSubscribers() {
            return updates.M();
        }

        private Flowable<Notification> observe() {
            return updates
                    .B(items)
                    .I(BackpressureStrategy.DROP);
        }

        /**
         * Removes by equals. If the notification was not queued the list stays unchanged, but the
         * head is still sent again.
         */
        private void remove(Notification notification) {
            items.remove(notification);
            emitHead();
        }
    }

    /**
     * The JVM initializes this holder only once, on first access from getInstance, which creates
     * the single instance.
     */
    private static class InstanceHolder {

        public static NotificationManager instance = new NotificationManager();
    }
}
