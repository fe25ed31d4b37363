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

    private String accountId;
    private String accountSecret;

    public ValidateFitbitAccountTask(String fitbitId,
                                     String fitbitSecret) {

        super(Void.class);

        this.accountId = fitbitId;
        this.accountSecret = fitbitSecret;
    }


    @Override
    protected Object execute() throws FitbitValidationException, NetworkException {
        return validateAccount();
    }

    /**
     * The id and secret are passed as given. Success returns null, so a failed check shows up only
     * as FitbitValidationException or NetworkException.
     */
    protected Void validateAccount() throws FitbitValidationException, NetworkException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().validateFitbitUser(distinctId, accountId, accountSecret);
        return null;
    }

    @Override
    protected String getName() {
        return "ValidateFitbitAccountTask";
    }
}
