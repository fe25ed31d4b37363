/*
 * Maps Google Play services ConnectionResult error codes to user-facing titles and messages.
 * Strings come either from the app's own R.string resources or, by name, from the Play services
 * package's resources via getRemoteString. That lookup yields null if those resources or the named
 * string cannot be found. getErrorTitle also logs a description for most codes, and
 * getErrorMessage falls back to a generic unknown-issue text formatted with the caller's
 * errorString.
 */
package com.norlato.credentials;

import android.content.Context;
import android.content.res.Resources;

import com.norlato.core.logging.Logger;
import com.norlato.pt.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Helper methods for getting titles and messages for the error codes returned by Google Play services.
 */
public final class GooglePlayErrors
{
    /**
     * Returns null when no title applies: for SIGN_IN_REQUIRED, RESOLUTION_REQUIRED,
     * INTERNAL_ERROR, DEVELOPER_ERROR, LICENSE_CHECK_FAILED, API_UNAVAILABLE and unlisted codes.
     * It also returns null when a remote title cannot be found, so callers must handle null.
     */
    public static String getErrorTitle(final Context context, final int errorCode)
    {
        String title = null;

        switch (errorCode)
        {
            // These two codes get neither a title nor a log line, unlike the other untitled codes
            // below.
            case ConnectionResult.SIGN_IN_REQUIRED:
            case ConnectionResult.RESOLUTION_REQUIRED:
                break;

            case ConnectionResult.SERVICE_MISSING:
                // Titles read with context.getString come from the app's own resources and resolve
                // to a string; titles from getLocalizedString can be null.
                title = context.getString(R.string.common_google_play_services_install_title);
                break;

            case ConnectionResult.SERVICE_UPDATING:
                title = getLocalizedString(context, "common_google_play_services_updating_title");
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                title = context.getString(R.string.common_google_play_services_update_title);
                break;

            case ConnectionResult.SERVICE_DISABLED:
                title = context.getString(R.string.common_google_play_services_enable_title);
                break;

            case ConnectionResult.SERVICE_INVALID:
                // This code is logged as unrecoverable but still receives a title, unlike
                // INTERNAL_ERROR and the other log-only cases that follow.
                Logger.log("GoogleApi", "Google Play services is invalid. Cannot recover.");
                title = getLocalizedString(context, "common_google_play_services_unsupported_title");
                break;

            case ConnectionResult.INTERNAL_ERROR:
                Logger.log("GoogleApi", "Internal error occurred. Please see logs for detailed information");
                break;

            case ConnectionResult.DEVELOPER_ERROR:
                Logger.log("GoogleApi", "Developer error occurred. Please see logs for detailed information");
                break;

            case ConnectionResult.LICENSE_CHECK_FAILED:
                Logger.log("GoogleApi", "The application is not licensed to the user.");
                break;

            case ConnectionResult.API_UNAVAILABLE:
                Logger.log("GoogleApi", "One of the API components you attempted to connect to is not available.");
                break;

            case ConnectionResult.RESTRICTED_PROFILE:
                Logger.log("GoogleApi", "The current user profile is restricted and could not use authenticated" +
                                        " features.");
                title = getLocalizedString(context, "common_google_play_services_restricted_profile_title");
                break;

            case ConnectionResult.NETWORK_ERROR:
                Logger.log("GoogleApi", "Network error occurred. Please retry request later.");
                title = getLocalizedString(context, "common_google_play_services_network_error_title");
                break;

            case ConnectionResult.INVALID_ACCOUNT:
                Logger.log("GoogleApi", "An invalid account was specified when connecting. Please provide a valid " +
                                        "account.");
                title = getLocalizedString(context, "common_google_play_services_invalid_account_title");
                break;

            case ConnectionResult.SIGN_IN_FAILED:
                Logger.log("GoogleApi", "The specified account could not be signed in.");
                title = getLocalizedString(context, "common_google_play_services_sign_in_failed_title");
                break;

            // Any unlisted code is logged with its number, for example "Unexpected error code 99",
            // and gets a null title.
            default:
                Logger.log("GoogleApi", "Unexpected error code " + errorCode);
                break;
        }

        return title;
    }

    /**
     * Every branch assigns a message, but the remote-string branches can still yield null.
     * errorString is the format argument for the app strings and for the API_UNAVAILABLE remote
     * string; the other remote texts ignore it.
     */
    public static String getErrorMessage(final Context context, final int errorCode, final String errorString)
    {
        String message;

        switch (errorCode)
        {
            case ConnectionResult.SIGN_IN_REQUIRED:
            case ConnectionResult.INTERNAL_ERROR:
            case ConnectionResult.DEVELOPER_ERROR:
            case ConnectionResult.LICENSE_CHECK_FAILED:
            // default shares this branch with the four labels above, so those codes and any
            // unlisted code get the generic unknown-issue text. Putting default before other cases
            // does not change which case matches.
            default:
                message = context.getString(R.string.common_google_play_services_unknown_issue, errorString);
                break;

            case ConnectionResult.SERVICE_MISSING:
                message = context.getString(R.string.common_google_play_services_install_text, errorString);
                break;

            case ConnectionResult.SERVICE_UPDATING:
                message = context.getString(R.string.common_google_play_services_updating_text, errorString);
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = context.getString(R.string.common_google_play_services_update_text, errorString);
                break;

            case ConnectionResult.SERVICE_DISABLED:
                message = context.getString(R.string.common_google_play_services_enable_text, errorString);
                break;

            case ConnectionResult.SERVICE_INVALID:
                message = context.getString(R.string.common_google_play_services_unsupported_text, errorString);
                break;

            case ConnectionResult.API_UNAVAILABLE:
                message = getRemoteString(context, "common_google_play_services_api_unavailable_text", errorString);
                break;

            case ConnectionResult.NETWORK_ERROR:
                message = getLocalizedString(context, "common_google_play_services_network_error_text");
                break;

            case ConnectionResult.INVALID_ACCOUNT:
                message = getLocalizedString(context, "common_google_play_services_invalid_account_text");
                break;

            case ConnectionResult.SIGN_IN_FAILED:
                message = getLocalizedString(context, "common_google_play_services_sign_in_failed_text");
                break;

            case ConnectionResult.RESTRICTED_PROFILE:
                message = getLocalizedString(context, "common_google_play_services_restricted_profile_text");
                break;
        }

        return message;
    }

    /**
     * Remote lookup without a format argument; it returns null under the same conditions as
     * getRemoteString.
     */
    private static String getLocalizedString(final Context context, final String id)
    {
        return getRemoteString(context, id, null);
    }

    /** Get a localized resource string from the {@link GooglePlayServicesUtil#getRemoteResource(Context)} */
    private static String getRemoteString(final Context context,
                                          final String id,
                                          final String argument)
    {
        String s = null;
        // Resources of the installed Play services package; when they are null, the method returns
        // null.
        Resources resources = GooglePlayServicesUtil.getRemoteResource(context);
        if (resources != null)
        {
            // The string is looked up by name in the com.google.android.gms package. getIdentifier
            // returns 0 for an unknown name, which also leaves the result null.
            int key = resources.getIdentifier(id, "string", "com.google.android.gms");
            if (key != 0)
            {
                // With a null argument the raw string is returned; otherwise the argument fills
                // the string's format placeholder, e.g. a text with one %s and "foo" gives that
                // text with "foo" in place.
                s = argument == null ? resources.getString(key) : resources.getString(key, argument);
            }
        }
        return s;
    }
}
