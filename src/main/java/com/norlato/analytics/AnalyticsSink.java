/*
 * Common contract through which AnalyticsManager reaches each analytics destination.
 */
package com.norlato.analytics;

import java.util.Map;

interface AnalyticsSink {

	void start();

	void setSuperProperty(String key, String value);

	void track(String name, Map<String, String> properties);

}
