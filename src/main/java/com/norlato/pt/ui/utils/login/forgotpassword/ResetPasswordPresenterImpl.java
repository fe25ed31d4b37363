/*
 * Drives the reset-password screen. Each email edit is validated and the result is shown. A submit
 * hides the keyboard, shows progress and hands the email to the interactor, and back is passed to
 * the cancel listener. Both outcomes of the request hide progress before showing success or the
 * error.
 */
package com.norlato.pt.ui.utils.login.forgotpassword;

public class ResetPasswordPresenterImpl implements ResetPasswordContract.ResetPasswordPresenter {

    private ResetPasswordContract.ResetPasswordView view;
    private ResetPasswordContract.ResetPasswordInteractor interactor;
    private ResetPasswordContract.EmailValidator validator;
    private ResetPasswordContract.CancelListener cancelListener;

    public ResetPasswordPresenterImpl(ResetPasswordContract.ResetPasswordInteractor interactor,
                                      ResetPasswordContract.ResetPasswordView view,
                                      ResetPasswordContract.CancelListener cancelListener,
                                      ResetPasswordContract.EmailValidator validator) {
        this.interactor = interactor;
        this.view = view;
        this.cancelListener = cancelListener;
        this.validator = validator;
    }

    @Override
    public void submitEmail(final String email) {
        this.view.hideKeyboard();
        this.view.showProgress();
        // The submitted email is captured here, so the success message names the address that was
        // sent even if the field changed while the request ran.
        this.interactor.resetPassword(email, new ResetPasswordContract.ResetPasswordInteractor.ResetCallback() {
            @Override
            public void onSuccess() {
                view.hideProgress();
                view.showSuccess(email);
            }

            @Override
            public void onFailure(Exception e) {
                view.hideProgress();
                view.showError(e);
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.cancelListener.onCancelled();
    }

    @Override
    public void onEmailChanged(String email) {
        // Runs on each change passed in, so the view's valid flag tracks the latest text rather
        // than the last submitted one.
        this.view.setEmailValid(this.validator.validate(email));
    }
}
