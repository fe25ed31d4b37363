/*
 * Drives SessionManager.finishSession and SubmissionQueue.enqueue against the backend that
 * host.backend answers for, then waits on two things: the intents gathered by recordLocal for the
 * submitted actions, and the session's state in backendSession. The failure cases use
 * host.backend.failNext(503), so the first submission gets no broadcast and the session stays
 * "ready". They then check the three ways the queue runs again: at the next sign-in after logout,
 * on a connectivity broadcast, and by itself after the wait. Each retry case first moves the main
 * looper on by 11 seconds with Robolectric's idleFor, so the retry wait has passed before the
 * trigger.
 */
package com.norlato.state;

import android.content.Intent;

import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.purchase.PurchaseResult;
import com.norlato.api.domain.session.Session;
import com.norlato.pt.NorlaToApplication;
import com.norlato.storage.SubmissionQueueStorage;
import com.norlato.tasks.i.TimePassTask;
import com.norlato.tasks.submission.SubmitPurchaseTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Results go through SubmissionQueue to the backend, are kept per user and resent. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionQueueTest extends JobsTestBase {

    /**
     * Written out as a string rather than taken from a constant, so it must stay equal to the
     * action the session submission broadcasts. A mismatch shows only as the "no
     * ACTION_SESSION_SUBMITTED" timeout in await.
     */
    private static final String SUBMITTED = "SubmitSessionTask.ACTION_SESSION_SUBMITTED";

    @Test
    public void finishedSessionIsSubmittedAndBroadcast() {
        signInDemo();
        Session session = enrolAndLoadSession();
        // The list is set up before finishSession, so a broadcast sent right away is already
        // caught.
        List<Intent> submitted = recordLocal(SUBMITTED);

        SessionManager.getInstance().finishSession(session);

        await("no ACTION_SESSION_SUBMITTED", () -> !submitted.isEmpty());
        assertEquals(session.getId(), submitted.get(0).getStringExtra("SESSION_ID"));
        // The broadcast alone could come from the app side only; the backend's "completed" state
        // proves the request reached it.
        assertEquals("completed", backendSession(session.getId()).get("state").getAsString());
    }

    @Test
    public void failedSubmissionIsSavedForTheUserAndSentAtNextLogin() {
        signInDemo();
        Session session = enrolAndLoadSession();
        String userId = ApplicationState.getInstance().getUser().getId();
        List<Intent> submitted = recordLocal(SUBMITTED);
        // Lets the requests still pending from sign-in and enrolment finish first, so the 503 from
        // failNext falls on the submission and not on one of them.
        host.runFor(1500);

        // The gateway fails the submission with 503: the entry is queued again, not dropped.
        host.backend.failNext(503);
        SessionManager.getInstance().finishSession(session);
        host.runFor(3000);
        assertTrue(submitted.isEmpty());
        // "ready" shows the failed request left the backend session untouched, so the later
        // "completed" comes from the resend.
        assertEquals("ready", backendSession(session.getId()).get("state").getAsString());

        // Logout saves the pending entry under the user's id.
        ApplicationState.getInstance().logout();
        host.runFor(1000);
        List<ApiEntity> saved = SubmissionQueueStorage.loadEntries(userId);
        // Exactly one entry: the failed submission was queued again once, not duplicated and not
        // dropped.
        assertEquals(1, saved.size());

        // After the retry wait, the next login loads the entry and submits it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        signInDemo();
        await("the saved entry was not submitted at login", () -> !submitted.isEmpty());
        assertEquals(session.getId(), submitted.get(0).getStringExtra("SESSION_ID"));
        assertEquals("completed", backendSession(session.getId()).get("state").getAsString());
    }

    /** A store purchase the queue carries is submitted, announced with its product id, and makes the pass. */
    @Test
    public void purchaseResultIsSubmittedAndBroadcast() {
        signInDemo();
        assertFalse(run(new TimePassTask()) instanceof ProgramPurchase);
        List<Intent> submitted = recordLocal(SubmitPurchaseTask.ACTION_PURCHASE_SUBMITTED);
        PurchaseResult result = new PurchaseResult();
        result.setProductId("com.norlato.pass.month");
        // The receipt's orderId and productId agree with the transaction id and product id set
        // beside it.
        result.setReceipt("{\"orderId\":\"GPA.5678\",\"productId\":\"com.norlato.pass.month\"}");
        result.setTransactionId("GPA.5678");
        result.setSignature("signature-1");

        SubmissionQueue.getInstance().enqueue(result);

        await("no ACTION_PURCHASE_SUBMITTED", () -> !submitted.isEmpty());
        assertEquals("com.norlato.pass.month", submitted.get(0).getStringExtra(SubmitPurchaseTask.EXTRA_PRODUCT_ID));
        assertTrue(run(new TimePassTask()) instanceof ProgramPurchase);
    }

    @Test
    public void entryQueuedAgainAfterAFailureIsSubmittedOnReconnect() {
        signInDemo();
        List<Intent> submitted = recordLocal(SUBMITTED);
        Session session = finishWithAFailedSubmission(submitted);

        // The network drops and comes back after the retry wait: the queue runs again.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                NorlaToApplication.getInstance().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the CONNECTIVITY_ACTION broadcast that follows tells the app it
        // is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NorlaToApplication.getInstance().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.runFor(1000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.runFor(500);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        NorlaToApplication.getInstance().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        await("not submitted on reconnect", () -> !submitted.isEmpty());
        assertEquals("completed", backendSession(session.getId()).get("state").getAsString());
    }

    @Test
    public void entryQueuedAgainAfterAFailureIsRetriedWhileStillConnected() {
        signInDemo();
        List<Intent> submitted = recordLocal(SUBMITTED);
        Session session = finishWithAFailedSubmission(submitted);

        // Still connected, nothing new enqueued: after the retry wait the queue runs again by itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        // Nothing else is sent or broadcast here, so a submission can only come from the queue
        // retrying on its own.
        await("not retried after the wait", () -> !submitted.isEmpty());
        assertEquals("completed", backendSession(session.getId()).get("state").getAsString());
    }

    /** Enrols, fails the next submission with 503 and finishes the session: nothing is submitted. */
    private Session finishWithAFailedSubmission(List<Intent> submitted) {
        Session session = enrolAndLoadSession();
        host.runFor(1500);
        host.backend.failNext(503);
        SessionManager.getInstance().finishSession(session);
        host.runFor(3000);
        assertTrue(submitted.isEmpty());
        return session;
    }
}
