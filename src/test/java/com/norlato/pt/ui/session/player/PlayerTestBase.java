package com.norlato.pt.ui.session.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlato.api.domain.user.User;
import com.norlato.pt.AppHost;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.PasswordLoginTask;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the backend replacement and signs the demo user in through the app's own login task.
 * Test classes add @Config(shadows = HostDownloadManager.class) so session media download from
 * the backend's asset host.
 */
public abstract class PlayerTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        final User[] user = new User[1];
        NorlaToApplication.getPackageInfo2().getTaskManager().execute(
                new PasswordLoginTask("demo@workout-app.example", "workout1"), new TaskListener<User>() {
                    @Override
                    protected void onSuccess(User result) {
                        user[0] = result;
                    }
                });
        host.runUntil(20000, activity -> user[0] != null);
        assertNotNull("signed in", user[0]);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected Activity open(String path) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norlato://app" + path)));
    }
}
