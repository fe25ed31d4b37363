/*
 * A Serializable contract for creating a ForgotPasswordModel, so implementations can be stored as
 * Serializable extras.
 */
package com.norlato.pt.ui.auth;

import com.norlato.pt.ui.utils.login.forgotpassword.ForgotPasswordModel;

import java.io.Serializable;

public interface ResetPasswordModelFactory extends Serializable {

    ForgotPasswordModel createResetModel();
}
