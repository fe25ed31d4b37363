package com.norlato.pt.ui.onboarding.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.credentials.GoogleSmartLockManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.onboarding.login.FitbitLoginFragment;

/**
 * Asks a signed-in user without a connected Fitbit account to log in to Fitbit. It hosts
 * FitbitLoginFragment, which connects the account for a signed-in user (EmailLoginService) and then
 * runs the post-login navigation again. Consents are left to that navigation.
 */
public class FitbitAccountActivity extends NorlaToActivity {

    private static final String TAG_FRAGMENT = "FitbitLoginFragment";

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing fragment with the tag (after re-creation) is kept.
        FragmentUtils.add(getSupportFragmentManager(), TAG_FRAGMENT, new FitbitLoginFragment(), R.id.dashboard_content, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward results to Smart Lock
        GoogleSmartLockManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Started from the post-login navigation, whose context may not be an activity.
     */
    public static void startMe(Context context) {
        Intent intent = new Intent(context, FitbitAccountActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
