/*
 * Supplies the Fitbit variant of the reset request: each createTask call builds a new
 * FitbitResetPasswordTask for the given email.
 */
package com.norlato.pt.ui.utils.login.forgotpassword;

import com.norlato.tasks.auth.EmailBasedTask;
import com.norlato.tasks.auth.FitbitResetPasswordTask;

public class FitbitResetPasswordTaskFactory implements ResetPasswordTaskFactory {

    @Override
    public EmailBasedTask createTask(String email) {
        return new FitbitResetPasswordTask(email);
    }
}
