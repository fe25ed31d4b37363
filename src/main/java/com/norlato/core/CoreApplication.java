/*
 * Application subclass that publishes itself through a static accessor, re-applies the app locale
 * on create and on each configuration change, and reads version data from package info. The three
 * version helpers share one lookup that returns null on any exception, and then fall back to -1 or
 * an empty string.
 */
package com.norlato.core;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

import java.util.Locale;

public class CoreApplication extends Application {

    private static CoreApplication instance;

    public CoreApplication() {
        instance = this;
    }

    public static CoreApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // AppLocale's static preferences field calls getInstance, so this depends on the
        // constructor having already set instance.
        AppLocale.refreshSystemLocale();
    }

    public static int getVersionCode() {
        int retval = -1;
        PackageInfo pInfo = getPackageInfo();
        if (pInfo != null) {
            retval = pInfo.versionCode;
        }
        return retval;
    }

    public static String getVersionLabel() {
        String retval = "";
        PackageInfo pInfo = getPackageInfo();
        if (pInfo != null) {
            // For versionName 1.2 and versionCode 34 this gives 1.2 (34); Locale.US keeps the
            // digits ASCII.
            retval = String.format(Locale.US, "%s (%d)", pInfo.versionName, pInfo.versionCode);
        }
        return retval;
    }

    public static String getVersionName() {
        String retval = "";
        PackageInfo pInfo = getPackageInfo();
        if (pInfo != null) {
            retval = pInfo.versionName;
        }
        return retval;
    }

    private static PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = CoreApplication.getInstance().getPackageManager().getPackageInfo(CoreApplication.getInstance().getPackageName(), 0);
        } catch (Exception ignored) {
        }
        return pInfo;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLocale.refreshSystemLocale();
    }
}
