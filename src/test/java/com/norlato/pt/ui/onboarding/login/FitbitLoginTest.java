/*
 * Covers the Fitbit email-and-password form that the login chooser leads to. signInOnTheFitbitForm
 * opens the form, fills in the email and password and taps send, and each test then waits for home
 * or for the error dialog. A correct Fitbit password lands on home, signed in as the demo user. A
 * wrong password or an unlinked Fitbit account gives an error dialog and leaves nobody logged in.
 */
package com.norlato.pt.ui.onboarding.login;

import android.app.Activity;

import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Sign-in with a Fitbit account's email and password. */
@RunWith(RobolectricTestRunner.class)
public class FitbitLoginTest extends OnboardingTestBase {

    private Activity fitbitForm() {
        Activity login = open(LoginActivity.class);
        tap(login, R.id.login_button);
        return await(FitbitLoginActivity.class);
    }

    /** The Fitbit form filled in and sent. */
    private Activity signInOnTheFitbitForm(String email, String password) {
        Activity form = fitbitForm();
        type(form, R.id.login_email_address, email);
        type(form, R.id.login_password, password);
        tap(form, R.id.email_login_button);
        return form;
    }

    @Test
    public void fitbitSignInReachesHome() {
        signInOnTheFitbitForm("demo-fitbit@workout-app.example", "fitbit1");

        awaitHome();
        // The Fitbit email differs from DEMO, so this checks that the app signed in as the account
        // the Fitbit login is linked to, not under the Fitbit address.
        assertEquals(DEMO, ApplicationState.getInstance().getUser().getEmail());
    }

    @Test
    public void wrongFitbitPasswordShowsTheSignInError() {
        Activity form = signInOnTheFitbitForm("demo-fitbit@workout-app.example", "wrong-password");

        // The expected text is built from the same format resource the app uses, so only the
        // embedded reason from the backend is fixed here.
        assertEquals(form.getString(R.string.error_sign_in_format, "Invalid Fitbit email or password"), awaitDialogMessage());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }

    @Test
    public void unlinkedFitbitAccountShowsTheError() {
        signInOnTheFitbitForm("nobody@workout-app.example", "fitbit-password");

        // Only a non-empty message is required, because the wording for this case is not pinned.
        assertFalse(awaitDialogMessage().isEmpty());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
