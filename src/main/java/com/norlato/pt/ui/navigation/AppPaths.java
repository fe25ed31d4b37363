/*
 * Central table of app URIs and path lists used for deep-link routing. Each full URI is built
 * once, when the class loads, from the first entry of AppConstants.URL_SCHEMES followed by
 * "://app" and a route. The path arrays hold scheme-less paths, mostly as pairs with and without a
 * trailing slash, which other code matches against incoming links. isAppUri accepts any scheme
 * listed in URL_SCHEMES, ignoring case, and stripTrailingSlash normalises a path. The getters
 * return the same String and array objects on every call.
 */
package com.norlato.pt.ui.navigation;

import android.net.Uri;
import android.text.TextUtils;

import com.norlato.pt.AppConstants;

public class AppPaths {
    /**
     * Every built URI uses scheme index 0, so generated links use the first scheme even though
     * isAppUri accepts all of them.
     */
    private static final String APP = AppConstants.URL_SCHEMES[0] + "://app";
    private static final String HOME = AppConstants.URL_SCHEMES[0] + "://app/home";
    private static final String PROGRAMS = AppConstants.URL_SCHEMES[0] + "://app/programs";
    private static final String TEMPLATES = AppConstants.URL_SCHEMES[0] + "://app/templates";

    // Users
    private static final String CURRENT_USER = AppConstants.URL_SCHEMES[0] + "://app/users/current";
    /**
     * A sub-route of CURRENT_USER, so it shares that URI as its prefix.
     */
    private static final String CURRENT_USER_ACHIEVEMENTS = AppConstants.URL_SCHEMES[0] + "://app/users/current/achievements";

    // Settings
    private static final String SETTINGS = AppConstants.URL_SCHEMES[0] + "://app/settings";
    private static final String SETTINGS_PROFILE = AppConstants.URL_SCHEMES[0] + "://app/settings/profile";
    private static final String SETTINGS_PROGRAMS = AppConstants.URL_SCHEMES[0] + "://app/settings/programs";
    private static final String SETTINGS_PREFERENCES = AppConstants.URL_SCHEMES[0] + "://app/settings/preferences";
    private static final String SETTINGS_NOTIFICATIONS = AppConstants.URL_SCHEMES[0] + "://app/settings/notifications";
    private static final String SETTINGS_SERVICES = AppConstants.URL_SCHEMES[0] + "://app/settings/services";
    private static final String SETTINGS_PASSWORD = AppConstants.URL_SCHEMES[0] + "://app/settings/password";
    private static final String SETTINGS_BILLING = AppConstants.URL_SCHEMES[0] + "://app/settings/billing";

    // Sessions
    private static final String NEW_SESSION = AppConstants.URL_SCHEMES[0] + "://app/sessions/new";
    private static final String CURRENT_SESSION = AppConstants.URL_SCHEMES[0] + "://app/sessions/current";

    private static final String SESSIONS = AppConstants.URL_SCHEMES[0] + "://app/sessions";
    private static final String SESSION_LISTS = AppConstants.URL_SCHEMES[0] + "://app/sessionlists";

    // Subscription
    private static final String SUBSCRIPTIONS = AppConstants.URL_SCHEMES[0] + "://app/subscriptions";

    // Trainers
    private static final String TRAINERS = AppConstants.URL_SCHEMES[0] + "://app/trainers";

    // Feedback
    private static final String FEEDBACK = AppConstants.URL_SCHEMES[0] + "://app/feedback";

    private static final String ROOMS = AppConstants.URL_SCHEMES[0] + "://app/rooms";

    private static final String DEBUG =  AppConstants.URL_SCHEMES[0] + "://app/debug";

    /**
     * Takes two %s arguments, filled by buildAuthCallback in the order secret, then id.
     */
    private static final String AUTH_CALLBACK_FORMAT = AppConstants.URL_SCHEMES[0] + "://app/auth_callback/%s/%s";
    private static final String AUTH_CALLBACK = AppConstants.URL_SCHEMES[0] + "://app/auth_callback";

    /**
     * The root "/" and several other routes all count as home; every route except "/" is listed
     * both with and without a trailing slash.
     */
    private static final String[] HOME_PATHS = {
            "/",
            "/home",
            "/home/",
            "/dashboard",
            "/dashboard/",
            "/group_challenges/current",
            "/group_challenges/current/",
            "/redirect",
            "/redirect/"
    };

    private static final String[] SETTINGS_PATHS = {
            "/settings",
            "/settings/",
            "/settings/profile",
            "/settings/profile/",
            "/settings/preferences",
            "/settings/preferences/",
            "/settings/notifications",
            "/settings/notifications/",
            "/settings/services",
            "/settings/services/",
            "/settings/password",
            "/settings/password/",
            "/settings/programs",
            "/settings/programs/"
    };

    private static final String[] PROGRAMS_PATHS = {
            "/programs",
            "/programs/"
    };

    /**
     * "/freestyle" and "/freestyle/" count as templates too.
     */
    private static final String[] TEMPLATES_PATHS = {
            "/templates",
            "/freestyle",
            "/freestyle/"
    };

    private static final String[] CURRENT_USER_PATHS = {
            "/users/current",
            "/users/current/",
            "/users/current/achievements",
            "/users/current/achievements/",
            "/users/current/sessions",
            "/users/current/sessions/"
    };

    /**
     * Matched as whole strings by AppPathNavigator.openInStore, which opens the store for these
     * paths.
     */
    private static final String[] BILLING_PATHS = {
            "/settings/billing",
            "/settings/billing/"
    };

    private static final String[] DEBUG_PATHS = {
            "/debug",
            "/debug/"
    };

    private static final String[] AUDIO_PATHS = {
            "/audio",
            "/audio/"
    };

    private static final String[] ROOMS_PATHS = {
            "/rooms",
            "/rooms/"
    };

    // AppRoot
    public static String getAppRoot() {
        return APP;
    }

    // Home
    public static String getHome() {
        return HOME;
    }

    // Sessions
    public static String getNewSession() {
        return NEW_SESSION;
    }

    public static String getCurrentSession() {
        return CURRENT_SESSION;
    }

    // Settings
    public static String getSettings() {
        return SETTINGS;
    }

    public static String getSettingsProfile() {
        return SETTINGS_PROFILE;
    }

    public static String getSettingsPrograms() {
        return SETTINGS_PROGRAMS;
    }

    public static String getSettingsPreferences() {
        return SETTINGS_PREFERENCES;
    }

    public static String getSettingsNotifications() {
        return SETTINGS_NOTIFICATIONS;
    }

    public static String getSettingsServices() {
        return SETTINGS_SERVICES;
    }

    public static String getSettingsPassword() {
        return SETTINGS_PASSWORD;
    }

    // Programs
    public static String getPrograms() {
        return PROGRAMS;
    }

    public static String getTemplates() {
        return TEMPLATES;
    }

    // Subscriptions
    public static String getSubscriptions() {
        return SUBSCRIPTIONS;
    }

    // Feedback
    public static String getFeedback() {
        return FEEDBACK;
    }

    // Users
    public static String getCurrentUser() {
        return CURRENT_USER;
    }

    public static String getCurrentUserAchievements() {
        return CURRENT_USER_ACHIEVEMENTS;
    }

    public static String getAuthCallback() {
        return AUTH_CALLBACK;
    }

    /**
     * For example, the arguments "abc" and "42" give the app's "/auth_callback/abc/42" URI.
     */
    public static String buildAuthCallback(String secret, String id) {
        return String.format(AUTH_CALLBACK_FORMAT, secret, id);
    }

    // Session Lists
    public static String getSessionLists() {
        return SESSION_LISTS;
    }

    public static String getSessions() {
        return SESSIONS;
    }

    // Rooms
    public static String getRooms() {
        return ROOMS;
    }

    // Paths
    public static String[] getHomePaths() {
        // Callers get the shared array itself, so any change to its elements would be seen by
        // every later caller.
        return HOME_PATHS;
    }

    public static String[] getCurrentUserPaths() {
        return CURRENT_USER_PATHS;
    }

    public static String[] getProgramsPaths() {
        return PROGRAMS_PATHS;
    }

    public static String[] getSettingsPaths() {
        return SETTINGS_PATHS;
    }

    public static String[] getBillingPaths() {
        return BILLING_PATHS;
    }

    public static String[] getRoomsPaths() {
        return ROOMS_PATHS;
    }

    /**
     * A null URI or a URI without a scheme, such as a relative "/home", returns false; schemes are
     * compared ignoring case.
     */
    public static boolean isAppUri(final Uri uri) {
        boolean success = false;

        if (uri != null && uri.getScheme() != null) {
            for (final String scheme : AppConstants.URL_SCHEMES) {
                if (uri.getScheme().equalsIgnoreCase(scheme)) {
                    success = true;
                    break;
                }
            }
        }

        return success;
    }

    public static String stripTrailingSlash(String path) {
        String strippedUrl = path;

        // Removes at most one trailing slash: "/settings/" becomes "/settings" and "/a//" becomes
        // "/a/", while "/", "" and null are returned unchanged.
        if (!TextUtils.isEmpty(path) && path.length() > 1 && path.endsWith("/")) {
            strippedUrl = path.substring(0, path.length() - 1);
        }

        return strippedUrl;
    }
}
