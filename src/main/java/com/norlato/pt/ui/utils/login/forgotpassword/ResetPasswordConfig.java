/*
 * Carries the chosen reset-request factory, and it can be serialized as a whole because
 * ResetPasswordTaskFactory extends Serializable.
 */
package com.norlato.pt.ui.utils.login.forgotpassword;

import java.io.Serializable;

public class ResetPasswordConfig implements Serializable {

    private ResetPasswordTaskFactory taskFactory;

    public ResetPasswordConfig(ResetPasswordTaskFactory taskFactory) {
        this.taskFactory = taskFactory;
    }

    public ResetPasswordTaskFactory getTaskFactory() {
        return taskFactory;
    }
}
