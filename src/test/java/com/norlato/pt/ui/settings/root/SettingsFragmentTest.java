/*
 * Checks how the settings root is reached and left: app paths land on HomeActivity with a
 * SettingsFragment as its "CONTENT" fragment, an auth callback path reaches that fragment
 * unchanged as an argument, and the logout menu item signs out and ends on FrontDoorActivity.
 */
package com.norlato.pt.ui.settings.root;

import android.app.Activity;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends SignedInTestBase {

    @Test
    public void authCallbackPathOpensTheSettingsWithItsCode() {
        open("/auth_callback/settings/strava?code=abc123");
        // The predicate checks the fragment as well as the activity type, since HomeActivity can
        // be on top before its content fragment is added.
        Activity home = host.runUntil(10000, a -> a instanceof HomeActivity
                && ((HomeActivity) a).getSupportFragmentManager().findFragmentByTag("CONTENT") instanceof SettingsFragment);
        assertTrue(AppHost.describe(home), home instanceof HomeActivity);
        SettingsFragment settings = (SettingsFragment) ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag("CONTENT");
        // The whole path, query included, must arrive as EXTRA_APP_PATH, so the fragment gets the
        // callback's code.
        assertEquals("/auth_callback/settings/strava?code=abc123", settings.getArguments().getString("EXTRA_APP_PATH"));
    }

    @Test
    public void logoutReturnsToTheFrontDoor() {
        open("/settings");
        Activity home = host.runUntil(10000, a -> a instanceof HomeActivity
                && ((HomeActivity) a).getSupportFragmentManager().findFragmentByTag("CONTENT") instanceof SettingsFragment);
        assertTrue(AppHost.describe(home), home instanceof HomeActivity);
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_logout));
        // Matched by simple name, as the test has no reference to the FrontDoorActivity class.
        Activity top = host.runUntil(10000, a -> a.getClass().getSimpleName().equals("FrontDoorActivity"));
        assertFalse(ApplicationState.getInstance().isLoggedIn());
        assertEquals(AppHost.describe(top), "FrontDoorActivity", top.getClass().getSimpleName());
    }
}
