/*
 * Builds one email-based reset task per request, and is serializable so configs can hold it.
 */
package com.norlato.pt.ui.utils.login.forgotpassword;

import com.norlato.tasks.auth.EmailBasedTask;

import java.io.Serializable;

public interface ResetPasswordTaskFactory extends Serializable {

    EmailBasedTask createTask(String email);

}
