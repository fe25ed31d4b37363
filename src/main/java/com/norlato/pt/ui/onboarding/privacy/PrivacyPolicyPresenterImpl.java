/*
 * Drives the privacy policy view. Attaching a view loads the policy with progress shown; success
 * fills in body, title and button text, and failure shows the error. Agreement goes through the
 * data source and then the AgreeListener. The agree button is revealed only after the view reports
 * a loaded page.
 */
package com.norlato.pt.ui.onboarding.privacy;

import com.norlato.api.domain.user.ScreenText;

/**
 * Default impl for PrivacyPolicyPresenter
 */

public class PrivacyPolicyPresenterImpl implements PrivacyPolicyContract.PrivacyPolicyPresenter {

    private PrivacyPolicyContract.PrivacyPolicyView view;
    private PrivacyPolicyContract.PrivacyPolicyDataSource dataSource;
    private PrivacyPolicyContract.AgreeListener agreeListener;

    PrivacyPolicyPresenterImpl(PrivacyPolicyContract.PrivacyPolicyDataSource dataSource,
                               PrivacyPolicyContract.AgreeListener agreeListener) {
        this.dataSource = dataSource;
        this.agreeListener = agreeListener;
    }

    @Override
    public void attachView(PrivacyPolicyContract.PrivacyPolicyView view) {
        // attachView must come before any other call, because loadPolicy, onAgreeClicked and
        // onPageLoaded all use view without a null check.
        this.view = view;
        loadPolicy();
    }

    public void loadPolicy() {
        view.showProgress();
        dataSource.loadPolicy(new PrivacyPolicyContract.PrivacyPolicyDataSource.PolicyLoadCallback() {
            @Override
            public void onLoaded(ScreenText content) {
                view.hideProgress();
                // Null content leaves the web view, title and button text untouched.
                if (content != null) {
                    // showContent starts the page load, and its finish comes back through
                    // onPageLoaded.
                    view.showContent(content.getBody());
                    view.setTitle3(content.getTitle());
                    view.setAgreeButtonText(content.getButtonTitle());
                }
            }

            @Override
            public void onError(Exception e) {
                view.hideProgress();
                view.showError(e);
            }
        });
    }

    @Override
    public void onAgreeClicked() {
        view.showProgress();
        dataSource.submitAgreement(new PrivacyPolicyContract.PrivacyPolicyDataSource.AgreeCallback() {
            @Override
            public void onSubmitted() {
                view.hideProgress();
                // Progress is hidden before the listener is called, because the listener may
                // finish the activity.
                agreeListener.onAgreed();
            }
        });
    }

    @Override
    public void onPageLoaded() {
        view.showAgreeButton();
    }


}
