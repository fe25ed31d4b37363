/*
 * One-time static setup of cast route handling for the receiver named by cast_app_id. A static
 * flag guards it; it then clears a stale cast selection and registers a callback that keeps
 * discovery requested and logs routes as they come and go.
 */
package com.norlato.pt.ui.session.player.cast;

import android.app.Application;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.norlato.core.logging.Logger;
import com.norlato.pt.R;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

/**
 * Sets casting up once, when the app starts. The process-wide MediaRouter is created on the
 * application context and route discovery for this app's cast receiver is requested, so cast
 * routes are known by the time a cast button is shown. A cast route that is still selected while
 * no CastService runs (left over from an earlier process) is given up for the default route,
 * the same way CastController deselects a route.
 */
public final class CastInitializer {

    private static final String TAG = "CastInitializer";

    private static boolean initialized;

    private CastInitializer() {
    }

    public static void initialize(Application application) {
        // Later calls do nothing; the router and its callback live as long as the process.
        if (initialized) {
            return;
        }
        // Set before any work, so a call that throws part way is not run again.
        initialized = true;

        final String applicationId = application.getString(R.string.cast_app_id);
        // Limits routes to those that can run this app's receiver; both the stale-route check and
        // the discovery callback use it.
        final String castCategory = CastMediaControlIntent.categoryForCast(applicationId);
        final MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(castCategory)
                .build();

        MediaRouter router = MediaRouter.getInstance(application);

        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        // All three must hold: a selected non-cast route, or any route while the remote display
        // service has an instance, is left selected.
        if (selected != null && selected.supportsControlCategory(castCategory)
                && CastRemoteDisplayLocalService.getInstance() == null) {
            Logger.log(TAG, "Deselecting cast route without a running cast service: %s", selected);
            router.selectRoute(router.getDefaultRoute());
        }

        // The callback is never removed, so discovery stays requested for the life of the process;
        // it only logs.
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                Logger.log(TAG, "Cast route added: %s", route);
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                Logger.log(TAG, "Cast route removed: %s", route);
            }
        }, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }
}
