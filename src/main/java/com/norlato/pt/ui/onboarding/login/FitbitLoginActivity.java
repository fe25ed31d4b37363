/*
 * Hosts the Fitbit email login fragment in the dashboard content container and is opened through
 * startMe. The screen runs without a session check or a consent check, because the user is not yet
 * signed in. Activity results are passed on to the Smart Lock manager so that its credential
 * requests can complete.
 */
package com.norlato.pt.ui.onboarding.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.credentials.GoogleSmartLockManager;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class FitbitLoginActivity extends NorlaToActivity {

    private static final String TAG_FRAGMENT = "FitbitLoginFragment";

    @Override
    protected boolean requiresAuthSession() {
        // We render a login screen, so we can not check for session here
        return false;
    }

    /**
     * Consents are checked after login by PostLoginNavigator, not when this screen opens.
     */
    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the login fragment
        FragmentUtils.add(getSupportFragmentManager(), TAG_FRAGMENT, new FitbitLoginFragment(), R.id.dashboard_content, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward results to Smart Lock
        GoogleSmartLockManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void startMe(Context context) {
        Intent intent = new Intent(context, FitbitLoginActivity.class);
        context.startActivity(intent);
    }
}
