/*
 * Runs a login task built by a subclass through the TaskManager and turns the task's User result
 * into a LoginResult2 for the LoginServiceCallback. Subclasses only choose the task, through
 * createLoginTask. Failures are forwarded unchanged, and a null callback is accepted on both
 * paths.
 */
package com.norlato.pt.ui.utils.login;

import com.norlato.api.domain.user.User;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.auth.BaseLoginTask;

public abstract class BaseLoginService implements LoginService {
    private TaskManager taskRunner;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    BaseLoginService(TaskManager taskRunner) {
        this.taskRunner = taskRunner;
    }

    @Override
    public void login(String emailAddress, String password, final LoginServiceCallback callback) {
        BaseLoginTask task = createLoginTask(emailAddress, password);
        taskRunner.execute(task, new TaskListener<User>() {
            @Override
            protected void onSuccess(User result) {
                super.onSuccess(result);
                LoginResult2 loginResult = new LoginResult2();
                loginResult.user = result;
                if (callback != null) callback.onSuccess(loginResult);
            }

            @Override
            protected void onFailure(Exception error) {
                super.onFailure(error);
                if (callback != null) callback.onFailure(error);
            }
        });
    }

    /**
     * Called on every login to build a fresh task from the entered credentials.
     */
    protected abstract BaseLoginTask createLoginTask(String emailAddress, String password);
}
