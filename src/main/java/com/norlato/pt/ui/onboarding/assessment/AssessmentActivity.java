/*
 * Hosts the fitness assessment onboarding screen: onCreate places an AssessmentFragment in the
 * dashboard_content container with the drawer disabled, and the resume and back callbacks log
 * analytics events.
 */
package com.norlato.pt.ui.onboarding.assessment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.analytics.events.AnalyticsEvent;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class AssessmentActivity extends NorlaToActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", new AssessmentFragment(), R.id.dashboard_content);

        enableDrawer(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen from another one logs another
        // presented event.
        new AnalyticsEvent("Fitness Assessment - Presented").track();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Logged after super has handled back, which may already be finishing the activity.
        new AnalyticsEvent("Fitness Assessment - Back - Tapped").track();
    }

    @Override
    protected boolean requiresAuthSession() {
        return false;
    }

    public static void startMe(Context context) {
        Intent intent = new Intent(context, AssessmentActivity.class);
        context.startActivity(intent);
    }
}
