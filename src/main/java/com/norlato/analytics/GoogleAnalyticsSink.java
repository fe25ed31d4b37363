package com.norlato.analytics;

import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Sends only one "Application"/"Create" event at start. Tracked events and super properties are
 * ignored here, so they reach only NorlaToSink.
 */
class GoogleAnalyticsSink implements AnalyticsSink {
	private Tracker tracker;

	@Override
	public void start() {
		// tracker is null until start runs.
		tracker = GoogleAnalytics.getInstance(NorlaToApplication.getInstance()).newTracker(R.xml.global_tracker);
		tracker.send(new HitBuilders.EventBuilder().setCategory("Application").setAction("Create").build());
	}

	@Override
	public void setSuperProperty(String key, String value) {
		//No op
	}

	@Override
	public void track(String name, Map<String, String> properties) {
		//No op
	}
}
