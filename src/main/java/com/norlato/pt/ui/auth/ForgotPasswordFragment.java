/*
 * Passive view for the reset password presenter. onViewCreated reads the config from the
 * arguments, builds ResetPasswordInteractorImpl from the task runner and the config's task
 * factory, and gives it, together with this view, a cancel listener and an email validator, to
 * ResetPasswordPresenterImpl. Text edits, the keyboard's Done action and the reset button are then
 * forwarded to the presenter. The presenter answers through showProgress, hideProgress, showError,
 * showSuccess, setEmailValid and hideKeyboard. The arguments must be read before the interactor is
 * built, and the presenter must exist before any text change reaches the watcher.
 */
package com.norlato.pt.ui.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.ApiError;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewFocusHelper;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.TextWatcherAdapter;
import com.norlato.pt.ui.utils.login.forgotpassword.ResetPasswordConfig;
import com.norlato.pt.ui.utils.login.forgotpassword.ResetPasswordContract;
import com.norlato.pt.ui.utils.login.forgotpassword.ResetPasswordInteractorImpl;
import com.norlato.pt.ui.utils.login.forgotpassword.ResetPasswordPresenterImpl;

import java.util.Map;

public class ForgotPasswordFragment extends BaseFragment
	implements ResetPasswordContract.ResetPasswordView
{
	/**
	 * Set only by readArguments, from the bundle that newInstance fills.
	 */
	private ResetPasswordConfig resetPasswordConfig;

	// Presenter
	private ResetPasswordContract.ResetPasswordPresenter presenter;

	// Views
	private TextView emailAddressView;

	private TextInputLayout emailInputLayout;
	private Button resetButton;

	// These listeners are used only to forward events to the presenter.
	private TextWatcher emailTextWatcher = new TextWatcherAdapter()
	{
		@Override
		public void afterTextChanged(Editable editable)
		{
			presenter.onEmailChanged(editable.toString());
		}
	};
	/**
	 * OK on the success dialog hands back navigation to the presenter. The same listener is
	 * reattached to a restored dialog in onViewCreated.
	 */
	private DialogInterface.OnClickListener successDialogClickListener =
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				presenter.onBackPressed();
		}
	};

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
		@Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.f_forgot_password, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		setupToolbar(view);

		readArguments();

		// Create the interactor and presenter
		ResetPasswordInteractorImpl interactor =
			new ResetPasswordInteractorImpl(getTasks(), resetPasswordConfig.getTaskFactory());

		presenter = new ResetPasswordPresenterImpl(interactor, this, new ResetPasswordContract.CancelListener()
		{

			@Override
			public void onCancelled()
			{
				// The cancel can arrive after the fragment has been detached, when there is no
				// activity to finish.
				if (getActivity() != null)
				{
					getActivity().finish();
				}
			}

		}, new ResetPasswordContract.EmailValidator()
		{
			@Override
			public boolean validate(String email)
			{
				// The length is checked on the raw text and the pattern on the trimmed text, so
				// surrounding spaces count toward the minimum of 5.
				return email.length() >= 5 &&
					Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
			}
		});

		emailAddressView = view.findViewById(R.id.login_email_address);
		emailAddressView.addTextChangedListener(emailTextWatcher);
		emailAddressView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textview, int action, KeyEvent key)
			{
				// Done acts only while the button is enabled, so the keyboard cannot submit what
				// the button would refuse. Returning false leaves the action unconsumed.
				if (action == EditorInfo.IME_ACTION_DONE && resetButton.isEnabled())
				{
					new AnalyticsManager.ViewActionEvent("Login Trouble - Forgot Password - Tapped").send();
					ViewFocusHelper.hideKeyboard(getActivity(), textview);

					// Forward the event to the presenter
					String email = emailAddressView.getText().toString().trim();
					presenter.submitEmail(email);
				}
				return false;
			}
		});

		emailInputLayout = view.findViewById(R.id.email_input_layout);

		resetButton = view.findViewById(R.id.login_reset_password);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				new AnalyticsManager.ViewActionEvent("Login Trouble - Forgot Password - Tapped").send();
				ViewFocusHelper.hideKeyboard(getActivity(), view);

				// Forward the event to the presenter
				String email = emailAddressView.getText().toString().trim();
				presenter.submitEmail(email);
			}
		});

		// A success dialog restored by the child fragment manager after recreation is found by its
		// tag and given this instance's listener, so its OK still reaches the current presenter.
		AlertDialogFragment alertDialog = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag("SUCCESS_DIALOG");
		if (alertDialog != null)
		{
			alertDialog.setPositiveListener(successDialogClickListener);
		}
	}

	private void readArguments()
	{
		Bundle args = getArguments();
		if (args != null)
		{
			// Without arguments the config stays null.
			resetPasswordConfig = (ResetPasswordConfig) args.getSerializable(ARG_RESET_PASSWORD_CONFIG);
		}
	}

	private void setupToolbar(@NonNull View view)
	{
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			// The toolbar becomes the activity's action bar before the up arrow is enabled on it.
			getNorlaToActivity().setSupportActionBar(toolbar);
			ActionBar actionBar = getNorlaToActivity().getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
			toolbarTitle.setText(R.string.forgot_password_title);
		}
	}

	@Override
	public void showProgress()
	{
		// Shown under the tag PROGRESS_DIALOG in the child fragment manager, the same manager
		// hideProgress works on.
		ProgressDialogFragment progressDialog =
			ProgressDialogFragment.newInstance(R.string.forgot_password_progress);
		progressDialog.show(getChildFragmentManager(), "PROGRESS_DIALOG");
	}

	@Override
	public void hideProgress()
	{
		ProgressDialogFragment.hideProgress(getChildFragmentManager());
	}

	@Override
	public void showError(Exception exception) {
		// An API error whose data has a "message" entry is shown inline on the email field. Every
		// other failure becomes a generic message in an alert dialog.
		if (exception instanceof NorlaToApiException) {
			ApiError error = ((NorlaToApiException) exception).getErrorInfo();
			if (error != null) {
				Map<String, String> errorData = error.getData();
				if (errorData.containsKey("message")) {
					String errorText = errorData.get("message");
					emailInputLayout.setError(errorText);
					return;
				}
			}
		}
		String errorText = ErrorMessages.getErrorMessage((Context) getActivity(), exception);
		AlertDialogFragment.showInActivity(getActivity(), errorText);
	}

	@Override
	public void showSuccess(@NonNull String email)
	{
		// The tag SUCCESS_DIALOG is the one onViewCreated looks up to reattach the OK listener.
		new AlertDialogFragment.AlertBuilder()
				.setTitleId(R.string.forgot_password_success_title)
				.setMessage(getString(R.string.forgot_password_success_message, email))
				.setPositiveButton(R.string.ok, successDialogClickListener)
				.build()
				.show(getChildFragmentManager(), "SUCCESS_DIALOG");
	}

	@Override
	public void setEmailValid(boolean validity)
	{
		// The presenter is created before resetButton is looked up, so a call made in that window
		// finds the field null.
		if (resetButton != null)
		{
			resetButton.setEnabled(validity);
		}
	}

	@Override
	public void hideKeyboard() {
		// Only clears the inline error on the email field. The keyboard itself is hidden by the
		// tap and Done handlers through ViewFocusHelper.
		emailInputLayout.setError(null);
	}

	// ---------------------------------------------------------------------------------------------
	// Arguments
	// ---------------------------------------------------------------------------------------------

	private static final String ARG_RESET_PASSWORD_CONFIG = "ARG_RESET_PASSWORD_CONFIG";

	public static ForgotPasswordFragment newInstance(ResetPasswordConfig resetPasswordConfig)
	{
		ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
		Bundle args = new Bundle();
		// Keeping the config in the arguments lets it survive the fragment being recreated.
		args.putSerializable(ARG_RESET_PASSWORD_CONFIG, resetPasswordConfig);
		forgotPasswordFragment.setArguments(args);
		return forgotPasswordFragment;
	}
}
