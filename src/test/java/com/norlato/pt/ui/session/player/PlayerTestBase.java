/*
 * Base for the player tests. Each test gets a newly started host with the user signed in and
 * onboarding marked complete, and the app's session singletons cleared. Subclasses call
 * downloadedSession to create and download a fit-test session, play to start the player on a
 * session, or open to follow a deep link. run sends any task through the host and turns a failure
 * into an assertion error. The host is stopped after every test.
 */
package com.norlato.pt.ui.session.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlato.pt.AppHost;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.pt.ui.session.preview.SessionDownloader;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;
import com.norlato.tasks.CacheableTask;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** Starts the host and signs the demo user in through the app's own login task. */
public abstract class PlayerTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        // Sign-in runs against the host just started, so every test begins with the user signed
        // in.
        host = AppHost.start();
        host.signIn("demo@workout-app.example", "workout1");
        UserSavedState.setOnboardingComplete(true);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Each test is a fresh app process: no player state or current session kept by an earlier
     * test's singletons may resume or end this test's session (the backend starts over, so session
     * ids repeat).
     */
    @Before
    public void forgetEarlierTests() {
        PlayerRegistry.getInstance().clearPlayers();
        SessionManager.getInstance().setCurrentFreestyleSession(null);
        SessionManager.getInstance().setPendingSession(null);
    }

    /** Runs the task through the app's task manager and returns its result. */
    @SuppressWarnings("unchecked")
    protected <T> T run(CacheableTask<?> task) {
        Object outcome = host.run(task);
        // host.run hands back either the task's result or the exception it failed with.
        if (outcome instanceof Exception) {
            throw new AssertionError("task failed: " + outcome, (Throwable) outcome);
        }
        // The cast is unchecked, so a wrong T fails only as a ClassCastException where the caller
        // assigns the result.
        return (T) outcome;
    }

    /**
     * A new fit-test session, made as the preview makes it from its template, with its media
     * downloaded through the preview's SessionDownloader.
     */
    protected Session downloadedSession() {
        // Created through the same task the preview uses; the manager's copy is then looked up by
        // the new id.
        Session created = run(new CreateSessionFromTemplateTask("t-fit-test"));
        Session session = SessionManager.getInstance().getSession(created.getId());
        // A one-slot array, so the anonymous listener can write to it. Either failure callback or
        // the finish callback fills it, and any of them ends the wait.
        final Object[] outcome = new Object[1];
        SessionDownloader downloader = new SessionDownloader(RuntimeEnvironment.getApplication(), session);
        downloader.setListener(new SessionDownloader.DownloadListener() {
            public void onStartPreparingSession() { }
            public void onComponentsReceived(List<SessionComponent> components) { }
            public void onFailDownloadingComponents(Exception error) { outcome[0] = error; }
            public void onTimelineReceived(SessionTimeline timeline) { }
            public void onStartDownloadingSession() { }
            public void onFailDownloadingSession(Exception error) { outcome[0] = error; }
            public void onFinishDownloadingSession(SessionAssetProgress progress) { outcome[0] = progress; }
            public void onDownloadingStateChanged(SessionAssetProgress progress) { }
            public void onSessionChanged(Session changed) { }
        });
        downloader.start();
        downloader.fetchComponents();
        // After 60 s with no callback the wait gives up, and the assert below reports a null
        // outcome.
        host.waitFor(60000, () -> outcome[0] != null);
        // The outcome, an error or the final progress, goes into the message; the check itself is
        // the session's media-loaded flag.
        assertTrue("downloaded: " + outcome[0], session.isMediaLoaded());
        // the preview starts the player with the session it downloaded; the sign-in's fetch of the
        // current session may have cached another copy of it meanwhile
        SessionManager.getInstance().cacheSession(session);
        return session;
    }

    /** Starts the player for the session as the preview's Start does. */
    protected Activity play(String sessionId) {
        // SessionActivity finds the session by the SESSION_ID extra, which PlaySessionTest reads
        // back from its intent.
        return host.launch(new Intent(RuntimeEnvironment.getApplication(), SessionActivity.class)
                .putExtra("SESSION_ID", sessionId));
    }

    protected Activity open(String path) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norlato://app" + path)));
    }
}
