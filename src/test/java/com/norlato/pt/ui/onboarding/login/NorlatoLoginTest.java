package com.norlato.pt.ui.onboarding.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.norlato.credentials.GoogleSmartLockManager;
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

/** Sign-in with the app's own email and password, from the login chooser, and Smart Lock on that form. */
@RunWith(RobolectricTestRunner.class)
public class NorlatoLoginTest extends OnboardingTestBase {

    private Activity emailForm() {
        Activity login = open(LoginActivity.class);
        tap(login, R.id.login_norlato);
        return await(NorlatoLoginActivity.class);
    }

    @Test
    public void emailSignInReachesHome() {
        linkDemoToFitbit();
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);

        awaitHome();
        assertEquals(DEMO, ApplicationState.getInstance().getUser().getEmail());
    }

    @Test
    public void signInWithoutALinkedFitbitAccountAsksForOne() {
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);

        await(FitbitAccountActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheError() {
        Activity form = emailForm();
        type(form, R.id.login_email_address, DEMO);
        type(form, R.id.login_password, "wrong-password");
        tap(form, R.id.email_login_button);

        assertFalse(awaitDialogMessage().isEmpty());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
        assertTrue(host.top() instanceof NorlatoLoginActivity);
    }

    @Test
    public void emptyEmailIsRefusedByTheForm() {
        Activity form = emailForm();
        type(form, R.id.login_password, DEMO_PASSWORD);
        assertFalse(form.findViewById(R.id.email_login_button).isEnabled());

        type(form, R.id.login_email_address, DEMO);
        assertTrue(form.findViewById(R.id.email_login_button).isEnabled());
    }

    /** The credentials Smart Lock hands back (as the activity result of its picker) fill the form. */
    @Test
    public void smartLockCredentialsFillTheForm() {
        Activity form = emailForm();
        Credential credential = new Credential.Builder(DEMO).setPassword(DEMO_PASSWORD).build();
        GoogleSmartLockManager.getInstance().onActivityResult(4345, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.credentials.Credential", credential));

        assertEquals(DEMO, ((TextView) form.findViewById(R.id.login_email_address)).getText().toString());
        assertEquals(DEMO_PASSWORD, ((TextView) form.findViewById(R.id.login_password)).getText().toString());
        assertTrue(form.findViewById(R.id.email_login_button).isEnabled());
    }
}
