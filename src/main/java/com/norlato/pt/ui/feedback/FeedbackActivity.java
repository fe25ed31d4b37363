/*
 * Lets the user pick a subject, write a message of up to 2500 characters and give a contact email,
 * then submits it as a Feedback object through a background task. onCreate reads the subject and
 * analytics context from a deep-link URI or from extras, builds the spinner and fields, and sets
 * the NFC beam URI from the chosen subject. The feedbackSubject field is shared by the spinner
 * listener, the beam URI and the submission. When a parallel English subject list exists, that
 * field holds the English entry rather than the displayed one.
 */
package com.norlato.pt.ui.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.Feedback;
import com.norlato.api.domain.user.User;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewFocusHelper;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.utils.EmailValidator;
import com.norlato.core.utils.ResourceUtils;
import com.norlato.nfc.NfcController;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.common.SnackbarHelper;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.TextWatcherAdapter;
import com.norlato.state.AppConfigManager;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.submission.SubmitFeedbackTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedbackActivity extends NorlaToActivity
{
	public static final String SESSION_FEEDBACK = "Session Feedback";

	private final NfcController nfcController = new NfcController();

	private final static int MAX_BODY_LENGTH = 2500;

	/**
	 * Analytics properties sent with the cancel and submit events and inside the Feedback. They
	 * stay null when neither the extras nor a URI supplied them.
	 */
	private Map feedbackContext;
	private String feedbackSubject;
	private List<String> feedbackSubjects;
	/**
	 * Set only when subjects come from resources. It must line up index by index with
	 * feedbackSubjects, since a spinner position is looked up in it.
	 */
	private List<String> feedbackSubjectsEnglish;
	private Spinner subjectSpinner;

	private EditText bodyEditText;

	private EditText emailEditText;
	private TextView emailHint;
	private TextInputLayout emailTextInput;

	private static final String EXTRA_FEEDBACK_SUBJECT = "EXTRA_FEEDBACK_SUBJECT";

	private static final String EXTRA_CONTEXT = "EXTRA_CONTEXT";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.nfcController.enable(this);
		this.nfcController.setAppRecordEnabled(true);

		setContentView(R.layout.a_feedback);

		// Order matters: injectExtras sets the initial subject, initViews may replace an empty one
		// with the first list entry, and only then is the beam URI built.
		injectExtras();
		initViews();
		initNfcController();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void injectExtras()
	{
		Intent startingIntent = getIntent();
		Uri feedbackUri = startingIntent.getData();
		if (feedbackUri != null)
		{
			// The subject is the last URI segment, taken only when the URI has more
			// slash-separated parts than the feedback app path itself. A '+' becomes a space, so a
			// last segment of Bug+Report yields Bug Report.
			String[] splitUri = feedbackUri.toString().split("/");
			String[] splitPath = AppPaths.getFeedback().split("/");
			if (splitUri.length > splitPath.length)
			{
				feedbackSubject = splitUri[splitUri.length - 1].replace("+", " ");
			}
		}
		else
		{
			if (startingIntent.getExtras() != null)
			{
				feedbackSubject = getIntent().getExtras().getString(EXTRA_FEEDBACK_SUBJECT);
			}
		}
		if (getIntent().getExtras() != null)
		{
			feedbackContext = (Map) getIntent().getExtras().getSerializable(EXTRA_CONTEXT);
		}

		// Add in a context to mark that the feedback activity was shown from an app path URL.
		if (getIntent().getData() != null)
		{
			if (feedbackContext == null)
			{
				this.feedbackContext = new HashMap<>();
			}
			this.feedbackContext.put("ShownFromAppPathURL", String.valueOf(true));
		}
	}

	private void initNfcController()
	{
		// Rebuilt on every spinner selection, so the beamed link carries the current subject.
		this.nfcController.setBeamUri(Uri.parse(AppPaths.getFeedback() + "/" + this.feedbackSubject));
	}

	public void initViews()
	{
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			this.setSupportActionBar(toolbar);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		AppConfig.NorlaToConfig appConfig = AppConfigManager.getInstance().getConfig();

		// Server-supplied subjects are shown and sent as they are; the English list is built only
		// in the resource fallback.
		if (appConfig != null && appConfig.getFeedbackSubjects() != null)
		{
			this.feedbackSubjects = new ArrayList<>(appConfig.getFeedbackSubjects());
		}
		else
		{
			this.feedbackSubjects = new ArrayList(Arrays.asList(this.getResources().getStringArray(R.array.feedback_subject)));
			this.feedbackSubjectsEnglish = new ArrayList(Arrays.asList(this.getResources().getStringArray(R.array.feedback_subject_english)));
		}

		String[] feedbackSubjectStringArray = ResourceUtils.getLocalizedStringArray(R.array.feedback_subject, Locale.US);
		List<String> feedbackSubjectsInEnglish = new ArrayList<>(Arrays.asList(feedbackSubjectStringArray));

		// An incoming subject that is not already offered is inserted at the top of both lists,
		// which keeps them aligned. When an English list exists, a subject already present in the
		// US-locale resource array is not inserted.
		if (!TextUtils.isEmpty(feedbackSubject)
				&& (feedbackSubjects.contains(feedbackSubject) == false)
				&& (this.feedbackSubjectsEnglish == null || feedbackSubjectsInEnglish.contains(feedbackSubject) == false)
		   )
		{
			this.feedbackSubjects.add(0, feedbackSubject);
			if (this.feedbackSubjectsEnglish != null)
			{
				this.feedbackSubjectsEnglish.add(0, feedbackSubject);
			}
		}

		if (TextUtils.isEmpty(feedbackSubject))
		{
			// With no subject given, the first entry becomes the default; this needs a non-empty
			// subject list, since get(0) throws on an empty one.
			feedbackSubject = (this.feedbackSubjectsEnglish == null) ?
									this.feedbackSubjects.get(0) :
									this.feedbackSubjectsEnglish.get(0);
		}


		this.subjectSpinner = this.findViewById(R.id.feedback_subject_spinner);

		this.subjectSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, this.feedbackSubjects));
		int subjectSpinnerPosition = feedbackSubjects.indexOf(feedbackSubject);

		// With an English list, feedbackSubject may hold English text, so its index is looked up
		// in the US-locale array and used as the spinner position. For example, a subject found at
		// index 2 there selects the third displayed item.
		if (subjectSpinnerPosition == -1 && this.feedbackSubjectsEnglish != null)
		{
			subjectSpinnerPosition = feedbackSubjectsInEnglish.indexOf(feedbackSubject);
		}

		this.subjectSpinner.setSelection(subjectSpinnerPosition);
		this.subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the English entry at the same position when that list exists, so the
				// submitted subject does not depend on the display language.
				feedbackSubject = (feedbackSubjectsEnglish == null) ?
										feedbackSubjects.get(position) :
										feedbackSubjectsEnglish.get(position);
				initNfcController();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		this.bodyEditText = this.findViewById(R.id.feedback_body);
		this.bodyEditText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(MAX_BODY_LENGTH)
		});


		View bodyContainer = this.findViewById(R.id.feedback_body_container);
		bodyContainer.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false leaves the touch unconsumed, while the body field still gets
				// focus on release.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					bodyEditText.requestFocus();
				}

				return false;
			}
		});

		this.emailEditText = this.findViewById(R.id.feedback_email_address);
		this.emailHint = this.findViewById(R.id.feedback_email_address_hint);
		this.emailTextInput = this.findViewById(R.id.email_input_layout);
		// textWatcher is a field initialized at construction, so it already exists here. Attaching
		// it before the prefill below means a prefilled email also sets the hint color.
		this.emailEditText.addTextChangedListener(this.textWatcher);

		User user = ApplicationState.getInstance().getUser();
		if (user != null)
		{
			final String email = user.getEmail();
			if (!TextUtils.isEmpty(email))
			{
				this.emailEditText.setText(email);
				this.bodyEditText.requestFocus();
			}
			else
			{
				emailEditText.requestFocus();
			}
		}
		else
		{
			emailEditText.requestFocus();
		}
	}

	private boolean isFieldsValid()
	{
		final String email = this.emailEditText.getText().toString();
		if (email.length() < 6)
		{
			this.emailTextInput.setError(getString(R.string.sign_up_error_empty_email));
			return false;
		}

		if (!EmailValidator.isValidEmail(email))
		{
			this.emailTextInput.setError(getString(R.string.sign_up_error_empty_email));
			return false;
		}

		// Body errors use a snackbar instead of the input-layout error and also hide the keyboard.
		if (TextUtils.isEmpty(bodyEditText.getText().toString()))
		{
			SnackbarHelper.makeSnackbar(getApplicationContext(), bodyEditText, R.string.feedback_message_blank, 0).show();
			ViewFocusHelper.hideKeyboard(this, bodyEditText);

			return false;
		}
		return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.a_feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// When the activity was started for a result, back handling tracks the cancel and
				// closes it. Otherwise the cancel is tracked here and control falls through to
				// default, so the superclass handles up navigation.
				if (getCallingActivity() != null)
				{
					onBackPressed();
					break;
				}
				else
				{
					AnalyticsManager.getInstance().track("Feedback - Canceled", feedbackContext);
				}
			default:
				return super.onOptionsItemSelected(item);

			case R.id.feedback_send:
				// The network check runs before field validation, so an offline user sees no field
				// errors.
				if (!NetworkUtils.isConnected())
				{
					SnackbarHelper.makeSnackbar(getApplicationContext(), bodyEditText, R.string.error_no_network, 0).show();
					ViewFocusHelper.hideKeyboard(this, bodyEditText);
					break;
				}

				if (isFieldsValid())
				{
					final String feedbackString = bodyEditText.getText().toString();
					final String email = emailEditText.getText().toString();

					Feedback feedbackObject = new Feedback(feedbackString, feedbackContext, feedbackSubject, email);

					// The screen closes with RESULT_OK only on success. A failure dismisses the
					// progress dialog, shows the error and keeps the form filled.
					getTaskManager().execute(new SubmitFeedbackTask(feedbackObject), new TaskListener<Void>()
					{
						@Override
						protected void onStart()
						{
							super.onStart();

							ViewFocusHelper.hideKeyboard(FeedbackActivity.this, bodyEditText);
							ProgressDialogFragment.showProgress(FeedbackActivity.this);
						}

						@Override
						protected void onSuccess(Void result)
						{
							super.onSuccess(result);

							ProgressDialogFragment.hideProgress(FeedbackActivity.this);

							AnalyticsManager.getInstance().track("Feedback - Submitted", feedbackContext);

							Toast.makeText(getApplicationContext(), R.string.feedback_feedback_sent, Toast.LENGTH_SHORT).show();

							setResult(Activity.RESULT_OK);
							finish();
						}

						@Override
						protected void onFailure(Exception e)
						{
							super.onFailure(e);

							ProgressDialogFragment.hideProgress(FeedbackActivity.this);
							ErrorMessages.showError(FeedbackActivity.this, e);
						}
					}
					);
				}
				break;
		}

		return true;
	}


	private void hideErrors()
	{
		this.emailTextInput.setError(null);
	}

	private TextWatcherAdapter textWatcher = new TextWatcherAdapter()
	{
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count)
		{
			hideErrors();

			final String email = emailEditText.getText().toString();
			boolean isValidEmail = EmailValidator.isValidEmail(email);
			// The hint turns dark3 once the address passes validation and stays teal otherwise;
			// any edit also clears an earlier error.
			int hintTextColor = isValidEmail ? R.color.dark3 : R.color.teal;

			emailHint.setTextColor(ContextCompat.getColor(FeedbackActivity.this, hintTextColor));
		}
	};

	@Override
	public void onBackPressed()
	{
		// Every back press is tracked as a cancel, including the one triggered by the up button
		// when the activity was started for a result.
		AnalyticsManager.getInstance().track("Feedback - Canceled", feedbackContext);

		super.onBackPressed();
	}

	public static void startMeForResult(Activity activity, int requestCode, String feedbackSubject, HashMap<String, String> context)
	{
		// The context HashMap travels as a Serializable extra and is read back in injectExtras. A
		// non-negative requestCode makes getCallingActivity non-null, which selects the up-button
		// path.
		Intent intent = new Intent(activity, FeedbackActivity.class);
		intent.putExtra(EXTRA_FEEDBACK_SUBJECT, feedbackSubject);
		intent.putExtra(EXTRA_CONTEXT, context);

		activity.startActivityForResult(intent, requestCode);
	}
}
