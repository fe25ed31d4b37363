package com.norlato.pt.ui.session.player;

import android.app.Activity;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.AppHost;
import com.norlato.pt.HostDownloadManager;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * The workout itself: a downloaded fit-test session (squat 5 reps, rest 10 s, push-up 4 reps,
 * rest 10 s, plank 20 s) started as the preview's Start does, played by the player service on the
 * media engine's real-time clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostDownloadManager.class, HostMediaSession.Session.class, HostMediaSession.Controller.class})
public class PlaySessionTest extends PlayerTestBase {

    @Test
    public void sessionPlaysToItsEndWithTheAnnotationsFollowingTheTimeline() {
        Session session = downloadedSession();
        play(session.getId());

        // the first move starts with its title and rep count, then the rest and the next move follow
        see("squat shows", 20000, a -> shows(a, "Squat") && shows(a, "/5"));
        see("rest shows", 20000, a -> shows(a, "Rest"));
        see("push-up follows", 20000, a -> shows(a, "Push-up") && shows(a, "/4"));
        see("plank's remaining time", 30000, a -> shows(a, "0:20"));

        // at the end the report of the finished session opens and its result reaches the backend
        host.runUntil(60000, a -> completed(session));
        assertTrue("completed on the backend", completed(session));
    }

    private void see(String what, long timeoutMs, Predicate<Activity> shown) {
        assertTrue(what, shown.test(host.runUntil(timeoutMs, shown)));
    }

    private boolean completed(Session session) {
        return "completed".equals(host.backend.store().sessions.get(session.getId()).get("state").getAsString());
    }

    private static boolean shows(Activity activity, String text) {
        return AppHost.describe(activity).contains(text);
    }
}
