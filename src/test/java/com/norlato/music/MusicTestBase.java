package com.norlato.music;

import android.app.Activity;
import android.content.Intent;

import com.norlato.pt.AppHost;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.session.music.MusicPlaybackControllerActivity;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.PasswordLoginTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * The backend replacement with the demo user signed in through the app's own login task, after
 * the app's start has set the Feed.fm tokens as the launcher does.
 */
public abstract class MusicTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        NorlaToApplication app = NorlaToApplication.getPackageInfo2();
        app.initFeedPlayer();
        AtomicReference<Object> result = new AtomicReference<>();
        app.getTaskManager().execute(new PasswordLoginTask("demo@workout-app.example", "workout1"),
                new TaskListener<Object>() {
                    @Override
                    protected void onSuccess(Object user) {
                        result.set(user);
                    }
                });
        assertTrue("signed in", host.waitFor(30000, () -> result.get() != null));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Opens the music picker as the session preview does. */
    protected Activity openPicker() {
        return host.launch(new Intent(RuntimeEnvironment.getApplication(), MusicPlaybackControllerActivity.class));
    }

    protected static MusicController music() {
        return MusicController.getInstance();
    }

    protected static String title(MusicController controller) {
        return controller.getMetadata() == null ? null
                : controller.getMetadata().getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    protected static int state(MusicController controller) {
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }
}
