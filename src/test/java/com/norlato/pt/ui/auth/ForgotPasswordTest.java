package com.norlato.pt.ui.auth;

import android.app.Activity;

import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.login.LoginActivity;
import com.norlato.pt.ui.onboarding.login.NorlatoLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reset password from the "Trouble logging in?" link of the email form. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends OnboardingTestBase {

    @Test
    public void resetPasswordSendsTheMail() {
        Activity login = open(LoginActivity.class);
        tap(login, R.id.login_norlato);
        Activity form = await(NorlatoLoginActivity.class);
        tap(form, R.id.forgot_password_text_view);

        Activity reset = await(ForgotPasswordActivity.class);
        type(reset, R.id.login_email_address, DEMO);
        tap(reset, R.id.login_reset_password);

        assertTrue("reset mail sent", host.waitFor(20000, () -> !host.backend.store().resetMails.isEmpty()));
        assertEquals(DEMO, host.backend.store().resetMails.get(0)[0]);
    }
}
