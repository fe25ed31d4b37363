package com.norlato.pt.ui.session.workouts;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsFragmentTest extends HomeTestBase {

    /** /rooms lists the rooms; a room lists its templates, and a template opens /templates/<id>. */
    @Test
    public void roomListsItsTemplatesAndOneOpensItsPath() {
        signInDemo();
        open("/rooms");
        Activity home = waitFor(HomeActivity.class, "Cardio");
        tap(text(home, "Strength"));
        home = waitFor(HomeActivity.class, "Leg Day");
        assertNotNull(text(home, "Quick Strength"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(text(home, "Quick Strength"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a template opens a screen", started);
        assertEquals("/templates/t-quick-strength", started.getData().getPath());
    }
}
