/*
 * Presenter that gates the login button through the validator, fills the view with credentials the
 * model retrieves, and runs the model's login. It shows progress during the login, then navigates
 * on success or shows the error on failure. attachView and showProgress bracket the view's
 * lifetime: the first registers the credential listener with the model, and the second clears both
 * the view and that listener, so later callbacks find a null view and do nothing.
 */
package com.norlato.pt.ui.utils.login;

public class LoginPresenterImpl implements LoginContract.LoginPresenter {
    private LoginContract.LoginView view;
    private LoginContract.LoginModel model;
    private LoginContract.LoginNavigator navigator;
    private LoginContract.LoginValidator validator;

    private LoginContract.LoginModel.CredentialListener credentialListener = new LoginContract.LoginModel.CredentialListener() {
        @Override
        public void onCredentialsRetrieved(String emailAddress, String password) {
            if (view != null) {
                view.setEmail(emailAddress);
                view.setPassword(password);
                view.setPasswordVisibilityToggleEnabled(false);
            }
        }
    };

    public LoginPresenterImpl(LoginContract.LoginView view, LoginContract.LoginModel model, LoginContract.LoginNavigator navigator, LoginContract.LoginValidator validator) {
        this.view = view;
        this.model = model;
        this.navigator = navigator;
        this.validator = validator;
    }

    @Override
    public void attachView(LoginContract.LoginView view) {
        this.view = view;
        if (model != null) {
            // In SmartLockLoginModel, registering the listener also starts a credential request,
            // so attaching can fill the form with stored credentials.
            model.setCredentialListener(credentialListener);
        }
    }

    @Override
    public void showProgress() {
        view = null;
        if (model != null) {
            model.setCredentialListener(null);
        }

    }

    @Override
    public void onCredentialsChanged(String emailAddress, String password) {
        if (view != null) {
            // A null validator enables the button for any input.
            view.setLoginEnabled(validator == null || validator.isValid(emailAddress, password));

            // An empty password turns the visibility toggle back on after autofill or retrieved
            // credentials turned it off. The password must not be null.
            if (password.length() == 0) {
                view.setPasswordVisibilityToggleEnabled(true);
            }
        }
    }

    @Override
    public void hideProgress() {
        navigator.onForgotPassword();
    }

    @Override
    public void onLoginClicked(String emailAddress, String password) {
        if (view != null) {
            // Progress is shown before the model call, and both callbacks hide it again.
            view.showProgress();
        }

        if (model != null) {
            model.login(emailAddress, password, new LoginContract.LoginModel.LoginCallback() {
                @Override
                public void onSuccess() {
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (navigator != null) {
                        navigator.onAttach();
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError(error);

                    }
                }
            });
        }
    }
}
