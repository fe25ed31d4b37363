package com.norlato.pt.ui.session.player;

import android.app.Activity;
import com.norlato.api.domain.session.Session;
import com.norlato.pt.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloadManager.class, HostMediaSession.Session.class, HostMediaSession.Controller.class})
public class ExploreTest extends PlayerTestBase {
    @Test
    public void explore() {
        Session s = downloadedSession();
        System.out.println("SESSION " + s.getId());
        play(s.getId());
        for (int i = 0; i < 30; i++) {
            Activity top = host.runFor(2000);
            System.out.println("SCREEN " + i + " " + AppHost.describe(top));
        }
    }
}
