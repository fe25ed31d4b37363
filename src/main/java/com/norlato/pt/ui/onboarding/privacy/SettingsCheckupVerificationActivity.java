/*
 * Runs the settings checkup screen with two presenters sharing one button. An InformationPresenter
 * fills in the title, details and button text, and a VerificationPresenterImpl checks
 * SETTINGS_CHECKUP consent. The information presenter is attached between onStart and onStop, and
 * the verification presenter between onResume and onPause. The verification flag is saved to and
 * restored from the instance-state bundle. When the consent check reports no consent,
 * PostLoginNavigator starts, with a retry dialog for navigation errors.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.onboarding.login.ErrorDialogs;
import com.norlato.pt.ui.onboarding.login.LoginCallbackBase;
import com.norlato.pt.ui.onboarding.login.PostLoginNavigator;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.utils.BundleListener;

/**
 * Activity dialog that checks for consents on settings checkup
 */

public class SettingsCheckupVerificationActivity extends NorlaToActivity implements
        ConsentVerificationContract.VerificationView, InformationContract.InformationView {

    /**
     * progressBar and content are toggled by showLoadingState and showContent.
     */
    private View progressBar;
    private View content;
    private Button button;
    private TextView titleText;
    private TextView detailsText;

    /**
     * Created in onCreate with savedInstanceState, so a pending verification survives recreation.
     */
    private ConsentVerificationContract.VerificationPresenter verifyingPresenter;
    private InformationContract.InformationPresenter informationPresenter;

    @Override
    protected boolean requiresConsentsAffirmation() {
        // Opts this screen out of the base activity's consent-affirmation hook.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.a_settings_checkup_verification);
        initViews();
        // Both presenters share the activity's TaskManager.
        informationPresenter = new InformationPresenterImpl(new InformationDataSourceImpl(getTaskManager()), new InformationViewAdapter(this));
        verifyingPresenter = new VerificationPresenterImpl(new ConsentCheckupSource(getTaskManager()), new ConsentVerificationContract.VerificationListener() {
            @Override
            public void onVerificationRequested() {
                // Runs only when the checker reports no consent; a failed check is reported as
                // consent given and never reaches this point.
                final PostLoginNavigator postLoginNavigator = new PostLoginNavigator(SettingsCheckupVerificationActivity.this);
                postLoginNavigator.setCallback(new LoginCallbackBase() {
                    @Override
                    public void onLoginError(Exception e) {
                        // Navigation errors open a retry dialog; retrying reuses the same
                        // navigator.
                        ErrorDialogs.createRetryDialog(ErrorMessages.getErrorMessage(SettingsCheckupVerificationActivity.this, e), new ErrorDialogs.RetryListener() {
                            @Override
                            public void onRetry() {
                                postLoginNavigator.retry();
                            }
                        }).showInManager(getSupportFragmentManager());
                    }
                });
                postLoginNavigator.start();
            }
        }, savedInstanceState);
    }

    private void initViews() {
        content = findViewById(R.id.gdpr_verification_content);
        titleText = findViewById(R.id.gdpr_verification_title);
        detailsText = findViewById(R.id.gdpr_verification_details);
        button = findViewById(R.id.gdpr_verification_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap notifies both presenters, the information presenter first. The
                // verification presenter then marks verification as needed and shows the progress
                // overlay. The consent check itself runs on the next attachView, which happens in
                // onResume.
                if (informationPresenter != null) {
                    informationPresenter.onButtonClicked();
                }
                if (verifyingPresenter != null) {
                    verifyingPresenter.startVerification();
                }
            }
        });
        progressBar = findViewById(R.id.gdpr_verification_progress);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached in onStart and detached in onStop, a wider window than the verification
        // presenter's.
        if (informationPresenter != null) {
            informationPresenter.attachView(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance(). track("Confirm Fitbit Settings - Presented");
        if (verifyingPresenter != null) {
            // Attaching runs the consent check whenever a verification is pending, so every resume
            // after a tap checks again.
            verifyingPresenter.attachView(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (informationPresenter != null) {
            informationPresenter.detachView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (verifyingPresenter != null) {
            // Detaching drops the view, so a check that finishes while paused hides no progress.
            verifyingPresenter.detachView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a presenter implementing BundleListener saves state; VerificationPresenterImpl
        // writes its flag into outState.
        if (verifyingPresenter != null && verifyingPresenter instanceof BundleListener) {
            ((BundleListener) verifyingPresenter).onBundleReceived(outState);
        }
    }

    @Override
    public void setTitleText(int stringResId) {
        // These setters are skipped when a view is missing from the layout.
        if (titleText != null) {
            titleText.setText(stringResId);
        }
    }

    @Override
    public void setDetailsText(int stringResId) {
        if (detailsText != null) {
            detailsText.setText(stringResId);
        }
    }

    @Override
    public void setButtonText(int stringResId) {
        if (button != null) {
            button.setText(stringResId);
        }
    }

    /**
     * Shows verification dialog content
     */
    @Override
    public void showContent() {
        // Progress fades out on every call, but the content is revealed only if it is not already
        // visible, so repeated calls do not replay the reveal.
        ViewAnimations.fadeOut(progressBar);
        if (content != null && content.getVisibility() != View.VISIBLE) {
            ViewAnimations.reveal(content);
        }
    }

    /**
     * Shows loading state
     */
    @Override
    public void showLoadingState() {
        // Progress appears only after the reveal-duration delay from resources.
        ViewAnimations.fadeInAfter(progressBar, getResources().getInteger(R.integer.fs_core_reveal_duration));
    }

    /**
     * Shows progress view via overlay
     */
    @Override
    public void showProgress() {
        // This overlay is separate from the progressBar used by showLoadingState and showContent.
        ProgressDialogFragment.showProgress(this);
    }

    /**
     * Hides progress view
     */
    @Override
    public void hideProgress() {
        ProgressDialogFragment.hideProgress(this);
    }

    /**
     * Displays the Consent Verification screen
     */
    public static void startMe(Context context) {
        Intent intent = new Intent(context, SettingsCheckupVerificationActivity.class);
        // Clears the task, so this screen becomes the only activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
