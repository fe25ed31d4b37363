/*
 * Checks the badge flow after a first workout: the badge shows in BadgesActivity, and going back
 * shows it on the profile's Badges tab of HomeActivity. Once the pager has settled there with the
 * badge fully on screen, tapping the badge opens BadgeActivity. The test runs on a 411x891dp
 * screen.
 */
package com.norlato.pt.ui.achievement;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.profile.ProfileFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class UserBadgesFragmentTest extends HomeTestBase {

    /** The badge's whole text lies inside the pager's area on screen. */
    private static boolean onScreen(TextView badge, ViewPager pager) {
        Rect shown = new Rect();
        Rect area = new Rect();
        // The width check also rejects a badge whose visible part is only a slice, as when the
        // pager is between pages.
        return badge != null && badge.getGlobalVisibleRect(shown) && pager.getGlobalVisibleRect(area)
                && area.contains(shown) && shown.width() == badge.getWidth();
    }

    /**
     * The badge earned by a first workout shows in BadgesActivity when its update arrives; the
     * profile's badges tab lists it, and tapping it opens BadgeActivity.
     */
    @Test
    public void badgesListAndOneOpens() throws Exception {
        signInDemo();
        ProfileFragmentTest.finishWorkout("t-cardio-blast");
        open("/users/current/achievements");
        // Backing out of BadgesActivity should land on HomeActivity showing the profile with the
        // badge.
        waitFor(BadgesActivity.class, "First Workout").onBackPressed();
        Activity home = waitFor(HomeActivity.class, "First Workout");
        ViewPager pager = home.findViewById(R.id.profile_view_pager);
        // the profile's path scrolls the pager to the Badges tab; frames are drawn until it settles
        host.runUntilDrawn(20000, activity -> pager.getScrollX() == pager.getWidth()
                && onScreen(text(home, "First Workout"), pager));
        TextView badge = text(home, "First Workout");
        // Checked again after the wait, so a timeout fails with this message and not later at the
        // tap.
        assertTrue("the badges tab settled", pager.getCurrentItem() == 1 && onScreen(badge, pager));
        tap(badge);
        waitFor(BadgeActivity.class, "First Workout");
    }
}
