/*
 * Sends data through the sink clients (LogsApi, StatsApi, feedback via UserApi2, ShortUrlApi) and
 * checks what the test server recorded, or how the short URL answers. The recorded logs, stats and
 * feedback are read from server.store() in the order they arrived.
 */
package com.norlato.api;

import com.norlato.api.domain.AnalyticsEvent;
import com.norlato.api.domain.Feedback;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.log.LogMessage;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** Remote logs, NDJSON stats, feedback and short URLs. */
public class SinksApiTest extends BackendTestBase {

    @Test
    public void logsStatsAndFeedbackAreStored() throws Exception {
        LoginResponse login = signInDemo();
        // Two empty LogMessage objects are enough; only the stored count of 2 is checked.
        LogsApi.getInstance().sendRemoteLogs(login, DISTINCT_ID, Arrays.asList(new LogMessage(), new LogMessage()));
        AnalyticsEvent first = event("Session Started", login.getUserId());
        AnalyticsEvent second = event("Session Completed", login.getUserId());
        // Stats are stored as JSON objects in send order, so index 1 holds "Session Completed",
        // and each carries the distinct id.
        StatsApi.getInstance().sendStats(login, DISTINCT_ID, Arrays.asList(first, second));
        UserApi2.getInstance().submitFeedback(login, DISTINCT_ID,
                new Feedback("Great workouts", Collections.singletonMap("screen", "report"), "Workouts", DEMO_EMAIL));

        assertEquals(2, server.store().logs.size());
        assertEquals(2, server.store().stats.size());
        assertEquals("Session Completed", server.store().stats.get(1).get("name").getAsString());
        assertEquals(DISTINCT_ID, server.store().stats.get(0).get("distinct_id").getAsString());
        assertEquals("Great workouts", server.store().feedback.get(0).get("text").getAsString());
    }

    @Test
    public void shortUrlRedirectsToTheLongOne() throws Exception {
        LoginResponse login = signInDemo();
        String longUrl = "https://www.workout-app.example/sessions/42?token=abc";

        String shortUrl = ShortUrlApi.getInstance().shortenUrl(login, DISTINCT_ID, longUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are turned off so the 302 status and the Location header can be read, instead
        // of following on to the long URL.
        connection.setInstanceFollowRedirects(false);

        assertEquals(302, connection.getResponseCode());
        assertEquals(longUrl, connection.getHeaderField("Location"));
    }

    /**
     * Builds an event with an id derived from the name's hash, the current time, the given user
     * and a single "source" property.
     */
    private static AnalyticsEvent event(String name, String userId) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setId(name.hashCode() + "");
        event.setDistinctId(DISTINCT_ID);
        event.setTimestamp(new Date());
        event.setName(name);
        event.setUserId(userId);
        event.addProperties(Collections.singletonMap("source", "test"));
        return event;
    }
}
