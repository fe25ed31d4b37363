/*
 * LoginModel that logs in through a LoginService and pairs it with a smart-lock credential store.
 * Setting a credential listener starts a credential request, and any retrieved credential is
 * passed to that listener. A successful login saves the credentials and reports success to the
 * LoginCallback only after the save outcome arrives, while a failed login reports its error at
 * once. Failed saves that have a resolution, and every failed retrieval, go to resolveStatus under
 * separate request codes.
 */
package com.norlato.pt.ui.utils.login;

import android.app.Activity;
import android.content.IntentSender;

import com.norlato.api.exception.SignInException;
import com.norlato.core.logging.Logger;
import com.norlato.credentials.GoogleSmartLockManager;
import com.norlato.pt.ui.utils.login.LoginContract.LoginModel;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;

public class SmartLockLoginModel implements LoginModel {
    private LoginModel.CredentialListener credentialListener;
    private LoginService loginService;
    /**
     * Kept from the latest login call because the save listener, not the service callback, reports
     * success.
     */
    private LoginModel.LoginCallback loginCallback;

    private GoogleSmartLockManager smartLockClient;
    private Activity activity;

    public SmartLockLoginModel(Activity activity, LoginService loginService, GoogleSmartLockManager smartLockClient) {
        this.activity = activity;
        this.loginService = loginService;
        this.smartLockClient = smartLockClient;
    }

    @Override
    public void setCredentialListener(LoginModel.CredentialListener credentialListener) {
        this.credentialListener = credentialListener;
        if (credentialListener == null) {
            // Clearing the listener unhooks the store, so retrieved credentials stop reaching the
            // presenter.
            smartLockClient.setCredentialListener(null);
        } else {
            smartLockClient.setCredentialListener(credentialCallbacks);
            smartLockClient.requestCredentials();
        }
    }

    @Override
    public void login(final String emailAddress, final String password, final LoginModel.LoginCallback callback) {
        loginCallback = callback;
        loginService.login(emailAddress, password, new LoginService.LoginServiceCallback() {
            @Override
            public void onSuccess(LoginResult2 data) {
                // Success is not reported here; it waits on the outcome of the save.
                if (smartLockClient != null) {
                    smartLockClient.setSaveListener(smartLockCallbacks);
                    smartLockClient.saveCredentials(emailAddress, password);
                }
            }

            @Override
            public void onFailure(Exception error) {
                // Only a SignInException removes the matching stored credentials; other errors
                // keep them.
                if (error instanceof SignInException && smartLockClient != null) {
                    smartLockClient.deleteCredentials(emailAddress, password);
                }
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    private GoogleSmartLockManager.SaveListener smartLockCallbacks = new GoogleSmartLockManager.SaveListener() {

        @Override
        public void onSaveSuccess() {
            smartLockClient.setSaveListener(null);
            if (loginCallback != null) {
                loginCallback.onSuccess();
            }

        }

        @Override
        public void onSaveFailed(Status status) {
            // When a resolution exists, success is deferred and the save listener stays
            // registered. Otherwise the failed save still counts as a successful login.
            if (status.hasResolution() && activity != null) {
                resolveStatus(status, 4346);
            } else {
                smartLockClient.setSaveListener(null);
                if (loginCallback != null) {
                    loginCallback.onSuccess();
                }
            }
        }
    };

    private GoogleSmartLockManager.CredentialListener credentialCallbacks = new GoogleSmartLockManager.CredentialListener() {
        @Override
        public void onCredentialRetrieved(Credential credential) {
            // The credential's id is passed on as the email address.
            credentialListener.onCredentialsRetrieved(credential.getId(), credential.getPassword());
        }

        @Override
        public void onCredentialRequestFailed(Status status) {
            resolveStatus(status, 4345);
        }
    };

    /**
     * Does nothing without an activity. A SendIntentException is logged and not rethrown.
     */
    private void resolveStatus(Status status, int requestCode) {
        try {
            if (activity != null) {
                status.startResolutionForResult(activity, requestCode);
            }
        } catch (IntentSender.SendIntentException e) {
            Logger.error("EmailLoginModel", "STATUS: Failed to send resolution.", e);
        }
    }
}
