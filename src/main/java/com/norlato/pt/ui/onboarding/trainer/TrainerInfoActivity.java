/*
 * Shows the details screen for one trainer by passing the launch extras, including the trainer as
 * JSON under "trainer", to a TrainerInfoFragment in the dashboard container. startMe launches it
 * for result with TRAINER_SELECTED_CODE. The clear-top and single-top flags reuse an instance
 * already on top of the stack instead of stacking a new one. Resume and back each send an
 * analytics view event.
 */
package com.norlato.pt.ui.onboarding.trainer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.user.Trainer;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.google.gson.Gson;

public class TrainerInfoActivity extends NorlaToActivity {

    /**
     * Request code that TrainerFragment.onActivityResult checks before finishing the selection
     * screen.
     */
    public static final int TRAINER_SELECTED_CODE = 1892;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrainerInfoFragment fragment = new TrainerInfoFragment();

        if (getIntent().getExtras() != null) {
            fragment.setArguments(getIntent().getExtras());
        }

        FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", fragment, R.id.dashboard_content);
    }

    @Override
    protected boolean requiresAuthSession() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        new AnalyticsManager.ViewActionEvent("Trainer Info - Presented").send();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        new AnalyticsManager.ViewActionEvent("Trainer Info - Back - Tapped").send();
    }

    public static void startMe(Fragment fragment, Trainer trainer) {
        Intent intent = new Intent(fragment.getContext(), TrainerInfoActivity.class);
        // Sent as a Gson JSON string that TrainerInfoFragment parses back into a Trainer.
        intent.putExtra("trainer", new Gson().toJson(trainer));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        fragment.startActivityForResult(intent, TRAINER_SELECTED_CODE);
    }
}
