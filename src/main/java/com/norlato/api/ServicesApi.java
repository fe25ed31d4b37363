package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotEmpty;
import static com.norlato.api.ApiPreconditions.checkSession;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.auth.Service;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.a.ResultCode;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements all NorlaTo API communication for service.
 */
public class ServicesApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class ServicesApiHolder {
        public static ServicesApi instance = new ServicesApi();
    }

    private final ApiRequester client;

    public static ServicesApi getInstance() {
        return ServicesApiHolder.instance;
    }

    protected ServicesApi() {
        this(new HttpApiTransport());
    }

    protected ServicesApi(ApiRequester client) {
        // A null client falls back to a new HttpApiTransport, so client is never null.
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * Retrieve a list of services available for a user.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @return a list of services
     */
    public final List<Service> getServices(
            final LoginResponse session,
            final String distinctId)
            throws NorlaToApiException, NetworkUnreachableException {
        // Only the session is checked here; distinctId is passed on unchecked and may be null.
        checkSession(session);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/services", session.getUserId());
        params.credentials = session;
        params.distinctId = distinctId;

        return client.getList(params, Service.class);
    }

    /**
     * Authorize the user for external wearable data.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param serviceKey the string key for the service
     * @param accessToken the token that is returned from the 3rd party service authorizing the user
     * @return the returned code, or null if there is no result
     */
    public final String authorizeService(
            final LoginResponse session,
            final String distinctId,
            final String serviceKey,
            final String accessToken) {
        // There is no checkSession here, so the session may be null and the call relies on the
        // client id in the body. Unlike the other methods, this one declares no checked
        // exceptions.
        checkNotEmpty("Argument 'serviceKey' cannot be empty", serviceKey);
        checkNotEmpty("Argument 'accessToken' cannot be empty", accessToken);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/auth/%s/callback", serviceKey);
        params.method = Request.Method.POST;
        params.authenticated = true; // This endpoint allows auth via client id
        params.credentials = session;
        params.distinctId = distinctId;

        // The body is built from a map holding client_id from ApiConfig and access_token from the
        // third-party service.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("client_id", ApiConfig.getInstance().getClientId());
        requestParams.put("access_token", accessToken);
        params.body = RequestBody.create(requestParams);

        // A null result maps to a null return rather than an error.
        ResultCode result = client.get(params, ResultCode.class);
        return result != null ? result.getCode() : null;
    }

    /**
     * Disassociate user from an external wearable device.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param serviceKey the string key for the service
     */
    public final void removeService(
            final LoginResponse session,
            final String distinctId,
            final String serviceKey)
            throws NorlaToApiException, NetworkUnreachableException {
        checkSession(session);
        checkNotEmpty("Argument 'serviceKey' cannot be empty", serviceKey);

        RequestParams params = new RequestParams();
        // The serviceKey is the last path segment; for example, user 42 with key "abc" gives
        // /users/42/services/abc.
        params.path = String.format("/users/%s/services/%s", session.getUserId(), serviceKey);
        params.credentials = session;
        params.distinctId = distinctId;
        // DELETE with no body; nothing from the response is returned.
        params.method = Request.Method.DELETE;

        client.execute(params);
    }
}
