/*
 * Network-state checker that always reports the network as available and does no permission
 * checks.
 */
package com.norlato.tasks;

import android.content.Context;

class DefaultSpiceListener implements com.octo.android.robospice.networkstate.NetworkStateChecker {

    @Override
    public boolean isNetworkAvailable(Context context) {
        return true;
    }

    @Override
    public void checkPermissions(Context context) {
    }
}
