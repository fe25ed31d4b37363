/*
 * Drives SessionReportActivity with a session id in its intent and checks the backend through its
 * store. For a freshly created session, opening the report moves the stored state to "completed".
 * The test then taps the fourth star and the toolbar's navigation button, presses the dialog's
 * negative button, expects HomeActivity, and waits for a stored rating of 4. A second test opens
 * the report for an id the backend has no record of and only expects the rating stars to show. The
 * class runs in Robolectric's native graphics mode.
 */
package com.norlato.pt.ui.session.summary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.gson.JsonObject;
import com.norlato.api.domain.session.Session;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.session.player.PlayerTestBase;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The report after a workout: it shows the finished session, which it completes on the backend,
 * and the rating given on its Summary tab is submitted when the report is closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionReportTest extends PlayerTestBase {

    @Test
    public void theReportShowsTheFinishedSessionAndItsRatingIsSubmitted() {
        Session session = run(new CreateSessionFromTemplateTask("t-cardio-blast"));
        host.launch(new Intent(RuntimeEnvironment.getApplication(), SessionReportActivity.class)
                .putExtra("SESSION_ID", session.getId()));
        // The report counts as ready only once the fourth star is found and shown, so the star
        // click below does not run against an unfinished screen.
        Activity report = host.runUntil(30000, a -> a instanceof SessionReportActivity
                && a.findViewById(R.id.rating_star_4) != null && a.findViewById(R.id.rating_star_4).isShown());
        assertTrue(AppHost.describe(report), AppHost.describe(report).contains("Cardio Blast"));
        // The store is polled rather than the screen, so the test sees the backend's record
        // change; stored() reads the map on each call, so every poll sees the latest record.
        host.runUntil(30000, a -> "completed".equals(stored(session).get("state").getAsString()));
        assertEquals("completed", stored(session).get("state").getAsString());

        // four stars, then close: the app-rating prompt is put off and home opens in a new task
        report.findViewById(R.id.rating_star_4).performClick();
        // Close is done through the toolbar's first ImageButton, found by navigationButton,
        // because the test has no id for it.
        navigationButton(report.findViewById(R.id.toolbar)).performClick();
        host.runUntil(30000, a -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("home opens", host.runUntil(60000, a -> a instanceof HomeActivity) instanceof HomeActivity);

        // The rating is polled only after home opens. has("rating") is checked first so getAsInt
        // is never called on a missing field.
        host.runUntil(30000, a -> stored(session).has("rating"));
        assertEquals(4, stored(session).get("rating").getAsInt());
    }

    @Test
    public void theReportOfASessionTheBackendDoesNotKnowIsShown() {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), SessionReportActivity.class)
                .putExtra("SESSION_ID", "s-unknown"));
        // The same readiness check as the first test, here for an id with no stored session; the
        // report must still lay out its Summary stars.
        Activity report = host.runUntil(30000, a -> a instanceof SessionReportActivity
                && a.findViewById(R.id.rating_star_4) != null && a.findViewById(R.id.rating_star_4).isShown());
        View star = report.findViewById(R.id.rating_star_4);
        assertTrue("summary shown: " + AppHost.describe(report), star != null && star.isShown());
    }

    private JsonObject stored(Session session) {
        return host.backend.store().sessions.get(session.getId());
    }

    /**
     * Returns the first ImageButton child of the toolbar, which the test treats as the close
     * control; a toolbar without one fails the test.
     */
    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no close button");
    }
}
