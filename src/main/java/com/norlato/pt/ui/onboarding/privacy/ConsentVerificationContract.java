/*
 * Groups the interfaces of the settings-checkup consent flow. A VerificationPresenter is tied to a
 * VerificationView and asks a ConsentChecker for the status. Through the ConsentCheckListener
 * answer, it decides whether to tell a VerificationListener that verification is needed. In
 * VerificationPresenterImpl, attachView and detachView mark the window in which the view may be
 * used.
 */
package com.norlato.pt.ui.onboarding.privacy;

/**
 * MVP contract for Consent Verification screen
 */

public interface ConsentVerificationContract {

    /**
     * Interface for checking user consent status
     */
    interface ConsentChecker {
        /**
         * Check consent status
         * @param callback will receive consent status
         */
        void checkConsent(ConsentCheckListener callback);

        /**
         * Callback for consent check
         */
        interface ConsentCheckListener {
            /**
             * In VerificationPresenterImpl only false leads to onVerificationRequested.
             */
            void onConsentChecked(boolean isConsentGiven);
        }
    }

    /**
     * Controller interface for verification view
     */
    interface VerificationPresenter {
        void attachView(final VerificationView view);
        void detachView();
        void startVerification();
    }

    /**
     * User interaction view
     */
    interface VerificationView {
        /**
         * Shows verification progress
         */
        void showProgress();

        /**
         * Hides verification progress
         */
        void hideProgress();
    }

    /**
     * Callback for verification
     */
    interface VerificationListener {

        /**
         * User requested verification, neediness was checked
         */
        void onVerificationRequested();

    }
}
