/*
 * Covers creating a Fitbit account from the app. accountForm ticks the terms box, fills in the
 * account form and submits it. aboutYouWithoutAName carries a valid account on to About You and
 * sets every field except the first name. Tests then check the next screen, the error dialog text
 * and the backend store's record for the new email. The last test makes the store require EU
 * sign-up consent, which adds the warning checkbox and the privacy policy screen before About You.
 */
package com.norlato.pt.ui.onboarding.signup;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norlato.backend.Store;
import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.privacy.PrivacyPolicyActivity;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign-up with a new Fitbit account: the account details form, About You and their validation. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends OnboardingTestBase {

    private Activity accountForm(String email, String password) {
        Activity form = open(CreateFitbitAccountActivity.class);
        // Gives the form a second to set up before it is filled in.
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
        // A dialog alone does not prove refusal, so this also checks that the flow did not move on
        // to About You.
        assertFalse(host.top() instanceof AboutYouActivity);
    }

    /** The replacement's answer for the demo user's Fitbit account is shown as the app reads it, not as a generic error. */
    @Test
    public void alreadyRegisteredFitbitAccountShowsTheError() {
        accountForm("demo-fitbit@workout-app.example", "secret-1");

        // The exact message is compared, so a generic error text would fail here.
        assertEquals("This Fitbit account is already registered", awaitDialogMessage());
    }

    private static final String NEW_ACCOUNT = "someone-new@workout-app.example";

    /** About You after a valid account form, filled in except for the first name. */
    private Activity aboutYouWithoutAName() {
        accountForm(NEW_ACCOUNT, "secret-1");
        Activity form = await(AboutYouActivity.class);
        type(form, R.id.about_you_last_name, "Newman");
        ((RadioButton) form.findViewById(R.id.about_you_gender_female)).setChecked(true);
        ((DatePicker) form.findViewById(R.id.about_you_birthday)).updateDate(1990, 4, 17);
        type(form, R.id.about_you_height, "170");
        type(form, R.id.about_you_weight, "65.5");
        return form;
    }

    @Test
    public void aboutYouCreatesTheAccountAndSignsIn() {
        Activity form = aboutYouWithoutAName();
        type(form, R.id.about_you_first_name, "Sam");
        tap(form, R.id.about_you_create_account_button);

        awaitHome();
        Store.User account = host.backend.store().fitbitUser(NEW_ACCOUNT);
        assertNotNull(account);
        assertEquals(account.id, ApplicationState.getInstance().getUser().getId());
        // The stored name joins the first and last names with a space: "Sam" and "Newman" give
        // "Sam Newman".
        assertEquals("Sam Newman", account.profile.get("name").getAsString());
        // Only the first ten characters, the date part, are compared, so anything stored after the
        // date does not matter.
        assertEquals("1990-05-17", account.profile.get("birth_date").getAsString().substring(0, 10));
    }

    @Test
    public void aboutYouWithoutAFirstNameIsRefused() {
        Activity form = aboutYouWithoutAName();
        tap(form, R.id.about_you_create_account_button);

        assertFalse(awaitDialogMessage().isEmpty());
        // The first-name field must carry an error, and the store must have no account for the
        // email, which proves nothing was created.
        assertNotNull(((TextView) form.findViewById(R.id.about_you_first_name)).getError());
        assertNull(host.backend.store().fitbitUser(NEW_ACCOUNT));
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }

    /**
     * Where a new account must agree to the EU privacy terms, the form asks for it, the privacy
     * policy is agreed to before About You, and the new account's consent is sent after creation.
     */
    @Test
    public void euSignUpAgreesToThePrivacyPolicyAndAffirmsItAfterCreation() {
        host.backend.store().requireSignUpConsent("account-software-features");
        Activity form = open(CreateFitbitAccountActivity.class);
        // The EU warning only shows once the form learns that consent is required, so the test
        // waits for it before ticking its box.
        assertTrue(host.waitFor(20000, () -> form.findViewById(R.id.eu_privacy_warning_container).isShown()));
        ((CheckBox) form.findViewById(R.id.terms_of_service_check_box)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.eu_privacy_warning_check_box)).setChecked(true);
        type(form, R.id.login_email, NEW_ACCOUNT);
        type(form, R.id.login_password, "secret-1");
        tap(form, R.id.login_button);

        Activity policy = await(PrivacyPolicyActivity.class);
        assertTrue("I agree shown", host.waitFor(20000, () -> policy.findViewById(R.id.i_agree_button).isShown()));
        tap(policy, R.id.i_agree_button);
        // Agreeing finishes the policy screen at once and hands back to the flow that opens About
        // You.
        assertTrue(policy.isFinishing());

        Activity aboutYou = await(AboutYouActivity.class);
        type(aboutYou, R.id.about_you_first_name, "Sam");
        ((RadioButton) aboutYou.findViewById(R.id.about_you_gender_male)).setChecked(true);
        type(aboutYou, R.id.about_you_height, "180");
        type(aboutYou, R.id.about_you_weight, "80");
        tap(aboutYou, R.id.about_you_create_account_button);

        awaitHome();
        Store.User account = host.backend.store().fitbitUser(NEW_ACCOUNT);
        // The consent is checked on the newly created account, so it must have been sent after the
        // account was created.
        assertTrue(host.backend.store().hasConsent(account, "account-software-features"));
    }
}
