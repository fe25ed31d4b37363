/*
 * Provides the cast button for a menu, limited to the app's cast receiver, and drives route
 * discovery and the cast service from it. Discovery runs while the provider's activity is started.
 * Application-wide lifecycle callbacks track this and unregister themselves when that activity is
 * destroyed. Selecting a route starts CastService for its device, and a session error shows a
 * message and reverts to the default route. When the button attaches, a hint prompt is scheduled
 * after a short delay and cancelled on detach.
 */
package com.norlato.pt.ui.session.player.cast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.overlay.Overlay;
import com.norlato.core.utils.ContextUtils;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.utils.PromptBuilder;
import com.norlato.state.AppStatePrefs;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

/**
 * {@link MediaRouteActionProvider} that shows a hint overlay over the cast button shortly after
 * the button is attached, starts the cast service when a route is selected and logs volume
 * changes to analytics.
 */
public final class MediaRouterActionProvider extends MediaRouteActionProvider {

    private static final String TAG = "NorlaToMediaRouterActionProvider";

    /**
     * Saved-state key passed to the prompt; together with setShowOnce it identifies this hint
     * across attaches.
     */
    private static final String INTRO_KEY = "cast";
    /**
     * Delay in milliseconds between the button attaching and the hint appearing; hideOverlay
     * cancels it if the button detaches sooner.
     */
    private static final long SHOW_OVERLAY_DELAY = 600L;

    private PromptBuilder.PromptListener overlayVisibilityListener;
    private Overlay overlay;
    /**
     * setShowOverlay(false) stops only future hints; a prompt already on screen is dismissed only
     * by hideOverlay.
     */
    private boolean showOverlay = true;

    public MediaRouterActionProvider(Context context) {
        super(context);

        final Context appContext = context.getApplicationContext();
        // The router field is declared further down but assigned here, and it must be set before
        // startDiscovery below uses it.
        mediaRouter = MediaRouter.getInstance(appContext);

        final String applicationId = context.getString(R.string.cast_app_id);
        final MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
                .build();
        setRouteSelector(selector);
        setDialogFactory(new CastDialogFactory());

        // Discovery starts at construction only with full support. The lifecycle callback below
        // starts it on every start of the owning activity without this check.
        if (AppStatePrefs.isFullSupport()) {
            startDiscovery();
        }

        // The callbacks are registered on the application and so see every activity. Each handler
        // compares against the activity unwrapped from the provider's context, so it acts only for
        // its own activity.
        NorlaToApplication.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.log(TAG, "Activity started. Activity[%s]. Context[%s]",
                        activity, getContext());

                if (ContextUtils.unwrapActivity(getContext()) == activity) {
                    // Adding the same callback again updates its registration rather than
                    // duplicating it, so repeated starts leave one registration.
                    startDiscovery();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.log(TAG, "Activity resumed. Activity[%s]. Context[%s]",
                        activity, getContext());
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (ContextUtils.unwrapActivity(getContext()) == activity) {
                    // Removing the callback ends discovery while the owning activity is stopped.
                    stopDiscovering();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (ContextUtils.unwrapActivity(getContext()) == activity) {
                    // Unregisters when its own activity is destroyed, so the application no longer
                    // reaches this provider through the callback.
                    NorlaToApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
                    Logger.log(TAG, "Remove lifecycle callback application. Context[%s]", getContext());
                }
            }
        });

    }

    private void showOverlay() {
        // Because the hint is posted with a delay, a quick detach can cancel it before it appears.
        ThreadRunner.postDelayed(showOverlayRunnable, SHOW_OVERLAY_DELAY);
    }

    private void hideOverlay() {
        // Cancels a pending show first, so no hint appears after the button has detached.
        ThreadRunner.cancel(showOverlayRunnable);
        if (overlay != null) {
            overlay.dismiss();
            overlay = null;
        }
    }

    private final Runnable showOverlayRunnable = new Runnable() {

        @Override
        public void run() {
            // Shows at most one prompt. It is skipped when one is already up, when the provider is
            // hidden (which includes lacking full support) or when hints are turned off.
            if (overlay == null && isVisible() && showOverlay) {
                MediaRouteButton button = getMediaRouteButton();
                if (button != null) {
                    // The prompt is anchored to the button; its listener stays null unless
                    // setOverlayVisibilityListener was called before this runs.
                    overlay = new PromptBuilder(button)
                            .setSavedStateKey(INTRO_KEY)
                            .setShowOnce()
                            .setMessage(R.string.cast_touch_to_cast)
                            .setListener(overlayVisibilityListener)
                            .setTintIcon(true)
                            .setIconColorRes(R.color.teal)
                            .show();
                }
            }
        }
    };

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton button = super.onCreateMediaRouteButton();
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View view) {
                Logger.log(TAG, "MediaRouteButton attached " + view);
                Context context = view.getContext();

                Activity unwrappedActivity = ContextUtils.unwrapActivity(context);

                showOverlay();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                Logger.log(TAG, "MediaRouteButton detached " + view);
                hideOverlay();
            }
        });
        return button;
    }

    @Override
    public boolean isVisible() {
        // Lacking full support hides the provider entirely, in addition to the base visibility
        // rules.
        return AppStatePrefs.isFullSupport() && super.isVisible();
    }

    /**
     * Sets a listener for overlay visibility changes.
     */
    public void setOverlayVisibilityListener(PromptBuilder.PromptListener overlayVisibilityListener) {
        this.overlayVisibilityListener = overlayVisibilityListener;
    }

    private final MediaRouter mediaRouter;
    /**
     * Only route selection and volume changes do work here; every other override just logs after
     * calling the base method.
     */
    private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);

            Bundle deviceExtras = route.getExtras();
            CastDevice castDevice = CastDevice.getFromBundle(deviceExtras);
            startCastService(getContext(), castDevice);

            Logger.log(TAG, "onRouteSelected(router[%s], route[%s])", router, route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            Logger.log(TAG, "onRouteUnselected(router[%s], route[%s])", router, route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            Logger.log(TAG, "onRouteAdded(router[%s], route[%s])", router, route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            Logger.log(TAG, "onRouteRemoved(router[%s], route[%s])", router, route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            Logger.log(TAG, "onRouteChanged(router[%s], route[%s])", router, route);
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteVolumeChanged(router, route);
            Logger.log(TAG, "onRouteVolumeChanged(router[%s], route[%s])", router, route);
            // Sends one analytics event for each volume change the router reports while this
            // callback is registered.
            new AnalyticsManager.ViewActionEvent("Chromecast - Volume - Tapped").send();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRoutePresentationDisplayChanged(router, route);
            Logger.log(TAG, "onRoutePresentationDisplayChanged(router[%s], route[%s])", router, route);
        }

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderAdded(router, provider);
            Logger.log(TAG, "onProviderAdded(router[%s], provider[%s])", router, provider);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderRemoved(router, provider);
            Logger.log(TAG, "onProviderRemoved(router[%s], provider[%s])", router, provider);
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderChanged(router, provider);
            Logger.log(TAG, "onProviderChanged(router[%s], provider[%s])", router, provider);
        }

    };

    private void startDiscovery() {
        // Uses the provider's route selector with the discovery flag, so scanning covers only the
        // cast category set in the constructor.
        mediaRouter.addCallback(getRouteSelector(), mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    private void stopDiscovering() {
        mediaRouter.removeCallback(mediaRouterCallback);
    }

    private void startCastService(Context context, CastDevice castDevice) {
        // Unlike CastController, this path neither stops a running service first nor attaches a
        // listener; the callbacks only log, except on error.
        CastService.startService(context, castDevice, new CastRemoteDisplayLocalService.Callbacks() {

            @Override
            public void onServiceCreated(CastRemoteDisplayLocalService ds) {
                Logger.log(TAG, "onServiceCreated[%s]", ds);
            }

            @Override
            public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService ds) {
                Logger.log(TAG, "onRemoteDisplaySessionStarted[%s]", ds);
            }

            @Override
            public void onRemoteDisplaySessionError(Status status) {
                Logger.log(TAG, "onRemoteDisplaySessionError[%s]", status);
                // The message is shown as a short toast through the application context. Selecting
                // the default route then replaces the failed cast route.
                String error = CastErrorMessages.getErrorMessage(getContext(), status);
                Toast.makeText(getContext().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                selectDefaultRoute();
            }
        });
    }

    /**
     * Deselects current cast route by selecting default route.
     */
    private void selectDefaultRoute() {
        // Selecting the router's default route is how the current cast route gets deselected.
        MediaRouter mediaRouter = MediaRouter.getInstance(getContext().getApplicationContext());
        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
    }

    /**
     * Set whether or not the intro overlay should be shown.
     */
    public void setShowOverlay(boolean showOverlay) {
        // Read when the delayed hint runs, so a change takes effect for any hint that has not yet
        // appeared.
        this.showOverlay = showOverlay;
    }

}
