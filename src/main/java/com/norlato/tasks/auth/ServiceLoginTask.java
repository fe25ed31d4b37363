package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.ServicesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.state.DistinctIdStorage;

/**
 * Task that retrieves authorization code based on the service, and loads authorization token upon
 * successful fetch of code.
 * As extension to {@link LoginWithCodeTask}, the user data is loaded upon success of task.
 */
public class ServiceLoginTask extends LoginWithCodeTask {

    protected final String serviceId;

    /**
     * Constructor for instantiating the task.
     *
     * @param code The authorization code
     * @param serviceId The service identifier passed along with the code
     */
    public ServiceLoginTask(String code, String serviceId) {
        super(code);

        this.serviceId = serviceId;
    }

    @Override
    protected LoginResponse fetchAuthToken() throws NorlaToApiException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // Called with a null auth session, and the result is fed straight into the token exchange.
        // The same distinct id is used for both requests.
        String authCode = ServicesApi.getInstance().authorizeService(null, distinctId, serviceId, code);
        return UserApi2.getInstance().fetchOAuthToken(distinctId, authCode, BaseLoginTask.isBetaBuild());
    }

    @Override
    protected String getName() {
        return "ServiceLoginTask";
    }
}
