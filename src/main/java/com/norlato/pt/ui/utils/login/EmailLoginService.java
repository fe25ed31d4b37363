/*
 * Login service that runs a connect task with the entered email and password directly on the
 * TaskManager, without BaseLoginService.
 */
package com.norlato.pt.ui.utils.login;

import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.f.FitbitConnectTask;

public class EmailLoginService implements LoginService {
    private TaskManager taskRunner;

    public EmailLoginService(TaskManager taskRunner) {
        this.taskRunner = taskRunner;
    }

    @Override
    public void login(String emailAddress, String password, final LoginServiceCallback callback) {
        FitbitConnectTask task = new FitbitConnectTask(emailAddress, password);
        taskRunner.execute(task, new TaskListener<Void>() {
            @Override
            protected void onSuccess(Void result) {
                super.onSuccess(result);
                // The task returns no value, so success reports an empty LoginResult2 whose user
                // stays null.
                if (callback != null) callback.onSuccess(new LoginResult2());
            }

            @Override
            protected void onFailure(Exception error) {
                super.onFailure(error);
                if (callback != null) callback.onFailure(error);
            }
        });
    }
}
