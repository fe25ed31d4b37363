package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.auth.SsoCredentials;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.state.DistinctIdStorage;

/**
 * Task that acquires an auth token from the given Fitbit SSO credentials.
 * As an extension to {@link BaseLoginTask}, on successful retrieval of the auth token,
 * user data is stored.
 */
public class CredentialsLoginTask extends BaseLoginTask {

    private final SsoCredentials credentials;
    private final String deviceId;

    public CredentialsLoginTask(SsoCredentials credentials, String deviceId) {
        super();
        this.credentials = credentials;
        this.deviceId = deviceId;
    }

    @Override
    protected LoginResponse fetchAuthToken() throws NorlaToApiException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // Credentials must be non-null, since both the SSO token and the state are read from them.
        // The deviceId is passed as given.
        return UserApi2.getInstance().completeFitbitCallback(credentials.getSsoToken(), distinctId, credentials.getState(), deviceId, BaseLoginTask.isBetaBuild());
    }


    @Override
    protected String getName() {
        return CredentialsLoginTask.class.getSimpleName();
    }
}
