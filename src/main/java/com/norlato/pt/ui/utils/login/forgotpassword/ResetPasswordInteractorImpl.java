/*
 * Runs one password-reset request per call. The factory builds a fresh task for the email, the
 * task manager executes it, and its listener relays success or failure to the caller's callback.
 */
package com.norlato.pt.ui.utils.login.forgotpassword;

import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;

public class ResetPasswordInteractorImpl implements ResetPasswordContract.ResetPasswordInteractor {

    private TaskManager taskExecutor;
    private ResetPasswordTaskFactory taskFactory;

    public ResetPasswordInteractorImpl(TaskManager taskExecutor, ResetPasswordTaskFactory taskFactory) {
        this.taskFactory = taskFactory;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void resetPassword(String email, final ResetCallback callback) {
        this.taskExecutor.execute(this.taskFactory.createTask(email), new TaskListener<Void>() {
            @Override
            protected void onSuccess(Void aVoid) {
                // A null callback is allowed, and in that case the result is simply dropped.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }
}
