/*
 * Three tests drive the player on a downloaded fit-test session: pause and resume, a rest's skip
 * button, and Leave followed by abandoning from home. They poll the player through helpers that
 * search the window's view tree for annotation views by type. reps reads the rep count even while
 * it is hidden; skipButton returns the button only while it shows. Dialogs are confirmed by
 * fragment tag. card scrolls the dashboard one position per poll until the unfinished-session card
 * is laid out. Session states are read from the backend store's JSON.
 */
package com.norlato.pt.ui.session.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.dashboard.CurrentSessionCard;
import com.norlato.pt.ui.session.player.annotation.FastForwardFabAnnotation;
import com.norlato.pt.ui.session.player.annotation.MoveRemainingTimeAnnotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The player's controls on a downloaded fit-test session (squat 5 reps of 2 s, rest, ...): pause
 * holds the move and play resumes it; a rest's skip button moves on to the next move; the pause
 * overlay's Leave only leaves (the session stays unfinished, "your progress will be saved"), and
 * the session is abandoned from the home screen's unfinished-session card, which the leave opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerPauseAndLeaveTest extends PlayerTestBase {

    @Test
    public void pauseHoldsTheMoveAndPlayResumesIt() {
        Session session = downloadedSession();
        play(session.getId());
        // The pattern accepts 1/5 or 2/5, so the pause comes early in the squat with reps still to
        // go.
        Activity player = host.runUntil(30000, a -> reps(a).matches("[12]/5"));
        assertTrue("squat plays: " + AppHost.describe(player), reps(player).matches("[12]/5"));

        player.findViewById(R.id.session_pause).performClick();
        // Half a second lets the pause take effect before the count is sampled.
        host.runFor(500);
        String held = reps(player);
        // With reps of 2 s, 4000 ms would have moved the count by two had the pause not held it.
        host.runFor(4000);
        // two reps' time later the count holds, the play button and the overlay's Leave show
        assertEquals(held, reps(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.session_play).getVisibility());
        assertTrue(AppHost.describe(player).contains("Leave"));

        // Resuming must carry the squat through to its end and into the rest.
        player.findViewById(R.id.session_play).performClick();
        assertTrue("the squat goes on to its rest",
                AppHost.describe(host.runUntil(30000, a -> AppHost.describe(a).contains("Rest"))).contains("Rest"));
    }

    @Test
    public void theRestsSkipButtonMovesOnToTheNextMove() {
        Session session = downloadedSession();
        play(session.getId());
        // The skip button shows only during a rest, reached after the squat.
        Activity player = host.runUntil(60000, a -> skipButton(a) != null);
        assertNotNull("the rest after the squat offers its skip button", skipButton(player));

        // Taken before the tap, so the host time until the push-up shows can be measured.
        long tapped = SystemClock.elapsedRealtime();
        skipButton(player).performClick();
        host.runUntil(30000, a -> AppHost.describe(a).contains("Push-up"));
        // the push-up comes at once, long before the rest's 10 s are up
        assertTrue(AppHost.describe(player).contains("Push-up"));
        // Under 5 s is half the rest's 10 s, so the rest cannot simply have run out.
        assertTrue("the rest was skipped", SystemClock.elapsedRealtime() - tapped < 5000);
    }

    @Test
    public void leavingOpensHomeWhereTheUnfinishedSessionIsAbandonedOnTheBackend() {
        Session session = downloadedSession();
        play(session.getId());
        Activity player = host.runUntil(30000, a -> reps(a).contains("/5"));
        assertTrue("squat plays", reps(player).contains("/5"));
        player.findViewById(R.id.session_pause).performClick();
        player.findViewById(R.id.session_leave_button).performClick();
        // The leave dialog's positive button is what actually leaves.
        confirm(player, "SessionActivity.LEAVE_DIALOG");
        // home opens as a new cleared task, which ends the player's task (Robolectric keeps it)
        player.finish();

        // card is called on every poll and scrolls the list while the card is missing.
        Activity home = host.runUntil(30000, a -> a instanceof HomeActivity && card(a) != null);
        CurrentSessionCard card = card(home);
        assertNotNull("unfinished session card: " + AppHost.describe(home), card);
        // Leaving alone keeps the session ready on the backend, not abandoned.
        assertEquals("ready", state(session));

        card.findViewById(R.id.dismiss).performClick();
        // Abandoning takes both the card's dismiss tap and this confirmation.
        confirm(home, "FreestyleSessionFragment.TAG_DIALOG_ABANDON_SESSION");
        host.waitFor(30000, () -> "abandoned".equals(state(session)));
        assertEquals("abandoned", state(session));
        // The abandon also stamps abandoned_at, which is JSON null before it.
        assertFalse(host.backend.store().sessions.get(session.getId()).get("abandoned_at").isJsonNull());
    }

    private String state(Session session) {
        return host.backend.store().sessions.get(session.getId()).get("state").getAsString();
    }

    /** Taps the positive button of the dialog the screen shows under the tag. */
    private void confirm(Activity activity, String tag) {
        // Waits up to 5 s for the dialog to show. The assert after it makes a missing dialog fail
        // with its tag, rather than with a cast error.
        host.waitFor(5000, () -> dialog(activity, tag) != null);
        DialogFragment dialog = dialog(activity, tag);
        assertNotNull("dialog " + tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        // The casts assume a FragmentActivity and a DialogFragment under that tag; a null lookup
        // passes through the cast.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment whose dialog is not showing counts as absent, so a dismissed fragment that
        // lingers is ignored.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** The move's rep count ("completed/prescribed"); it is kept, hidden, while paused. */
    private static String reps(Activity activity) {
        // visibleOnly is false, so the count is still read while the pause hides it.
        TextView view = find(activity.getWindow().getDecorView(), MoveRemainingTimeAnnotation.class, false);
        // An empty string when the view is missing keeps matches and contains false rather than
        // throwing.
        return view == null ? "" : String.valueOf(view.getText());
    }

    /** The skip button while it shows (visible and not faded out). */
    private static View skipButton(Activity activity) {
        View button = find(activity.getWindow().getDecorView(), FastForwardFabAnnotation.class, true);
        // A button faded to alpha 0 counts as absent even when it is VISIBLE.
        return button != null && button.getAlpha() > 0 ? button : null;
    }

    /**
     * Poll counter for card. The modulo wraps it over the list: with 3 items, the scroll targets
     * go 0, 1, 2, 0 and so on.
     */
    private int scrolled;

    /** The dashboard's unfinished-session card; while none shows, the list moves on one card. */
    private CurrentSessionCard card(Activity activity) {
        CurrentSessionCard card = find(activity.getWindow().getDecorView(), CurrentSessionCard.class, true);
        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        // Scrolls only while the list has an adapter with items. The card returned is from before
        // the scroll, so the next poll sees the new position.
        if (card == null && list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            list.scrollToPosition(scrolled++ % list.getAdapter().getItemCount());
        }
        return card;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, boolean visibleOnly) {
        // When visibleOnly is set, an invisible or gone view prunes its whole subtree from the
        // search.
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first, parent before children; the first match in child order wins.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, visibleOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
