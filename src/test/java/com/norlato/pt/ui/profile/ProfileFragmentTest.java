/*
 * Tests the profile and its session history at a fixed screen size. finishWorkout starts a
 * template session and submits it as completed through the APIs, using the current auth session
 * and distinct id, so the history has an entry without a workout being played. Tests then open the
 * sessions route and wait for home to show the expected text.
 */
package com.norlato.pt.ui.profile;

import android.app.Activity;

import com.norlato.api.SessionsApi;
import com.norlato.api.TemplatesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.pt.R;
import com.norlato.pt.ui.achievement.BadgesActivity;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.pt.ui.session.history.SessionDetailsActivity;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class ProfileFragmentTest extends HomeTestBase {

    /** Finishes a workout of the template on the backend, as the player's submission does. */
    public static void finishWorkout(String templateId) throws Exception {
        LoginResponse auth = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // Starting through the template API yields a server-side session, which is stamped with a
        // complete date before it is submitted.
        Session session = TemplatesApi.getInstance().startTemplateSession(auth, distinctId, templateId);
        session.setCompleteDate(new Date());
        SessionsApi.getInstance().submitSession(auth, distinctId, new SessionResult(session));
    }

    /** The profile shows the user; its history lists a finished session whose details open. */
    @Test
    public void profileShowsUserAndHistoryOpensSessionDetails() throws Exception {
        signInDemo();
        finishWorkout("t-cardio-blast");
        open("/users/current/sessions");
        // The first workout's badge comes as an update and shows over home first.
        waitFor(BadgesActivity.class, "First Workout").onBackPressed();
        // Waits for the profile's user name and then for the finished session; home is reassigned
        // so that the tap uses the latest result.
        Activity home = waitFor(HomeActivity.class, "Demo User");
        home = waitFor(HomeActivity.class, "Cardio Blast");
        tap(text(home, "Cardio Blast"));
        waitFor(SessionDetailsActivity.class, "Cardio Blast");
    }

    /** A user without finished sessions gets the history's empty state. */
    @Test
    public void emptyHistoryShowsEmptyState() {
        signInDemo();
        open("/users/current/sessions");
        // The empty-state title is read from the app's resources, so the check follows the app's
        // own text.
        waitFor(HomeActivity.class, RuntimeEnvironment.getApplication().getString(R.string.profile_sessions_empty_title));
    }
}
