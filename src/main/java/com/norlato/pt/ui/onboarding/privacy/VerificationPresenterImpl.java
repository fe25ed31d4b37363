/*
 * Keeps one flag, needVerifying: startVerification sets it, and attachView acts on it by asking
 * the ConsentChecker, forwarding a negative answer to the VerificationListener. The flag survives
 * recreation through onBundleReceived and the constructor's bundle. It is never cleared, so once
 * set, every later attachView runs the check again.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.os.Bundle;

import com.norlato.utils.BundleListener;

/**
 * Default implementation for ConsentVerification presenter
 */

public class VerificationPresenterImpl implements ConsentVerificationContract.VerificationPresenter, BundleListener {

    private static final String KEY_NEED_VERIFYING = "ConsentVerificationPresenter.KEY_NEED_VERIFYING";

    private ConsentVerificationContract.ConsentChecker consentChecker;
    private ConsentVerificationContract.VerificationListener verificationListener;

    private ConsentVerificationContract.VerificationView view;
    /**
     * False by default and when the bundle lacks the key; set only by startVerification or
     * restoreState.
     */
    private boolean needVerifying;

    /**
     * Hides the overlay only if a view is attached when the answer arrives.
     */
    private ConsentVerificationContract.ConsentChecker.ConsentCheckListener consentCallback = new ConsentVerificationContract.ConsentChecker.ConsentCheckListener() {
        @Override
        public void onConsentChecked(boolean isConsentGiven) {
            if (view != null) {
                view.hideProgress();
            }
            // A true answer, from either the checker's success or its failure path, ends the flow
            // without calling the listener.
            if (!isConsentGiven && verificationListener != null) {
                verificationListener.onVerificationRequested();
            }
        }
    };

    VerificationPresenterImpl(ConsentVerificationContract.ConsentChecker consentChecker, ConsentVerificationContract.VerificationListener verificationListener, Bundle params) {
        this.consentChecker = consentChecker;
        this.verificationListener = verificationListener;
        // A null bundle, as on first creation, leaves needVerifying false.
        restoreState(params);
    }

    private void restoreState(Bundle params) {
        if (params != null) {
            needVerifying = params.getBoolean(KEY_NEED_VERIFYING);
        }
    }

    @Override
    public void attachView(ConsentVerificationContract.VerificationView view) {
        this.view = view;
        // For example, after startVerification followed by onPause and onResume, this attach
        // starts the check.
        checkConsentIfNeeded();
    }

    private void checkConsentIfNeeded() {
        if (needVerifying && consentChecker != null) {
            consentChecker.checkConsent(consentCallback);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void startVerification() {
        // Setting the flag does not start the check; the check runs on the next attachView.
        needVerifying = true;
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void onBundleReceived(Bundle bundle) {
        if (bundle != null) {
            // Written under KEY_NEED_VERIFYING, the same key that restoreState reads.
            bundle.putBoolean(KEY_NEED_VERIFYING, needVerifying);
        }
    }
}
