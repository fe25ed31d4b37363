/*
 * Signs in the demo user, opens home and waits for the latest dialog shown, which must be the
 * notice titled Try Cardio. Clicking the notice's positive button must then lead to a home screen
 * showing Cardio.
 */
package com.norlato.pt.ui.notice;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeDialogsTest extends HomeTestBase {

    /** The demo user's notice comes with its sign-in and shows on home; its action opens the action's app path. */
    @Test
    public void noticeShowsAndItsActionOpensItsPath() {
        signInDemo();
        open("/home");
        // Polls for up to 10 s for any dialog; ShadowDialog keeps the latest one shown, whichever
        // activity is on top.
        host.runUntil(10000, activity -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a notice dialog shows", dialog);
        assertTrue(dialog.isShowing());
        // The title is read through appcompat's alertTitle id, matching the AppCompat AlertDialog
        // it is cast to below.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Try Cardio", String.valueOf(title.getText()));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(HomeActivity.class, "Cardio");
    }
}
