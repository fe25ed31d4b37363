/*
 * Fans each received broadcast out to two handlers in a fixed order: the context and intent go
 * first to onReceive of a new e and then to a new Google Analytics CampaignTrackingReceiver.
 */
package com.norlato.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new com.kochava.android.tracker.e().onReceive(context, intent);
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
