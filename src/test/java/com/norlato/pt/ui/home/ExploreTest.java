package com.norlato.pt.ui.home;

import android.app.Activity;

import com.norlato.pt.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends HomeTestBase {
    @Test
    public void explore() {
        signInDemo();
        for (String p : System.getProperty("paths", "/home,/rooms,/programs,/users/current").split(",")) {
            try {
                open(p);
                Activity top = host.runFor(4000);
                System.out.println("SCREEN " + p + " " + AppHost.describe(top));
            } catch (Throwable t) {
                System.out.println("FAIL " + p);
                t.printStackTrace(System.out);
            }
        }
    }
}
