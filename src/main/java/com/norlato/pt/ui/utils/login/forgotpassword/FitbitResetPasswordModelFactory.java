/*
 * Implements the reset-password model factory by returning a new forgot-password model instance on
 * every createResetModel call.
 */
package com.norlato.pt.ui.utils.login.forgotpassword;

import com.norlato.pt.ui.auth.ResetPasswordModelFactory;

public class FitbitResetPasswordModelFactory implements ResetPasswordModelFactory
{
	@Override
	public ForgotPasswordModel createResetModel()
	{
		return new FitbitForgotPasswordModel();
	}
}
