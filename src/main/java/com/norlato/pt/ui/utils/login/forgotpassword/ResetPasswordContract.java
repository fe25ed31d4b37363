/*
 * Interfaces of the reset-password screen: the view displays validity, progress and outcomes, and
 * the presenter receives user events. The interactor sends the request and answers through
 * ResetCallback, CancelListener handles leaving the screen, and EmailValidator judges each edit.
 */
package com.norlato.pt.ui.utils.login.forgotpassword;

public interface ResetPasswordContract {

    interface ResetPasswordView {
        void setEmailValid(boolean valid);

        void showProgress();
        void hideProgress();

        void hideKeyboard();

        void showError(Exception exception);
        void showSuccess(String email);
    }

    interface ResetPasswordPresenter {
        void onEmailChanged(String email);
        void submitEmail(String email);
        void onBackPressed();
    }

    interface ResetPasswordInteractor {

        void resetPassword(String email, ResetCallback callback);

        interface ResetCallback {
            void onSuccess();
            void onFailure(Exception e);
        }
    }

    interface CancelListener {
        void onCancelled();
    }

    interface EmailValidator {
        boolean validate(String email);
    }

}
