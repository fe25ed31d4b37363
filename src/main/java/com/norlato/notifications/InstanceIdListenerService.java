package com.norlato.notifications;

import android.content.Intent;

import com.norlato.core.broadcast.BroadcastHelper;

/**
 * NorlaTo implementation for the {@link com.google.android.gms.iid.InstanceIDListenerService} service.
 */
public final class InstanceIdListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    public InstanceIdListenerService() {
        super();
    }

    /**
     * Sends a local broadcast when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Receivers must filter on this exact action string. The intent carries no extras.
        Intent locationServicesIntent = new Intent("InstanceIdListenerService.ACTION_TOKEN_UPDATED");
        BroadcastHelper.sendLocalBroadcast(locationServicesIntent);
    }
}
