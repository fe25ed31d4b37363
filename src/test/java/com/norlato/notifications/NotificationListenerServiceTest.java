package com.norlato.notifications;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.norlato.pt.AppHost;
import com.norlato.pt.SignedInTestBase;
import com.norlato.pt.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerServiceTest extends SignedInTestBase {

    @Test
    public void pushShowsANotificationWhoseTapOpensItsPath() throws Exception {
        Bundle data = new Bundle();
        data.putString("id", "7");
        data.putString("title", "New badge");
        data.putString("message", "You earned a badge");
        data.putString("group", "badges");
        data.putString("url", "norlato://app/settings/profile");
        Robolectric.buildService(NotificationListenerService.class).create().get().onMessageReceived("sender", data);
        host.runFor(300);

        android.app.NotificationManager system = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(system).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New badge", shadowOf(shown.get(0)).getContentTitle().toString());

        shown.get(0).contentIntent.send();
        Activity top = host.runUntil(10000, a -> a instanceof HomeActivity);
        assertTrue(String.valueOf(top), top instanceof HomeActivity);
        assertEquals("/settings/profile", top.getIntent().getData().getPath());
        assertTrue(shadowOf(system).getAllNotifications().isEmpty());
    }
}
