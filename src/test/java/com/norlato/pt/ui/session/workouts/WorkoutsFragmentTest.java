package com.norlato.pt.ui.session.workouts;

import android.app.Activity;
import android.content.Intent;

import com.norlato.pt.ui.feedback.FeedbackActivity;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.session.groupfeedback.RemoveFeedbackTakeoverActivity;
import com.norlato.pt.ui.session.preview.SessionPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsFragmentTest extends HomeTestBase {

    /** /rooms lists the rooms; a room lists its templates, a template opens its preview, and Back returns to the room. */
    @Test
    public void roomListsItsTemplatesAndOneOpensItsPreview() {
        signInDemo();
        open("/rooms");
        Activity home = waitFor(HomeActivity.class, "Cardio");
        tap(text(home, "Strength"));
        home = waitFor(HomeActivity.class, "Leg Day");
        assertNotNull(text(home, "Quick Strength"));
        tap(text(home, "Quick Strength"));
        // the first preview puts its first-time prompt over itself; Back closes it
        host.runUntil(20000, activity -> activity instanceof RemoveFeedbackTakeoverActivity);
        host.pressBack();
        Activity preview = waitFor(SessionPreviewActivity.class, "Quick Strength");
        host.pressBack();
        assertTrue(preview.isFinishing());
        assertSame(home, waitFor(HomeActivity.class, "Leg Day"));
    }

    /** With the config's call-out over the rooms, a room the backend renames shows its new name when the list comes back. */
    @Test
    public void aRenamedRoomShowsItsNewNameUnderTheCallOut() {
        signInDemo();
        open("/rooms");
        Activity home = waitFor(HomeActivity.class, "Try strength");
        host.backend.store().renameRoom("r-cardio", "Running");
        host.launch(new Intent(home, FeedbackActivity.class));
        host.pressBack();
        waitFor(HomeActivity.class, "Running");
    }
}
