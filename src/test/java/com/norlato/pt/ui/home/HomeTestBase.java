package com.norlato.pt.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlato.api.domain.user.User;
import com.norlato.pt.AppHost;
import com.norlato.pt.NorlaToApplication;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.PasswordLoginTask;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;

/**
 * Shared setup of the home screens' tests: the backend replacement, a user signed in through the
 * app's own login task, and opening app paths as deep links.
 */
public abstract class HomeTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Signs in through the app's PasswordLoginTask and waits for its result. */
    protected User signIn(String email, String password) {
        NorlaToApplication app = NorlaToApplication.getPackageInfo2();
        app.initFeedPlayer();
        AtomicReference<Object> result = new AtomicReference<>();
        app.getTaskManager().execute(new PasswordLoginTask(email, password), new TaskListener<Object>() {
            @Override
            protected void onSuccess(Object user) {
                result.set(user);
            }

            @Override
            protected void onFailure(Exception exception) {
                result.set(exception);
            }
        });
        host.runUntil(20000, activity -> result.get() != null);
        if (result.get() == null) {
            for (long end = System.currentTimeMillis() + 20000; result.get() == null && System.currentTimeMillis() < end; ) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (result.get() instanceof Exception) {
            throw new AssertionError("login failed", (Exception) result.get());
        }
        assertNotNull("login did not finish", result.get());
        return ApplicationState.getInstance().getUser();
    }

    protected User signInDemo() {
        return signIn("demo@workout-app.example", "workout1");
    }

    /** Opens norlato://app/path as the app's navigation does. */
    protected Activity open(String path) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norlato://app" + path)));
    }

    protected static boolean shows(Activity activity, String text) {
        return AppHost.describe(activity).contains(text);
    }
}
