/*
 * Shows the NorlaTo email login form and connects its presenter to a Smart Lock aware model with
 * token login, a navigator for the post-login flow, and a credential validator. The navigator's
 * onAttach runs a PostLoginNavigator, whose errors show retry dialogs that reuse that same
 * navigator. Password help opens the reset screen with NorlaTo reset tasks. When the layout has a
 * toolbar, it becomes the activity's action bar and shows an up arrow.
 */
package com.norlato.pt.ui.onboarding.login;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.credentials.GoogleSmartLockManager;
import com.norlato.analytics.AnalyticsManager;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.auth.ForgotPasswordActivity;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.login.EmailLoginView;
import com.norlato.pt.ui.utils.login.LoginContract;
import com.norlato.pt.ui.utils.login.LoginPresenterImpl;
import com.norlato.pt.ui.utils.login.SmartLockLoginModel;
import com.norlato.pt.ui.utils.login.TokenLoginService;
import com.norlato.pt.ui.utils.login.forgotpassword.NorlatoResetPasswordTaskFactory;
import com.norlato.pt.ui.utils.login.forgotpassword.ResetPasswordConfig;

/**
 * Fragment which represents NorlaTo login with custom toolbar.
 * Contains {@link EmailLoginView}.
 */
public class NorlatoLoginFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_login_by_norlato, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupLoginView(view);
    }

    /**
     * Same wiring as the Fitbit fragment, but with token login, NorlaTo password reset and a
     * longer minimum password.
     */
    private void setupLoginView(View view) {
        // The form view is looked up in the inflated layout, which is why this runs from
        // onViewCreated.
        EmailLoginView loginView = view.findViewById(R.id.login_by_email_login_view);

        // Unlike the Fitbit screen, the login service here is always token based and is not chosen
        // from the login state.
        loginView.setPresenter(new LoginPresenterImpl(
                loginView,
                new SmartLockLoginModel(getActivity(),
                        new TokenLoginService(getTasks()),
                        GoogleSmartLockManager.getInstance()),
                new LoginContract.LoginNavigator() {
                    @Override
                    public void onAttach() {
                        // The retry listener holds this same navigator, so a retry repeats its
                        // GDPR check without fetching the service catalog again.
                        final PostLoginNavigator navigator = new PostLoginNavigator(getContext());
                        navigator.setCallback(new LoginCallbackBase() {
                            @Override
                            public void onLoginError(final Exception e) {
                                ErrorDialogs.createRetryDialog(ErrorMessages.getErrorMessage(getContext(), e), new ErrorDialogs.RetryListener() {
                                    @Override
                                    public void onRetry() {
                                        navigator.retry();
                                    }
                                }).showInManager(getFragmentManager());
                            }
                        });
                        navigator.start();

                    }

                    @Override
                    public void onForgotPassword() {
                        new AnalyticsManager.ViewActionEvent("Login - Trouble - Tapped").send();

                        // The reset screen is started from the fragment's context and given
                        // NorlaTo reset tasks.
                        ForgotPasswordActivity.startMe(getContext(), new ResetPasswordConfig(new NorlatoResetPasswordTaskFactory()));
                    }
                }, new LoginContract.LoginValidator() {
            @Override
            public boolean isValid(String email, String password) {
                // Example: a five-character email passes with a three-character password but fails
                // with a two-character one, so the password minimum is higher than on the Fitbit
                // screen. Both strings must be non-null.
                return email.length() >= 5 && password.length() >= 3;
            }
        }));

        setupToolbar(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Setup is skipped when the layout has no toolbar or the activity has no action bar.
        if (toolbar != null) {
            getNorlaToActivity().setSupportActionBar(toolbar);
            ActionBar actionBar = getNorlaToActivity().getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
