/*
 * Cast remote display service that owns the presentation drawn on the receiver's screen and plays
 * sessions through it. The Cast library calls onCreatePresentation and onDismissPresentation as
 * the remote display appears and goes. Callers start the service with startService, reach it
 * through getInstance, and then drive it with startSession and the pause, resume, stop and end
 * methods, which do nothing while no presentation exists. An idle timer stops the service five
 * minutes after creation or after a session ends, unless a session starts first.
 */
package com.norlato.pt.ui.session.player.cast;

import android.app.Notification;
import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.view.Display;
import android.view.WindowManager;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.player.Action;
import com.norlato.player.PlayerStatus;
import com.norlato.player.SessionPlayerListener;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import java.util.ArrayList;
import java.util.List;

public class CastService extends CastRemoteDisplayLocalService
{
    private static final String TAG = "CastService";

    private CastPresentation presentation;

    /**
     * Attached to every presentation this service shows. Only session finish and error are passed
     * on to CastListeners, and a finish also rearms the idle teardown.
     */
    private final SessionPlayerListener playerListener = new SessionPlayerListener() {
        @Override
        public boolean onInterceptSessionStart()
        {
            return false;
        }

        @Override
        public void onSessionStarted(PlayerStatus status)
        {

        }

        @Override
        public void onSessionPaused(PlayerStatus status)
        {

        }

        @Override
        public void onSessionFinished()
        {
            // Listeners are iterated over a copy, so a listener that removes itself in its
            // callback does not disturb the loop.
            for (CastListener listener : getListeners()) {
                listener.onSessionEnded();
            }

            idleTimer.scheduleTeardown();
        }

        @Override
        public void onAction(Action action)
        {

        }

        @Override
        public void onVideoSizeChanged(int width, int height)
        {

        }

        @Override
        public void onError(Exception e)
        {
            for (CastListener listener : getListeners()) {
                listener.onSessionError();
            }
        }
    };

    private final IdleTimer idleTimer = new IdleTimer();
    private Session session;
    private MediaRouter router;
    /**
     * Filled through addListener, which rejects null. Duplicates are kept, so a listener added
     * twice is called twice. The list is cleared in onDestroy.
     */
    private final List<CastListener> listeners = new ArrayList<>();


    @Override
    public void onCreate()
    {
        super.onCreate();

        // The router gives updateNotification the currently selected route.
        router = MediaRouter.getInstance(getApplicationContext());

        //Tear down if no session starts before the idle timeout
        idleTimer.scheduleTeardown();

        new AnalyticsManager.ViewActionEvent("Chromecast - Connected").send();
    }

    @Override
    public void onCreatePresentation(Display display)
    {
        showPresentation(display);
    }

    @Override
    public void onDismissPresentation()
    {
        dismissPresentation();
    }

    @Override
    public void onDestroy()
    {
        // Clearing listeners and cancelling the pending teardown keeps callbacks and the timeout
        // from running against a destroyed service.
        super.onDestroy();

        listeners.clear();

        idleTimer.cancelTeardown();

        new AnalyticsManager.ViewActionEvent("Chromecast - Disconnected").send();
    }

    private void showPresentation(Display display)
    {
        // Any earlier presentation is dismissed first, so at most one is attached to a display at
        // a time.
        dismissPresentation();
        presentation = new CastPresentation(this, display);
        try {
            presentation.show();
            //Set the listener for session events as the last thing we do
            presentation.setPlayerListener(playerListener);

            for (CastListener listener : getListeners()) {
                listener.onPresentationShown();
            }
        }
        catch (WindowManager.InvalidDisplayException ex) {
            // The display can disappear before show completes. The half-built presentation is then
            // dismissed and the whole service stopped.
            Logger.error(TAG, "Unable to show presentation, display was removed.", ex);
            dismissPresentation();
            stopService();
        }
    }

    private void dismissPresentation()
    {
        if (presentation != null) {
            presentation.dismiss();
            // Null marks that no presentation exists. isPresentationShowing and every control
            // method test this.
            presentation = null;
        }
    }

    public void addListener(CastListener interaction)
    {
        if (interaction != null) {
            listeners.add(interaction);
        }
        else {
            Logger.debug(TAG, "Can't add null as cast listener");
        }
    }

    public void removeListener(CastListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Returns a copy of the listeners so they can be iterated safely
     */
    private synchronized List<CastListener> getListeners()
    {
        return new ArrayList<>(listeners);
    }

    public static CastService getInstance()
    {
        return (CastService)CastRemoteDisplayLocalService.getInstance();
    }

    /**
     * Starts a new session with the given session
     * @param session The session to be played
     * @param customAnnotation Custom annotations to use
     * @param playerListener A callback that will receive session play events
     */
    public void startSession(Session session, SessionAnnotation customAnnotation,
                             SessionPlayerListener playerListener)
    {
        // The session is stored even when no presentation exists. Its id feeds the notification's
        // pending intent.
        this.session = session;

        if (presentation != null) {
            presentation.startSession(session, customAnnotation);
            // The caller's listener is added to the presentation's player alongside the service's
            // own listener.
            presentation.sessionPlayer.addListener(playerListener);
            updateNotification();
        }

        // Teardown is cancelled whether or not a presentation was present.
        idleTimer.cancelTeardown();
    }

    public void pausePresentation()
    {
        if (presentation != null) {
            presentation.pause();
        }
    }

    public boolean isPresentationShowing()
    {
        return this.presentation != null;
    }

    public void resumePresentation()
    {
        if (presentation != null) {
            presentation.resume();
        }
    }

    public void stopPresentation()
    {
        if (presentation != null) {
            presentation.stop();
        }
    }

    /**
     * Ends the current session
     */
    public void endSession()
    {
        if (presentation != null) {
            presentation.endPlayback();
            updateNotification();
        }

        // Teardown is rearmed whether or not a presentation was present.
        idleTimer.scheduleTeardown();
    }

    private void updateNotification()
    {
        String appId = getString(R.string.cast_app_id);
        MediaRouter.RouteInfo route = router.getSelectedRoute();
        boolean inControl = route.supportsControlCategory(CastMediaControlIntent.categoryForCast(appId));

        // The notification is replaced only when the selected route supports the Cast control
        // category for this app id and a session is stored. Otherwise the current notification
        // stays.
        if (inControl && session != null) {
            Notification notification = CastNotifier.buildCastNotification(this,
                    CastDevice.getFromBundle(route.getExtras()),
                    CastNotifier.sessionPendingIntent(this, session.getId()));

            NotificationSettings.Builder builder = new NotificationSettings.Builder();
            builder.setNotification(notification);
            updateNotificationSettings(builder.build());
        }
    }

    /**
     * Tells Chromecast to attempt and start this service
     */
    public static void startService(Context context, CastDevice castDevice, final Callbacks listener)
    {
        String appId = context.getString(R.string.cast_app_id);
        // The first notification uses the view pending intent, because no session exists yet.
        Notification notification = CastNotifier.buildCastNotification(context, castDevice, CastNotifier.viewPendingIntent(context));
        NotificationSettings.Builder builder = new NotificationSettings.Builder();
        builder.setNotification(notification);
        CastRemoteDisplayLocalService.startService(context, CastService.class, appId, castDevice, builder.build(), listener);
    }

    public static interface CastListener
    {
        void onPresentationShown();

        void onSessionEnded();

        void onSessionError();
    }

    /**
     * Schedules a timeout when this service should tear down because of idle state caused by no activity and/or no active
     * session
     */
    private static class IdleTimer
    {
        /**
         * 5 × 60 × 1000 = 300000 ms, which is five minutes.
         */
        private static final long TEARDOWN_DELAY_MS = (long)(5 * 60 * 1000);

        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run()
            {
                Logger.debug(TAG, "CastService tear down because of idle timeout");
                CastService.stopService();
            }
        };

        public void scheduleTeardown()
        {
            // Cancelling first makes a reschedule restart the full delay. For example, scheduled
            // at creation and rescheduled at minute 2, teardown fires at minute 7, not at minute
            // 5.
            cancelTeardown();
            ThreadRunner.postDelayed(timeoutTask, TEARDOWN_DELAY_MS);
        }

        public void cancelTeardown()
        {
            // Cancellation matches on the single timeoutTask instance, which is why the Runnable
            // is held in a field.
            ThreadRunner.cancel(timeoutTask);
        }
    }
}
