/*
 * Checks push notifications end to end. The backend sends a push to the signed-in demo account,
 * and AppHost delivers it to the app's listener service. The notification manager's shadow must
 * then hold one notification with the push's title. Sending its content intent must open
 * HomeActivity with the push's path, and leave no notification behind.
 */
package com.norlato.notifications;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;

import com.norlato.pt.SignedInTestBase;
import com.norlato.pt.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerServiceTest extends SignedInTestBase {

    @Test
    public void pushShowsANotificationWhoseTapOpensItsPath() throws Exception {
        // Every field is a string, as push data arrives; url carries the deep link whose path is
        // checked at the end.
        Map<String, String> push = Map.of("id", "7", "title", "New badge", "message", "You earned a badge",
                "group", "badges", "url", "norlato://app/settings/profile");
        // sent once the app has registered its device token after the sign-in
        assertTrue("sent", host.waitFor(20000,
                () -> host.backend.store().sendPush(account("demo@workout-app.example"), push)));

        android.app.NotificationManager system = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification appears only after AppHost's step has handed the push to the listener
        // service, hence the wait.
        assertTrue("shown", host.waitFor(10000, () -> !shadowOf(system).getAllNotifications().isEmpty()));
        List<Notification> shown = shadowOf(system).getAllNotifications();
        // Exactly one is required, so a push delivered twice fails here.
        assertEquals(1, shown.size());
        assertEquals("New badge", shadowOf(shown.get(0)).getContentTitle().toString());

        // Sending the content intent queues the activity start; runUntil's steps then launch it.
        shown.get(0).contentIntent.send();
        Activity top = host.runUntil(10000, a -> a instanceof HomeActivity);
        assertTrue(String.valueOf(top), top instanceof HomeActivity);
        // Only the path is compared, not the scheme or host of the deep link.
        assertEquals("/settings/profile", top.getIntent().getData().getPath());
        assertTrue(shadowOf(system).getAllNotifications().isEmpty());
    }
}
