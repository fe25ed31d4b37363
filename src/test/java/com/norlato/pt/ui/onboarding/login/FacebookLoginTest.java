/*
 * Exercises the Facebook branch of the login chooser. tapFacebook opens the chooser, taps the
 * Facebook button and waits for the Facebook app's ProxyAuth screen, which each test then confirms
 * or leaves with back. Success is judged by the logged-in flag and by the backend store's user
 * count. Backing out must leave the chooser in place with nobody logged in.
 */
package com.norlato.pt.ui.onboarding.login;

import android.app.Activity;

import com.facebook.katana.ProxyAuth;
import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.connection.FitbitAccountActivity;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in with Facebook through the served Facebook SDK, which logs in through the phone's Facebook
 * app (the host's, signed in with the backend's stand-in Facebook account).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends OnboardingTestBase {

    /** Taps the Facebook button on the login chooser; the Facebook app's login screen shows. */
    private ProxyAuth tapFacebook() {
        Activity login = open(LoginActivity.class);
        tap(login, R.id.login_facebook);
        return await(ProxyAuth.class);
    }

    /** The Facebook account is linked to no account yet: it gets a new one, which is then asked for its Fitbit account. */
    @Test
    public void facebookSignInCreatesAnAccount() {
        // The count is taken before the sign-in so the later check sees exactly one new account;
        // for example, 3 users before must give 4 after.
        int accounts = host.backend.store().users.size();

        // button1 is the platform's positive-button id, and it is tapped here to confirm on the
        // ProxyAuth screen.
        tap(tapFacebook(), android.R.id.button1);

        await(FitbitAccountActivity.class);
        assertTrue(ApplicationState.getInstance().isLoggedIn());
        assertEquals(accounts + 1, host.backend.store().users.size());
    }

    @Test
    public void backOnFacebooksScreenStaysOnTheChooser() {
        tapFacebook();

        // Back from the Facebook screen must return to the chooser without signing anyone in.
        host.pressBack();

        await(LoginActivity.class);
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
