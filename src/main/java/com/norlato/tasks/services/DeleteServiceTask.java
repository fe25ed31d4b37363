/*
 * Reads the auth session and distinct id from shared state and calls the services API to remove
 * the service with this key. The base class gets Void.class as the result type, since the task
 * returns no data.
 */
package com.norlato.tasks.services;

import com.norlato.api.ServicesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.auth.Service;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Delete connected service from the user's account
 */
public class DeleteServiceTask extends CacheableTask {

    private Service service;

    public DeleteServiceTask(Service service) {
        // Matches load, which returns null after a successful call.
        super(Void.class);
        this.service = service;
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return load();
    }

    @Override
    protected String getName() {
        // Builds the name from service.getKey(), so the service must be non-null before the name
        // is built.
        return String.format("DeleteServiceTask[key=%s]", service.getKey());
    }

    protected Void load() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // Exceptions from the API propagate out of load and execute; null is returned only after
        // the call completes.
        ServicesApi.getInstance().removeService(session, distinctId, service.getKey());
        return null;
    }
}
