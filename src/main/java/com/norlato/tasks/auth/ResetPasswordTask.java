package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.DistinctIdStorage;

/**
 * Task that requests to reset password with the provided email.
 * The result is Void, since the request has no returned value.
 */
public class ResetPasswordTask extends EmailBasedTask {

    public ResetPasswordTask(String email) {
        super(email);
    }

    @Override
    protected Void execute() throws NorlaToApiException, NetworkException {
        return resetPassword();
    }

    protected Void resetPassword() throws NorlaToApiException, NetworkException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().requestPasswordReset(distinctId, email);
        return null;
    }

    @Override
    protected String getName() {
        // The email is part of the name, so reset tasks for different emails get distinct names.
        return String.format("ResetPasswordTask [%s]", email);
    }
}
