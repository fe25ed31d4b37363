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

    private String firstName;
    private String lastName;
    private String email;
    private RegistrationParams callback;

    public CreateFitbitAccountTask(String fitbitFirstName,
                                   String  fitbitLastName,
                                   String fitbitEmail,
                                   RegistrationParams callback) {

        super();

        this.firstName = fitbitFirstName;
        this.lastName = fitbitLastName;
        this.email = fitbitEmail;
        this.callback = callback;
    }


    /**
     * A FitbitValidationException from registration propagates out of performLogin, and nothing is
     * saved.
     */
    @Override
    protected LoginResponse fetchAuthToken() throws FitbitValidationException, NetworkException {

        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        return UserApi2.getInstance().registerFitbitUser(distinctId,
                firstName,
                lastName,
                email,
                callback);
    }

    @Override
    protected String getName() {
        return "CreateFitbitAccountTask";
    }
}
