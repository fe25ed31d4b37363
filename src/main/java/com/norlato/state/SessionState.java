package com.norlato.state;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.pt.NorlaToApplication;

/**
 * Session state. Session is a period of time between session timeouts.
 * This is a singleton class
 */
public final class SessionState {

    /** Interval to wait before sending app state to foreground or background */
    private static final long APP_STATE_INTERVAL = 300;

    /**
     * volatile so isForeground on other threads sees setForeground's writes. Starts false, so the
     * app counts as background until the first resume settles.
     */
    private volatile boolean foreground;

    /**
     * Resumes minus pauses; changed only in the lifecycle callbacks.
     */
    private int activityCount;

    private final Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            setForeground(false);
        }
    };

    private final Runnable foregroundRunnable = new Runnable() {
        @Override
        public void run() {
            setForeground(true);
        }
    };

    /**
     * Do not create
     */
    private SessionState() {}

    /**
     * Get singleton instance
     */
    public static SessionState getInstance() {
        return SessionStateHolder.instance;
    }

    /**
     * Starts session state
     */
    public void start() {
        NorlaToApplication.getInstance().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        timeoutReceiver.registerGlobal(new IntentFilter("ACTION_SESSION_TIMEOUT"));
    }

    /**
     * Checks if app is in foreground
     * @return  True if app is in foreground, false otherwise
     */
    public boolean isForeground() {
        return foreground;
    }

    /**
     * Checks if app is in background
     * @return  True if app is in background, false otherwise
     */
    public boolean isBackground() {
        return !foreground;
    }

    /**
     * Sets if app is in foreground, this will result in state transition event posted
     * @param foreground    Foreground state
     */
    private synchronized void setForeground(boolean foreground) {
        // Broadcasts, analytics and the timeout alarm fire only on an actual transition.
        if (this.foreground != foreground) {
            this.foreground = foreground;
            if (foreground) {
                BroadcastHelper.sendLocalBroadcast(new Intent("ACTION_APPLICATION_BECOME_FOREGROUND"));
                AnalyticsManager.getInstance().track("App Did Become Active");
                // Coming back to the foreground cancels the pending session timeout.
                cancelTimeout();
            } else {
                BroadcastHelper.sendLocalBroadcast(new Intent("ACTION_APPLICATION_BECOME_BACKGROUND"));
                AnalyticsManager.getInstance().track("App Did Enter Background");
                scheduleTimeout();
            }
        }
    }

    /**
     * Callbacks for activity lifecycle events
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityCount++;

            if (activityCount > 0) {
                // The 300 ms delay absorbs activity switches. One activity pauses and the next
                // resumes inside that window, so the pending background runnable is cancelled and
                // no transition is reported.
                ThreadRunner.postDelayed(foregroundRunnable, APP_STATE_INTERVAL);
                ThreadRunner.cancel(backgroundRunnable);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            activityCount--;

            if (activityCount == 0) {
                // The app counts as background only if no activity resumes within 300 ms.
                ThreadRunner.postDelayed(backgroundRunnable, APP_STATE_INTERVAL);
                ThreadRunner.cancel(foregroundRunnable);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Schedule session timeout after ten minutes
     */
    private void scheduleTimeout() {
        Context context = NorlaToApplication.getInstance();
        Intent intent = new Intent("ACTION_SESSION_TIMEOUT");
        // The same action and request code 0 in scheduleTimeout and cancelTimeout give matching
        // PendingIntents, which is how cancel finds the alarm. Changing either in only one method
        // leaves the alarm uncancellable.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // 600000 ms is ten minutes of elapsed time, counting sleep. ELAPSED_REALTIME does not
            // wake the device, so the alarm can fire late, on the next wake. Scheduling again
            // replaces the earlier alarm for the same PendingIntent.
            am.setExact(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 600000L, pi);
        }
    }

    /**
     * Cancel scheduled session timeout
     */
    private void cancelTimeout() {
        Context context = NorlaToApplication.getInstance();
        Intent intent = new Intent("ACTION_SESSION_TIMEOUT");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
    }

    /**
     * This will be called when session had timed out
     */
    private void onSessionTimeout() {
        AnalyticsManager.getInstance().track("Session Idle Timer Timed Out");
        // Sent again as a local broadcast for in-app listeners.
        BroadcastHelper.sendLocalBroadcast(new Intent("ACTION_SESSION_TIMEOUT"));
    }

    ///////////
    // Listeners
    ///////////

    /**
     * Intent receiver for session timeout
     */
    private final IntentReceiverBase timeoutReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            onSessionTimeout();
        }
    };

    ///////////
    // Holder Class (provides lazy-loading)
    ///////////
    private static class SessionStateHolder {
        public static SessionState instance = new SessionState();
    }
}
