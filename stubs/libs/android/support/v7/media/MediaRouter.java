// Stand-in for the support mediarouter library (not served here): a router that knows the device's own default route
// and the one Cast TV on the network ("Living Room TV", as Play services' cast provider publishes it, for any receiver
// application). Selection changes and route changes are reported to the registered callbacks whose selector matches
// the route, on the calling thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Display;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    /**
     * Only CALLBACK_FLAG_UNFILTERED_EVENTS changes anything here (in CallbackRecord.matches); the
     * scan and discovery flags are stored, but no discovery ever runs.
     */
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1;

    public static final int UNSELECT_REASON_UNKNOWN = 0;
    public static final int UNSELECT_REASON_ROUTE_CHANGED = 3;

    private static final String DEFAULT_ROUTE_ID = "DEFAULT_ROUTE";
    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    /** Cast's control category; a cast route takes it for every receiver application (CATEGORY_CAST/<app id>). */
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static final String TV_ID = "living-room-tv";
    private static final String TV_NAME = "Living Room TV";

    private static MediaRouter instance;

    private final Context context;
    private final RouteInfo defaultRoute;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute;
    private MediaSessionCompat mediaSession;

    private MediaRouter(Context context) {
        this.context = context;
        defaultRoute = new RouteInfo(DEFAULT_ROUTE_ID, "Phone", null, null, CATEGORY_LIVE_AUDIO);
        defaultRoute.router = this;
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
        Bundle tv = new Bundle();
        new CastDevice(TV_ID, TV_NAME).putInBundle(tv);
        addRoute(new RouteInfo(TV_ID, TV_NAME, tv, null, CATEGORY_CAST));
    }

    /** The process-wide router. */
    public static synchronized MediaRouter getInstance(Context context) {
        // This method is synchronized and works from any thread; the library's getInstance and
        // most router methods throw unless they are called on the main thread.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (instance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new MediaRouter(app);
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(routes));
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * Makes the route the selected one. The previous route's matching callbacks get onRouteUnselected, then the
     * new route's matching callbacks get onRouteSelected. Selecting the route that is already selected does nothing.
     */
    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (!routes.contains(route)) {
            throw new IllegalArgumentException("route is not known to this router: " + route);
        }
        if (route == selectedRoute) {
            return;
        }
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        // Callbacks run synchronously inside this call and finish before selectRoute returns,
        // whereas the library posts them through a handler.
        for (CallbackRecord record : snapshot()) {
            if (record.matches(old)) {
                record.callback.onRouteUnselected(this, old, UNSELECT_REASON_ROUTE_CHANGED);
            }
        }
        for (CallbackRecord record : snapshot()) {
            if (record.matches(route)) {
                record.callback.onRouteSelected(this, route);
            }
        }
    }

    /**
     * Registers the callback for routes matching the selector. Adding a callback that is already registered
     * replaces its selector and flags.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        for (CallbackRecord record : callbacks) {
            // The library merges a re-added callback's flags and selector with the old ones; here
            // they are replaced, so a narrower selector stops events for routes that only the old
            // selector matched.
            if (record.callback == callback) {
                record.selector = selector;
                record.flags = flags;
                return;
            }
        }
        callbacks.add(new CallbackRecord(selector, callback, flags));
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    /** True if a route matching the selector exists; with AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE the default route does not count. */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : routes) {
            if ((flags & AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE) != 0 && route == defaultRoute) {
                continue;
            }
            if (route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession != null ? mediaSession.getSessionToken() : null;
    }

    /** Adds a route as a provider that discovered it does. Matching callbacks get onRouteAdded. */
    public void addRoute(RouteInfo route) {
        // The library has no public way to add or remove routes, because providers publish them;
        // addRoute and removeRoute exist only in this stub.
        if (routes.contains(route)) {
            return;
        }
        route.router = this;
        routes.add(route);
        for (CallbackRecord record : snapshot()) {
            if (record.matches(route)) {
                record.callback.onRouteAdded(this, route);
            }
        }
    }

    /**
     * Removes a route added with addRoute, as when its device goes away. A selected route is unselected first, which
     * selects the default route. Matching callbacks get onRouteRemoved.
     */
    public void removeRoute(RouteInfo route) {
        if (route == defaultRoute || !routes.contains(route)) {
            return;
        }
        if (route == selectedRoute) {
            selectRoute(defaultRoute);
        }
        routes.remove(route);
        for (CallbackRecord record : snapshot()) {
            if (record.matches(route)) {
                record.callback.onRouteRemoved(this, route);
            }
        }
        route.router = null;
    }

    Context getContext() {
        return context;
    }

    private List<CallbackRecord> snapshot() {
        return new ArrayList<>(callbacks);
    }

    private static final class CallbackRecord {
        final Callback callback;
        MediaRouteSelector selector;
        int flags;

        CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
            this.selector = selector;
            this.callback = callback;
            this.flags = flags;
        }

        boolean matches(RouteInfo route) {
            return (flags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || route.matchesSelector(selector);
        }
    }

    /** A destination for media: the device itself, or a remote device (the Cast TV). */
    public static class RouteInfo {
        private final String id;
        private final String name;
        private final Bundle extras;
        private final Display presentationDisplay;
        private final List<String> controlCategories = new ArrayList<>();
        MediaRouter router;

        /**
         * Creates a route to hand to {@link MediaRouter#addRoute}.
         *
         * @param extras              route extras; a cast route carries its CastDevice here
         * @param presentationDisplay the display a presentation for this route is shown on, or null
         * @param controlCategories   the control categories the route supports
         */
        public RouteInfo(String id, String name, Bundle extras, Display presentationDisplay, String... controlCategories) {
            // This constructor is public only in the stub; the library builds RouteInfo objects
            // itself from provider descriptors.
            this.id = id;
            this.name = name;
            this.extras = extras;
            this.presentationDisplay = presentationDisplay;
            Collections.addAll(this.controlCategories, controlCategories);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public Display getPresentationDisplay() {
            return presentationDisplay;
        }

        public boolean supportsControlCategory(String category) {
            for (String own : controlCategories) {
                // Unlike the library's exact category match, a selector category also matches when
                // it starts with one of the route's categories followed by a slash:
                // CATEGORY_CAST/ABC matches the TV's CATEGORY_CAST, while CATEGORY_LIVE_AUDIO
                // matches only the phone route.
                if (category != null && (category.equals(own) || category.startsWith(own + "/"))) {
                    return true;
                }
            }
            return false;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            // A null selector gives false in this stub, unlike the library, which throws
            // IllegalArgumentException.
            if (selector == null) {
                return false;
            }
            for (String category : selector.getControlCategories()) {
                if (supportsControlCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isDefault() {
            return router != null && router.getDefaultRoute() == this;
        }

        public boolean isSelected() {
            return router != null && router.getSelectedRoute() == this;
        }

        public void select() {
            if (router != null) {
                router.selectRoute(this);
            }
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + " }";
        }
    }

    /** A route provider; no providers exist in this stand-in, the type is only passed to callbacks. */
    public static final class ProviderInfo {
        private ProviderInfo() {
        }
    }

    /** Receives route and provider events for the routes matching the selector it was added with. */
    public static abstract class Callback {

        /**
         * Nothing in this stub calls onRouteChanged or the volume, presentation display or
         * provider callbacks; only added, removed, selected and unselected events are ever sent.
         */
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        /** Called when the route stops being selected; by default forwards to the two-argument form. */
        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
            onRouteUnselected(router, route);
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        }

        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }
    }
}
