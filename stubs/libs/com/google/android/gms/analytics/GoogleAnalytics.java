// Stand-in for Google Analytics (not served here): hands out trackers and keeps every hit they send in memory instead
// of sending it.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Creates a tracker configured from an XML resource; the tracking id is read from its
     * {@code <string name="ga_trackingId">} entry when there is one.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, readTrackingId(configResId));
    }

    /** Every hit sent by this instance's trackers, oldest first (for tests). */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return Collections.unmodifiableList(new ArrayList<>(sentHits));
        }
    }

    void record(Map<String, String> hit) {
        synchronized (sentHits) {
            sentHits.add(hit);
        }
    }

    private String readTrackingId(int configResId) {
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            try {
                String name = null;
                // Only the ga_trackingId entry is read from the file; the real library also
                // applies the tracker's other settings kept there, such as automatic activity
                // tracking, while here every other entry is ignored.
                for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlResourceParser.START_TAG) {
                        name = parser.getAttributeValue(null, "name");
                    } else if (event == XmlResourceParser.TEXT && "ga_trackingId".equals(name)) {
                        return parser.getText().trim();
                    } else if (event == XmlResourceParser.END_TAG) {
                        name = null;
                    }
                }
            } finally {
                parser.close();
            }
        } catch (Exception ignored) {
            // A missing or unreadable configuration leaves the tracker without an id.
        }
        return null;
    }
}
