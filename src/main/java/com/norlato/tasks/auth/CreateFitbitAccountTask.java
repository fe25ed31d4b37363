/*
 * Registers a new Fitbit user from an email, password, name and registration parameters. The
 * returned LoginResponse becomes the auth token for BaseLoginTask's login flow, which then loads
 * and stores the user. A validation failure surfaces as FitbitValidationException before any user
 * state is saved.
 */
package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.a.RegistrationParams;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.FitbitValidationException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.DistinctIdStorage;

/**
 * This task creates a Fitbit account and logs in with it.
 * Registration can fail with a {@link FitbitValidationException}.
 */
public class CreateFitbitAccountTask extends BaseLoginTask {

    private String email;
    private String password;
    private String name;
    private RegistrationParams params;

    public CreateFitbitAccountTask(String email,
                                   String  password,
                                   String name,
                                   RegistrationParams params) {

        super();

        this.email = email;
        this.password = password;
        this.name = name;
        this.params = params;
    }


    @Override
    protected LoginResponse fetchAuthToken() throws FitbitValidationException, NetworkException {

        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        return UserApi2.getInstance().registerFitbitUser(distinctId,
                email,
                password,
                name,
                params);
    }

    @Override
    protected String getName() {
        return "CreateFitbitAccountTask";
    }
}
