/*
 * Sign-up entry screen with no content of its own: startMe opens it through a plain explicit
 * intent with no extras, and onCreate adds the one fragment that does the work.
 */
package com.norlato.pt.ui.onboarding.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

/**
 * Hosts CreateFitbitAccountFragment, the first step of Fitbit sign-up, in R.id.dashboard_content.
 * No session is required, and consents are left to the sign-up steps.
 */
public class CreateFitbitAccountActivity extends NorlaToActivity {

    /**
     * Tag passed to FragmentUtils.add; it must stay the same across re-creation for the earlier
     * fragment to be found.
     */
    private static final String TAG_FRAGMENT = "CreateFitbitAccountFragment";

    @Override
    protected boolean requiresAuthSession() {
        // The user signs up here, so there is no session yet
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing fragment with the tag (after re-creation) is kept.
        FragmentUtils.add(getSupportFragmentManager(), TAG_FRAGMENT, new CreateFitbitAccountFragment(), R.id.dashboard_content, false);
    }

    /**
     * Takes an Activity because startActivity is called without FLAG_ACTIVITY_NEW_TASK.
     */
    public static void startMe(Activity activity) {
        Intent intent = new Intent(activity, CreateFitbitAccountActivity.class);
        activity.startActivity(intent);
    }
}
