/*
 * Checks that a finished session is recorded in Google Fit. A demo user signs in and a home
 * activity connects GoogleFitManager. Finishing an enrolled session must then add exactly one
 * entry to Fitness's list of inserted sessions.
 */
package com.norlato.credentials;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.fitness.Fitness;
import com.norlato.api.domain.session.Session;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.state.JobsTestBase;
import com.norlato.state.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitManagerTest extends JobsTestBase {

    @Test
    public void finishedSessionIsRecordedInGoogleFitOnceConnected() {
        signInDemo();
        FragmentActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Holds -1 until connect's callback reports; only 0 together with isConnected counts as
        // connected.
        AtomicInteger result = new AtomicInteger(-1);
        GoogleFitManager.getInstance().connect(activity, result::set);
        await("Google Fit did not connect", () -> result.get() == 0 && GoogleFitManager.getInstance().isConnected());

        // Counted after connecting, so only inserts caused by finishSession are measured. The
        // final assert rules out a second insert.
        int before = Fitness.getInsertedSessions().size();
        Session session = enrolAndLoadSession();
        SessionManager.getInstance().finishSession(session);
        await("the session was not recorded", () -> Fitness.getInsertedSessions().size() > before);
        assertEquals(before + 1, Fitness.getInsertedSessions().size());
    }
}
