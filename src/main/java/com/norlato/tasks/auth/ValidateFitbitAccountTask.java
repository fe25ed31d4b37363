package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.exception.FitbitValidationException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * This task validates fitbit user information and reports errors associated with
 * fitbit account validation through {@link FitbitValidationException}.
 */
public class ValidateFitbitAccountTask extends CacheableTask {

    private String email;
    private String password;

    public ValidateFitbitAccountTask(String email,
                                     String password) {

        super(Void.class);

        this.email = email;
        this.password = password;
    }


    @Override
    protected Object execute() throws FitbitValidationException, NetworkException {
        return validateAccount();
    }

    /**
     * The email and password are passed as given. Success returns null, so a failed check shows
     * up only as FitbitValidationException or NetworkException.
     */
    protected Void validateAccount() throws FitbitValidationException, NetworkException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().validateFitbitUser(distinctId, email, password);
        return null;
    }

    @Override
    protected String getName() {
        return "ValidateFitbitAccountTask";
    }
}
