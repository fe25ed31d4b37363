/*
 * Shows the program list as this screen's only content fragment, after first removing any fragment
 * tagged "MENU". The onboarding flag is read from the launch intent in onCreate and decides
 * whether the toolbar gets an up button. Launch it through startMe so the extra is stored under
 * the key onCreate reads.
 */
package com.norlato.pt.ui.programs.selection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class ProgramsActivity extends NorlaToActivity {
    private boolean isOnboarding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to false, so a launch without it is treated as a non-onboarding
        // visit.
        isOnboarding = getIntent().getBooleanExtra(
                "ApplicationState.ONBOARDING", false);

        FragmentUtils.remove(getSupportFragmentManager(),
                "MENU");

        FragmentUtils.replace(getSupportFragmentManager(),
                "CONTENT_FRAGMENT",
                new ProgramsFragment.Builder().build(),
                R.id.dashboard_content);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Show the home button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // During onboarding the up arrow stays off, so the toolbar offers no way back from
            // this screen.
            if (!isOnboarding) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Puts the flag under the same key onCreate reads, then starts the activity from the caller.
     */
    public static void startMe(Activity activity, boolean isOnboarding) {
        Intent intent = new Intent(activity, ProgramsActivity.class);
        intent.putExtra("ApplicationState.ONBOARDING", isOnboarding);
        activity.startActivity(intent);
    }
}
