/*
 * Runs the account-details step of sign-up, with email and password fields, a required terms
 * checkbox, an optional EU-privacy consent block and a Next button. When the view is created it
 * starts a GDPR status request, and the result decides whether EU consent is shown and required
 * and which policy URL the consent screen opens. Next checks consent first, then validates the
 * fields locally, then runs a server-side account validation task. On success it either opens the
 * privacy policy activity for a result or goes straight to the about-you step. Policy URLs start
 * from string resources and can be replaced by app config values.
 */
package com.norlato.pt.ui.onboarding.signup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.GdprData;
import com.norlato.api.domain.user.GdprStatus;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.utils.SpannableFormatter;
import com.norlato.core.utils.SpannedArg;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.WebViewActivity;
import com.norlato.pt.ui.common.FitbitEditText;
import com.norlato.pt.ui.onboarding.login.ErrorDialogs;
import com.norlato.pt.ui.onboarding.privacy.PrivacyPolicyActivity;
import com.norlato.pt.ui.utils.ClickableSpanMovementMethod;
import com.norlato.pt.ui.utils.ColorToggleSpan;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.TextWatcherAdapter;
import com.norlato.state.AppConfigManager;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.ValidateFitbitAccountTask;
import com.norlato.tasks.user.GetGdprStatusTask;

import java.util.LinkedList;

public class CreateFitbitAccountFragment extends BaseFragment {

    /**
     * View references are bound in setUpViews and stay null until onViewCreated has run.
     */
    FitbitEditText emailEditText;
    FitbitEditText passwordEditText;
    ViewGroup euPrivacyWarningContainer;
    Button nextButton;

    CheckBox termsCheckBox;
    TextView termsTextView;
    CheckBox newsletterCheckBox;

    CheckBox euPrivacyCheckBox;
    TextView euPrivacyTextView;

    /**
     * Link targets read by the click spans when a link is tapped, not when the text is built, so a
     * config update after the text exists still changes where the links go.
     */
    String privacyPolicyUrl;
    String termsOfUseUrl;
    /**
     * Replaced by the content base URL of the GDPR status once it loads, then passed to the
     * privacy policy activity.
     */
    String gdprPolicyUrl;

    /**
     * Stays false until the GDPR status loads. It decides whether the EU checkbox is part of
     * isConsentChecked, whether the EU container shows, and which path Next takes after the server
     * accepts the account.
     */
    boolean euPrivacyRequired;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        privacyPolicyUrl = getString(R.string.privacy_policy_url);
        termsOfUseUrl = getString(R.string.terms_of_use_url);
        gdprPolicyUrl = "";

        // A config value that is non-null replaces the matching URL, and a null value keeps the
        // resource default. A failed config load leaves both defaults in place.
        AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
            @Override
            public void onConfigLoaded(AppConfig newAppConfig) {
                AppConfig.NorlaToConfig norlatoConfig = newAppConfig != null ? newAppConfig.getNorlaToConfig() : null;
                if (norlatoConfig != null) {
                    privacyPolicyUrl = norlatoConfig.getPrivacyPolicyUrl() != null ? norlatoConfig.getPrivacyPolicyUrl() : privacyPolicyUrl;
                    termsOfUseUrl = norlatoConfig.getTermsOfUseUrl() != null ? norlatoConfig.getTermsOfUseUrl() : termsOfUseUrl;
                }
            }

            @Override
            public void onConfigFailed(AppConfig noConfig, Exception error) { }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_create_fitbit_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews(view);
    }

    private void setUpViews(View view) {
        emailEditText = view.findViewById(R.id.login_email);
        nextButton = view.findViewById(R.id.login_button);
        // The order of checks matters: consent first, then local field checks, then the network
        // task. A request is only sent when both local checks pass.
        nextButton.setOnClickListener(v -> {
            new AnalyticsManager.ViewActionEvent("Fitbit Registration - Account Details - Next - Tapped").send();
            if (isConsentChecked()) {
                if (validateInput()) {
                    // onStart shows the progress dialog, and both onSuccess and onFailure hide it
                    // before going on, so the dialog never outlives the request.
                    getTasks().execute(
                            new ValidateFitbitAccountTask(
                                    emailEditText.getText().toString(),
                                    passwordEditText.getText().toString()),
                            new TaskListener<Void>() {
                                @Override
                                protected void onSuccess(Void result) {
                                    super.onSuccess(result);

                                    ProgressDialogFragment.hideProgress(getActivity());

                                    // When EU consent is required, the user confirms on the
                                    // privacy policy screen first, and onActivityResult continues
                                    // the flow. Otherwise the about-you step opens at once with
                                    // euPrivacyAccepted set to false.
                                    if (euPrivacyRequired) {
                                        PrivacyPolicyActivity.startMeForResult(CreateFitbitAccountFragment.this, gdprPolicyUrl);
                                    } else {
                                        continueToAboutYou(
                                                emailEditText.getText().toString(),
                                                passwordEditText.getText().toString(),
                                                newsletterCheckBox.isChecked());
                                    }
                                }

                                @Override
                                protected void onFailure(Exception e) {
                                    super.onFailure(e);
                                    ProgressDialogFragment.hideProgress(getActivity());
                                    ErrorMessages.showError(getActivity(), e);
                                }

                                @Override
                                protected void onStart() {
                                    super.onStart();
                                    ProgressDialogFragment.showProgress(getActivity());
                                }
                            });
                } else {
                    showErrorDialog(R.string.err_incorrect_fields);
                }
            } else {
                // validateInput is run only so that field errors show next to the consent message,
                // and its result is ignored. The terms warning wins: if terms is unchecked the
                // terms message shows, and the EU message shows only when terms is checked but EU
                // consent is not.
                validateInput();
                int messageId = !termsCheckBox.isChecked() ?
                        R.string.terms_and_conditions_warning : R.string.eu_privacy_error;
                showErrorDialog(messageId);
            }
        });

        euPrivacyWarningContainer = view.findViewById(R.id.eu_privacy_warning_container);

        loadGdprStatus();

        passwordEditText = view.findViewById(R.id.login_password);

        termsCheckBox = view.findViewById(R.id.terms_of_service_check_box);
        termsTextView = view.findViewById(R.id.terms_of_service_text_view);
        newsletterCheckBox = view.findViewById(R.id.email_newletter_check_box);
        euPrivacyCheckBox = view.findViewById(R.id.eu_privacy_warning_check_box);
        euPrivacyTextView = view.findViewById(R.id.eu_privacy_warning_text_view);

        // The builders set a movement method on these text views, so both views must be bound
        // before the text is built.
        termsTextView.setText(buildTermsText());
        euPrivacyTextView.setText(buildEuPrivacyText());

        // Typing in a field removes that field's error, so an error only lasts until the user
        // edits the field.
        emailEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearEmailError();
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearPasswordError();
            }
        });
    }

    void clearEmailError() {
        // An id of 0 means no error, the same value validateInput uses for a valid field.
        emailEditText.setErrorById(0);
    }

    private void loadGdprStatus() {
        getTasks().execute(new GetGdprStatusTask(), new TaskListener<GdprData>() {
            @Override
            protected void onSuccess(GdprData result) {
                super.onSuccess(result);

                // result is read without a null check, so the task is relied on to deliver a
                // non-null GdprData on success.
                GdprStatus gdprStatus = result.getGdprStatus();

                if (gdprStatus != null && gdprStatus.getAttributes() != null) {
                    gdprPolicyUrl = gdprStatus.getAttributes().getContentBaseUrl();
                }

                // True only when the status and its attributes are both present and they require
                // consent for ACCOUNT_SOFTWARE_FEATURES. A missing status or missing attributes
                // means no EU consent is needed.
                euPrivacyRequired = (gdprStatus != null) && (gdprStatus.getAttributes() != null) &&
                        (gdprStatus.getAttributes().requiresConsent(GdprCategory.ACCOUNT_SOFTWARE_FEATURES));

                euPrivacyWarningContainer.setVisibility(euPrivacyRequired ? View.VISIBLE : View.GONE);
                // The newsletter box starts checked only where EU consent is not required. Where
                // it is required, the user must opt in themselves.
                newsletterCheckBox.setChecked(!euPrivacyRequired);

                // lay out the input fields again after the container's visibility changed
                emailEditText.requestLayout();
                passwordEditText.requestLayout();
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);

                // Retry calls loadGdprStatus again with no limit, so each failure offers another
                // retry dialog.
                ErrorDialogs.createRetryDialog(ErrorMessages.getErrorMessage(getContext(), e),
                        new ErrorDialogs.RetryListener() {
                            @Override
                            public void onRetry() {
                                loadGdprStatus();
                            }
                        })
                        .showInManager(getFragmentManager());
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        new AnalyticsManager.ViewActionEvent("Fitbit Registration - Account Details - Presented").send();
    }

    private boolean validateInput() {
        // Both fields are always checked, so both errors can show at once. For example, "abc" with
        // an empty password gives a count of 2 and a result of false, while a valid email with
        // password "x" gives 0 and true.
        int counErrors = 0;
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            counErrors++;
            emailEditText.setErrorById(R.string.error_invalid_email);
        } else {
            emailEditText.setErrorById(0);
        }
        if (TextUtils.isEmpty(password)) {
            counErrors++;
            passwordEditText.setErrorById(R.string.error_invalid_password);
        } else {
            passwordEditText.setErrorById(0);
        }

        return !(counErrors != 0);
    }

    /**
     * Shows a one-button alert whose OK only dismisses it. It is hosted in the child fragment
     * manager, so it belongs to this fragment.
     */
    private void showErrorDialog(int errorMessageId) {
        AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
        builder.setMessageId(errorMessageId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.build().showInManager(getChildFragmentManager());
    }

    protected void clearPasswordError() {
        passwordEditText.setErrorById(0);
    }

    private CharSequence buildEuPrivacyText() {
        String euPrivacyText = getString(R.string.create_fitbit_account_eu_privacy);
        String learnMore = getString(R.string.create_fitbit_account_eu_privacy_learn_more);
        String dataProtectionLaws = getString(R.string.create_fitbit_account_eu_privacy_data_protection_laws);

        // The colors stay 0 when the fragment has no context, and the spans are built with those
        // values.
        int touchableTextColor = 0;
        int touchablePressedTextColor = 0;

        if (getContext() != null) {
            touchableTextColor = ContextCompat.getColor(getContext(), R.color.white);
            touchablePressedTextColor = ContextCompat.getColor(getContext(), R.color.white_pressed);
        }

        // A clickable-span movement method is needed for taps on the spans to reach their onClick.
        // Touch slop comes from the link padding dimension.
        final ClickableSpanMovementMethod method = new ClickableSpanMovementMethod();
        method.setTouchSlop(getResources().getDimensionPixelOffset(R.dimen.touchable_link_padding));
        euPrivacyTextView.setMovementMethod(method);


        LinkedList<SpannedArg> args = new LinkedList<>();

        // Both links in the EU text open the same page: the current privacyPolicyUrl with a fixed
        // string resource appended, titled as the privacy policy.
        args.add(new SpannedArg(dataProtectionLaws,
                new ColorToggleSpan(touchableTextColor, touchablePressedTextColor, true) {
                    @Override
                    public void onClick(View widget) {
                        WebViewActivity.startMe(getActivity(), privacyPolicyUrl.concat(getString(R.string.privacy_policy_int_ops_data_transfers)),
                                R.string.settings_privacy_policy);
                    }
                }));
        args.add(new SpannedArg(learnMore,
                new ColorToggleSpan(touchableTextColor, touchablePressedTextColor, true) {
                    @Override
                    public void onClick(View widget) {
                        WebViewActivity.startMe(getActivity(), privacyPolicyUrl.concat(getString(R.string.privacy_policy_int_ops_data_transfers)),
                                R.string.settings_privacy_policy);
                    }
                }));

        return SpannableFormatter.format(euPrivacyText, args);
    }

    /**
     * The path without the privacy screen always reports the EU privacy terms as not accepted.
     */
    private void continueToAboutYou(final String email, final String password,
                                    final boolean newsletterSubscription) {
        openAboutYou(email, password, newsletterSubscription, false);
    }

    private void openAboutYou(final String email, final String password,
                              final boolean newsletterSubscription, final boolean euPrivacyAccepted) {
        AboutYouActivity.startMe(getActivity(), email, password, newsletterSubscription,
                euPrivacyAccepted);
    }

    /**
     * Builds the terms text with three links. Terms of use and privacy policy use the
     * config-updatable fields, while the cookie link always uses its string resource URL.
     */
    private CharSequence buildTermsText() {
        String text = getString(R.string.terms_and_conditions);

        String termsOfUse = getString(R.string.terms_of_use);
        String privacyPolicy = getString(R.string.settings_privacy_policy);
        String cookieUse = getString(R.string.cookie_use);

        int touchableTextColor = 0;
        int touchablePressedTextColor = 0;

        if (getContext() != null) {
            touchableTextColor = ContextCompat.getColor(getContext(), R.color.white);
            touchablePressedTextColor = ContextCompat.getColor(getContext(), R.color.white_pressed);
        }

        final ClickableSpanMovementMethod method = new ClickableSpanMovementMethod();
        method.setTouchSlop(getResources().getDimensionPixelOffset(R.dimen.touchable_link_padding));
        termsTextView.setMovementMethod(method);

        LinkedList<SpannedArg> args = new LinkedList<>();
        args.add(new SpannedArg(termsOfUse,
                new ColorToggleSpan(touchableTextColor, touchablePressedTextColor, true) {
                    @Override
                    public void onClick(View widget) {
                        WebViewActivity.startMe(getActivity(), termsOfUseUrl, R.string.terms_of_use);
                    }
                }));
        args.add(new SpannedArg(privacyPolicy,
                new ColorToggleSpan(touchableTextColor, touchablePressedTextColor, true) {
                    @Override
                    public void onClick(View widget) {
                        WebViewActivity.startMe(getActivity(), privacyPolicyUrl,
                                R.string.settings_privacy_policy);
                    }
                }));
        args.add(new SpannedArg(cookieUse,
                new ColorToggleSpan(touchableTextColor, touchablePressedTextColor, true) {
                    @Override
                    public void onClick(View widget) {
                        WebViewActivity.startMe(getActivity(), getString(R.string.cookie_policy_url),
                                R.string.cookie_use);
                    }
                }));

        return SpannableFormatter.format(text, args);
    }

    /**
     * When EU consent is required both boxes must be checked, otherwise only terms. For example,
     * with EU required, terms checked and EU unchecked, this returns false.
     */
    private boolean isConsentChecked() {
        return euPrivacyRequired ? termsCheckBox.isChecked() && euPrivacyCheckBox.isChecked() : termsCheckBox.isChecked();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK moves on, here with euPrivacyAccepted set to true. Any other result code
        // leaves the user on this screen with the fields as typed.
        if (resultCode == Activity.RESULT_OK) {
            openAboutYou(emailEditText.getText().toString(), passwordEditText.getText().toString(),
                    newsletterCheckBox.isChecked(), true);
        }
    }
}
