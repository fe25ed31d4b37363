package com.norlato.pt.ui.onboarding.privacy;

import com.norlato.pt.ui.onboarding.OnboardingTestBase;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The consent screens the sign-in leads to when the backend reports required consents. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest extends OnboardingTestBase {

    @Test
    public void requiredReaffirmationOpensTheDataPrivacyUpdate() {
        linkDemoToFitbit();
        host.backend.store().requireConsent("reaffirm-existing-eu-user");

        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);

        await(DataPrivacyUpdateActivity.class);
    }

    @Test
    public void requiredSettingsCheckupOpensTheCheckup() {
        linkDemoToFitbit();
        host.backend.store().requireConsent("settings-checkup");
        host.backend.store().setAppConfig("settings_checkup_required", true);

        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);

        await(SettingsCheckupVerificationActivity.class);
    }

    /** The consents a user owed go with the user at logout; the next one on the device starts owing none. */
    @Test
    public void logoutForgetsTheOwedConsents() {
        linkDemoToFitbit();
        host.backend.store().requireConsent("reaffirm-existing-eu-user");
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);
        await(DataPrivacyUpdateActivity.class);
        assertFalse(ApplicationState.getInstance().getGdprCategories().isEmpty());

        ApplicationState.getInstance().logout();

        await(FrontDoorActivity.class);
        assertTrue(ApplicationState.getInstance().getGdprCategories().isEmpty());
    }
}
