/*
 * Login service whose createLoginTask supplies a LoginTask; running it and handling its result
 * come from BaseLoginService.
 */
package com.norlato.pt.ui.utils.login;

import com.norlato.tasks.TaskManager;
import com.norlato.tasks.auth.BaseLoginTask;
import com.norlato.tasks.auth.LoginTask;

public class BasicLoginService extends BaseLoginService {
    public BasicLoginService(TaskManager taskRunner) {
        super(taskRunner);
    }

    @Override
    protected BaseLoginTask createLoginTask(String emailAddress, String password) {
        return new LoginTask(emailAddress, password);
    }
}
