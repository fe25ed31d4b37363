/*
 * Follows a fit-test session from its deep link through the preview to the end of play and on to
 * the backend. The preview's first-time prompt is closed with Back. Start is awaited until its
 * description reads the start label. The player is then checked step by step through countdown,
 * squat, rest, push-up and the plank's timer. Each step goes through see, which runs the host
 * until a predicate holds and asserts it on the returned activity. shows reads the activity's text
 * and stillShows the still-image view.
 */
package com.norlato.pt.ui.session.player;

import android.app.Activity;
import android.view.View;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.groupfeedback.RemoveFeedbackTakeoverActivity;
import com.norlato.pt.ui.session.player.annotation.ShowStaticImageAnnotation;
import com.norlato.state.ApplicationState;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The workout itself, the user's way: the fit-test preview (squat 5 reps, rest 10 s, push-up 4
 * reps, rest 10 s, plank 20 s) downloads once its first-time prompt is closed, its Start opens the
 * player, and the player service plays it on the media engine's real-time clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaySessionTest extends PlayerTestBase {

    @Test
    public void sessionPlaysToItsEndWithTheAnnotationsFollowingTheTimeline() {
        Activity preview = open("/templates/t-fit-test");
        // Opening the template shows its first-time prompt, which Back dismisses to return to the
        // preview.
        see("the first-time prompt", 20000, a -> a instanceof RemoveFeedbackTakeoverActivity);
        host.pressBack();
        String start = preview.getString(R.string.accessibility_session_preview_start_session);
        // Holds only with the preview in front and its action described by the start label, that
        // is once it offers Start.
        see("start offered", 60000, a -> a == preview
                && start.contentEquals(preview.findViewById(R.id.session_preview_action).getContentDescription()));
        // The click goes to the core FAB nested inside the action view.
        preview.findViewById(R.id.session_preview_action).findViewById(com.norlato.core.R.id.fs_core_fab).performClick();

        // a countdown to the first move over its still, which starts with its title, rep count and tips; then the
        // rest and the next move follow, and the timed plank counts its time down
        see("countdown to the squat", 20000, a -> shows(a, "Squat") && shows(a, "Session starts in") && stillShows(a));
        // The countdown is over once its text and the still are gone and the squat's rep count
        // shows.
        see("squat shows", 20000, a -> shows(a, "/5") && !shows(a, "Session starts in") && !stillShows(a));
        // Read from the player's launch intent, since the session was created by the preview, not
        // by the test.
        String sessionId = host.find(SessionActivity.class).getIntent().getStringExtra("SESSION_ID");
        see("squat's tip", 20000, a -> shows(a, "Feet shoulder-width apart"));
        see("rest shows", 20000, a -> shows(a, "Rest"));
        see("push-up follows", 20000, a -> shows(a, "Push-up") && shows(a, "/4"));
        // The plank lasts 20 s, so 0:15 and then 0:10 show its time counting down.
        see("plank's remaining time", 30000, a -> shows(a, "0:15"));
        see("counting down", 30000, a -> shows(a, "0:10"));

        // at the end the session's result reaches the backend, and the user's totals count it
        host.runUntil(60000, a -> completed(sessionId));
        assertTrue("completed on the backend", completed(sessionId));
        // The user's completed count is updated apart from the backend's state, so it gets its own
        // wait.
        host.runUntil(60000, a -> ApplicationState.getInstance().getUser().getCompletedSessionsCount() == 1);
        assertEquals(1, ApplicationState.getInstance().getUser().getCompletedSessionsCount());
    }

    private void see(String what, long timeoutMs, Predicate<Activity> shown) {
        // Testing the predicate on the activity runUntil returns makes the step's name the failure
        // message when it does not hold.
        assertTrue(what, shown.test(host.runUntil(timeoutMs, shown)));
    }

    private boolean completed(String sessionId) {
        // The session's state field in the backend store reads completed once the finished result
        // arrives.
        return "completed".equals(host.backend.store().sessions.get(sessionId).get("state").getAsString());
    }

    private static boolean stillShows(Activity activity) {
        // The still is found by its annotation view type anywhere under the decor view; isShown
        // also requires every ancestor to be visible.
        View still = AppHost.findView(activity.getWindow().getDecorView(), ShowStaticImageAnnotation.class);
        return still != null && still.isShown();
    }

    private static boolean shows(Activity activity, String text) {
        return AppHost.describe(activity).contains(text);
    }
}
