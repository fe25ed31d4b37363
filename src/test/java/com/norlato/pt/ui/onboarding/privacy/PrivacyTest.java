/*
 * Checks the consent screens that follow sign-in when the backend store marks a consent category
 * as required. Each test sets a required category, signs in through the email form and waits for
 * the matching screen. That is either the data privacy update, whose Got it button unlocks only
 * after scrolling to the end, or the settings checkup, which sends the user to the Fitbit app and
 * checks again on return. dragUp feeds touch events through the window, so scrolling goes through
 * the views' own touch handling. The last test checks that logout clears the owed categories.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

    /**
     * The reaffirmation's text shows; "Got it" turns on only once a drag has reached the text's
     * end, and tapping it records the consent and lets the user go on.
     */
    @Test
    public void requiredReaffirmationIsReadToItsEndAndAffirmed() {
        host.backend.store().requireConsent("reaffirm-existing-eu-user");
        signInOnTheEmailForm(DEMO, DEMO_PASSWORD);
        DataPrivacyUpdateActivity update = await(DataPrivacyUpdateActivity.class);
        View progress = update.findViewById(R.id.progress);
        // The content loads behind a progress view; waiting for that view to hide ensures the text
        // exists and has its height before any drag.
        assertTrue("text shown", host.waitFor(20000, () -> !progress.isShown()));
        // The scrollable content is the first child of the web_view_content container.
        View text = ((ViewGroup) update.findViewById(R.id.web_view_content)).getChildAt(0);
        View gotIt = update.findViewById(R.id.got_it_button);

        // A quarter-height drag must scroll the text yet leave Got it disabled, which shows that
        // scrolling alone does not unlock it.
        dragUp(text, text.getHeight() / 4);
        assertTrue(text.getScrollY() > 0);
        assertFalse(gotIt.isEnabled());
        // Each drag covers nearly a full view height, and the loop stops as soon as the button
        // enables. Ten drags bound the loop, so a text whose end is never reached fails the next
        // assertion instead of looping forever.
        for (int drags = 0; drags < 10 && !gotIt.isEnabled(); drags++) {
            dragUp(text, text.getHeight() - 2);
        }
        assertTrue(gotIt.isEnabled());
        tap(update, R.id.got_it_button);

        awaitHome();
        // The consent is looked up on the signed-in user's store record, which checks that the tap
        // was recorded on the backend.
        assertTrue(host.backend.store().hasConsent(
                host.backend.store().users.get(ApplicationState.getInstance().getUser().getId()), "reaffirm-existing-eu-user"));
    }

    /** A finger drag up the view by the distance, sent through its window as the touch screen does. */
    private void dragUp(View view, int distance) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch starts at the view's horizontal centre, in window coordinates, so the root can
        // route it to this view.
        float x = at[0] + view.getWidth() / 2f;
        // Starting one pixel above the bottom edge keeps the drag inside the view. For example,
        // with a height of 800 and a distance of 798, the finger moves from 799 to 1 below the
        // view's top.
        float y = at[1] + view.getHeight() - 1;
        // Dispatching from the root view routes the events as the window would, including through
        // the view's scrolling parents.
        View root = view.getRootView();
        long start = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten MOVE events, 20 ms apart, split the distance evenly; for example, a distance of 400
        // moves 40 px per step. The UP event at 220 ms lands on the final point.
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, x, y - distance * step / 10f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x, y - distance, 0));
        // Lets the looper run so the scroll settles before the caller reads the scroll position or
        // the button state.
        host.runFor(100);
    }

    @Test
    public void requiredSettingsCheckupOpensTheCheckup() {
        host.backend.store().requireConsent("settings-checkup");
        // The checkup is set up with both the required consent and this app config flag.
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
        // The verification button only shows once the checkup has loaded, so the tap waits for it.
        host.runUntil(20000, a -> checkup.findViewById(R.id.gdpr_verification_button).isShown());

        tap(checkup, R.id.gdpr_verification_button);
        Activity fitbit = await(AppHost.OtherApp.class);
        // The launched intent must name the Fitbit app package; the intent URI doubles as the
        // failure message.
        assertTrue(fitbit.getIntent().toUri(0), fitbit.getIntent().toUri(0).contains("com.fitbit.FitbitMobile"));
        // The checkup shows its progress dialog while the user is away; its removal after back is
        // the sign that the consent was checked again.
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
        // A non-empty category list confirms that the required consent was recorded for this user
        // before the logout.
        assertFalse(ApplicationState.getInstance().getGdprCategories().isEmpty());

        ApplicationState.getInstance().logout();

        await(FrontDoorActivity.class);
        assertTrue(ApplicationState.getInstance().getGdprCategories().isEmpty());
    }
}
