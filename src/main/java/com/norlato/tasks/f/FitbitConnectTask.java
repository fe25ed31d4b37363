package com.norlato.tasks.f;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.SignInException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Sends the Fitbit credentials to the API, linking the user's Fitbit
 * account to their NorlaTo account.
 */
public class FitbitConnectTask extends CacheableTask<Void> {

    /**
     * The Fitbit authorization code.
     */
    private final String authCode;

    /**
     * The Fitbit verifier.
     */
    private final String verifier;

    /**
     * Creates the task.
     *
     * @param authCode the Fitbit authorization code.
     * @param verifier the Fitbit verifier
     */
    public FitbitConnectTask(String authCode, String verifier) {
        // Void result: the task reports only success or failure, and connect always returns null.
        super(Void.class);
        // Both values are kept from construction and sent unchanged each time the task runs.
        this.authCode = authCode;
        this.verifier = verifier;
    }

    /**
     * Links the Fitbit info with the NorlaTo account by making an API call.
     * @return void
     * @throws SignInException Thrown when NorlaToApi throws SignInException.
     */
    protected Void connect() throws SignInException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // There is no login check in this task; the session is whatever is stored at run time.
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();

        UserApi2.getInstance().linkFitbit(authSession, distinctId, authCode, verifier);
        return null;
    }

    @Override
    protected Void execute() throws SignInException {
        // Only SignInException is declared, so any other failure can only escape as an unchecked
        // exception.
        return connect();
    }

    @Override
    protected String getName() {
        return "FitbitConnectTask";
    }
}
