/*
 * Lists the profile pager's tabs in page order, each holding its title's string resource ID.
 */
package com.norlato.pt.ui.profile;

import com.norlato.pt.R;

public enum ProfileSectionType {
    SESSIONS(R.string.profile_tabs_sessions),
    BADGES(R.string.profile_badges_title);

    private final int mTitle;

    ProfileSectionType(int title) {
        mTitle = title;
    }

    public int getTitle() {
        return mTitle;
    }
}
