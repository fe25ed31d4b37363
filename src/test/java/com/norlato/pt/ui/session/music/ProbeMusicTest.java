package com.norlato.pt.ui.session.music;

import android.app.Activity;
import android.content.Intent;

import com.norlato.api.domain.user.User;
import com.norlato.pt.AppHost;
import com.norlato.pt.NorlaToApplication;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.PasswordLoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeMusicTest {
    @Test
    public void probe() throws Exception {
        AppHost host = AppHost.start();
        NorlaToApplication.getPackageInfo2().initFeedPlayer();
        final User[] user = new User[1];
        NorlaToApplication.getPackageInfo2().getTaskManager().execute(
                new PasswordLoginTask("demo@workout-app.example", "workout1"), new TaskListener<User>() {
                    @Override
                    protected void onSuccess(User result) {
                        user[0] = result;
                    }
                });
        for (int i = 0; i < 200 && user[0] == null; i++) host.runFor(100);
        System.out.println("USER " + user[0]);
        Activity a = host.launch(new Intent(RuntimeEnvironment.getApplication(), MusicPlaybackControllerActivity.class));
        host.runFor(5000);
        System.out.println(AppHost.describe(host.top()));
        com.norlato.music.MusicController mc = com.norlato.music.MusicController.getInstance();
        System.out.println("SRC " + mc.getCurrentSource() + " " + (mc.getCurrentSource()==null?null:mc.getCurrentSource().getComponentName()) + " state=" + mc.getPlaybackState() + " meta=" + (mc.getMetadata()==null?null:mc.getMetadata().getDescription()));
        host.stop();
    }
}
