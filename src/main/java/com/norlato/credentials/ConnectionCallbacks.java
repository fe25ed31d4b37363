package com.norlato.credentials;

/**
 * A bundle-free, cause-free form of the Play services callbacks; the suspension cause is only
 * logged.
 */
interface ConnectionCallbacks
{
    /** Called when the client is connected */
    void onConnected();

    /** Called when the connection is suspended */
    void onConnectionSuspended();
}
