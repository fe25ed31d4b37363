/*
 * Robolectric tests that sign in the demo user, open /home and check the dashboard's cards in its
 * RecyclerView. Each test first waits through host.runUntil, polling whatever activity is current
 * until a predicate holds, and only then asserts. The adapter helper lets those predicates read
 * the cards of any activity.
 */
package com.norlato.pt.ui.home.dashboard;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.home.dashboard.DashboardCardAdapter.DashboardCard;
import com.norlato.pt.ui.session.DidYouKnowActivity;
import com.norlato.state.ProgramManager;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends HomeTestBase {

    /** /home shows the dashboard with the profile card and the cards for the backend's challenge and shells. */
    @Test
    public void dashboardShowsCardsForBackendData() {
        signInDemo();
        open("/home");
        // Waits up to 20000 ms for the two cards built from backend data; the profile card is only
        // asserted afterwards.
        Activity home = host.runUntil(20000, activity -> activity instanceof HomeActivity
                && adapter(activity).contains(DashboardCard.CHALLENGE_CARD)
                && adapter(activity).contains(DashboardCard.RECOMMENDED_SESSIONS_CARD));
        DashboardCardAdapter cards = adapter(home);
        assertTrue(cards.contains(DashboardCard.PROFILE_CARD));
        assertTrue(cards.contains(DashboardCard.CHALLENGE_CARD));
        assertTrue(cards.contains(DashboardCard.RECOMMENDED_SESSIONS_CARD));
    }

    /** shells.json lists reason "goal" (Quick Strength, Core Builder) before "variety": the first recommended card is goal's. */
    @Test
    public void firstRecommendedCardShowsTheFirstReasonsSessions() {
        signInDemo();
        open("/home");
        Activity home = host.runUntil(20000, activity -> activity instanceof HomeActivity
                && adapter(activity).contains(DashboardCard.RECOMMENDED_SESSIONS_CARD));
        RecyclerView list = home.findViewById(R.id.dashboard_list);
        // Walks adapter positions until the view type equals the recommended card's ordinal; the
        // wait above makes sure such a position exists.
        int at = 0;
        while (list.getAdapter().getItemViewType(at) != DashboardCard.RECOMMENDED_SESSIONS_CARD.ordinal()) at++;
        list.scrollToPosition(at);
        // Scrolling and running 500 ms lets layout bind the row, so
        // findViewHolderForAdapterPosition below does not return null.
        host.runFor(500);
        View first = list.findViewHolderForAdapterPosition(at).itemView;
        assertNotNull("first card is not the goal card", text(first, "Matches your goal"));
        assertNotNull(text(first, "Quick Strength"));
        assertNotNull(text(first, "Core Builder"));
    }

    /** A user in a program who was asked for a rating after a session still gets the did-you-know screen. */
    @Test
    public void didYouKnowOpensAfterTheRateDialogWasShown() {
        signInDemo();
        // Enrolment sets the current session asynchronously, so the next line waits for it before
        // home opens.
        ProgramManager.getInstance().loadProgram("5090a503169cb8e9a2000002", null); // enrol
        host.waitFor(20000, () -> SessionManager.getInstance().getCurrentSession() != null);
        // Set before opening home so home starts with the rate dialog already marked as shown.
        UserSavedState.setRateDialogWasShown(true);
        open("/home");
        assertTrue(host.runUntil(20000, activity -> activity instanceof DidYouKnowActivity) instanceof DidYouKnowActivity);
    }

    private static DashboardCardAdapter adapter(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.dashboard_list);
        // An activity without dashboard_list, such as one still loading, yields a new adapter
        // instead of null, so the wait predicates can call contains on any activity.
        return list == null ? new DashboardCardAdapter() : (DashboardCardAdapter) list.getAdapter();
    }
}
