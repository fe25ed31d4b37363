// Stand-in for Google Cast (not served here): a foreground service that shows a presentation on a cast device's
// display. startService records the request and starts the service; when the service is created it reports
// onServiceCreated, then looks up the media route carrying the device, makes the remote display (a 720p virtual
// display that the device shows), calls onCreatePresentation with it and reports onRemoteDisplaySessionStarted. A
// device with no route gets onRemoteDisplaySessionError (ERROR_SERVICE_CREATION_FAILED); a route that goes away while
// the session runs gets ERROR_SERVICE_DISCONNECTED. stopService dismisses the presentation, releases the display and
// stops the service.
package com.google.android.gms.cast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {

    private static final int NOTIFICATION_ID = 0x43415354;
    private static final Object lock = new Object();

    private static CastRemoteDisplayLocalService instance;
    private static StartRequest pendingStart;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StartRequest request;
    private MediaRouter router;
    private MediaRouter.RouteInfo route;
    private VirtualDisplay remoteDisplay;
    private boolean foreground;
    private boolean sessionStarted;
    private boolean tornDown;

    private final Runnable startSession = new Runnable() {
        @Override
        public void run() {
            startRemoteDisplaySession();
        }
    };

    private final MediaRouter.Callback routeWatcher = new MediaRouter.Callback() {
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo removed) {
            if (removed == route && sessionStarted) {
                request.callbacks.onRemoteDisplaySessionError(
                        new Status(CastStatusCodes.ERROR_SERVICE_DISCONNECTED, "The cast device was disconnected"));
                stopService();
            }
        }
    };

    /**
     * Asks for the service to be started for the device. Does nothing while a service is already running; stop it
     * first to switch devices.
     */
    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice device, NotificationSettings notificationSettings,
                                    Callbacks callbacks) {
        if (context == null || serviceClass == null || applicationId == null || device == null
                || notificationSettings == null || callbacks == null) {
            throw new IllegalArgumentException("All arguments of startService are required");
        }
        synchronized (lock) {
            if (instance != null) {
                return;
            }
            // The application id is kept in the request but never used: no receiver application is
            // launched on the device, unlike the real service, which starts the receiver named by
            // this id.
            pendingStart = new StartRequest(applicationId, device, notificationSettings, callbacks);
        }
        context.startService(new Intent(context, serviceClass));
    }

    /** The running service, or null. */
    public static CastRemoteDisplayLocalService getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /** Ends the running service's session: its presentation is dismissed and the service stops. */
    public static void stopService() {
        final CastRemoteDisplayLocalService service;
        synchronized (lock) {
            service = instance;
            instance = null;
            pendingStart = null;
        }
        if (service != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                service.tearDown();
            } else {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.tearDown();
                    }
                });
            }
        }
    }

    /** Called on the main thread with the cast device's display; the service shows its presentation there. */
    public abstract void onCreatePresentation(Display display);

    /** Called on the main thread when the presentation must be dismissed. */
    public abstract void onDismissPresentation();

    @Override
    public void onCreate() {
        super.onCreate();
        StartRequest start;
        synchronized (lock) {
            start = pendingStart;
            pendingStart = null;
            if (start != null) {
                instance = this;
            }
        }
        if (start == null) {
            // Created without startService: there is no device to present on.
            tornDown = true;
            stopSelf();
            return;
        }
        request = start;
        router = MediaRouter.getInstance(getApplicationContext());
        Notification notification = request.notificationSettings.getNotification();
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
        request.callbacks.onServiceCreated(this);
        handler.post(startSession);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            if (instance == this) {
                instance = null;
            }
        }
        tearDown();
        super.onDestroy();
    }

    /** Replaces the foreground notification. */
    public void updateNotificationSettings(NotificationSettings notificationSettings) {
        if (notificationSettings == null || request == null || tornDown) {
            return;
        }
        request.notificationSettings = notificationSettings;
        Notification notification = notificationSettings.getNotification();
        if (notification != null) {
            if (foreground) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.notify(NOTIFICATION_ID, notification);
                }
            } else {
                startForeground(NOTIFICATION_ID, notification);
                foreground = true;
            }
        }
    }

    private void startRemoteDisplaySession() {
        if (tornDown) {
            return;
        }
        // A session needs a media route whose extras carry a device with the same id
        // (CastDevice.equals compares ids only); the real service connects to the device itself
        // and looks up no route.
        route = findRoute(request.device);
        if (route == null) {
            request.callbacks.onRemoteDisplaySessionError(
                    new Status(CastStatusCodes.ERROR_SERVICE_CREATION_FAILED, "No route for " + request.device));
            stopService();
            return;
        }
        DisplayManager displays = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // The display is made with a null surface, so what the presentation draws is shown
        // nowhere; the real service encodes its display and streams it to the cast device.
        remoteDisplay = displays.createVirtualDisplay("Cast " + request.device.getFriendlyName(), 1280, 720,
                DisplayMetrics.DENSITY_TV, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        Display display = remoteDisplay.getDisplay();
        router.addCallback(new MediaRouteSelector.Builder().build(), routeWatcher, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
        sessionStarted = true;
        onCreatePresentation(display);
        if (!tornDown) {
            request.callbacks.onRemoteDisplaySessionStarted(this);
        }
    }

    private MediaRouter.RouteInfo findRoute(CastDevice device) {
        for (MediaRouter.RouteInfo candidate : router.getRoutes()) {
            if (device.equals(CastDevice.getFromBundle(candidate.getExtras()))) {
                return candidate;
            }
        }
        return null;
    }

    private void tearDown() {
        if (tornDown) {
            return;
        }
        tornDown = true;
        handler.removeCallbacks(startSession);
        if (router != null) {
            router.removeCallback(routeWatcher);
        }
        if (sessionStarted) {
            sessionStarted = false;
            onDismissPresentation();
        }
        if (remoteDisplay != null) {
            remoteDisplay.release();
            remoteDisplay = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        stopSelf();
    }

    private static final class StartRequest {
        final String applicationId;
        final CastDevice device;
        NotificationSettings notificationSettings;
        final Callbacks callbacks;

        StartRequest(String applicationId, CastDevice device, NotificationSettings notificationSettings, Callbacks callbacks) {
            this.applicationId = applicationId;
            this.device = device;
            this.notificationSettings = notificationSettings;
            this.callbacks = callbacks;
        }
    }

    /** Reports the progress of a service started with startService. */
    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);
    }

    /** The notification the service shows while it runs in the foreground. */
    public static final class NotificationSettings {
        private final Notification notification;

        private NotificationSettings(Notification notification) {
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }

        public static final class Builder {
            private Notification notification;

            public Builder() {
            }

            public Builder setNotification(Notification notification) {
                this.notification = notification;
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings(notification);
            }
        }
    }
}
