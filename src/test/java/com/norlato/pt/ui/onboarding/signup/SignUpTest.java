package com.norlato.pt.ui.onboarding.signup;

import android.app.Activity;
import android.widget.CheckBox;

import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** Sign-up with a new Fitbit account: the account details form and its validation. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends OnboardingTestBase {

    private Activity accountForm(String email, String password) {
        Activity form = open(CreateFitbitAccountActivity.class);
        host.runFor(1000);
        ((CheckBox) form.findViewById(R.id.terms_of_service_check_box)).setChecked(true);
        type(form, R.id.login_email, email);
        type(form, R.id.login_password, password);
        tap(form, R.id.login_button);
        return form;
    }

    @Test
    public void newFitbitAccountGoesOnToAboutYou() {
        accountForm("someone-new@workout-app.example", "secret-1");

        await(AboutYouActivity.class);
    }

    @Test
    public void invalidEmailIsRefused() {
        accountForm("not-an-email", "secret-1");

        assertFalse(awaitDialogMessage().isEmpty());
        assertFalse(host.top() instanceof AboutYouActivity);
    }

    @Test
    public void alreadyRegisteredFitbitAccountShowsTheError() {
        linkDemoToFitbit();
        accountForm("demo-fitbit@workout-app.example", "secret-1");

        assertFalse(awaitDialogMessage().isEmpty());
    }
}
