package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.state.DistinctIdStorage;

/**
 * Task that takes in authorization code as part of authorization code flow, and loads in
 * current authorization token through that code.
 * As extension to {@link BaseLoginTask}, the user data is loaded upon success of task.
 */
public class LoginWithCodeTask extends BaseLoginTask {

    protected final String code;

    /**
     * Instantiates a new Login with code task.
     *
     * @param code authorization code to be used in the task
     */
    public LoginWithCodeTask(String code) {
        super();
        this.code = code;
    }

    @Override
    protected LoginResponse fetchAuthToken() throws NorlaToApiException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // The same distinct id is sent with the code as with every other request here.
        return UserApi2.getInstance().fetchOAuthToken(distinctId, code, BaseLoginTask.isBetaBuild());
    }

    @Override
    protected String getName() {
        return "LoginWithCodeTask";
    }
}
