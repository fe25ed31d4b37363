package com.norlato.pt.ui.session.player;

import android.app.Activity;
import com.norlato.pt.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class ExploreTest extends PlayerTestBase {
    @Test
    public void explore() {
        open("/templates/t-fit-test");
        Activity top = host.runFor(10000);
        System.out.println("SCREEN " + AppHost.describe(top));
        if (top instanceof android.support.v4.app.FragmentActivity) {
            System.out.println("FRAGS " + ((android.support.v4.app.FragmentActivity) top).getSupportFragmentManager().getFragments());
        }
        android.view.View b = top.findViewById(com.norlato.pt.R.id.session_preview_action);
        System.out.println("BUTTON " + b);
        if (b != null) { b.performClick(); }
        top = host.runFor(15000);
        System.out.println("SCREEN2 " + AppHost.describe(top));
    }
}
