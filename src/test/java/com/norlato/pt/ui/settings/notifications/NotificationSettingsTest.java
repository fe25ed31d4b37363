/*
 * Opens the notification settings through their deep link and checks two rows. Flipping the
 * reminders row's email box must set send_reminder_email in the signed-in account's backend
 * profile to the new state. The bonus content row must show its email box while its notification
 * box is not shown.
 */
package com.norlato.pt.ui.settings.notifications;

import android.app.Activity;
import android.widget.CheckBox;

import com.google.gson.JsonElement;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest extends SignedInTestBase {

    @Test
    public void reminderEmailSwitchIsSaved() {
        open("/settings/notifications");
        // runUntil returns the top activity, whose views are then searched; if the wait timed out,
        // reminders is null and the next assert reports the described screen.
        Activity top = host.runUntil(10000, a -> a.findViewById(R.id.notification_settings_reminders) != null);
        NotificationSettingView reminders = top.findViewById(R.id.notification_settings_reminders);
        assertNotNull(AppHost.describe(top), reminders);
        CheckBox email = reminders.findViewById(R.id.notification_setting_email);
        // The expected value is the opposite of the box's state before the click, so the test
        // passes whichever way the setting started.
        boolean wanted = !email.isChecked();
        email.performClick();
        assertTrue(host.waitFor(10000, () -> {
            JsonElement value = account("demo@workout-app.example").profile.get("send_reminder_email");
            // A missing or JSON-null value counts as not yet saved, so polling goes on instead of
            // calling getAsBoolean on it.
            return value != null && !value.isJsonNull() && value.getAsBoolean() == wanted;
        }));
    }

    /** Bonus content saves only its email choice: its row shows the email box and no push box. */
    @Test
    public void bonusRowShowsNoPushBox() {
        open("/settings/notifications");
        Activity top = host.runUntil(10000, a -> a.findViewById(R.id.notification_settings_bonus_content) != null);
        NotificationSettingView bonus = top.findViewById(R.id.notification_settings_bonus_content);
        assertTrue(AppHost.describe(top), bonus.findViewById(R.id.notification_setting_email).isShown());
        // isShown is false when the view or any ancestor is not visible, so this holds whether the
        // box itself or its container is hidden.
        assertFalse(bonus.findViewById(R.id.notification_setting_notification).isShown());
    }
}
