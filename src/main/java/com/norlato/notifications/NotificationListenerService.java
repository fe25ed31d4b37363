package com.norlato.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.norlato.core.broadcast.BroadcastHelper;

/**
 * The service intercepts all messages received and passes them up the app as a local broadcast.
 */
public final class NotificationListenerService extends com.google.android.gms.gcm.GcmListenerService {

    public NotificationListenerService() {
        super();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Pass the message up the app
        Intent locationServicesIntent = new Intent("NotificationListenerService.ACTION_MESSAGE_RECEIVED");
        // The whole data bundle goes under "EXTRA_DATA". The from argument is not forwarded.
        locationServicesIntent.putExtra("EXTRA_DATA", data);
        BroadcastHelper.sendLocalBroadcast(locationServicesIntent);
    }
}
