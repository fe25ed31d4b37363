/*
 * Base for the start and sign-in tests. Before each test it starts an AppHost, initialises the
 * feed player, and clears the session by reflection so that every test begins signed out. Tests
 * launch activities by class and type or click by view id. They then wait with await or awaitHome
 * for the next screen, or with awaitDialogMessage for an alert, whose text is gathered from the
 * latest dialog's visible non-button text views.
 */
package com.norlato.pt.ui.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.pt.AppHost;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.onboarding.login.LoginActivity;
import com.norlato.pt.ui.onboarding.login.NorlatoLoginActivity;
import com.norlato.state.ApplicationState;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/**
 * Shared setup of the start and sign-in tests: the backend replacement, opening the app's screens,
 * typing and tapping on them, and waiting for the screen the app moves to.
 */
public abstract class OnboardingTestBase {

    /**
     * The demo account that HomeTestBase.signInDemo also signs in with.
     */
    protected static final String DEMO = "demo@workout-app.example";
    protected static final String DEMO_PASSWORD = "workout1";

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        // Initialised for each test after the host has started and before any screen is opened.
        NorlaToApplication.getInstance().initFeedPlayer();
        // The app's singletons outlive a test here; each test starts signed out, as on a new device
        // (without logout's broadcast, whose receivers belong to an earlier test).
        java.lang.reflect.Method clearSession = ApplicationState.class.getDeclaredMethod("clearSession");
        // setAccessible is needed because clearSession is not public; if the method is renamed,
        // every test here fails with NoSuchMethodException.
        clearSession.setAccessible(true);
        clearSession.invoke(ApplicationState.getInstance());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected Activity open(Class<? extends Activity> type) {
        // An explicit intent for the activity class, unlike HomeTestBase's deep links.
        return host.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Runs the app until an activity of the type is on top, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T await(Class<T> type) {
        // Waits up to 20 s, then checks the type again on the result, so a timeout fails with the
        // description of the screen that was on top.
        Activity top = host.runUntil(20000, type::isInstance);
        assertTrue("expected " + type.getSimpleName() + ", on screen: " + (top == null ? null : AppHost.describe(top)),
                type.isInstance(top));
        return (T) top;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so tapping a dead button
        // fails the test; an unknown id fails with a NullPointerException.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** The message of the alert that shows, once one does ("" if none shows); the progress dialog's is none. */
    protected String awaitDialogMessage() {
        // The progress dialog's text, looked up so the wait can skip past that dialog.
        String progress = RuntimeEnvironment.getApplication().getString(R.string.please_wait);
        // Keeps polling while no dialog shows or the progress dialog does; after 20 s the result
        // can still be empty or the progress text.
        host.waitFor(20000, () -> !dialogMessage().isEmpty() && !dialogMessage().equals(progress));
        return dialogMessage();
    }

    /** The texts of the latest dialog while it shows, other than its buttons. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // A latest dialog that has been dismissed gives "", so an old alert is not read a second
        // time.
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        // The texts are joined with spaces and the trailing space is trimmed: a title "Error" and
        // a message "Wrong password" give "Error Wrong password".
        return texts.toString().trim();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so they are skipped and only the title and message are
        // collected.
        if (view instanceof TextView && !(view instanceof Button)) {
            texts.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Signs in on the email form from the login chooser, as a user does. */
    protected void signInOnTheEmailForm(String email, String password) {
        Activity login = open(LoginActivity.class);
        tap(login, R.id.login_norlato);
        Activity form = await(NorlatoLoginActivity.class);
        type(form, R.id.login_email_address, email);
        type(form, R.id.login_password, password);
        // Returns right after submitting; callers wait for the outcome with awaitHome or
        // awaitDialogMessage.
        tap(form, R.id.email_login_button);
    }

    /**
     * Runs the app until home shows. On this fresh device HomeActivity at once opens the
     * onboarding for a user it has not onboarded here, so either on top means home was reached.
     */
    protected void awaitHome() {
        // Waits up to 20 s; if neither screen comes, the message shows whichever screen was on
        // top, or null.
        Activity top = host.runUntil(20000, a -> a instanceof HomeActivity || a instanceof OnboardingActivity);
        assertTrue("expected home, on screen: " + (top == null ? null : AppHost.describe(top)),
                top instanceof HomeActivity || top instanceof OnboardingActivity);
    }
}
