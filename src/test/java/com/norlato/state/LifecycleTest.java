/*
 * Checks SessionState's foreground and background tracking and its idle timeout. The test first
 * moves SessionState's alarm receiver onto this test's Application, then records the broadcasts
 * and drives an activity through resume and stop. It checks the scheduled alarm and fires it by
 * hand, after which a session timeout broadcast and a new session id must follow.
 */
package com.norlato.state;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.pt.NorlaToApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SessionState follows the activities, arms the idle timeout in the background, and a timeout renews the session id. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends JobsTestBase {

    @Test
    public void backgroundArmsTheIdleTimeoutAndTheTimeoutRenewsTheSessionId() throws Exception {
        // Has to run before the activity starts, so the alarm fired later reaches a receiver on
        // this Application.
        listenForTimeoutAlarm();
        List<Intent> changes = recordLocal("ACTION_APPLICATION_BECOME_FOREGROUND",
                "ACTION_APPLICATION_BECOME_BACKGROUND", "ACTION_SESSION_TIMEOUT");
        // setup() takes the activity through resume, which is what moves SessionState to the
        // foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("not in the foreground", () -> SessionState.getInstance().isForeground());

        activity.pause().stop();
        await("not in the background", () -> SessionState.getInstance().isBackground());
        // The broadcasts are checked by position, so their order matters: foreground first, then
        // background.
        assertEquals("ACTION_APPLICATION_BECOME_FOREGROUND", changes.get(0).getAction());
        assertEquals("ACTION_APPLICATION_BECOME_BACKGROUND", changes.get(1).getAction());

        // The idle alarm is set ten minutes ahead; when it goes off the session id is renewed.
        AlarmManager alarms = (AlarmManager) NorlaToApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Tolerates a few seconds spent since scheduling: more than 590 000 ms ahead counts as the
        // ten-minute delay.
        assertTrue(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() > 590000L);
        String sessionId = SessionIdManager.getInstance().getSessionId();
        // Sending the PendingIntent stands in for the clock reaching the trigger time.
        alarm.operation.send();

        await("no timeout", () -> changes.size() > 2);
        assertEquals("ACTION_SESSION_TIMEOUT", changes.get(2).getAction());
        assertNotEquals(sessionId, SessionIdManager.getInstance().getSessionId());
    }

    /**
     * SessionState is a singleton that outlives each test's Application, so its alarm receiver may
     * have been registered on an earlier test's one: register it on this one.
     */
    private static void listenForTimeoutAlarm() throws Exception {
        // Reflection on the private field "timeoutReceiver": renaming that field breaks this test.
        Field receiverField = SessionState.class.getDeclaredField("timeoutReceiver");
        receiverField.setAccessible(true);
        IntentReceiverBase receiver = (IntentReceiverBase) receiverField.get(SessionState.getInstance());
        try {
            // unregisterGlobal throws IllegalArgumentException when the receiver isn't registered
            // on the current Application; that case is expected and skipped.
            receiver.unregisterGlobal();
        } catch (IllegalArgumentException notOnThisApplication) {
            // registered on an earlier test's Application
        }
        receiver.registerGlobal(new IntentFilter("ACTION_SESSION_TIMEOUT"));
    }
}
