/*
 * Interfaces for the login screen's model-view-presenter split. The view shows state, the
 * presenter reacts to view events, the model logs in and supplies stored credentials, the
 * navigator leaves the screen and the validator gates the login button.
 */
package com.norlato.pt.ui.utils.login;

public interface LoginContract {
    interface LoginView {
        void setEmail(String emailAddress);

        void setPassword(String password);

        void setLoginEnabled(boolean enabled);

        void setPasswordVisibilityToggleEnabled(boolean enabled);

        void showProgress();

        void hideProgress();

        void showError(Exception error);
    }

    interface LoginNavigator {
        /**
         * LoginPresenterImpl calls this from hideProgress, which EmailLoginView triggers from its
         * forgot-password link.
         */
        void onForgotPassword();

        /**
         * LoginPresenterImpl calls this after a successful login.
         */
        void onAttach();
    }

    interface LoginModel {
        interface LoginCallback {
            void onSuccess();

            void onError(Exception error);
        }

        interface CredentialListener {
            void onCredentialsRetrieved(String emailAddress, String password);
        }

        void setCredentialListener(CredentialListener callback);

        void login(String emailAddress, String password, LoginCallback callback);
    }

    interface LoginPresenter {
        void attachView(LoginView view);

        /**
         * In LoginPresenterImpl this detaches the view; EmailLoginView calls it from
         * onDetachedFromWindow.
         */
        void showProgress();

        void onCredentialsChanged(String emailAddress, String password);

        void hideProgress();

        void onLoginClicked(String emailAddress, String password);
    }

    interface LoginValidator {
        boolean isValid(String emailAddress, String password);
    }
}
