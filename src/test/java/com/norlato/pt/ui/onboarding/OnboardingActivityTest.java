/*
 * Signs in a user who has no assessment, follows home into the onboarding screen and answers it
 * with two taps. It then waits until onboarding has both finished and been flagged complete.
 * Finally it asks SessionsApi directly for the current program session, to prove the backend
 * received the assessment.
 */
package com.norlato.pt.ui.onboarding;

import android.app.Activity;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.UserSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest extends HomeTestBase {

    /** A user who is not assessed gets the assessment from home; submitting it completes onboarding. */
    @Test
    public void assessmentIsSubmittedAndOnboardingCompletes() throws Exception {
        // Uses signIn rather than signInDemo, so the onboarding flag stays unset and home hands
        // over to onboarding.
        signIn("new@workout-app.example", "workout2");
        open("/home");
        Activity onboarding = waitFor(OnboardingActivity.class, "I work out regularly");
        tap(text(onboarding, "I work out regularly"));
        tap(text(onboarding, "Continue"));
        // Waits for both conditions together, then asserts each one on its own so a timeout
        // reports which of them failed.
        host.runUntil(20000, activity -> onboarding.isFinishing() && UserSavedState.isOnboardingComplete());
        assertTrue(onboarding.isFinishing());
        assertTrue(UserSavedState.isOnboardingComplete());
        assertTrue(host.top() instanceof HomeActivity);
        SessionLoadResult next = SessionsApi.getInstance().getCurrentProgramSession(
                ApplicationState.getInstance().getAuthSession(), DistinctIdStorage.getInstance().getDistinctId());
        // Any other exception, or none at all, passes; only the needs-assessment error means the
        // submission did not reach the backend.
        assertFalse("the backend has the assessment", next.exception instanceof SessionsApi.NeedsAssessmentException);
    }
}
