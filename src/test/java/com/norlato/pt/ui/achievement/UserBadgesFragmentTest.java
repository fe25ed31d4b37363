package com.norlato.pt.ui.achievement;

import android.app.Activity;

import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.profile.ProfileFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserBadgesFragmentTest extends HomeTestBase {

    /** The badges tab lists the earned badge, and tapping it opens BadgeActivity. */
    @Test
    public void badgesListAndOneOpens() throws Exception {
        signInDemo();
        ProfileFragmentTest.finishWorkout("t-cardio-blast");
        open("/users/current/achievements");
        Activity home = waitFor(HomeActivity.class, "First Workout");
        tap(text(home, "First Workout"));
        waitFor(BadgeActivity.class, "First Workout");
    }
}
