package com.norlato.pt.ui.notice;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norlato.api.domain.notice.Notice;
import com.norlato.pt.ui.home.HomeActivity;
import com.norlato.pt.ui.home.HomeTestBase;
import com.norlato.state.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeDialogsTest extends HomeTestBase {

    /** A login notice shows on home, and its action opens the action's app path. */
    @Test
    public void noticeShowsAndItsActionOpensItsPath() {
        signInDemo();
        Notice notice = new Gson().fromJson("{\"title\":\"Try Cardio\",\"content\":\"New room\",\"style\":\"alert\","
                + "\"tracking_id\":\"cardio\",\"urls\":[{\"title\":\"Open\",\"url\":\"norlato://app/rooms\"}]}", Notice.class);
        ApplicationState.getInstance().addNotices(Collections.singletonList(notice));
        open("/home");
        host.runUntil(10000, activity -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a notice dialog shows", dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        System.out.println("NOTICE " + (title == null ? null : title.getText()));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(HomeActivity.class, "Cardio");
    }
}
