/*
 * Hosts the email sign-up screen and carries the caller's marketing opt-in choice into its
 * fragment. startMe stores the flag as an intent extra, and onCreate reads it back and passes it
 * to SignUpEmailFragment through its Builder.
 */
package com.norlato.pt.ui.onboarding.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.analytics.events.AnalyticsEvent;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class SignUpEmailActivity extends NorlaToActivity {

    /**
     * Extra key written by startMe and read in onCreate; both sides must use this constant.
     */
    private static final String EXTRA_MARKETING_OPT_IN = "EXTRA_MARKETING_OPT_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the activity is started without the extra, for example by an
        // intent not built through startMe.
        boolean optedIn = getIntent().getBooleanExtra(EXTRA_MARKETING_OPT_IN, false);

        SignUpEmailFragment fragment = new SignUpEmailFragment.Builder().setMarketingOptIn(optedIn).build();
        FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", fragment,
                R.id.dashboard_content);
    }

    @Override
    protected void onResume() {
        super.onResume();

        new AnalyticsEvent("Email Signup - Presented").track();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        new AnalyticsEvent("Email Signup - Back - Tapped").track();
    }

    @Override
    protected boolean requiresAuthSession() {
        return false;
    }

    public static void startMe(Context context, boolean marketingOptIn) {
        Intent intent = new Intent(context, SignUpEmailActivity.class);
        intent.putExtra(EXTRA_MARKETING_OPT_IN, marketingOptIn);
        context.startActivity(intent);
    }
}
