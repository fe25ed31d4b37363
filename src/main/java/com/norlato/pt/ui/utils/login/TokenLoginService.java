/*
 * Login service that plugs a PasswordLoginTask into BaseLoginService, which runs it and reports a
 * LoginResult2 holding the returned User.
 */
package com.norlato.pt.ui.utils.login;

import com.norlato.tasks.TaskManager;
import com.norlato.tasks.auth.BaseLoginTask;
import com.norlato.tasks.auth.PasswordLoginTask;

public class TokenLoginService extends BaseLoginService {
    public TokenLoginService(TaskManager taskRunner) {
        super(taskRunner);
    }

    @Override
    protected BaseLoginTask createLoginTask(String emailAddress, String password) {
        return new PasswordLoginTask(emailAddress, password);
    }
}
