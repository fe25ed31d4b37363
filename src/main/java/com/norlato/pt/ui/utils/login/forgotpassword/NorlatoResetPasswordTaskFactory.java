package com.norlato.pt.ui.utils.login.forgotpassword;

import com.norlato.tasks.auth.EmailBasedTask;
import com.norlato.tasks.auth.ResetPasswordTask;

/**
 * Chooses the NorlaTo reset request (ResetPasswordTask). Like the Fitbit factory, it has no fields
 * and is serializable as it is.
 */
public class NorlatoResetPasswordTaskFactory implements ResetPasswordTaskFactory {
    @Override
    public EmailBasedTask createTask(String email) {
        // A new task per call, so a retry never reuses a finished task.
        return new ResetPasswordTask(email);
    }
}
