/*
 * Hosts SsoConfirmationFragment and hands it the launching intent's extras as its arguments. The
 * fragment reports the user's choice to the caller through the activity result, and back also
 * reports a cancel.
 */
package com.norlato.pt.ui.onboarding.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class SsoConfirmationActivity extends NorlaToActivity {
    private static final String TAG = "SsoConfirmationActivity";
    private static final String TAG_FRAGMENT = "SsoConfirmationFragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SsoConfirmationFragment navigationFragment = new SsoConfirmationFragment();
        navigationFragment.setArguments(getIntent().getExtras());
        FragmentUtils.add(getSupportFragmentManager(), TAG_FRAGMENT, navigationFragment, R.id.dashboard_content, false);
    }

    /**
     * Opened before sign-in finishes, so it needs no auth session and no consents affirmation.
     */
    @Override
    protected boolean requiresAuthSession() {
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);

        new AnalyticsManager.ViewActionEvent("SSO Confirmation - Back - Tapped").send();
    }

    /**
     * The bundle must carry the profile extras that SsoConfirmationFragment reads by key.
     */
    public static void startMeForResult(final Activity caller, final int requestCode, Bundle bundle) {
        Logger.log(TAG, "startActivityForResult");
        Intent i = new Intent(caller, SsoConfirmationActivity.class);
        i.putExtras(bundle);
        caller.startActivityForResult(i, requestCode);
    }
}
