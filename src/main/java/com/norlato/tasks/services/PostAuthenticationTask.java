/*
 * Sends a connected service's token, together with the service key, to the services API for the
 * logged-in user and returns the string the API gives back. The task runs only while logged in.
 */
package com.norlato.tasks.services;

import com.norlato.api.ServicesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.auth.Service;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Post the authentication token of a connected service to the server
 */
public class PostAuthenticationTask extends CacheableTask {

    private String token;
    private Service service;

    public PostAuthenticationTask(Service service, String token) {
        // String.class matches the type that load returns.
        super(String.class);
        this.token = token;
        this.service = service;
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected Object execute() {
        // execute declares no checked exceptions, so authorizeService throws none that are
        // checked.
        return load();
    }

    @Override
    protected String getName() {
        // The name carries neither the service nor the token, so every instance has the same name.
        return "PostAuthenticationTask";
    }

    protected String load() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        String result = ServicesApi.getInstance().authorizeService(session, distinctId, service.getKey(), token);
        return result;
    }

}
