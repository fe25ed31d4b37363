/*
 * Runs the single sign-on path with a Fitbit app installed for the demo Fitbit account. Before
 * each test the host installs that app. startToConfirmation launches the app, waits for the
 * confirmation screen and checks that its description mentions DEMO. From there, one test
 * continues to home as the demo user, and the other clicks the switch-account link and must end at
 * the front door, signed out.
 */
package com.norlato.pt.ui.onboarding.sso;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.state.ApplicationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Single sign-on with the Fitbit app on the device (the host's, signed in with the demo user's
 * Fitbit account): the splash asks its SsoService for the signed-in profile, asks the user to
 * confirm it, and signs in with the code the Fitbit app hands out for the backend's SSO state.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoConfirmationTest extends OnboardingTestBase {

    @Before
    public void installFitbitApp() {
        // Installed before each test, so the launch finds the Fitbit app and its signed-in
        // profile.
        host.installFitbitApp("demo-fitbit@workout-app.example");
    }

    /** Starts the app and returns the confirmation screen it opens for the Fitbit app's profile. */
    private SsoConfirmationActivity startToConfirmation() {
        host.launchApp();
        SsoConfirmationActivity confirmation = await(SsoConfirmationActivity.class);
        // The screen's description is the failure message, so a mismatch shows what was actually
        // on the screen.
        assertTrue(AppHost.describe(confirmation), AppHost.describe(confirmation).contains("DEMO"));
        return confirmation;
    }

    @Test
    public void confirmedFitbitProfileSignsIn() {
        SsoConfirmationActivity confirmation = startToConfirmation();
        tap(confirmation, R.id.continue_sso_button);
        assertTrue(confirmation.isFinishing());

        awaitHome();
        assertEquals(DEMO, ApplicationState.getInstance().getUser().getEmail());
    }

    /** Switching account ends SSO at the front door. */
    @Test
    public void switchAccountLeadsToTheFrontDoor() {
        SsoConfirmationActivity confirmation = startToConfirmation();
        TextView quit = confirmation.findViewById(R.id.quit_sso_button);
        ((Spanned) quit.getText()).getSpans(0, quit.length(), ClickableSpan.class)[0].onClick(quit);
        assertTrue(confirmation.isFinishing());
        await(FrontDoorActivity.class);
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
