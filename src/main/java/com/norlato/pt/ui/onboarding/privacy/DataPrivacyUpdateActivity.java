/*
 * Hosts DataPrivacyUpdateFragment as a screen the user cannot back out of. It copies the base URL
 * from its launch intent into the fragment's arguments.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

/**
 * Screen where users can agree and accept that their data can be processed
 */

public class DataPrivacyUpdateActivity extends NorlaToActivity {

    private static final String EXTRA_BASE_URL = "EXTRA_BASE_URL";

    @Override
    protected boolean requiresConsentsAffirmation() {
        // Opts this screen out of the base activity's consent-affirmation hook.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String baseUrl = getIntent().getStringExtra(EXTRA_BASE_URL);
        // The base URL is null if the extra is absent, and the fragment then loads no content.
        FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", DataPrivacyUpdateFragment.newInstance(baseUrl), R.id.dashboard_content);
    }

    @Override
    public void onBackPressed() {
        // disable back press
    }

    /**
     * Starts the DataPrivacyUpdateActivity, clearing the back stack
     *
     * @param context the context to start the activity in
     */
    public static void startMe(Context context, String baseUrl) {
        Intent intent = new Intent(context, DataPrivacyUpdateActivity.class);
        intent.putExtra(EXTRA_BASE_URL, baseUrl);
        // CLEAR_TASK combined with NEW_TASK empties the existing task, so nothing lies behind this
        // screen to return to.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
