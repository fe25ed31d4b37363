/*
 * Gathers device, build, locale, screen and network details as string properties for one analytics
 * event. Numbers are formatted with Locale.US so digits and separators stay the same whatever the
 * user's locale.
 */
package com.norlato.analytics;

import android.text.TextUtils;

import com.norlato.core.AppLocale;
import com.norlato.core.CoreApplication;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.utils.DeviceInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeviceProperties {

	/**
	 * Builds a fresh map on every call. NorlaToSink calls it once per event, so values reflect the
	 * device when the event is built.
	 */
	static Map<String, String> collect() {
		Map<String, String> deviceProperties = new HashMap<>();

		deviceProperties.put("Device Model", DeviceInfo.getModel());
		deviceProperties.put("Device ID", DeviceInfo.getAndroidId());
		deviceProperties.put("Build", String.format(Locale.US, "%d", CoreApplication.getVersionCode()));
		deviceProperties.put("Version", CoreApplication.getVersionLabel());
		deviceProperties.put("Locale", Locale.getDefault().toString());

		deviceProperties.put("Device", DeviceInfo.getDeviceDescription());
		deviceProperties.put("OS Version", DeviceInfo.getOsVersion());
		deviceProperties.put("OS Name", DeviceInfo.getPlatform());
		// Dp sizes are rounded to whole numbers, so 411.43 becomes "411".
		deviceProperties.put("Screen Height", String.format(Locale.US, "%d", Math.round(DeviceInfo.getScreenHeightDp())));
		deviceProperties.put("Screen Width", String.format(Locale.US, "%d", Math.round(DeviceInfo.getScreenWidthDp())));
		// Two decimals with a dot: a density of 3 becomes "3.00".
		deviceProperties.put("Screen Scale", String.format(Locale.US, "%.2f", DeviceInfo.getDensity()));

		// Network state
		String networkState = NetworkUtils.getConnectionType();
		deviceProperties.put("Network State", networkState);
		// Comes from AppLocale's system locale rather than the default locale used for "Locale"
		// above, and is lower-cased, for example "en".
		deviceProperties.put("lgs", AppLocale.getSystemLocale().getLanguage().toLowerCase());

		String carrier = NetworkUtils.getSimOperator();
		// A null or empty operator leaves the key out entirely rather than storing an empty value.
		if(!TextUtils.isEmpty(carrier)) {
			deviceProperties.put("Cellular Carrier", carrier);
		}

		return deviceProperties;
	}
}
