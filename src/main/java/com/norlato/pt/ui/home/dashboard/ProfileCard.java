/*
 * Dashboard card that shows the user's profile by handing its inflated layout to a ProfileView,
 * which updateProfile refills with the user and their program. A released touch sends an analytics
 * event and opens the current-user path, passing the tap's screen point as the animation-point
 * extra.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.user.User;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.profile.ProfileView;

public class ProfileCard extends DashboardCardView {
    /**
     * Holds the profile widgets. They are bound in bindViews and filled by updateProfile.
     */
    private ProfileView profileView = new ProfileView();

    public ProfileCard(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.v_profile, parent, false);
    }

    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        profileView.bindViews(rootView);
    }

    @Override
    public DashboardCardAdapter.DashboardCard getCardType() {
        return DashboardCardAdapter.DashboardCard.PROFILE_CARD;
    }

    @Override
    public void onCardTapped(int x, int y) {
        new AnalyticsManager.ViewActionEvent("Home - Profile - Tapped").send();
        Bundle extras = new Bundle();
        extras.putIntArray("EXTRA_ANIMATION_POINT", new int[]{x, y});
        AppPathNavigator.openPathWithExtras(getContext(), AppPaths.getCurrentUser(), extras);
    }

    public void updateProfile(User user, UserProgram userProgram) {
        profileView.updateProfile(user, userProgram);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_UP counts as a tap. Returning false lets the touch still reach other
        // handlers.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onCardTapped((int)event.getRawX(), (int)event.getRawY());
        }
        return false;
    }

    public static ProfileCard create(Context context) {
        // A view built in code never receives onFinishInflate from an inflater, so create calls it
        // directly.
        ProfileCard card = new ProfileCard(context);
        card.onFinishInflate();
        return card;
    }
}
