/*
 * Starts the backend replacement and the app as a single test run, from the launcher or from a
 * deep link given by a system property. It optionally installs a Fitbit app signed in with a given
 * account, lets the app run for a set time and prints the top screen and where its picture was
 * written. The screen is 360x640dp at xhdpi and graphics run natively, so the picture is drawn as
 * on a device.
 */
package com.norlato.pt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the backend replacement, then the app from its launcher
 * (or the deep link given as -Dstart.path=norlato://app/...), runs it for a while, prints the
 * screen that shows and writes a picture of it to target/start.png. With -Dstart.fitbitApp=<email>
 * the phone has the Fitbit app, signed in with that Fitbit account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        // The empty default means no Fitbit app is installed.
        String fitbitApp = System.getProperty("start.fitbitApp", "");
        if (!fitbitApp.isEmpty()) {
            host.installFitbitApp(fitbitApp);
        }
        String path = System.getProperty("start.path", "");
        if (path.isEmpty()) {
            host.launchApp();
        } else {
            host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
        }
        // Runs for start.millis milliseconds (8000 by default) and returns the activity on top at
        // the end.
        Activity top = host.runFor(Long.getLong("start.millis", 8000L));
        System.out.println("Screen: " + AppHost.describe(top));
        System.out.println("Picture: " + AppHost.snapshot(top, new File("target/start.png")));
        host.stop();
    }
}
