/*
 * Routes a notice by its tracking id: two reserved ids trigger built-in behaviour, and every other
 * non-null id is passed to NoticeDialogs. The premium dialog is built from a layout inside a
 * themed Dialog and sends analytics events when shown and when its dismiss button is tapped. It is
 * returned unshown, so the caller decides when to show it.
 */
package com.norlato.pt.ui.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.domain.notice.Notice;
import com.norlato.pt.R;
import com.norlato.state.UserSavedState;

/**
 * Utility to create the Premium Unlocked notice dialog.
 */
public class PremiumNotices {

    /**
     * Handle special premium notice content by creating the appropriate alert dialog,
     * otherwise fall back to generic alert data notices.
     */
    public static void handleNotice(FragmentActivity parentActivity, Notice notice) {
        // Switching on a null String would throw, so notices without a tracking id are dropped
        // here.
        if (notice.getTrackingId() == null) {
            return;
        }
        // built in notice tracking ids
        switch (notice.getTrackingId()) {
            case "active program dialog":
                createPremiumDialog(parentActivity).show();
                break;
            // The rating notice shows no dialog; it only sets a saved flag.
            case "rating_notice":
                UserSavedState.setDashboardCardRate(true);
                break;
            default:
                NoticeDialogs.showNotice(parentActivity, notice);
        }
    }

    public static Dialog createPremiumDialog(Activity parentActivity) {
    // Passes a listener that does nothing on dismiss.
    return buildPremiumDialog(parentActivity, new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    });
}

    public static Dialog buildPremiumDialog(Context context, final DialogInterface.OnDismissListener onDismissListener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_NorlaTo_UnlockPremiumAlert);
        // Content must be set before findViewById; the layout must contain dialog_dismiss_button
        // or the next line throws.
        dialog.setContentView(R.layout.f_notice_premium_unlocked);
        dialog.setOnDismissListener(onDismissListener);
        dialog.findViewById(R.id.dialog_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ViewActionEvent("Premium Welcome - Get Started - Tapped").send();
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new ViewActionEvent("Premium Welcome - Presented").send();
            }
        });
        return dialog;
    }
}
