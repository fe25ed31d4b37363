/*
 * Shows a takeover screen that offers to turn off post-session feedback, logging analytics when it
 * is presented, closed and used. Tapping the switch button sends its event, closes the screen and
 * disables feedback in the saved user state. Each resume also records in that state that the
 * takeover has been shown.
 */
package com.norlato.pt.ui.session.groupfeedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.state.UserSavedState;

public class RemoveFeedbackTakeoverActivity extends NorlaToActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_remove_feedback_takeover);

        initViews();
    }

    private void initViews()
    {
        initToolbar();

        findViewById(R.id.remove_feedback_takeover_button).setOnClickListener(v -> {
            new AnalyticsManager.ViewActionEvent("Post Session Feedback Takeover - Switch - Tapped").send();
            finish();
            UserSavedState.setFeedbackEnabled(false);
        });
    }

    private void initToolbar()
    {
        Toolbar toolbar = findViewById(R.id.remove_feedback_takeover_toolbar);

        WindowUtils.setStatusBarTopMargin(toolbar);

        setSupportActionBar(toolbar);

        // Get the ActionBar here to configure the way it behaves.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true); // show the home button
            // The up button shows a close icon, so it reads as dismissing the screen.
            ab.setHomeAsUpIndicator(R.drawable.ic_close_dark);
            ab.setTitle(""); // set empty title
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Sent after the default back handling, which finishes the activity.
        new AnalyticsManager.ViewActionEvent("Post Session Feedback Takeover - Close - Tapped").send();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Sent on every resume, not just the first, so returning to this screen logs it again.
        new AnalyticsManager.ViewActionEvent("Post Session Feedback Takeover - Presented").send();

        UserSavedState.setRemoveFeedbackTakeoverShown(true);
    }

    public static void startMe(Context context) {
        context.startActivity(new Intent(context, RemoveFeedbackTakeoverActivity.class));
    }
}
