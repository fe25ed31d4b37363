// Stand-in for Google Analytics (not served here): a tracker that records the hits it is given in its GoogleAnalytics
// instance.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** Records a copy of the hit, stamped with the tracking id when the tracker has one. */
    public void send(Map<String, String> params) {
        // Only &tid is added; the real tracker also adds fields such as the client id and then
        // sends the hit out.
        Map<String, String> hit = new HashMap<>(params);
        if (trackingId != null && !hit.containsKey("&tid")) {
            hit.put("&tid", trackingId);
        }
        analytics.record(hit);
    }
}
