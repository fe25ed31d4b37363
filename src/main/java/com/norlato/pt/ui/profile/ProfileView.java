/*
 * Thin wrapper: both public calls go unchanged to one ProfileAdapter created with the instance, in
 * the order bindViews, then updateProfile.
 */
package com.norlato.pt.ui.profile;

import android.view.View;

import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.user.User;

/**
 * Profile summary (name, program, avatar, progress and stats) shown on the dashboard profile
 * card. Binding is done by a ProfileAdapter over the card's v_profile content.
 */
public class ProfileView {

    /**
     * Each ProfileView has its own adapter, so bindViews and updateProfile must be called on the
     * same instance.
     */
    private final ProfileAdapter adapter = new ProfileAdapter();

    /**
     * Looks up the profile views under root. Must run before updateProfile.
     */
    public void bindViews(View root) {
        adapter.bindViews(root);
    }

    /**
     * Shows the user and the program; a null program shows the "no program" text.
     */
    public void updateProfile(User user, UserProgram userProgram) {
        adapter.bindData(user, userProgram);
    }
}
