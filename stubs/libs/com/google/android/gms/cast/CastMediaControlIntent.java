// Stand-in for Google Cast (not served here): builds the media route control category that names a cast receiver
// application.
package com.google.android.gms.cast;

import java.util.Locale;

public final class CastMediaControlIntent {

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /** The control category for routes that can run the given receiver application. */
    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId.toUpperCase(Locale.US);
    }
}
