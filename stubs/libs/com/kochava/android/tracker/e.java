// Stand-in for the Kochava tracker's install-referrer receiver (not served here): the app calls it by its obfuscated
// name com.kochava.android.tracker.e, so it is written under that name; it only remembers the referrer strings it was
// given.
package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class e extends BroadcastReceiver {

    private static final List<String> referrers = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent != null ? intent.getStringExtra("referrer") : null;
        if (referrer != null) {
            synchronized (referrers) {
                referrers.add(referrer);
            }
        }
    }

    /** The referrers received so far, oldest first (for tests). */
    public static List<String> getReceivedReferrers() {
        synchronized (referrers) {
            return new ArrayList<>(referrers);
        }
    }
}
