/*
 * Tests the app's own email login form and how it handles Smart Lock. emailForm reaches the form
 * from the chooser, and filledEmailForm waits until the app has put the Smart Lock email into it.
 * savedCredentialId reads the stored credential id from shared preferences. Sign-in outcomes are
 * checked through the logged-in user and the screen reached. Smart Lock state is checked through
 * whether that saved id appears or disappears.
 */
package com.norlato.pt.ui.onboarding.login;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.norlato.credentials.GoogleSmartLockManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.connection.FitbitAccountActivity;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** The email form once the app has filled it with the credentials it requested from Smart Lock. */
    private Activity filledEmailForm() {
        Activity form = emailForm();
        // The form is filled asynchronously after it opens, so this polls for up to 20 seconds
        // until the email field equals DEMO, and fails if it never does.
        assertTrue(host.waitFor(20000, () -> DEMO.equals(text(form, R.id.login_email_address))));
        return form;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The id of the credential the device's Smart Lock keeps for the app, if any. */
    private static String savedCredentialId() {
        // Reads the "id" entry of the "gms.auth.api.credentials" preferences and returns null when
        // nothing is saved; the deletion check relies on that null.
        return RuntimeEnvironment.getApplication().getSharedPreferences("gms.auth.api.credentials", Context.MODE_PRIVATE)
                .getString("id", null);
    }

    /** The demo user's Fitbit account is linked, so the sign-in goes on to home. */
    @Test
    public void emailSignInReachesHome() {
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);

        awaitHome();
        assertEquals(DEMO, ApplicationState.getInstance().getUser().getEmail());
    }

    @Test
    public void signInWithoutALinkedFitbitAccountAsksForOne() {
        // This account has no Fitbit link, so the flow must stop at the Fitbit account screen
        // rather than reach home.
        signInOnTheEmailForm("new@workout-app.example", "workout2");

        await(FitbitAccountActivity.class);
    }

    /** A rejected password shows the error and drops the credentials Smart Lock kept from an earlier sign-in. */
    @Test
    public void wrongPasswordShowsTheError() {
        // Saving a credential first and waiting for its id gives the form something to fill in,
        // and makes the later deletion visible as the id turning null.
        GoogleSmartLockManager.getInstance().saveCredentials(DEMO, DEMO_PASSWORD);
        assertTrue(host.waitFor(20000, () -> DEMO.equals(savedCredentialId())));
        Activity form = filledEmailForm();
        type(form, R.id.login_password, "wrong-password");
        tap(form, R.id.email_login_button);

        assertFalse(awaitDialogMessage().isEmpty());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
        // The email form must still be on top after the rejection, so the user can try again.
        assertTrue(host.top() instanceof NorlatoLoginActivity);
        // The saved credential is deleted after the error appears, so this polls rather than
        // checking once.
        assertTrue("saved credential deleted", host.waitFor(20000, () -> savedCredentialId() == null));
    }

    @Test
    public void emptyEmailIsRefusedByTheForm() {
        Activity form = emailForm();
        type(form, R.id.login_password, DEMO_PASSWORD);
        // With the email empty, the send button stays disabled even though the password is filled
        // in; typing the email then enables it.
        assertFalse(form.findViewById(R.id.email_login_button).isEnabled());

        type(form, R.id.login_email_address, DEMO);
        assertTrue(form.findViewById(R.id.email_login_button).isEnabled());
    }

    /** Smart Lock keeps the credentials of a sign-in, and the app fills the next email form with them. */
    @Test
    public void signInCredentialsFillTheNextForm() {
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);
        awaitHome();

        // This second form opens after a successful sign-in, so its filled email and password can
        // only come from the credential that sign-in saved.
        Activity form = filledEmailForm();
        assertEquals(DEMO_PASSWORD, text(form, R.id.login_password));
        assertTrue(form.findViewById(R.id.email_login_button).isEnabled());
    }
}
