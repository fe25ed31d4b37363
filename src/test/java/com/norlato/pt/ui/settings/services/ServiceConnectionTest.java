/*
 * Tests of connecting and disconnecting Strava from the services settings, plus the Google Fit row
 * and token posting. openServices loads the ServiceCatalog singleton before opening the screen,
 * and row() finds the Strava row by its "Strava" text. The tests then check state in three places:
 * the switch (isOn), the app's catalogue (listedConnected) and the backend, which service()
 * queries with a fresh ServicesTask on each call. Disconnecting needs the confirmation dialog's
 * positive button.
 */
package com.norlato.pt.ui.settings.services;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norlato.api.domain.auth.Service;
import com.norlato.pt.AppHost;
import com.norlato.pt.SignedInTestBase;
import com.norlato.pt.ui.settings.common.SimpleSwitchSettingView;
import com.norlato.state.ServiceCatalog;
import com.norlato.tasks.services.PostAuthenticationTask;
import com.norlato.tasks.services.ServicesTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectionTest extends SignedInTestBase {

    private static final String BROWSER = "com.example.browser";

    /**
     * Without a Custom Tabs browser the Strava switch opens the service's connect page in-app; the
     * page's redirect to the app's auth callback comes back as the result, the list shows Strava
     * connected from the backend, and switching it off removes it there.
     */
    @Test
    public void serviceConnectsInTheInAppBrowserAndDisconnects() throws Exception {
        Activity home = openServices();
        // Precondition: Strava starts off for this user, so the tap below is a connect.
        assertFalse(isOn(home));

        find(row(home), CompoundButton.class).performClick();
        // The switch is on since the tap; the catalog refreshed after the callback confirms it.
        assertTrue(AppHost.describe(host.top()), host.waitFor(20000, () -> listedConnected() && isOn(home)));
        assertTrue(strava().isConnected());
        assertEquals("the in-app browser closed", home, host.top());

        find(row(home), CompoundButton.class).performClick();
        // A short run lets the tap add the confirmation dialog fragment before it is looked up.
        host.runFor(500);
        DialogFragment dialog = (DialogFragment) findFragment(home, "ServicesSettingsFragment.DIALOG_FRAGMENT_TAG");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backend has to drop the connection first; only then are the catalogue and the switch
        // expected to follow, in the second wait.
        assertTrue(host.waitFor(20000, () -> !strava().isConnected()));
        assertTrue(host.waitFor(10000, () -> !listedConnected() && !isOn(home)));
    }

    /** With a Custom Tabs browser, as a phone with Chrome has, the connect page opens there. */
    @Test
    public void customTabsBrowserGetsTheConnectPage() throws Exception {
        installCustomTabsBrowser();
        Activity home = openServices();
        find(row(home), CompoundButton.class).performClick();
        // Robolectric only records the started intent and opens nothing, so the package and the
        // path of the connect URL can be read straight from it.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BROWSER, browser.getPackage());
        // Only the path is compared; the host of the connect URL isn't checked.
        assertEquals("/users/auth/strava", browser.getData().getPath());
    }

    /** The app adds its own Google Fit row to the services the backend lists, once. */
    @Test
    public void googleFitIsListedOnce() {
        Activity home = openServices();
        // Counts text views showing exactly "Google Fit" across the whole screen; a count of 2
        // would mean the backend's entry and the app's own row were both shown.
        assertEquals(1, count(home.getWindow().getDecorView(), "Google Fit"));
    }

    /** The token a service's own sign-in hands the app (Facebook's) is posted and links that service. */
    @Test
    public void postedServiceTokenLinksTheService() {
        // run() returns either the task's result or its exception, so the assertion message prints
        // whichever came back.
        Object reply = run(new PostAuthenticationTask(new Service("facebook"), "facebook-token-1"));
        assertFalse(String.valueOf(reply), reply instanceof Exception);
        // Checked on the backend's list, not the app's catalogue.
        assertTrue(service("facebook").isConnected());
    }

    private Activity openServices() {
        // The catalogue outlives a test: it is loaded for this test's user first, as at sign-in.
        AtomicBoolean loaded = new AtomicBoolean();
        ServiceCatalog.getInstance().fetchServices(new ServiceCatalog.Callback() {
            @Override
            public void onError(Exception e) {
                loaded.set(true);
            }

            @Override
            public void onSuccess() {
                loaded.set(true);
            }
        });
        assertTrue(host.waitFor(20000, loaded::get));
        open("/settings/services");
        // Waits for the Strava row itself, not just the screen, since the rows appear once the
        // list is filled.
        Activity home = host.runUntil(20000, a -> row(a) != null);
        assertNotNull(AppHost.describe(home), row(home));
        return home;
    }

    /** A browser with the Custom Tabs service, as a phone with Chrome has. */
    private static void installCustomTabsBrowser() {
        // Two entries are registered: a browser activity resolving ACTION_VIEW on an http URL, and
        // a service answering the Custom Tabs service action for the same package. Without them
        // the in-app browser path is taken, as the first test relies on.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = BROWSER;
        activity.activityInfo.name = BROWSER + ".Browser";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = BROWSER;
        service.serviceInfo.name = BROWSER + ".CustomTabs";
        packages.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService").setPackage(BROWSER), service);
    }

    /** Whether the app's services catalogue, which the list shows, has Strava connected. */
    private static boolean listedConnected() {
        Service strava = ServiceCatalog.getInstance().findService("strava");
        // A catalogue without Strava counts as not connected.
        return strava != null && strava.isConnected();
    }

    private Service strava() {
        return service("strava");
    }

    /** The service as the backend lists it for the user now. */
    private Service service(String key) {
        // The cast assumes the task succeeded; if run() returns an exception instead, the cast
        // throws ClassCastException and the test fails there.
        for (Service service : ((ServicesTask.Result) run(new ServicesTask())).services) {
            if (key.equals(service.getKey())) {
                return service;
            }
        }
        // A key the backend doesn't list fails the test instead of returning null.
        throw new AssertionError("no service " + key);
    }

    private static boolean isOn(Activity activity) {
        SimpleSwitchSettingView view = find(row(activity), SimpleSwitchSettingView.class);
        // A row without a switch view counts as off.
        return view != null && view.getValue();
    }

    /** The Strava row of the services list. */
    private static ServiceSettingView row(Activity activity) {
        return row(activity.getWindow().getDecorView());
    }

    private static ServiceSettingView row(View view) {
        if (view instanceof ServiceSettingView) {
            // A ServiceSettingView for another service returns null without its children being
            // searched, so only a row whose own subtree shows "Strava" matches.
            return hasText(view, "Strava") ? (ServiceSettingView) view : null;
        }
        ServiceSettingView found = null;
        if (view instanceof ViewGroup) {
            // The loop condition stops at the first child subtree that yields a row.
            for (int i = 0; found == null && i < ((ViewGroup) view).getChildCount(); i++) {
                found = row(((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }

    /** The number of text views in the tree showing exactly the text. */
    private static int count(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches;
        // the node and all its descendants are counted.
        int found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found += count(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static boolean hasText(View view, String text) {
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        // Stops descending as soon as one matching text view is found.
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = hasText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}
