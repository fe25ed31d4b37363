package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Task for changing the currently logged in user's password.
 */
public class UpdateUserPasswordTask extends CacheableTask {

    /**
     * Both passwords are kept for the task's lifetime. getName leaves them out.
     */
    private final String oldPassword;
    private final String newPassword;

    public UpdateUserPasswordTask(String oldPassword, String newPassword) {
        super(Void.class);

        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkException {
        return updatePassword();
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    /**
     * Sends the old and new password together with the current session and distinct id. It returns
     * null.
     */
    protected Void updatePassword() throws NorlaToApiException, NetworkException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().changePassword(session, distinctId, oldPassword, newPassword);
        return null;
    }

    @Override
    protected String getName() {
        return "UpdateUserPasswordTask";
    }
}
