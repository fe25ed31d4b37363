/*
 * Hosts PrivacyPolicyFragment, passing it the base URL from the launch intent. The activity is
 * started for a result, which the fragment sets to RESULT_OK when the user agrees.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

/**
 * Displays the Privacy Policy to the user
 */
public class PrivacyPolicyActivity extends NorlaToActivity {

    private static final String EXTRA_BASE_URL = "EXTRA_BASE_URL";

    @Override
    protected boolean requiresAuthSession() {
        // Returns false for both base-class hooks, so this screen opens without the auth-session
        // and consent-affirmation requirements.
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String baseUrl = getIntent().getStringExtra(EXTRA_BASE_URL);
        FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", PrivacyPolicyFragment.newInstance(baseUrl), R.id.dashboard_content);
    }

    /**
     * Starts the PrivacyPolicyActivity, returns RESULT_OK if user agreed
     *
     * @param fragment the fragment to start the activity from
     */
    public static void startMeForResult(Fragment fragment, String baseUrl) {
        Intent intent = new Intent(fragment.getContext(), PrivacyPolicyActivity.class);
        intent.putExtra(EXTRA_BASE_URL, baseUrl);
        // Request code 0 is fixed and the result goes to the calling fragment. Backing out leaves
        // the default RESULT_CANCELED.
        fragment.startActivityForResult(intent, 0);
    }
}
