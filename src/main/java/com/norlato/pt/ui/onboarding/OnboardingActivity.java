/*
 * Hosts the onboarding flow, starting with an AssessmentFragment placed in the dashboard content
 * container under a fixed tag. While the activity is alive, an update listener from
 * UnlockPremiumActivity stays registered with UpdatesManager: it is added in onCreate and removed
 * in onDestroy. The activity hides one notice by its tracking id. Each Back press sends an
 * analytics event that names the screen being left.
 */
package com.norlato.pt.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.notice.Notice;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.onboarding.assessment.AssessmentFragment;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;
import com.norlato.state.UpdatesManager;

public class OnboardingActivity extends NorlaToActivity
{
    /**
     * The same tag is used to add the content fragment and to look it up for the Back analytics.
     */
    private static final String FRAGMENT_TAG = "CONTENT_FRAGMENT";

    /**
     * Created once per activity so that the exact instance registered in onCreate is the one
     * removed in onDestroy.
     */
    private final UpdatesManager.UpdateListener unlockPremiumUpdateListener = new UnlockPremiumActivity.NoticeUpdateListener(this);


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentUtils.add(getSupportFragmentManager(), FRAGMENT_TAG, new AssessmentFragment(), R.id.dashboard_content);

        UpdatesManager.getInstance().addListener(unlockPremiumUpdateListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        UpdatesManager.getInstance().removeListener(unlockPremiumUpdateListener);
    }

    @Override
    protected boolean willShowNotice(Notice notice)
    {
        // Every notice is shown except one whose tracking id is exactly "active program dialog"; a
        // null tracking id is still shown.
        return !"active program dialog".equals(notice.getTrackingId());
    }

    @Override
    public void onBackPressed()
    {
        // Runs before the analytics lookup, so the event names whatever fragment is found under
        // the tag after Back has been handled.
        super.onBackPressed();

        onBackPressedAnalytics();
    }

    private void onBackPressedAnalytics() {
        Object fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Anything that is not an AssessmentFragment, including no fragment under the tag, is
        // reported as "Premium".
        String fragmentName = fragment instanceof AssessmentFragment ? "Fitness Assessment" : "Premium";
        new AnalyticsManager.ViewActionEvent(fragmentName + " - Back - Tapped").send();
    }

    public static void startMe(final Context context)
    {
        Intent intent = new Intent(context, OnboardingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Variant for callers that want a result delivered to onActivityResult with the given request
     * code.
     */
    public static void startMeForResult(final Activity context, final int requestCode)
    {
        Intent intent = new Intent(context, OnboardingActivity.class);
        context.startActivityForResult(intent, requestCode);
    }
}
