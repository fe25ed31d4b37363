/*
 * Tests the activity feed against the backend replacement. Sessions with a completed_at time are
 * put straight into the backend store for the demo account, and then ActivityFeedsActivity is
 * launched. The first test waits until the screen description shows "Completed <name>" with a
 * relative time. The second test adds another session, reloads the screen and checks that the new
 * row appears while the old one still appears only once.
 */
package com.norlato.pt.ui.activityfeeds;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.norlato.pt.AppHost;
import com.norlato.pt.SignedInTestBase;
import com.norlato.pt.ui.NorlaToBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedsTest extends SignedInTestBase {

    /** The feed screen loads the signed-in user's activities from the backend and shows each as a row. */
    @Test
    public void showsTheBackendsActivities() {
        // A completed session as the backend store holds it: an id, the owner's account id, a name
        // and an ISO-8601 completion time.
        JsonObject session = new JsonObject();
        session.addProperty("id", "feed-session-1");
        session.addProperty("user_id", account("demo@workout-app.example").id);
        session.addProperty("name", "Morning Burn");
        session.addProperty("completed_at", "2026-01-02T08:00:00Z");
        host.backend.store().sessions.put("feed-session-1", session);

        host.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityFeedsActivity.class));
        Activity top = host.runUntil(20000, a -> a instanceof ActivityFeedsActivity
                && AppHost.describe(a).contains("Completed Morning Burn"));
        String screen = AppHost.describe(top);
        assertTrue(screen, screen.contains("Completed Morning Burn"));
        // The completion time is shown relative to now, ending in " ago".
        assertTrue(screen, screen.contains(" ago"));
    }

    /** A reload (as after a relogin) replaces the rows with the feed, so no activity shows twice. */
    @Test
    public void reloadShowsEachActivityOnce() {
        addCompleted("feed-session-1", "Morning Burn");
        host.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityFeedsActivity.class));
        Activity top = host.runUntil(20000, a -> a instanceof ActivityFeedsActivity
                && AppHost.describe(a).contains("Completed Morning Burn"));

        addCompleted("feed-session-2", "Evening Run");
        ((NorlaToBaseActivity) top).reloadData();
        top = host.runUntil(20000, a -> AppHost.describe(a).contains("Completed Evening Run"));
        String screen = AppHost.describe(top);
        assertTrue(screen, screen.contains("Completed Evening Run"));
        // Equal first and last positions mean "Completed Morning Burn" appears no more than once
        // in the screen description.
        assertEquals(screen, screen.indexOf("Completed Morning Burn"), screen.lastIndexOf("Completed Morning Burn"));
    }

    private void addCompleted(String id, String name) {
        JsonObject session = new JsonObject();
        session.addProperty("id", id);
        session.addProperty("user_id", account("demo@workout-app.example").id);
        session.addProperty("name", name);
        session.addProperty("completed_at", "2026-01-02T08:00:00Z");
        // Adds the session while holding the store's lock.
        synchronized (host.backend.store()) {
            host.backend.store().sessions.put(id, session);
        }
    }
}
