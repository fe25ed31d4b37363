/*
 * Maps each settings section that can be scrolled to onto an app path and a tracking id; the
 * settings screen uses that id as the child fragment tag and as its container key, and fromPath
 * turns a path back into its section.
 */
package com.norlato.pt.ui.settings.root;

import android.text.TextUtils;

import com.norlato.pt.ui.navigation.AppPaths;

enum Setting {
	PROFILE(AppPaths.getSettingsProfile(), "Profile"),
	PROGRAMS(AppPaths.getSettingsPrograms(), "Programs"),
	PREFERENCES(AppPaths.getSettingsPreferences(), "Preferences"),
	NOTIFICATIONS(AppPaths.getSettingsNotifications(), "Notifications"),
	SERVICES(AppPaths.getSettingsServices(), "Services"),
	PASSWORD(AppPaths.getSettingsPassword(), "Password");

	private final String path;
	private final String trackingId;

	Setting(String path, String trackingId) {
		this.path = path;
		this.trackingId = trackingId;
	}

	public String getPath() {
		return path;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public static Setting fromPath(String path) {
		for (Setting setting : values()) {
			String settingPath = setting.getPath();
			// && binds tighter than ||, so an exact match on an earlier section wins before
			// SERVICES is reached; a null or empty path matches nothing and yields null.
			if (settingPath != null && settingPath.equals(path)
					// Services also matches any path under the auth callback.
					|| (setting == SERVICES && !TextUtils.isEmpty(path) && path.startsWith(AppPaths.getAuthCallback()))) {
				return setting;
			}
		}
		return null;
	}
}
