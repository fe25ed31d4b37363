/*
 * Hosts UnlockPremiumFragment as its root screen and forwards the intent extras to it. It enables
 * the NFC app record and sets the beam URI to the subscriptions path. It also listens for notice
 * updates. When an "active program dialog" notice arrives, the premium dialog is built and shown,
 * and dismissing it finishes the activity with RESULT_OK. willShowNotice returns false for that
 * same notice, so it is shown through this listener.
 */
package com.norlato.pt.ui.purchases;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.update.NoticeUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.nfc.NfcController;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.notice.PremiumNotices;
import com.norlato.state.UpdatesManager;

import java.util.List;

/**
 * Activity for unlocking premium subscriptions
 */
public class UnlockPremiumActivity extends NorlaToActivity
{
    private static final String TAG_ROOT_FRAGMENT = "TAG_ROOT_FRAGMENT";

    /**
     * Enabled in onCreate against this activity.
     */
    private final NfcController nfcController = new NfcController();

    /** For listening to notice updates */
    private final UpdatesManager.UpdateListener unlockPremiumUpdateListener = new NoticeUpdateListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.nfcController.enable(this);
        this.nfcController.setAppRecordEnabled(true);
        this.nfcController.setBeamUri(Uri.parse(AppPaths.getSubscriptions()));

        // Clears earlier fragments except the one tagged "MENU" before the root fragment is added.
        FragmentUtils.removeAllExcept(this.getSupportFragmentManager(), "MENU");
        UnlockPremiumFragment rootFragment = new UnlockPremiumFragment();
        if (this.getIntent() != null)
        {
            // Extras may be null. They become the fragment's arguments unchanged.
            rootFragment.setArguments(this.getIntent().getExtras());
        }
        FragmentUtils.add(this.getSupportFragmentManager(), TAG_ROOT_FRAGMENT, rootFragment, R.id.dashboard_content, false);

        UpdatesManager.getInstance().addListener(this.unlockPremiumUpdateListener);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // The event is sent after super.onBackPressed() has already handled the back press.
        new AnalyticsManager.ViewActionEvent("Premium - Back - Tapped").send();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        UpdatesManager.getInstance().removeListener(this.unlockPremiumUpdateListener);
    }

    @Override
    protected boolean willShowNotice(Notice notice)
    {
        // Don't show the active program dialog
        return !("active program dialog".equals(notice.getTrackingId()));
    }

    public static void startMe(Context context)
    {
        Intent intent = new Intent(context, UnlockPremiumActivity.class);
        context.startActivity(intent);
    }

    /**
     * An update listener for receiving NoticeUpdates and exiting when the update is received
     */
    public static class NoticeUpdateListener extends UpdatesManager.UpdateListener
    {
        private final NorlaToActivity activity;

        public NoticeUpdateListener(NorlaToActivity activity)
        {
            super(UpdateObjectType.NOTICE);
            this.activity = activity;
        }

        @Override
        public void onUpdates(List<Update> updates)
        {
            for (Update update : updates)
            {
                // The cast assumes that updates for the NOTICE type are always NoticeUpdate
                // instances.
                NoticeUpdate noticeUpdate = (NoticeUpdate) update;
                Notice modelNotice = noticeUpdate.toNotice();
                if ((modelNotice != null) && ("active program dialog".equals(modelNotice.getTrackingId())))
                {
                    Dialog dialog = PremiumNotices.buildPremiumDialog(this.activity, new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // The result is set only when the dialog is dismissed, not when it is
                            // shown.
                            NoticeUpdateListener.this.activity.setResult(Activity.RESULT_OK);
                            NoticeUpdateListener.this.activity.finish();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }
}
