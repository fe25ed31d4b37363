package com.norlato.pt.ui.session.preview;

import android.app.Activity;
import com.norlato.pt.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends PreviewTestBase {
    @Test
    public void explore() {
        Activity a = open(System.getProperty("p", "/sessions/new"));
        Activity top = host.runFor(8000);
        System.out.println("SCREEN " + AppHost.describe(top));
        if (top instanceof android.support.v4.app.FragmentActivity) {
            System.out.println("FRAGS " + ((android.support.v4.app.FragmentActivity) top).getSupportFragmentManager().getFragments());
        }
    }
}
