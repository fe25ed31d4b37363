package com.norlato.pt.ui.onboarding.privacy;

import android.app.Activity;

import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The consent screens the sign-in leads to when the backend reports required consents. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest extends OnboardingTestBase {

    @Test
    public void requiredReaffirmationOpensTheDataPrivacyUpdate() {
        host.backend.store().requireConsent("reaffirm-existing-eu-user");

        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);

        await(DataPrivacyUpdateActivity.class);
    }

    @Test
    public void requiredSettingsCheckupOpensTheCheckup() {
        host.backend.store().requireConsent("settings-checkup");
        host.backend.store().setAppConfig("settings_checkup_required", true);

        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);

        await(SettingsCheckupVerificationActivity.class);
    }

    /**
     * "Open Fitbit" on the checkup leaves for the Fitbit app (its store page here); back from it,
     * the checkup checks the consent again and its "Please wait…" goes.
     */
    @Test
    public void openFitbitAndBackChecksTheCheckupAgain() {
        host.backend.store().requireConsent("settings-checkup");
        host.backend.store().setAppConfig("settings_checkup_required", true);
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);
        SettingsCheckupVerificationActivity checkup = await(SettingsCheckupVerificationActivity.class);
        host.runUntil(20000, a -> checkup.findViewById(R.id.gdpr_verification_button).isShown());

        tap(checkup, R.id.gdpr_verification_button);
        Activity fitbit = await(AppHost.OtherApp.class);
        assertTrue(fitbit.getIntent().toUri(0), fitbit.getIntent().toUri(0).contains("com.fitbit.FitbitMobile"));
        assertNotNull(checkup.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG"));
        host.pressBack();

        assertTrue("checked again", host.waitFor(20000,
                () -> checkup.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG") == null));
    }

    /** The consents a user owed go with the user at logout; the next one on the device starts owing none. */
    @Test
    public void logoutForgetsTheOwedConsents() {
        host.backend.store().requireConsent("reaffirm-existing-eu-user");
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);
        await(DataPrivacyUpdateActivity.class);
        assertFalse(ApplicationState.getInstance().getGdprCategories().isEmpty());

        ApplicationState.getInstance().logout();

        await(FrontDoorActivity.class);
        assertTrue(ApplicationState.getInstance().getGdprCategories().isEmpty());
    }
}
