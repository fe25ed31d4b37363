/*
 * Reuses FitbitLoginActivity, changed only so that it demands a signed-in session, and offers a
 * starter that works from any Context.
 */
package com.norlato.pt.ui.onboarding.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norlato.pt.ui.onboarding.login.FitbitLoginActivity;

/**
 * Asks a signed-in user without a connected Fitbit account to log in to Fitbit. It hosts
 * FitbitLoginFragment as FitbitLoginActivity does, but for a signed-in user, so the fragment
 * connects the account (EmailLoginService) and then runs the post-login navigation again.
 */
public class FitbitAccountActivity extends FitbitLoginActivity {

    @Override
    protected boolean requiresAuthSession() {
        return true;
    }

    /**
     * Started from the post-login navigation, whose context may not be an activity.
     */
    public static void startMe(Context context) {
        Intent intent = new Intent(context, FitbitAccountActivity.class);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; from an
        // activity, the new screen joins the current task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
