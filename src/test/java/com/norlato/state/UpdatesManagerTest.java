/*
 * Signs in, gets a session finished and completed on the backend, and registers a Recorder with
 * UpdatesManager for each of three update types. It then brings an activity to the foreground and
 * moves the main looper on 31 seconds so that a poll falls due. Each Recorder keeps what its
 * onUpdates gets. The test checks that each Recorder got only updates of its own type and that the
 * NOTICE one got none. The finally block removes the Recorders, so none stays registered on the
 * getInstance() manager even when an assertion fails.
 */
package com.norlato.state;

import android.app.Activity;

import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UpdatesManager polls the backend while the app is in the foreground and dispatches by type. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesManagerTest extends JobsTestBase {

    /** Records the updates it gets, one entry per delivered update. */
    private static final class Recorder extends UpdatesManager.UpdateListener {
        /**
         * await reads this list in the test while onUpdates may add to it from another thread; a
         * copy-on-write list lets both run without locking.
         */
        final List<Update> received = new CopyOnWriteArrayList<>();

        Recorder(UpdateObjectType type) {
            super(type);
        }

        @Override
        public void onUpdates(List<Update> updates) {
            received.addAll(updates);
        }
    }

    @Test
    public void foregroundPollDispatchesEachUpdateToTheListenersOfItsType() {
        signInDemo();
        // Enrolling and finishing a session queue a UserProgram and a Session update on the backend.
        SessionManager.getInstance().finishSession(enrolAndLoadSession());
        // Waits for the backend to hold a completed session, so both the UserProgram and the
        // Session update exist before any poll runs.
        await("session not submitted", () -> host.backend.store().sessions.values().stream()
                .anyMatch(s -> "completed".equals(s.get("state").getAsString())));

        Recorder programs = new Recorder(UpdateObjectType.USER_PROGRAM);
        Recorder sessions = new Recorder(UpdateObjectType.SESSION);
        Recorder notices = new Recorder(UpdateObjectType.NOTICE);
        UpdatesManager manager = UpdatesManager.getInstance();
        manager.addListener(programs);
        manager.addListener(sessions);
        manager.addListener(notices);
        try {
            // An activity resumes: the app comes to the foreground and the poll is due a
            // poll interval later.
            Robolectric.buildActivity(Activity.class).setup();
            await("not in the foreground", () -> SessionState.getInstance().isForeground());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

            await("no updates delivered", () -> !programs.received.isEmpty() && !sessions.received.isEmpty());
            for (Update update : programs.received) {
                assertEquals(UpdateObjectType.USER_PROGRAM, update.getObjectType());
            }
            for (Update update : sessions.received) {
                assertEquals(UpdateObjectType.SESSION, update.getObjectType());
            }
            // Checked only after the other two types have arrived, so a notice from the same poll
            // would already have been recorded.
            assertTrue(notices.received.isEmpty());
        } finally {
            manager.removeListener(programs);
            manager.removeListener(sessions);
            manager.removeListener(notices);
        }
    }
}
