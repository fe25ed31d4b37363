/*
 * Base class for the state managers' tests. Before each test it starts an AppHost and initialises
 * the feed player; after each test it logs out, lets that settle and stops the host. Subclasses
 * call signIn or signInDemo before anything that needs a user, such as enrolAndLoadSession. Tasks
 * run through the host; waits go through await, with a 20 s limit; backend JSON is read through
 * backendSession; and recordLocal collects local broadcasts in the order they arrive.
 */
package com.norlato.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.norlato.api.domain.session.Session;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.pt.AppHost;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.CacheableTask;
import com.norlato.tasks.auth.PasswordLoginTask;

import org.junit.After;
import org.junit.Before;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

/**
 * Shared setup of the background jobs' tests: the backend replacement, the app's task manager, a
 * user signed in through the app's own login task, and waits on the main looper.
 */
public abstract class JobsTestBase {

    /**
     * Email of the demo account; signInDemo pairs it with its password.
     */
    protected static final String DEMO = "demo@workout-app.example";

    /**
     * A new host is created for each test by startHost.
     */
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        // The feed player is set up only after the host has started.
        NorlaToApplication.getInstance().initFeedPlayer();
    }

    /**
     * Signs out, so the managers that start on login stop again (their singletons outlive the
     * test), then stops the backend.
     */
    @After
    public void stopHost() {
        ApplicationState.getInstance().logout();
        // The 500 ms run lets the logout reach the managers before the backend is stopped under
        // them.
        host.runFor(500);
        host.stop();
    }

    /** Runs the task through the app's task manager and returns its result or its failure. */
    protected <T> Object run(CacheableTask<T> task) {
        // Returns Object because the outcome may be the task's result or its exception; callers
        // check with instanceof Exception or cast.
        return host.run(task);
    }

    /** Signs in through the app's PasswordLoginTask, which broadcasts the login to the managers. */
    protected void signIn(String email, String password) {
        host.signIn(email, password);
        // Checked right after host.signIn returns, with no wait.
        assertTrue(ApplicationState.getInstance().isLoggedIn());
    }

    protected void signInDemo() {
        signIn(DEMO, "workout1");
    }

    /**
     * Enrols the signed-in user in a program through ProgramManager; SessionManager then loads the
     * program's current session. Returns that session.
     */
    protected Session enrolAndLoadSession() {
        // Needs a signed-in user; the program id is fixed and null is passed as the second
        // argument.
        ProgramManager.getInstance().loadProgram("5090a503169cb8e9a2000002", null);
        await("no current program session", () -> SessionManager.getInstance().getCurrentSession() != null);
        return SessionManager.getInstance().getCurrentSession();
    }

    /** The backend's copy of the session, as JSON. */
    protected JsonObject backendSession(String id) {
        // Reads under the store's lock and returns a deep copy, so later backend changes don't
        // alter what the test holds. An unknown id makes get return null, and deepCopy then throws
        // NullPointerException.
        synchronized (host.backend.store()) {
            return host.backend.store().sessions.get(id).deepCopy();
        }
    }

    /** Waits until the condition holds, failing with the message otherwise. */
    protected void await(String message, java.util.function.BooleanSupplier done) {
        // Every wait in these tests shares the same 20 s limit.
        assertTrue(message, host.waitFor(20000, done));
    }

    /** Records the local broadcasts of the given actions. */
    protected static List<Intent> recordLocal(String... actions) {
        // Copy-on-write because the receiver adds intents while the test thread reads and indexes
        // the list.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastHelper.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
