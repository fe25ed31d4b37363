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

    @Test
    public void fitbitSignInReachesHome() {
        linkDemoToFitbit();
        Activity form = fitbitForm();
        type(form, R.id.login_email_address, "demo-fitbit@workout-app.example");
        type(form, R.id.login_password, "fitbit-password");
        tap(form, R.id.email_login_button);

        awaitHome();
        assertEquals(DEMO, ApplicationState.getInstance().getUser().getEmail());
    }

    @Test
    public void unlinkedFitbitAccountShowsTheError() {
        Activity form = fitbitForm();
        type(form, R.id.login_email_address, "nobody@workout-app.example");
        type(form, R.id.login_password, "fitbit-password");
        tap(form, R.id.email_login_button);

        assertFalse(awaitDialogMessage().isEmpty());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
