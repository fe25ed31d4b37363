/*
 * Reads the auth session and distinct id from shared state, asks the services API for the
 * account's services and returns the list in a Result. The task runs only while a user is logged
 * in.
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

import java.util.List;

/**
 * Task to get the services connected to the user's account
 */
public class ServicesTask extends CacheableTask {

    public ServicesTask() {
        super(Result.class);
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
        return "GetServicesTask";
    }

    protected Result load() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // API exceptions propagate out of load unchanged.
        List<Service> services = ServicesApi.getInstance().getServices(session, distinctId);
        return new Result(services);
    }

    public static class Result {
        public final List<Service> services;

        public Result(List<Service> services) {
            // Keeps the given list without copying it, so later changes to that list show in the
            // Result.
            this.services = services;
        }
    }

}
