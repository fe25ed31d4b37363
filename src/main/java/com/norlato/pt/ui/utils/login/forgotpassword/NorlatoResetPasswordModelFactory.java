package com.norlato.pt.ui.utils.login.forgotpassword;

import com.norlato.pt.ui.auth.ResetPasswordModelFactory;

/**
 * Returns a new Norlato forgot-password model on every call.
 */
public class NorlatoResetPasswordModelFactory implements ResetPasswordModelFactory
{
	@Override
	public ForgotPasswordModel createResetModel()
	{
		return new NorlatoForgotPasswordModel();
	}
}
