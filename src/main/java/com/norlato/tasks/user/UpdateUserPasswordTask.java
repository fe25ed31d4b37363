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
     * The new password and its confirmation are kept for the task's lifetime. getName leaves them
     * out.
     */
    private final String password;
    private final String confirmation;

    public UpdateUserPasswordTask(String password, String confirmation) {
        super(Void.class);

        this.password = password;
        this.confirmation = confirmation;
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
     * Sends the new password and its confirmation together with the current session and distinct
     * id. It returns null.
     */
    protected Void updatePassword() throws NorlaToApiException, NetworkException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().changePassword(session, distinctId, password, confirmation);
        return null;
    }

    @Override
    protected String getName() {
        return "UpdateUserPasswordTask";
    }
}
