/*
 * Implements the navigator on top of an activity. A tap is tracked in analytics, then up to three
 * intents are tried in turn, each only if the one before could not be started. startActivitySafely
 * turns ActivityNotFoundException into false, so the chain falls through to the next target. Only
 * the failure of all three is logged.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.logging.Logger;

/**
 * Carries the information screen's navigation out to the activity: the Fitbit app where the
 * settings are checked, or its store page when the app is not installed.
 */

public class InformationViewAdapter implements InformationContract.InformationNavigator {

    private static final String TAG = "InformationViewAdapter";
    private static final String FITBIT_PACKAGE = "com.fitbit.FitbitMobile";

    private Activity activity;

    InformationViewAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tries the installed Fitbit app first, then the store app, then the store web page.
     */
    @Override
    public void openFitbitSettings() {
        if (activity == null) {
            return;
        }
        AnalyticsManager.getInstance().track("Confirm Fitbit Settings - Open Fitbit - Tapped");

        // Null when the package is not installed or has no launcher activity.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(FITBIT_PACKAGE);
        if (launchIntent != null && startActivitySafely(launchIntent)) {
            return;
        }
        // The market scheme opens only if an app handles it; otherwise this returns false and the
        // https page is tried.
        if (startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FITBIT_PACKAGE)))) {
            return;
        }
        if (!startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + FITBIT_PACKAGE)))) {
            Logger.error(TAG, "Unable to open the Fitbit app or its store page");
        }
    }

    private boolean startActivitySafely(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
