/*
 * Starts a password reset from both login forms: the chooser opens the email form or the Fitbit
 * form, "Trouble logging in?" opens ForgotPasswordActivity, and an address is entered and sent.
 * Each test then checks that the backend replacement recorded a reset mail to the address typed.
 */
package com.norlato.pt.ui.auth;

import android.app.Activity;

import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.login.FitbitLoginActivity;
import com.norlato.pt.ui.onboarding.login.LoginActivity;
import com.norlato.pt.ui.onboarding.login.NorlatoLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reset password from the "Trouble logging in?" link of the email form and of the Fitbit form. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends OnboardingTestBase {

    /** Taps the form's button on the login chooser, then "Trouble logging in?", and asks a reset for the address. */
    private void resetFrom(int formButton, Class<? extends Activity> formType, String address) {
        // The login chooser, opened by class through the onboarding base.
        Activity login = open(LoginActivity.class);
        tap(login, formButton);
        Activity form = await(formType);
        tap(form, R.id.forgot_password_text_view);

        Activity reset = await(ForgotPasswordActivity.class);
        type(reset, R.id.login_email_address, address);
        tap(reset, R.id.login_reset_password);

        // Polls for up to 20 s until the backend has recorded at least one reset mail, since the
        // request is sent off the main thread.
        assertTrue("reset mail sent", host.waitFor(20000, () -> !host.backend.store().resetMails.isEmpty()));
    }

    @Test
    public void resetPasswordSendsTheMail() {
        resetFrom(R.id.login_norlato, NorlatoLoginActivity.class, DEMO);

        // Each recorded mail is an array whose first element is the address it went to.
        assertEquals(DEMO, host.backend.store().resetMails.get(0)[0]);
    }

    @Test
    public void fitbitResetPasswordSendsTheMailToTheFitbitAddress() {
        // The chooser's login_button leads to the Fitbit form, whose reset goes to the Fitbit
        // address.
        resetFrom(R.id.login_button, FitbitLoginActivity.class, "demo-fitbit@workout-app.example");

        assertEquals("demo-fitbit@workout-app.example", host.backend.store().resetMails.get(0)[0]);
    }
}
