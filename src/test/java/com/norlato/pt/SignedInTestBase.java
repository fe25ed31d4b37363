/*
 * Base for tests that need a signed-in user: before each test it starts AppHost and signs the demo
 * account in, marks onboarding complete and checks that the app counts as logged in. After the
 * test it stops the host. Subclasses use the helpers to look up backend accounts, run app tasks,
 * open deep links and search activities for fragments or views.
 */
package com.norlato.pt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norlato.api.domain.user.User;
import com.norlato.state.ApplicationState;
import com.norlato.state.UserSavedState;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;

/**
 * Starts the host and signs the assessed demo user in through the app's own login task, as the
 * login screen does, so the app's state is that after a real sign-in.
 */
public abstract class SignedInTestBase {

    /**
     * A new host for each test, set in signIn and stopped in stopHost.
     */
    protected AppHost host;

    @Before
    public void signIn() throws Exception {
        host = AppHost.start();
        host.signIn("demo@workout-app.example", "workout1");
        // Set after sign-in so screens opened by the test go past onboarding.
        UserSavedState.setOnboardingComplete(true);
        assertTrue(ApplicationState.getInstance().isLoggedIn());
    }

    @After
    public void stopHost() {
        // Null when start failed before the field was set.
        if (host != null) {
            host.stop();
        }
    }

    /** The backend replacement's account with the given email. */
    protected com.norlato.backend.Store.User account(String email) {
        // Searches every account in the backend store and fails the test with an AssertionError if
        // none has this email.
        for (com.norlato.backend.Store.User user : host.backend.store().users.values()) {
            if (email.equals(user.email())) {
                return user;
            }
        }
        throw new AssertionError("no account " + email);
    }

    /** Runs the app's task through its task manager and returns its result or failure. */
    protected <T> Object run(com.norlato.tasks.CacheableTask<T> task) {
        return host.run(task);
    }

    /** The fragment with the tag in the activity or any fragment inside it, or null. */
    protected static android.support.v4.app.Fragment findFragment(Activity activity, String tag) {
        return findFragment(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager(), tag);
    }

    private static android.support.v4.app.Fragment findFragment(android.support.v4.app.FragmentManager manager, String tag) {
        // A direct match in this manager is kept. Otherwise the added fragments' child managers
        // are searched depth-first, and the first match wins.
        android.support.v4.app.Fragment found = manager.findFragmentByTag(tag);
        for (android.support.v4.app.Fragment fragment : manager.getFragments()) {
            // Fragments not added are skipped, and the search stops descending once something has
            // been found.
            if (found == null && fragment.isAdded()) {
                found = findFragment(fragment.getChildFragmentManager(), tag);
            }
        }
        return found;
    }

    /** Opens the app path as a deep link (norlato://app/...). */
    protected Activity open(String path) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("norlato://app" + path)));
    }

    /** The first view of the type in the tree, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        return AppHost.findView(view, type);
    }
}
