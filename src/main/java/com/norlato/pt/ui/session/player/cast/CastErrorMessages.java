/*
 * Maps a cast Status to a message for the user. A null status gives null, and codes 2200 and 2201
 * each get their own string. Any other code is logged and gets the generic connection-failed text,
 * as 2200 does.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;

import com.norlato.core.logging.Logger;
import com.norlato.pt.R;
import com.google.android.gms.common.api.Status;

/**
 * Utility class that helps to create
 * consistent error messages across the
 * app.
 */
public final class CastErrorMessages {

    public static String getErrorMessage(Context context, Status status) {
        if (status == null) {
            return null;
        }

        switch (status.getStatusCode()) {
            case 2200:
                return context.getString(R.string.cast_connection_failed);

            case 2201:
                return context.getString(R.string.cast_disconnected);

            default:
                Logger.log("CastApi", "Unexpected error code %s", status);
                return context.getString(R.string.cast_connection_failed);
        }
    }
}
