/*
 * Robolectric test that tracks one event for the signed-in demo user, advances the main looper
 * past the sink's upload interval and then looks the event up in the backend replacement's stats
 * store, checking that it carries the user's id.
 */
package com.norlato.analytics;

import com.google.gson.JsonObject;
import com.norlato.state.JobsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Tracked events are stored by NorlaToSink and uploaded in a batch to the backend's /stats. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest extends JobsTestBase {

    @Test
    public void trackedEventsReachTheBackendOnTheNextUpload() {
        signInDemo();
        AnalyticsManager.getInstance().track("Stats Test Event");
        host.runFor(1000);

        // The sink uploads once a minute.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // Polls until the event appears, so the assertions below do not race the upload.
        await("event not uploaded", () -> find("Stats Test Event") != null);
        JsonObject event = find("Stats Test Event");
        assertEquals("u101", event.get("user_id").getAsString());
    }

    private JsonObject find(String name) {
        // The store is locked while its stats are streamed, so the list is not read while it is
        // being changed under that lock.
        synchronized (host.backend.store()) {
            return host.backend.store().stats.stream()
                    .filter(e -> name.equals(e.get("name").getAsString())).findFirst().orElse(null);
        }
    }
}
