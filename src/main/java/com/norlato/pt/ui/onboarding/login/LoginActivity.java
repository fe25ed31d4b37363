/*
 * Shows the login choices. The Fitbit and NorlaTo buttons open their own login screens, the
 * sign-up link opens Fitbit account creation, and the Facebook button starts an external service
 * login. The chosen AuthService is kept in a field and saved by key across recreation, because its
 * result arrives later in onActivityResult. That result goes to a ServiceConnector, which reports
 * start, success or failure. On success, a PostLoginNavigator leads through the post-login screens
 * and shows a retry dialog on error. Taps, the screen appearing and back presses each send an
 * analytics event.
 */
package com.norlato.pt.ui.onboarding.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.auth.AuthService;
import com.norlato.api.domain.auth.FacebookService;
import com.norlato.api.domain.user.User;
import com.norlato.auth.ServiceConnector;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.utils.SpannableFormatter;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.onboarding.signup.CreateFitbitAccountActivity;
import com.norlato.pt.ui.utils.ClickableSpanMovementMethod;
import com.norlato.pt.ui.utils.ColorToggleSpan;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.WebViewUtils;
import com.norlato.state.AppConfigManager;

import java.util.Collections;

public class LoginActivity extends NorlaToActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Source tag passed to ServiceConnector.connectFromActivity.
     */
    private static final String SOURCE = "login";

    /**
     * Holds the service whose login is in progress. It is set just before connecting and read in
     * onActivityResult. While it is null, activity results are not handled here.
     */
    private AuthService currentAuthService;

    @Override
    protected boolean requiresAuthSession() {
        // We render a login screen, so we can not check for session here
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login);
        // Restoring before initViews brings back the pending service when the activity is
        // recreated during the external login, so the result can still be handled.
        restoreState(savedInstanceState);
        initViews();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This is the same key that onSaveInstanceState writes. When the key is missing, the
            // field stays null.
            String key = savedInstanceState.getString("ServiceConnector.SERVICE_KEY");
            if (key != null) {
                // The facebook key maps to a new FacebookService. Any other key is looked up among
                // the services in the loaded app config.
                if (key.equals("facebook")) {
                    currentAuthService = new FacebookService();
                } else {
                    AppConfig.NorlaToConfig appConfig = AppConfigManager.getInstance().getConfig();
                    if (appConfig != null && appConfig.getServices() != null) {
                        // The loop does not stop at the first match, so with duplicate keys the
                        // last matching service wins. With no match or no config, the field stays
                        // null.
                        for (AuthService service : appConfig.getServices()) {
                            if (key.equals(service.getKey())) {
                                currentAuthService = service;
                            }
                        }
                    }
                }
            }
        }
    }

    private void initViews() {
        // fitbit
        ((Button) findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ViewActionEvent("Login - Fitbit - Tapped").send();

				FitbitLoginActivity.startMe(LoginActivity.this);
            }
        });

        // sign up
        TextView signUp = findViewById(R.id.login_sign_up);
        // The custom movement method lets the span in the sign-up text receive taps. Its touch
        // slop is taken from the link padding dimension.
        ClickableSpanMovementMethod method = new ClickableSpanMovementMethod();
        method.setTouchSlop(getResources().getDimensionPixelOffset(R.dimen.touchable_link_padding));
        signUp.setMovementMethod(method);
        signUp.setText(prepareSignUpSpannableText());

        // norlato
        ((Button) findViewById(R.id.login_norlato)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ViewActionEvent("Login - Email - Tapped").send();

				NorlatoLoginActivity.startMe(LoginActivity.this);
            }
        });

        // facebook
        ((Button) findViewById(R.id.login_facebook)).setOnClickListener(new ServiceLoginClickListener(new FacebookService()));
    }

    /**
     * Formats the full sign-up string so that the part matching the onboarding sign-up text gets a
     * span built from the red and pressed-red colours. Tapping that span sends an event and opens
     * Fitbit account creation.
     */
    private CharSequence prepareSignUpSpannableText() {
        String fullText = getString(R.string.login_sign_up);
        String toggled = getString(R.string.onboarding_sign_up);
        return SpannableFormatter.format(
                fullText,
                toggled,
                new ColorToggleSpan(ContextCompat.getColor(this, R.color.button_red), ContextCompat.getColor(this, R.color.button_red_pressed)) {
                    @Override
                    public void onClick(View arg0) {
                        new ViewActionEvent("Login - Signup Fitbit - Tapped").send();

                        CreateFitbitAccountActivity.startMe(LoginActivity.this);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        new ViewActionEvent("Login - Presented").send();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        new ViewActionEvent("Login - Back - Tapped").send();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a service login in progress is saved; restoreState reads it back under the same
        // key.
        if (currentAuthService != null) {
            outState.putString("ServiceConnector.SERVICE_KEY", currentAuthService.getKey());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a pending service, only the superclass handles the result.
        if (currentAuthService != null) {
            // pass to service for login completion
            ServiceConnector.create(currentAuthService).handleActivityResult(requestCode, resultCode, data, new ServiceConnector.UserCallback() {
                @Override
                public void onStart() {
                    // The progress dialog shown here is hidden again in both onSuccess and
                    // onFailure.
                    ProgressDialogFragment.showProgress(LoginActivity.this);
                }

                @Override
                public void onSuccess(User user) {
                    ProgressDialogFragment.hideProgress(LoginActivity.this);
                    // The navigator picks the next screen: Fitbit connection, consent or settings
                    // screens, or home. Its error callback shows a retry dialog, and a retry
                    // reuses this navigator and repeats only the GDPR check.
                    final PostLoginNavigator navigator = new PostLoginNavigator(LoginActivity.this);
                    navigator.setCallback(new LoginCallbackBase() {
                        @Override
                        public void onLoginError(final Exception e) {


                            ErrorDialogs.createRetryDialog(ErrorMessages.getErrorMessage((Context) LoginActivity.this, e), new ErrorDialogs.RetryListener() {
                                @Override
                                public void onRetry() {
                                    navigator.retry();
                                }
                            }).showInManager(getSupportFragmentManager());
                        }
                    });
                    navigator.start();

                }

                @Override
                public void onFailure(Exception e) {
                    Log.d(TAG, "Service auth failed", e);
                    ProgressDialogFragment.hideProgress(LoginActivity.this);
                    // The error is tracked with its user-facing message before the same error is
                    // shown.
                    AnalyticsManager.getInstance().track("Login Button - Error", Collections.singletonMap("error", ErrorMessages.getErrorMessage((Context) LoginActivity.this, e)));
                    ErrorMessages.showError(LoginActivity.this, e);
                }
            });
        }
    }

    /**
     * Puts network and WebView checks in front of a service login, in this order. With no network,
     * an alert is shown. An installed but unsupported WebView leads to an update offer. A missing
     * WebView leads to a request to enable it, except for Facebook. Otherwise the login starts.
     */
    private class ServiceLoginClickListener implements View.OnClickListener {
        private final AuthService service;

        private ServiceLoginClickListener(AuthService service) {
            this.service = service;
        }

        @Override
        public void onClick(final View v) {
            if (!NetworkUtils.isConnected()) {
                new AlertDialogFragment.AlertBuilder().setTitleId(R.string.error_no_network).setMessageId(R.string.error_login_no_network).build().showInManager(getSupportFragmentManager());
            } else if (WebViewUtils.isWebViewAvailable(v.getContext()) && !WebViewUtils.isWebViewVersionSupported(v.getContext())) {
                // if web view provider is installed but not supported ask the user to update it
                new AlertDialogFragment.AlertBuilder()
                        .setTitleId(R.string.web_view)
                        .setMessageId(R.string.web_view_need_update)
                        .setPositiveButton(R.string.web_view_update, new AlertDialogFragment.NoOpClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the Play Store listing of the Android System WebView
                                // package through the app's path navigator.
                                AppPathNavigator.openPath(v.getContext(), String.format("market://details?id=%s", "com.google.android.webview"));
                            }
                        })
                        .setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener()).build().showInManager(getSupportFragmentManager());
            } else if (!service.getKey().equals("facebook") && !WebViewUtils.isWebViewAvailable(v.getContext())) {
                // if web view is not installed ask the user to enable it
                new AlertDialogFragment.AlertBuilder().setTitleId(R.string.web_view).setMessageId(R.string.web_view_please_enable).build().showInManager(getSupportFragmentManager());
            } else {
                new ViewActionEvent("Login - " + service.getName() + " - Tapped").send();
                // Stored before connecting so that onActivityResult and onSaveInstanceState can
                // see the service whose login is now open.
                currentAuthService = service;
                ServiceConnector.create(service).connectFromActivity(LoginActivity.this, SOURCE);
            }
        }
    }

	/**
	 * Starts this screen from any context with a plain intent and no extras.
	 */
	public static void startMe(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}
}
