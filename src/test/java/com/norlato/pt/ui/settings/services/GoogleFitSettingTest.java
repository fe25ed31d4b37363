/*
 * Drives the Google Fit row of the services settings: it finds the row's switch in the view tree,
 * taps it, waits for the Google Fit dialog fragment, taps its connect button and then waits for
 * GoogleFitManager to report a connection.
 */
package com.norlato.pt.ui.settings.services;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;

import com.norlato.credentials.GoogleFitManager;
import com.norlato.pt.AppHost;
import com.norlato.pt.R;
import com.norlato.pt.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitSettingTest extends SignedInTestBase {

    @Test
    public void googleFitConnectsFromItsSwitch() {
        open("/settings/services");
        // Searches the whole decor view because the row's depth in the list isn't fixed; the
        // search is repeated on the found activity to get the view itself.
        Activity top = host.runUntil(15000, a -> find(a.getWindow().getDecorView(), GoogleFitSettingView.class) != null);
        GoogleFitSettingView row = find(top.getWindow().getDecorView(), GoogleFitSettingView.class);
        assertNotNull(AppHost.describe(top), row);
        CompoundButton toggle = find(row, CompoundButton.class);
        assertNotNull(toggle);
        toggle.performClick();
        // This wait's result isn't asserted; the assertNotNull on the looked-up fragment below
        // does that job.
        host.waitFor(10000, () -> findFragment(top, "ServicesSettingsFragment.GOOGLE_FIT_DIALOG_TAG") != null);

        DialogFragment dialog = (DialogFragment) findFragment(top, "ServicesSettingsFragment.GOOGLE_FIT_DIALOG_TAG");
        assertNotNull(dialog);
        // A DialogFragment shown as a dialog keeps its views in the dialog's window, while one
        // embedded in a layout has them in getView(), so either source is taken.
        View content = dialog.getDialog() != null ? dialog.getDialog().getWindow().getDecorView() : dialog.getView();
        content.findViewById(R.id.dialog_google_fit_connect_button).performClick();
        assertTrue(host.waitFor(10000, () -> GoogleFitManager.getInstance().isConnected()));
    }
}
