/*
 * Logs in again with a remember token kept in SecureStorage, reusing the BaseLoginTask flow.
 * fetchAuthToken exchanges the token for a LoginResponse, after which performLogin loads and
 * stores the user. canExecute and fetchAuthToken read the same storage key. A rejected token is
 * overwritten there.
 */
package com.norlato.tasks.auth;

import android.text.TextUtils;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.BadTokenException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.storage.SecureStorage;

/**
 * Logs in using the stored remember token.
 */
public class AutoLoginTask extends BaseLoginTask {

    @Override
    protected Object getCachedResult() {
        // Returns the user already held in ApplicationState, which performLogin may have stored as
        // null.
        return getCachedUser();
    }

    @Override
    protected boolean canExecute() {
        String tempRememberToken = SecureStorage.getInstance().loadEntry("ApplicationState.KEY_REMEMBER_TOKEN");
        // TextUtils.isEmpty treats both a null and an empty token as missing, so either one makes
        // the task non-runnable.
        return !TextUtils.isEmpty(tempRememberToken);
    }

    @Override
    protected void onLoginSuccess() {
    }

    protected User getCachedUser() {
        return ApplicationState.getInstance().getUser();
    }

    @Override
    protected LoginResponse fetchAuthToken() throws NorlaToApiException {

        // if we get a 403 (bad token), we need to clear out the rememberToken
        String tempRememberToken = SecureStorage.getInstance().loadEntry("ApplicationState.KEY_REMEMBER_TOKEN");
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        try {
            return UserApi2.getInstance().fetchOAuthToken(distinctId, tempRememberToken, BaseLoginTask.isBetaBuild());
        } catch (BadTokenException e) {
            // The entry is overwritten before the rethrow, so BaseLoginTask still receives the
            // BadTokenException and tracks it.
            SecureStorage.getInstance().saveEntry("ApplicationState.KEY_REMEMBER_TOKEN", null);
            throw e;
        }
    }


    @Override
    protected String getName() {
        return "AutoLoginTask";
    }

}
