/*
 * Plays a downloaded session with the host's network off. It checks that the squat's result sits
 * in the signed-in user's submission queue but not on the backend, and that turning the network
 * back on sends it. The player is paused in the following rest so that no later result can set
 * sending going; the reconnect alone must. completedAt reads the component's completed_at in the
 * backend store as the sign that the result arrived.
 */
package com.norlato.pt.ui.session.player;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.state.ApplicationState;
import com.norlato.storage.SubmissionQueueStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * A downloaded session played with no network: the result of each finished move stays in the
 * submission queue (saved for the user) and reaches the backend once the device reconnects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineResultsTest extends PlayerTestBase {

    @Test
    public void resultsPlayedOfflineStayQueuedAndGoOutOnReconnect() {
        Session session = downloadedSession();
        SessionComponent squat = session.getComponents().get(0);
        String userId = ApplicationState.getInstance().getUser().getId();
        // The network goes off only after downloadedSession, whose download runs first.
        host.setNetwork(false);

        play(session.getId());
        // A rep count such as 1/5 in the player's text means the squat is playing.
        Activity player = host.runUntil(30000, a -> AppHost.describe(a).contains("/5"));
        assertTrue("squat plays", AppHost.describe(player).contains("/5"));
        // the squat ends: its result is queued (and saved for the user), not sent
        assertTrue("queued", host.waitFor(40000, () -> !SubmissionQueueStorage.loadEntries(userId).isEmpty()));
        // paused in the rest, so no later result sets the queue going
        player.findViewById(R.id.session_pause).performClick();
        // A second after pausing gives any send that was going to happen time to run before the
        // check.
        host.runFor(1000);
        assertTrue("not sent offline", completedAt(session, squat).isJsonNull());

        // the reconnect alone sends it
        host.setNetwork(true);
        // Polls for up to 30 s until completed_at turns non-null; the assert below then reports
        // the outcome.
        host.waitFor(30000, () -> !completedAt(session, squat).isJsonNull());
        assertTrue("sent on reconnect", !completedAt(session, squat).isJsonNull());
    }

    /** The backend's completed_at of the session's component (JSON null until a result arrives). */
    private JsonElement completedAt(Session session, SessionComponent component) {
        // Walks the components while holding the store's monitor.
        synchronized (host.backend.store()) {
            for (JsonElement e : host.backend.store().sessions.get(session.getId()).getAsJsonArray("components")) {
                JsonObject c = e.getAsJsonObject();
                if (component.getId().equals(c.get("id").getAsString())) {
                    // A missing field counts as JSON null too, so callers need only isJsonNull.
                    return c.has("completed_at") ? c.get("completed_at") : com.google.gson.JsonNull.INSTANCE;
                }
            }
        }
        // Reached only when no component of the stored session has this id.
        throw new AssertionError("no component " + component.getId());
    }
}
