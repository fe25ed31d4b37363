package com.norlato.pt.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlato.api.domain.user.User;
import com.norlato.pt.AppHost;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.auth.PasswordLoginTask;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Shadows;
import java.util.function.Predicate;
import org.junit.Before;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Shared setup of the home screens' tests: the backend replacement, a user signed in through the
 * app's own login task, and opening app paths as deep links.
 */
public abstract class HomeTestBase {

    /**
     * Created fresh in startHost before each test and stopped in stopHost after it; subclasses
     * reach the backend replacement through it.
     */
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Signs in through the app's PasswordLoginTask and waits for its result. */
    protected User signIn(String email, String password) {
        host.signIn(email, password);
        // The user is read from the global ApplicationState, so it is whatever host.signIn left
        // there.
        return ApplicationState.getInstance().getUser();
    }

    /** Signs in the assessed demo user, whose onboarding on this device is done. */
    protected User signInDemo() {
        User user = signIn("demo@workout-app.example", "workout1");
        // Marks onboarding as done on this device, so HomeActivity does not hand the demo user
        // over to the onboarding screen.
        com.norlato.state.UserSavedState.setOnboardingComplete(true);
        return user;
    }

    /** Opens norlato://app/path as the app's navigation does. */
    protected Activity open(String path) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norlato://app" + path)));
    }

    protected static boolean shows(Activity activity, String text) {
        // Any substring of AppHost.describe's output counts as shown; a null activity never shows
        // anything.
        return activity != null && AppHost.describe(activity).contains(text);
    }

    /** The first visible view of the type on the activity's window that matches, or null. */
    protected static <T extends View> T find(Activity activity, Class<T> type, Predicate<T> match) {
        return activity == null ? null : find(activity.getWindow().getDecorView(), type, match);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        // Only the view's own visibility is checked here, but returning at once prunes the whole
        // subtree, so hidden descendants are never returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A matching view is returned before its children are searched, so the outermost match in
        // child order wins.
        if (type.isInstance(view) && match.test((T) view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible text view showing exactly this text. */
    protected static TextView text(Activity activity, String text) {
        return activity == null ? null : text(activity.getWindow().getDecorView(), text);
    }

    /** The visible text view in the view's tree showing exactly this text. */
    protected static TextView text(View root, String text) {
        // The match is exact, so "Continue" does not match "Continue now"; String.valueOf turns a
        // null text into "null" rather than throwing.
        return find(root, TextView.class, view -> text.equals(String.valueOf(view.getText())));
    }

    /** A finger tap on the view's centre, sent through its window as the touch screen does. */
    protected void tap(View view) {
        assertNotNull("nothing to tap", view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a 200×80 view at (40, 300) is tapped at (140, 340).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms after the down, which makes a
        // short tap; the meta state is 0.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        // Idling the main looper runs the click handlers and anything they post before the caller
        // checks again.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until a screen of the type shows the text, and returns it. */
    protected Activity waitFor(Class<? extends Activity> type, String text) {
        // Waits up to 20 s, then asserts the condition again on what runUntil returned; the
        // message names the screen that was on top, which can be null.
        Activity top = host.runUntil(20000, activity -> type.isInstance(activity) && shows(activity, text));
        assertTrue("expected " + type.getSimpleName() + " showing " + text + ", got " + (top == null ? null : AppHost.describe(top)),
                type.isInstance(top) && shows(top, text));
        return top;
    }
}
