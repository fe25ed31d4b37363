/*
 * Hosts the trainer-selection screen by reading an optional current trainer id from the launch
 * extras and adding a TrainerFragment built from that id and the rest of the extras. The startMe
 * overloads launch it as a plain activity, copying extras and the id into the intent. The
 * startMeForResult overloads launch it with TRAINER_REQUEST_CODE and nothing else. Going back
 * reports RESULT_CANCELED, while the fragment sets RESULT_OK once a choice is saved or confirmed.
 */
package com.norlato.pt.ui.onboarding.trainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

/**
 * The flow that allows the user to select a trainer
 */
public class TrainerActivity extends NorlaToActivity {

    /**
     * Key for the current trainer id in both the launch extras and TrainerFragment's arguments;
     * TrainerFragment.onCreate reads it back.
     */
    public static final String CURRENT_TRAINER_ID = "currentTrainerId";
    public static final int TRAINER_REQUEST_CODE = 4545;
    private String currentTrainerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Stays null when the key is absent, so TrainerFragment treats every pick as a change,
            // since no trainer id equals null.
            currentTrainerId = bundle.getString(CURRENT_TRAINER_ID);
        }

        TrainerFragment fragment = new TrainerFragment.TrainerFragmentBuilder()
                .setTrainerId(currentTrainerId)
                .setExtras(bundle)
                .build();

        FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", fragment, R.id.dashboard_content, false);
    }

    @Override
    protected boolean requiresAuthSession() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        new AnalyticsManager.ViewActionEvent("Trainer - Presented").send();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();

        new AnalyticsManager.ViewActionEvent("Trainer - Back - Tapped").send();
    }

    public static void startMe(Context context, Bundle extras) {
        startMe(context, extras, null);
    }

    public static void startMe(Context context, String currentTrainerId) {
        startMe(context, null, currentTrainerId);
    }

    public static void startMe(Context context, Bundle extras, String currentTrainerId) {
        Intent intent = new Intent(context, TrainerActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Put even when null, and after putExtras, so it replaces any id already in the extras.
        intent.putExtra(CURRENT_TRAINER_ID, currentTrainerId);
        context.startActivity(intent);
    }

    /**
     * Passes no trainer id or extras, so the fragment starts with no current id; a null activity
     * launches nothing.
     */
    public static void startMeForResult(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, TrainerActivity.class);
            activity.startActivityForResult(intent, TRAINER_REQUEST_CODE);
        }
    }

    public static void startMeForResult(Fragment fragment) {
        if (fragment != null && fragment.getContext() != null) {
            Intent intent = new Intent(fragment.getContext(), TrainerActivity.class);
            fragment.startActivityForResult(intent, TRAINER_REQUEST_CODE);
        }
    }
}
