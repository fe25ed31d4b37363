/*
 * Robolectric tests of the feedback screen opened by deep link. Each test fills the email field
 * and sometimes the body, taps the send menu item, and then checks what the backend replacement
 * stored. A send that works shows as the activity finishing with one stored JSON entry that holds
 * the text. An empty body leaves the screen open and the store empty.
 */
package com.norlato.pt.ui.feedback;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends SignedInTestBase {

    private Activity openFeedback() {
        return openFeedback("/feedback");
    }

    private Activity openFeedback(String path) {
        Activity top = open(path);
        // Runs the app for up to 5000 ms until FeedbackActivity is on top; if it never gets there,
        // the failure message is AppHost.describe of whatever is on top.
        top = host.runUntil(5000, a -> a instanceof FeedbackActivity);
        assertTrue(AppHost.describe(top), top instanceof FeedbackActivity);
        ((EditText) top.findViewById(R.id.feedback_email_address)).setText("demo@workout-app.example");
        return top;
    }

    @Test
    public void feedbackIsSent() {
        Activity top = openFeedback();
        ((EditText) top.findViewById(R.id.feedback_body)).setText("Loved the new program");
        assertTrue(shadowOf(top).clickMenuItem(R.id.feedback_send));
        // Sending is asynchronous; the test takes the activity finishing within 15 s as its sign
        // that the send went through.
        assertTrue(host.waitFor(15000, top::isFinishing));
        // Exactly one stored entry, so a single tap must not post the feedback twice.
        assertEquals(1, host.backend.store().feedback.size());
        JsonObject sent = host.backend.store().feedback.get(0);
        assertTrue(sent.toString(), sent.toString().contains("Loved the new program"));
    }

    /** A link subject (here one of the app's own subjects, not in the server's list) is selected and sent. */
    @Test
    public void theLinksSubjectIsSelectedAndSent() {
        Activity top = openFeedback("/feedback/Billing");
        // Gives the screen 500 ms to apply the subject from the path to the spinner before the
        // selection is read.
        host.runFor(500);
        Spinner subject = (Spinner) top.findViewById(R.id.feedback_subject_spinner);
        assertEquals("Billing", subject.getSelectedItem());
        ((EditText) top.findViewById(R.id.feedback_body)).setText("Charged twice");
        assertTrue(shadowOf(top).clickMenuItem(R.id.feedback_send));
        assertTrue(host.waitFor(15000, top::isFinishing));
        JsonObject sent = host.backend.store().feedback.get(0);
        // Looking for the quoted "Billing" matches a JSON string value, and the body text "Charged
        // twice" cannot produce it.
        assertTrue(sent.toString(), sent.toString().contains("\"Billing\""));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        Activity top = openFeedback();
        assertTrue(shadowOf(top).clickMenuItem(R.id.feedback_send));
        // Nothing is awaited here; 1.5 s of running is the window in which a wrongly accepted send
        // would have finished the screen or reached the store.
        host.runFor(1500);
        assertFalse(top.isFinishing());
        assertTrue(host.backend.store().feedback.isEmpty());
    }
}
