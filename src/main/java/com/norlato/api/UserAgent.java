/*
 * Formats the User-Agent string from the app version and the device's Android release,
 * manufacturer and model.
 */
package com.norlato.api;

import android.os.Build;

import com.norlato.core.CoreApplication;

import java.util.Locale;

/**
 * Builds the User-Agent header HttpApiTransport sends with every call, for example
 * "NorlaTo/3.2.0 (Android 14; Google Pixel 7)".
 */
public final class UserAgent {

    private UserAgent() {
    }

    /**
     * The version name is empty when the package info can't be read.
     */
    public static String getUserAgent() {
        // Locale.US keeps the formatting independent of the device's locale setting.
        return String.format(Locale.US, "NorlaTo/%s (Android %s; %s %s)",
                CoreApplication.getVersionName(), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
    }
}
