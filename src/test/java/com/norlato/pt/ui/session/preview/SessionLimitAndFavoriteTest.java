/*
 * Two backend-driven checks. The first writes completed sessions for the signed-in user straight
 * into the backend store, then expects opening a session list to land on UnlockPremiumActivity.
 * The second runs three purchase tasks for one template id and expects a final fetch to fail with
 * NotFoundException.
 */
package com.norlato.pt.ui.session.preview;

import com.google.gson.JsonObject;
import com.norlato.api.exception.NotFoundException;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;
import com.norlato.tasks.g.ApiTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The free session limit on the preview path, and favorites on and off at the backend. */
@RunWith(RobolectricTestRunner.class)
public class SessionLimitAndFavoriteTest extends PreviewTestBase {

    @Test
    public void aFreeUserPastTheLimitSeesTheLimitScreen() {
        // the demo user (no pass) has completed the free sessions
        for (int i = 0; i < 3; i++) {
            // Builds three records, ids "done0" to "done2", each with state "completed" and a
            // distinct completed_at. They are keyed by id in the store map, so reusing an id would
            // overwrite a record instead of adding one.
            JsonObject done = new JsonObject();
            done.addProperty("id", "done" + i);
            done.addProperty("user_id", "u101");
            done.addProperty("template_id", "t-quick-strength");
            done.addProperty("state", "completed");
            done.addProperty("initial", false);
            done.addProperty("completed_at", "2026-12-0" + (i + 1) + "T10:00:00Z");
            host.backend.store().sessions.put("done" + i, done);
        }
        open("/sessionlists/sh-cardio");
        // runUntil returns the top activity when it stops, so the instanceof check fails if 20 s
        // pass without the limit screen.
        assertTrue(host.runUntil(20000, activity -> activity instanceof UnlockPremiumActivity)
                instanceof UnlockPremiumActivity);
    }

    @Test
    public void favoriteOnAndOffReachTheBackend() {
        run(new ApiTask.RestorePurchaseTask("t-cardio-blast"));
        run(new ApiTask.FetchPurchaseTask("t-cardio-blast"));
        run(new ApiTask.ConsumePurchaseTask("t-cardio-blast"));
        try {
            run(new ApiTask.FetchPurchaseTask("t-cardio-blast"));
            fail("still a favorite");
        } catch (AssertionError expected) {
            assertTrue(expected.getCause() instanceof NotFoundException);
        }
    }
}
