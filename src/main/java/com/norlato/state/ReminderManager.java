/*
 * Lets the user pick a date and then a time for a one-off reminder, schedules an alarm that later
 * posts a prebuilt notification, and can cancel that alarm. Both pickers share one calendar that
 * starts at now. The date callback fills year, month and day and opens the time picker, whose
 * callback fills hour and minute and then schedules. Scheduling and cancelling build the alarm's
 * PendingIntent the same way, which lets a cancel match the alarm. ScheduledReminderReceiver posts
 * the notification when the alarm fires.
 */
package com.norlato.state;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.notifications.NotificationUtils;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.common.DatePickerFragment;
import com.norlato.pt.ui.common.TimePickerDialogFragment;
import com.norlato.pt.ui.session.preview.SessionPreviewActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReminderManager {

    /**
     * Returns one shared instance, built on the first call through the holder class.
     */
    public static ReminderManager getInstance() {
        return ReminderInstanceHolder.instance;
    }

    /**
     * Told once a reminder is scheduled, or when either picker is dismissed without a choice.
     */
    public interface ReminderListener {
        void onReminderSet();
        void onReminderCancelled();
    }

    public void showDateTimePicker(final FragmentManager fragmentManager,
                                   final Notification notification,
                                   final Integer notificationCode,
                                   final ReminderListener listener) {
        // Starts at the current moment and is changed in place by both dialogs, so the time dialog
        // opens on the chosen date.
        final GregorianCalendar calendar = new GregorianCalendar();
        final Context context = NorlaToApplication.getInstance();

        final TimePickerDialogFragment.TimePickerDialogFragmentBuilder timeBuilder = new TimePickerDialogFragment.TimePickerDialogFragmentBuilder();
        timeBuilder.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed so the alarm falls on the picked minute. For example, picking
                // 18:30 sets hour 18, minute 30 and second 0 on the chosen date.
                calendar.set(Calendar.SECOND, 0);
                // Only the time dialog schedules, so dismissing it after a date was set schedules
                // nothing.
                scheduleAlarm(context, notification, calendar.getTimeInMillis(), notificationCode);
                if (null != listener) {
                    listener.onReminderSet();
                }
            }
        });
        timeBuilder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != listener) {
                    listener.onReminderCancelled();
                }
            }
        });

        final DatePickerFragment.DatePickerFragmentBuilder dateBuilder = new DatePickerFragment.DatePickerFragmentBuilder();
        dateBuilder.setCalendar(calendar);
        dateBuilder.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                timeBuilder.setCalendar(calendar);
                timeBuilder
                    .build()
                    .show(fragmentManager, "TimePickerDialogFragment");
            }
        });
        // Dates before the calendar's initial value, which is now, cannot be picked.
        dateBuilder.setMinDate(calendar.getTimeInMillis());
        dateBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != listener) {
                    listener.onReminderCancelled();
                }
            }
        });

        dateBuilder
            .build()
            .show(fragmentManager, "DatePickerDialogFragment");
    }

    /**
     * Any alarm matching the same PendingIntent is cancelled first, so a new pick replaces the
     * previous reminder. RTC fires at wall-clock time without waking the device.
     */
    private void scheduleAlarm(Context context, Notification notification, long when, Integer notificationCode) {
        final PendingIntent pendingIntent = createPendingIntent(context, notification, null, notificationCode);

        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, when, pendingIntent);
    }

    /**
     * PendingIntent matching ignores extras, so every intent built here matches every other: each
     * uses the same receiver class and request code 0. FLAG_UPDATE_CURRENT replaces the stored
     * extras with this call's, so the alarm carries the latest notification and code.
     */
    private PendingIntent createPendingIntent(Context context, Notification notification,
                                              Integer notificationId, Integer notificationCode) {
        final Intent intent = new Intent(context, ScheduledReminderReceiver.class);
        if (null != notificationId) {
            intent.putExtra("EXTRA_NOTIFICATION_ID", notificationId);
        }
        if (null != notificationCode) {
            intent.putExtra("EXTRA_NOTIFICATION_CODE", notificationCode);
        }
        intent.putExtra("EXTRA_NOTIFICATION", notification);
        final int requestCode = 0;
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Has the same target and request code as scheduleAlarm's intent but no id or code extras,
     * which is enough for a cancel to match.
     */
    private PendingIntent createDefaultPendingIntent(Context context, Notification notification) {
        return createPendingIntent(context, notification, null, null);
    }

    public static final class ScheduledReminderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            Notification notification = intent.getParcelableExtra("EXTRA_NOTIFICATION");
            // The scheduling path never adds an id, so the post uses id 0 and each reminder
            // replaces the previous one's notification.
            int id = intent.getIntExtra("EXTRA_NOTIFICATION_ID", 0);
            int notificationCode = intent.getIntExtra("EXTRA_NOTIFICATION_CODE", 0);
            // Code 8765 also sends an analytics view event. Any other code, including a missing
            // one read as 0, only posts.
            switch (notificationCode) {
                case 8765:
                    // Track - FitTest Reminder - Notification - Shown
                    new AnalyticsManager.ViewActionEvent("FitTest Reminder - Notification - Shown").send();
                    break;
                default:
                    break;
            }

            notificationManager.notify(id, notification);
        }
    }

    /**
     * Tapping the built notification opens the new-session path on a back stack built from
     * SessionPreviewActivity's declared parents.
     */
    public Notification buildReminderNotification(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPaths.getNewSession()));
        intent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SessionPreviewActivity.class);
        stackBuilder.addNextIntent(intent);
        final PendingIntent contentIntent = stackBuilder.getPendingIntent(1123, PendingIntent.FLAG_UPDATE_CURRENT);
        return NotificationUtils.createFittestNotification(context, contentIntent);
    }

    /**
     * The notification is built only to fill the PendingIntent. Since extras don't count for
     * matching, this cancels the alarm set by showDateTimePicker whatever its code.
     */
    public void cancelReminder() {
        cancelAlarm(NorlaToApplication.getInstance(),
                buildReminderNotification(NorlaToApplication.getInstance()));
    }

    private void cancelAlarm(Context context, Notification notification) {
        final PendingIntent pendingIntent = createDefaultPendingIntent(context, notification);

        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static class ReminderInstanceHolder {
        public static ReminderManager instance = new ReminderManager();
    }
}
