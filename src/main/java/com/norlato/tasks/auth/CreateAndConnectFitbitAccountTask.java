/*
 * Links a Fitbit account to the user who is already logged in. It sends the stored auth session,
 * the distinct id and the given Fitbit id, token and registration parameters to UserApi2. The task
 * produces no value: the result type is Void and connectAccount returns null, so success shows
 * only as the absence of an exception.
 */
package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.a.RegistrationParams;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * This task creates a Fitbit account and connects it to the currently logged in user.
 */
public class CreateAndConnectFitbitAccountTask extends CacheableTask {

    private String fitbitId;
    private String fitbitToken;
    private RegistrationParams callback;

    public CreateAndConnectFitbitAccountTask(String fitbitId,
                                             String fitbitToken,
                                             RegistrationParams callback) {

        super(Void.class);

        this.fitbitId = fitbitId;
        this.fitbitToken = fitbitToken;
        this.callback = callback;
    }


    @Override
    protected Object execute() throws NorlaToApiException, NetworkException {
        return connectAccount();
    }

    protected Void connectAccount() throws NorlaToApiException, NetworkException {
        // Reads the session stored by an earlier login; this task does not override canExecute to
        // check that one exists.
        LoginResponse auth = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().registerLinkFitbit(auth, distinctId,
                fitbitId,
                fitbitToken,
                callback);

        return null;
    }

    @Override
    protected String getName() {
        return "CreateAndConnectFitbitAccountTask";
    }

}
