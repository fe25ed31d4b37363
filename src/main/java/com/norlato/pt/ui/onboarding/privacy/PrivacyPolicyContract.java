/*
 * Defines the roles of the privacy policy screen. A presenter loads the policy into the view when
 * attached and handles the agree tap. A view renders content, text and progress. A data source
 * loads the ScreenText and submits agreement. AgreeListener is called once submission completes;
 * in PrivacyPolicyFragment it finishes the activity with RESULT_OK.
 */
package com.norlato.pt.ui.onboarding.privacy;

import com.norlato.api.domain.user.ScreenText;

/**
 * MVP contract for Privacy Policy screen
 */

public interface PrivacyPolicyContract {

    /**
     * Controller interface for Privacy Policy
     */
    interface PrivacyPolicyPresenter {
        /**
         * Initializes presenter with the view
         * @param view is a UI view
         */
        void attachView(PrivacyPolicyView view);

        /**
         * User has agreed to the policy, submits the agreement
         */
        void onAgreeClicked();

        /**
         * Page has been loaded in the webview
         */
        void onPageLoaded();
    }

    /**
     * User interaction view
     */
    interface PrivacyPolicyView {
        /**
         * Shows progress views
         */
        void showProgress();

        /**
         * Shows error message
         *
         * @param e exception to show
         */
        void showError(Exception e);

        /**
         * Display the agree button
         */
        void showAgreeButton();

        /**
         * Shows loaded content
         * @param content is the content
         */
        void showContent(String content);

        /**
         * Hides progress views
         */
        void hideProgress();


        /**
         * Sets the Title3 text
         * @param title the text to show
         */
        void setTitle3(String title);

        /**
         * Sets the Agree button text
         * @param buttonText the text to display
         */
        void setAgreeButtonText(String buttonText);
    }

    /**
     * Model interface for Privacy Policy screen
     */
    interface PrivacyPolicyDataSource {
        /**
         * Submits user's agreement with Privacy Policy
         * @param callback will be called after submitting is complete
         */
        void submitAgreement(AgreeCallback callback);

        /**
         * Loads Privacy Policy
         * @param callback will receive data
         */
        void loadPolicy(PolicyLoadCallback callback);

        /**
         * Callback for data load
         */
        interface PolicyLoadCallback {
            /**
             * Content may be null when the response lacks the expected section;
             * PrivacyPolicyPresenterImpl then only hides progress.
             */
            void onLoaded(ScreenText content);
            /**
             * Called instead of onLoaded when the content task fails.
             */
            void onError(Exception e);
        }

        /**
         * Callback for submitting user's agreement
         */
        interface AgreeCallback {
            /**
             * There is no error variant: submission is only ever reported as complete.
             */
            void onSubmitted();
        }

    }

    /**
     * Interface for callback for user agreement
     */
    interface AgreeListener {
        /**
         * Called after AgreeCallback.onSubmitted, once the presenter has hidden progress.
         */
        void onAgreed();
    }
}
