package com.norlato.pt.ui.achievement;

import android.app.Activity;

import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.profile.ProfileFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class UserBadgesFragmentTest extends HomeTestBase {

    /**
     * The badge earned by a first workout shows in BadgesActivity when its update arrives; the
     * profile's badges tab lists it, and tapping it opens BadgeActivity.
     */
    @Test
    public void badgesListAndOneOpens() throws Exception {
        signInDemo();
        ProfileFragmentTest.finishWorkout("t-cardio-blast");
        open("/users/current/achievements");
        waitFor(BadgesActivity.class, "First Workout").onBackPressed();
        Activity home = waitFor(HomeActivity.class, "First Workout");
        host.runFor(2000); // the pager's scroll to the Badges tab settles
        tap(text(home, "First Workout"));
        waitFor(BadgeActivity.class, "First Workout");
    }
}
