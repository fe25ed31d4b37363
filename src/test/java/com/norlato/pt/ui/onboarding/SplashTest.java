/*
 * Drives the app's start-up routing through the shared onboarding base, which supplies the host,
 * the demo credentials and the open, tap and await helpers. Each test sets up one starting
 * condition and then launches the app or acts on it. The conditions are nothing stored, an earlier
 * sign-in, no active network, or a signed-in home. The test then waits for the activity the
 * routing must reach and checks the logged-in flag where it matters.
 */
package com.norlato.pt.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.onboarding.login.LoginActivity;
import com.norlato.state.ApplicationState;
import com.norlato.storage.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher: first start, a remembered user, offline start, the front door and logout. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends OnboardingTestBase {

    /**
     * Signs in through the host with the demo account, so later launches find stored session
     * state; the remembered-user and logout cases depend on this.
     */
    private void signInWithTheLoginTask() {
        host.signIn(DEMO, DEMO_PASSWORD);
    }

    @Test
    public void firstStartOfANewUserLandsOnTheFrontDoor() {
        host.launchApp();

        await(FrontDoorActivity.class);
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }

    @Test
    public void frontDoorLeadsToLogin() {
        Activity frontDoor = open(FrontDoorActivity.class);
        tap(frontDoor, R.id.frontdoor_get_started_button);

        await(LoginActivity.class);
    }

    @Test
    public void rememberedUserGoesStraightHome() {
        signInWithTheLoginTask();
        // The remember-token entry must be in secure storage before the launch, so that reaching
        // home is caused by the remembered sign-in.
        assertTrue(SecureStorage.getInstance().loadEntry("ApplicationState.KEY_REMEMBER_TOKEN") != null);

        host.launchApp();

        awaitHome();
    }

    @Test
    public void offlineStartShowsTheErrorScreen() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device look offline to any code that asks
        // ConnectivityManager for it.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        host.launchApp();

        await(ErrorActivity.class);
    }

    @Test
    public void logoutReturnsToTheFrontDoor() {
        signInWithTheLoginTask();
        // Home is opened before logging out, so reaching the front door afterwards shows that the
        // logout itself navigated away.
        open(HomeActivity.class);
        awaitHome();

        ApplicationState.getInstance().logout();

        await(FrontDoorActivity.class);
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
