/*
 * Forgot password screen. It reads a ResetPasswordConfig from the launching intent and hands it to
 * a new ForgotPasswordFragment. It sends analytics events when it resumes and when back is
 * pressed, and it returns false from requiresAuthSession. startMe launches the screen with the
 * config placed under the same extra key.
 */
package com.norlato.pt.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.utils.login.forgotpassword.ResetPasswordConfig;

public class ForgotPasswordActivity extends NorlaToActivity
{
	public static final String EXTRA_RESET_PASSWORD_CONFIG = "EXTRA_RESET_PASSWORD_CONFIG";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fragment calls getTaskFactory on this config, so the intent must carry it, as
		// startMe ensures.
		ResetPasswordConfig resetPasswordConfig =
			(ResetPasswordConfig) getIntent().getSerializableExtra(EXTRA_RESET_PASSWORD_CONFIG);

		FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", ForgotPasswordFragment.newInstance(resetPasswordConfig),
			R.id.dashboard_content);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		new AnalyticsManager.ViewActionEvent("Login Trouble - Presented").send();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// The back event is sent after super.onBackPressed has already handled the back press.
		new AnalyticsManager.ViewActionEvent("Login Trouble - Back - Tapped").send();
	}

	@Override
	protected boolean requiresAuthSession()
	{
		return false;
	}

	@SuppressWarnings("unused")
	public static void startMe(@NonNull Context context, @NonNull ResetPasswordConfig resetPasswordConfig)
	{
		Intent intent = new Intent(context, ForgotPasswordActivity.class);
		intent.putExtra(EXTRA_RESET_PASSWORD_CONFIG, resetPasswordConfig);
		context.startActivity(intent);
	}
}
