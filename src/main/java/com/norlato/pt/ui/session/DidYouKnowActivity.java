/*
 * Shows a "did you know" screen whose yes and no buttons both log an analytics event, open the
 * new-session path with the touch's raw screen coordinates as an animation point, and then close.
 * Each resume marks the rate dialog as shown in saved user state and logs a presented event, and
 * the back button logs a skip.
 */
package com.norlato.pt.ui.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.state.UserSavedState;

public class DidYouKnowActivity extends NorlaToActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_did_you_know);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set again on every resume, not just on first display.
        UserSavedState.setRateDialogShown(true);
        new AnalyticsManager.ViewActionEvent("Did You Know - Presented").send();
    }

    private void initViews() {
        initButtons();
        initToolbar();
    }

    private void initButtons() {
        // A touch listener is used instead of a click listener so the raw screen coordinates of
        // the release are available. Returning false lets normal press handling continue, and
        // performClick keeps click semantics for accessibility.
        findViewById(R.id.did_you_know_no_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    new AnalyticsManager.ViewActionEvent("Did You Know - No - Tapped").send();
                    onClick((int) event.getRawX(), (int) event.getRawY());
                }
                return false;
            }
        });

        findViewById(R.id.did_you_know_yes_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    new AnalyticsManager.ViewActionEvent("Did You Know - Yes - Tapped").send();
                    onClick((int) event.getRawX(), (int) event.getRawY());
                }
                return false;
            }
        });
    }

    public void onClick(int x, int y) {
        Bundle bundle = new Bundle();
        // The release point is passed as a two-element array; for example, lifting at (540, 1200)
        // gives [540, 1200].
        bundle.putIntArray("EXTRA_ANIMATION_POINT", new int[] {x, y});
        AppPathNavigator.openPathWithExtras(this, AppPaths.getNewSession(), bundle);
        // The screen finishes after navigating, so back from the new session does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        new AnalyticsManager.ViewActionEvent("Did You Know - Skip - Tapped").send();
    }

    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.unlock_premium_toolbar);

        WindowUtils.setStatusBarTopMargin(toolbar);

        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A close icon replaces the usual up arrow, and the title is blanked so only the icon
            // shows.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_dark);
            actionBar.setTitle("");
        }
    }

    /**
     * Starts the activity.
     * @param context {@link Context} to use.
     */
    public static void startMe(Context context) {
        context.startActivity(new Intent(context, DidYouKnowActivity.class));
    }

}
