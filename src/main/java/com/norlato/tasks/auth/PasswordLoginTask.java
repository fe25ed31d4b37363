/*
 * Logs in with an email and password through UserApi2's plain signIn call, unlike the Fitbit
 * sign-in that LoginTask uses. BaseLoginTask then loads the user from the returned LoginResponse
 * and stores it.
 */
package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.state.DistinctIdStorage;

/**
 * Task for logging in user with email and password
 */
public class PasswordLoginTask extends BaseLoginTask {

    private final String email;
    private final String password;

    public PasswordLoginTask(String email, String password) {
        super();

        this.email = email;
        this.password = password;
    }

    @Override
    protected LoginResponse fetchAuthToken() throws NorlaToApiException, NetworkException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // The distinct id is read from DistinctIdStorage on each call rather than kept in a field.
        return UserApi2.getInstance().signIn(distinctId, email, password, BaseLoginTask.isBetaBuild());
    }

    @Override
    protected String getName() {
        return "LoginTask";
    }
}
