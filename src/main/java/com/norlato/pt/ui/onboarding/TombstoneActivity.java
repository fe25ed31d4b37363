/*
 * Shows a screen whose one button sends the user to the fitbit app or its store listing, with an
 * error toast when nothing can be opened. The screen opens without an auth session, and back
 * simply finishes it. resolvePackageIntent checks in advance that the app can handle the link.
 * startActivitySafely turns a missing activity into false, so each fallback can run in turn.
 */
package com.norlato.pt.ui.onboarding;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToBaseActivity;

public class TombstoneActivity extends NorlaToBaseActivity {

    /**
     * Lets the screen show without a signed-in session.
     */
    @Override
    protected boolean requiresAuthSession() {
        return false;
    }

    /**
     * Starts the screen from the given context, with no extras.
     */
    public static void start(final Context context) {
        context.startActivity(new Intent(context, TombstoneActivity.class));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_tombstone);

        final TextView tombstoneButton = findViewById(R.id.tombstone_msg_button);
        tombstoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's link is tried in the fitbit package first.
                openFitbitOrStore("https://link.app.example/coachsunset");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds an intent pinned to packageName and returns it only if some activity there answers
     * with MATCH_DEFAULT_ONLY; null means the package cannot open it.
     */
    private Intent resolvePackageIntent(Context context, String packageName, Uri data, String action) {
        Intent launchIntent = new Intent(action, data);
        launchIntent.setPackage(packageName);
        if (!context.getPackageManager().queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return launchIntent;
        }
        return null;
    }

    /**
     * Only ActivityNotFoundException becomes false; any other exception reaches the caller.
     */
    private boolean startActivitySafely(Activity activity, final Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    // Tries the installed app first, then the store app, then the store web page
    private void openFitbitOrStore(final String launchUrl) {
        try {
            Intent launchIntent = resolvePackageIntent(TombstoneActivity.this, "com.fitbit.FitbitMobile", Uri.parse(launchUrl), Intent.ACTION_VIEW);
            boolean success = false;
            // A null intent skips the app and goes straight to the store fallbacks.
            if (launchIntent != null) {
                success = startActivitySafely(TombstoneActivity.this, launchIntent);
            }

            if (!success) {
                success = startActivitySafely(TombstoneActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.fitbit.FitbitMobile")));
            }

            if (!success) {
                success = startActivitySafely(TombstoneActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.fitbit.FitbitMobile")));
            }

            if (!success) {
                // Thrown so that total failure reaches the same catch, and the same toast, as any
                // other exception.
                throw new ActivityNotFoundException();
            }
        } catch (Exception e) {
            Toast.makeText(TombstoneActivity.this, getResources().getString(R.string.error_view_title_unexpected), Toast.LENGTH_SHORT).show();
        }
    }
}
