/*
 * Fetches the logged-in user's profile with the current session and distinct id and returns it as
 * a User. canExecute limits it to a logged-in state. The result is returned only and is not stored
 * in application state here.
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.User;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Task for fetching the currently logged in user's information.
 */
public final class GetCurrentUserTask extends CacheableTask {

    public GetCurrentUserTask() {
        super(User.class);
    }

    @Override
    protected Object execute() {
        return fetchCurrentUser();
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    protected User fetchCurrentUser() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        return UserApi2.getInstance().getUser(session, distinctId);
    }

    @Override
    protected String getName() {
        return "GetCurrentUserTask";
    }
}
