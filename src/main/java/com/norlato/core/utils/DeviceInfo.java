/*
 * Reports fixed device facts from Build, a cached Android ID, and the screen size in dp from the
 * application's display metrics. The Android ID is read once by initialize and kept in a static
 * field. getAndroidId fills that field from the application instance if initialize hasn't run.
 */
package com.norlato.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.norlato.core.CoreApplication;

/**
 * Describes the device: platform, model, Android ID and screen. Screen values are read on each
 * call, so they follow rotation.
 */
public final class DeviceInfo
{
    /**
     * Null until initialize runs, and also null if the system returned no ID.
     */
    private static String androidId;

    /**
     * Private constructor to prevent creation of an instance.
     */
    private DeviceInfo()
    {
    }

    /**
     * Reads the values that don't change while the app runs. Called by
     * {@link com.norlato.core.init.CoreInitializer}.
     *
     * @param context any context of the app.
     */
    @SuppressLint("HardwareIds")
    public static void initialize( Context context )
    {
        androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
    }

    public static String getPlatform()
    {
        return "Android";
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getModel()
    {
        return Build.MODEL;
    }

    /**
     * @return the manufacturer and the model, e.g. "Google Pixel 3".
     */
    public static String getDeviceDescription()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidId()
    {
        // Falls back to a lookup when initialize hasn't been called. If the system returns null,
        // the lookup is repeated on every call.
        if ( androidId == null )
        {
            initialize( CoreApplication.getInstance() );
        }
        return androidId;
    }

    /**
     * @return pixels per dp.
     */
    public static float getDensity()
    {
        return getDisplayMetrics().density;
    }

    public static float getScreenWidthDp()
    {
        DisplayMetrics metrics = getDisplayMetrics();
        // Divides pixels by density: 1080 px wide at density 2.75 gives about 392.7 dp.
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenHeightDp()
    {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    /**
     * @return the screen height in dp, as {@link #getScreenHeightDp()}.
     */
    public static float getScreenHeight()
    {
        return getScreenHeightDp();
    }

    private static DisplayMetrics getDisplayMetrics()
    {
        // Uses the application context, so no activity is needed to get screen sizes.
        return CoreApplication.getInstance().getResources().getDisplayMetrics();
    }
}
