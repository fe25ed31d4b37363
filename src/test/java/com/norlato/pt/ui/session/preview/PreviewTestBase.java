/*
 * Base class for the preview tests. Each test gets a fresh AppHost, started and signed in before
 * it and stopped after it, and every helper delegates to that host. The helpers therefore only
 * work between startHost and stopHost. openPreview launches a deep link built from a path, runs
 * until the named fragment sits under the "CONTENT_FRAGMENT" tag, and asserts it.
 * closeFirstTimePrompt then backs out of the prompt the first preview opens.
 */
package com.norlato.pt.ui.session.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlato.pt.AppHost;
import com.norlato.pt.ui.session.groupfeedback.RemoveFeedbackTakeoverActivity;
import com.norlato.tasks.CacheableTask;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts the backend replacement and signs the demo user in through the app's own login task, as
 * after a real sign-in.
 */
public abstract class PreviewTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        signIn("demo@workout-app.example", "workout1");
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected void signIn(String email, String password) {
        host.signIn(email, password);
    }

    /** Runs the main looper while background work goes on, until the condition holds or the time is up. */
    protected boolean waitFor(long timeoutMs, BooleanSupplier condition) {
        return host.waitFor(timeoutMs, condition);
    }

    /** Runs the task through the app's task manager and returns its result (or fails with its error). */
    @SuppressWarnings("unchecked")
    protected <T> T run(CacheableTask<T> task) {
        // host.run returns either the task's result or the exception it failed with, in one
        // Object. An Exception outcome is rethrown as an AssertionError with that exception as its
        // cause, which callers can read via getCause(). Any other value, null included, is cast
        // unchecked to T.
        Object outcome = host.run(task);
        if (outcome instanceof Exception) {
            throw new AssertionError("task " + task + " failed: " + outcome, (Throwable) outcome);
        }
        return (T) outcome;
    }

    /** The fragment the preview shows, once it is there. */
    protected Fragment previewOf(Activity activity) {
        // Returns null instead of throwing for an activity without a support fragment manager, so
        // it can be polled in wait conditions before the preview activity is up.
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("CONTENT_FRAGMENT");
    }

    /** Opens the path and runs until the preview shows a fragment of the given type. */
    protected Activity openPreview(String path, Class<? extends Fragment> type) {
        // the preview may put a first-time prompt activity over itself
        Activity preview = open(path);
        // The condition checks the preview activity's fragment, not the top activity passed in, so
        // it holds even while the prompt sits over the preview. The returned top activity only
        // feeds the failure message.
        Activity top = host.runUntil(20000, activity -> type.isInstance(previewOf(preview)));
        assertTrue(path + " shows " + type.getSimpleName() + ": " + AppHost.describe(top), type.isInstance(previewOf(preview)));
        return preview;
    }

    /** The first preview puts the remove-feedback prompt over itself; Back closes it, and the preview goes on. */
    protected void closeFirstTimePrompt() {
        host.runUntil(20000, activity -> activity instanceof RemoveFeedbackTakeoverActivity);
        host.pressBack();
    }

    protected Activity open(String path) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norlato://app" + path)));
    }
}
