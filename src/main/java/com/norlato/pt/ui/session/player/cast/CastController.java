/*
 * Ties a MediaRouteButton to the cast service for the session player. The constructor limits the
 * button to routes for the app's cast receiver. attach() reconnects to a cast route that is
 * already selected and registers a router callback, and detach() undoes both. A selected route
 * goes through connectToRoute, which either starts CastService for the route's device or registers
 * the player's listener on the service that already exists. The listener and the last cast device
 * are shared by the router callback, the service callbacks and attach/detach, so attach must come
 * before any route events matter.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.Toast;

import com.norlato.core.logging.Logger;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

public final class CastController {

    private static final String TAG = "CastController";

    /**
     * Listener that is receiving callbacks
     * from the session player.
     */
    private CastService.CastListener serviceListener;

    /**
     * Device read from the selected route's extras when a service is started; reset to null when
     * the route is unselected or the remote display session reports an error.
     */
    private CastDevice castDevice;

    private final MediaRouteButton mediaRouteButton;

    /**
     * Registered in attach and removed in detach. Route additions, removals and changes only
     * refresh the button, while selection and unselection drive the cast session.
     */
    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Logger.log(TAG, "onRouteAdded router=%s, route=%s", router, route);
            updateButtonVisibility();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Logger.log(TAG, "onRouteRemoved router=%s, route=%s", router, route);
            updateButtonVisibility();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Logger.log(TAG, "onRouteSelected router=%s, route=%s", router, route);
            connectToRoute(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            Logger.log(TAG, "onRouteUnselected router=%s, route=%s, reason=%d", router, route, reason);
            // Stops a running service, then tells the listener the session ended whether or not a
            // service was running.
            if (isServiceRunning()) {
                CastService.stopService();
            }
            if (serviceListener != null) {
                serviceListener.onSessionEnded();
            }
            castDevice = null;
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            Logger.log(TAG, "onRouteChanged router=%s, route=%s", router, route);
            super.onRouteChanged(router, route);
            updateButtonVisibility();
        }
    };

    /**
     * Initiates controller with Media Route button.
     */
    public CastController(MediaRouteButton mediaRouteButton) {
        this.mediaRouteButton = mediaRouteButton;

        // The cast app id from resources gives the control category. Only routes that support it
        // pass the selector, and addRouterCallback reuses this same selector for discovery.
        Context context = this.mediaRouteButton.getContext();
        final String applicationId = context.getString(R.string.cast_app_id);
        final MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
                .build();
        this.mediaRouteButton.setRouteSelector(selector);
        this.mediaRouteButton.setDialogFactory(new CastDialogFactory());
    }

    /**
     * Attaches controller to session player.
     */
    public void attach(CastService.CastListener serviceListener) {
        this.serviceListener = serviceListener;

        // get current selected route
        Context context = this.mediaRouteButton.getContext();
        // The router is always obtained from the application context in this class.
        MediaRouter mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();
        // A selected route that supports the cast category means casting is already active, so the
        // controller reconnects to it. Any other route makes the listener learn at once that there
        // is no session.
        boolean isCastRoute = route.supportsControlCategory(CastMediaControlIntent.categoryForCast(
                context.getString(R.string.cast_app_id)));
        if (isCastRoute) {
            connectToRoute(route);
        } else if (serviceListener != null) {
            serviceListener.onSessionEnded();
        }

        // Visibility is set once here for the routes known now; after that, the callback added
        // next updates it as routes come and go.
        updateButtonVisibility();
        addRouterCallback();
    }

    /**
     * Registers the router callback and requests route discovery.
     */
    private void addRouterCallback() {
        MediaRouter router = MediaRouter.getInstance(mediaRouteButton.getContext().getApplicationContext());
        // CALLBACK_FLAG_REQUEST_DISCOVERY makes the router actively scan for routes that match the
        // button's selector for as long as this callback stays registered.
        router.addCallback(mediaRouteButton.getRouteSelector(), routerCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Resume communication with the player.
     */
    public void pause() {
        CastService instance = CastService.getInstance();
        if (instance != null) {
            instance.resumePresentation();
        }
    }

    /**
     * Stop presentation from the player.
     */
    public void resume() {
        CastService instance = CastService.getInstance();
        if (instance != null) {
            instance.stopPresentation();
        }
    }

    /**
     * Detaches controller from the player.
     */
    public void detach() {
        // remove the callback
        MediaRouter router = MediaRouter.getInstance(mediaRouteButton.getContext().getApplicationContext());
        // Removing the callback stops discovery and route events. A running service then loses
        // this listener and has endSession called on it.
        router.removeCallback(routerCallback);

        CastService instance = CastService.getInstance();
        if (instance != null) {
            instance.removeListener(serviceListener);
            instance.endSession();
        }

        serviceListener = null;
    }

    /**
     * Connects to the given route, starting the cast service if it is not running yet.
     */
    private void connectToRoute(MediaRouter.RouteInfo route) {
        // With no service instance, the device comes from the route extras and a new service is
        // started; its listener is added later in onServiceCreated. With an existing instance, the
        // listener first hears whether a presentation is already showing and is then registered
        // directly.
        CastService presentationService = CastService.getInstance();
        if (presentationService == null) {
            castDevice = CastDevice.getFromBundle(route.getExtras());
            if (castDevice != null) {
                startCastService(castDevice);
            } else {
                Logger.log(TAG, "Try to start cast service, but cast device is null");
            }
        } else {
            if (presentationService.isPresentationShowing()) {
                if (serviceListener != null) {
                    serviceListener.onPresentationShown();
                }
            }
            presentationService.addListener(serviceListener);
        }
    }

    /**
     * Updates button visibility by showing or hiding it
     * depending on whether a matching route is available.
     */
    private void updateButtonVisibility() {
        if (mediaRouteButton != null) {
            MediaRouter router = MediaRouter.getInstance(mediaRouteButton.getContext().getApplicationContext());
            // AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE leaves the device's own default route out of
            // the count. The button fades in only when at least one matching cast route exists.
            boolean isVisible = router.isRouteAvailable(mediaRouteButton.getRouteSelector(), MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
            if (isVisible) {
                ViewAnimations.fadeIn(mediaRouteButton);
            } else {
                ViewAnimations.fadeOut(mediaRouteButton);
            }
        }
    }

    /**
     * Starts the cast service for the given device.
     */
    private void startCastService(CastDevice castDevice) {
        // A service that is still running is stopped first, so the new device always gets a
        // freshly started service.
        if (isServiceRunning()) {
            CastService.stopService();
        }

        CastService.startService(mediaRouteButton.getContext(), castDevice, new CastRemoteDisplayLocalService.Callbacks() {

            @Override
            public void onServiceCreated(CastRemoteDisplayLocalService ds) {
                Logger.log(TAG, "onServiceCreated");
                ((CastService) ds).addListener(serviceListener);
            }

            @Override
            public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService ds) {
                Logger.log(TAG, "onServiceStarted");
            }

            @Override
            public void onRemoteDisplaySessionError(Status status) {
                Logger.log(TAG, "onServiceError: %s", status.getStatusMessage());
                // Shows the message and falls back to the default route, then clears the device
                // and notifies the listener. While the router callback is registered, that route
                // change also runs onRouteUnselected above.
                showError(status);
                CastController.this.castDevice = null;
                if (serviceListener != null) {
                    serviceListener.onSessionError();
                }
            }

            private void showError(Status status) {
                Context context = mediaRouteButton.getContext();
                String error = CastErrorMessages.getErrorMessage(context, status);
                Toast.makeText(context.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                selectDefaultRoute(context);
            }
        });
    }

    /**
     * Deselects current cast route by selecting default route.
     */
    private void selectDefaultRoute(Context context) {
        MediaRouter mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        // Selecting the router's default route replaces the cast route as the selection, which
        // ends the cast connection.
        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
    }

    private boolean isServiceRunning() {
        // Checks the singleton of the base remote display service, so any running instance counts,
        // not only one started by this controller.
        return CastRemoteDisplayLocalService.getInstance() != null;
    }
}
