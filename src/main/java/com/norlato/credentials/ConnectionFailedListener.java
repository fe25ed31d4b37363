package com.norlato.credentials;

import com.google.android.gms.common.ConnectionResult;

/**
 * Called by GoogleClientController only for failures it does not try to resolve itself.
 */
interface ConnectionFailedListener
{
    /** Called when the connection to Google Play services fails */
    void onConnectionFailed(ConnectionResult connectionResult);
}
