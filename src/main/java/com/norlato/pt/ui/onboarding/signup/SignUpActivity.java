/*
 * Hosts the sign-up screen and relays authorization callbacks to its fragment. A callback arriving
 * through onNewIntent is turned into an onActivityResult call on the fragment added in onCreate,
 * so the fragment handles it like an ordinary activity result.
 */
package com.norlato.pt.ui.onboarding.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norlato.analytics.events.AnalyticsEvent;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class SignUpActivity extends NorlaToActivity {

    /**
     * Shared by onCreate and onNewIntent; the lookup finds the fragment only because it was added
     * under this same tag.
     */
    private static final String TAG_FRAGMENT = "SignUpFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentUtils.add(getSupportFragmentManager(), TAG_FRAGMENT, new SignUpFragment(), R.id.dashboard_content, false);
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);

        final Uri callbackUri = data.getData();

        final Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (currentFragment != null) {
            Intent intent = new Intent();
            if (callbackUri != null) {
                intent.putExtra("ServiceConnector.AUTH_CODE", callbackUri.getQueryParameter("code"));
                intent.putExtra("ServiceConnector.SERVICE_KEY", callbackUri.getLastPathSegment());
            }

            // The fragment sees request code 999; a missing URI is reported as RESULT_CANCELED,
            // and if no fragment holds the tag the callback is dropped.
            currentFragment.onActivityResult(999, callbackUri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        new AnalyticsEvent("Registration - Presented").track();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        new AnalyticsEvent("Registration - Back - Tapped").track();
    }

    @Override
    protected boolean requiresAuthSession() {
        return false;
    }

    public static void startMe(Context context) {
        Intent intent = new Intent(context, SignUpActivity.class);
        context.startActivity(intent);
    }
}
