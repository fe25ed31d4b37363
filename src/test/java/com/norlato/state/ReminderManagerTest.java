/*
 * Schedules a reminder through ReminderManager's pickers and checks the notification it fires. The
 * date picker is confirmed first and then the time picker, each by its positive button, with short
 * runs between them. The scheduled alarm is then fired by hand, and exactly one notification must
 * be posted, with the fit test title and a content intent for the /sessions/new path.
 */
package com.norlato.state;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest extends SignedInTestBase {

    @Test
    public void scheduledReminderFiresItsNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // open returns the activity now on top; its fragment manager hosts the pickers.
        FragmentActivity home = (FragmentActivity) open("/home");
        ReminderManager.getInstance().showDateTimePicker(home.getSupportFragmentManager(),
                ReminderManager.getInstance().buildReminderNotification(app), 8765, null);
        // Each 300 ms run lets the next dialog fragment be added; the time picker appears only
        // after the date is confirmed.
        host.runFor(300);
        confirm(home, "DatePickerDialogFragment");
        host.runFor(300);
        confirm(home, "TimePickerDialogFragment");
        host.runFor(300);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Fired directly, without advancing the clock to the reminder's time.
        alarm.operation.send();
        host.runFor(300);

        List<Notification> shown = shadowOf((android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.notification_description_fittest),
                shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("/sessions/new", shadowOf(shown.get(0).contentIntent).getSavedIntent().getData().getPath());
    }

    private static void confirm(Activity activity, String tag) {
        // These pickers use the framework AlertDialog (android.app), so the cast differs from the
        // support AlertDialog used elsewhere.
        DialogFragment picker = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, picker);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
