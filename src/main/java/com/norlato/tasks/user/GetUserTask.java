/*
 * Looks up a user by id with the caller's session and distinct id and returns a User. canExecute
 * limits it to a logged-in state, and getName includes the id, for example
 * "GetUserTask[userId=42]".
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.User;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Task for fetching information about a specific user.
 */
public final class GetUserTask extends CacheableTask {

    /**
     * Passed unchanged to getUserById.
     */
    private final String userId;

    public GetUserTask(String userId) {
        super(User.class);

        this.userId = userId;
    }

    @Override
    protected Object execute() {
        return fetchUser();
    }


    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    protected User fetchUser() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        return UserApi2.getInstance().getUserById(session, distinctId, userId);
    }

    @Override
    protected String getName() {
        return String.format("GetUserTask[userId=%s]", userId);
    }
}
