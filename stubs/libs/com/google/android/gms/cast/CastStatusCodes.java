// Stand-in for Google Cast (not served here): the remote display status codes this stand-in reports to
// CastRemoteDisplayLocalService.Callbacks.
package com.google.android.gms.cast;

public final class CastStatusCodes {

    /** The remote display session could not be started (no display for the device). */
    public static final int ERROR_SERVICE_CREATION_FAILED = 2200;
    /** The remote display session ended because the device went away. */
    public static final int ERROR_SERVICE_DISCONNECTED = 2201;

    private CastStatusCodes() {
    }
}
