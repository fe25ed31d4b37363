/*
 * Shows the terms of use in a fragment when a usable WebView is available; otherwise it shows a
 * dialog whose exits end the activity. Callers start it through startMe, which passes two boolean
 * extras that onCreate reads before the base onCreate runs. showButtons is kept in a field because
 * it also decides whether an auth session is required. Analytics events are sent on each resume
 * and on back press.
 */
package com.norlato.pt.ui.onboarding.terms_of_use;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.analytics.event.AnalyticsEvent;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.utils.WebViewUtils;
import com.norlato.state.ApplicationState;

/**
 * Displays the terms of use.
 */
public final class TermsOfUseActivity extends NorlaToActivity {

    private static final String TAG = "TermsOfUseActivity";

    /**
     * Intent extra flagging that the user is in the new user flow.
     */
    public static final String EXTRA_NEW_USER_FLOW = "EXTRA_NEW_USER_FLOW";

    /**
     * Bundle extra to configure whether the buttons should be shown.
     */
    public static final String EXTRA_SHOW_BUTTONS = "EXTRA_SHOW_BUTTONS";

    private boolean showButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing extras default to false, so a start without these extras shows no buttons and
        // requires no auth session.
        boolean newUserFlow = getIntent().getBooleanExtra(EXTRA_NEW_USER_FLOW, false);
        showButtons = getIntent().getBooleanExtra(EXTRA_SHOW_BUTTONS, false);

        super.onCreate(savedInstanceState);

        // Two checks in order: a disabled WebView gets the enable dialog, and an enabled but
        // unsupported version gets the update dialog; only when both pass is the content fragment
        // placed into R.id.dashboard_content.
        if (WebViewUtils.isGoogleWebViewEnabled(this)) {
            if (WebViewUtils.isWebViewVersionSupported(this)) {
                FragmentUtils.replace(getSupportFragmentManager(),
                        "CONTENT_FRAGMENT",
                        new TermsOfUseContent.TermsOfUseContentBuilder().setNewUserFlow(newUserFlow).setShowButtons(showButtons).build(), R.id.dashboard_content);
            } else {
                showWebViewNeedUpdateDialog();
            }
        } else {
            showWebViewDisabledDialog();
        }
    }

    private void showWebViewDisabledDialog() {
        // Both exits from this dialog, the OK button and dismissal, reset the application state
        // and finish, so the user cannot go on past this screen without a WebView.
        new AlertDialogFragment.AlertBuilder()
                .setTitleId(R.string.web_view)
                .setMessageId(R.string.web_view_please_enable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationState.getInstance().reset();
                        finish();
                    }
                })
                .setDismissListener(new AlertDialogFragment.DismissListener() {
                    @Override
                    public void onDismissed() {
                        ApplicationState.getInstance().reset();
                        finish();
                    }
                })
                .build()
                .showInManager(getSupportFragmentManager());
    }

    private void showWebViewNeedUpdateDialog() {
        new AlertDialogFragment.AlertBuilder()
                .setTitleId(R.string.web_view)
                .setMessageId(R.string.web_view_need_update)
                .setPositiveButton(R.string.web_view_update, new AlertDialogFragment.NoOpClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing for the system WebView package, then closes this
                        // screen.
                        AppPathNavigator.openPath(TermsOfUseActivity.this, String.format("market://details?id=%s", "com.google.android.webview"));
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener())
                .setDismissListener(new AlertDialogFragment.DismissListener() {
                    @Override
                    public void onDismissed() {
                        // Dismissal finishes the activity without resetting application state,
                        // unlike the disabled-WebView dialog.
                        finish();
                    }
                })
                .build()
                .showInManager(getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, so returning to this screen records another presentation.
        new AnalyticsEvent("Terms - Presented").send();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        new AnalyticsEvent("Terms - Back - Tapped").send();
    }

    @Override
    protected boolean requiresAuthSession() {
        // Only the variant with buttons requires an auth session; when showButtons is false the
        // terms can be viewed without one.
        return showButtons;
    }

    /**
     * Starts the terms of use activity.
     *
     * @param context Context
     */
    public static void startMe(Context context, boolean newUserFlowState, boolean showButtons) {
        // A null context is logged and the start is skipped rather than throwing.
        if (context == null) {
            Logger.error(TAG, "Unable to start TermsOfUseActivity: context is null");
        } else {
            Intent intent = new Intent(context, TermsOfUseActivity.class);
            intent.putExtra(EXTRA_NEW_USER_FLOW, newUserFlowState);
            intent.putExtra(EXTRA_SHOW_BUTTONS, showButtons);
            context.startActivity(intent);
        }
    }
}
