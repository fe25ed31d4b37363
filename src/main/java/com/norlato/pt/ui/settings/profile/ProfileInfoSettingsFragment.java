/*
 * Shows the signed-in user's name, email, gender, birthday, height and weight for editing, and
 * sends each change to the server as soon as it is made. onViewCreated finds the views, adds text
 * watchers, reattaches any open pickers and calls reloadData, which fills each field from the
 * shared User in ApplicationState. Name and email save when they lose focus. The other four fields
 * take no typing and open picker dialogs, whose listeners start an UpdateUserInfoTask. Each task
 * disables its field on start, writes the value into the shared User on success, and restores the
 * field and shows an error dialog on failure. Local broadcasts about unit-system changes and user
 * updates refresh the fields while the fragment is resumed.
 */
package com.norlato.pt.ui.settings.profile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.api.domain.user.Gender;
import com.norlato.api.domain.user.Height;
import com.norlato.api.domain.user.UnitSystem;
import com.norlato.api.domain.user.User;
import com.norlato.api.domain.user.Weight;
import com.norlato.api.exception.UnauthorizedException;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.utils.DateUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.ViewFocusHelper;
import com.norlato.core.utils.EmailValidator;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.profile.picker.DatePickerFragment;
import com.norlato.pt.ui.profile.picker.GenderPickerDialog;
import com.norlato.pt.ui.profile.picker.HeightPickerFragment;
import com.norlato.pt.ui.profile.picker.WeightPickerFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.TextWatcherAdapter;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.UpdateUserInfoTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A profile editor with no Save button of its own: every field saves itself. It also reports
 * through validityListener whether all shown fields are filled.
 */
public class ProfileInfoSettingsFragment extends BaseFragment {

	/**
	 * Tag under which showError adds its alert dialog to the fragment manager.
	 */
	private static final String TAG_ERROR_DIALOG = "TAG_ERROR_DIALOG";

	/**
	 * Every view field below may stay null when the inflated layout lacks its id, so the
	 * text-field code and updateSaveEnabled check for null before use.
	 */
	protected TextInputLayout nameInputLayout;
	protected EditText nameInput;
	protected TextInputLayout emailInputLayout;
	protected EditText emailInput;

	protected TextView genderHint;
	protected EditText genderInput;
	protected TextView birthdayHint;
	protected EditText birthdayInput;
	protected LinearLayout heightContainer;
	protected LinearLayout weightContainer;
	protected LinearLayout genderContainer;
	protected LinearLayout birthdayContainer;

	protected TextView heightHint;
	protected TextView weightHint;
	protected EditText heightInput;
	protected EditText weightInput;
	/**
	 * Optional observer of form completeness; updateSaveEnabled sends it true only when every
	 * field that is present is non-empty. Nothing happens when it is null.
	 */
	protected ValidityListener validityListener;
	/**
	 * Latest value per setting key ("height", "weight", "age", "gender"), written when a picker
	 * save starts and reset to the stored value, or removed, when it fails.
	 */
	private final Map<String, String> pendingValues = new HashMap<>();
	/**
	 * Long, locale-dependent date style, used both to show the stored birthday and to show a newly
	 * picked one, so the two always look the same.
	 */
	private final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);
	/**
	 * Shared by the name and email inputs. On the IME Done action it clears focus, which fires the
	 * focus listeners set in bindNameField and bindEmailField and so saves the value, then hides
	 * the keyboard. Returning true consumes the action; any other action is left to the default
	 * handling.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				v.clearFocus();
				ViewFocusHelper.hideKeyboard(getContext(), v);
				return true;
			}
			return false;
		}
	};
	/**
	 * Local broadcast receiver, registered only between onResume and onPause, so broadcasts sent
	 * while the fragment is paused are not seen here.
	 */
	private IntentReceiverBase settingsReceiver = new IntentReceiverBase() {
		@Override protected void onIntentReceived(Intent intent) {
			final String action = intent.getAction();
			if ("ApplicationState.ACTION_CONFIG_SYSTEM_UNIT_CHANGED".equals(action)) {

				String sender = intent.getStringExtra("ApplicationState.SENDER");
				// Unit-change broadcasts sent by this same class are skipped, because
				// saveUnitSystem already converts and saves height and weight right after it
				// broadcasts. A broadcast with no sender extra is skipped too.
				if (sender != null && !sender.equals(ProfileInfoSettingsFragment.class.getSimpleName())) {
					refreshMeasurementsForUnits();
				}
			}
			else if ("ApplicationState.ACTION_USER_UPDATED".equals(action)) {
				// Another part of the app changed the user, so all fields are rebound from the
				// shared User.
				reloadData();
			}
		}
	};

	/**
	 * Callback through which the fragment reports whether every shown field has a value.
	 */
	public interface ValidityListener {
		void onValidityChanged(boolean isValid);
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_profile_info_settings, container, false);
	}

	/**
	 * Listens for the two ApplicationState actions only while resumed; onPause removes the
	 * registration, so the pair must stay balanced.
	 */
	@Override public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("ApplicationState.ACTION_CONFIG_SYSTEM_UNIT_CHANGED");
		filter.addAction("ApplicationState.ACTION_USER_UPDATED");
		settingsReceiver.registerLocal(filter);
	}

	@Override public void onPause() {
		super.onPause();

		settingsReceiver.unregisterLocal();
	}

	/**
	 * Order matters: views and watchers are set up first, then picker listeners are reattached,
	 * and only then does reloadData bind values. Binding sets the text, which fires the watchers,
	 * so hint colours and validity are computed from the loaded data.
	 */
	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		nameInputLayout = view.findViewById(R.id.name_input_layout);
		nameInput = view.findViewById(R.id.settings_profile_name);
		if (nameInput != null) {
			nameInput.addTextChangedListener(new TextWatcherAdapter() {
				@Override public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					updateSaveEnabled();
				}
			});
			nameInput.setOnEditorActionListener(editorActionListener);
		}
		emailInputLayout = view.findViewById(R.id.email_input_layout);
		emailInput = view.findViewById(R.id.settings_profile_email);
		if (emailInput != null) {
			emailInput.addTextChangedListener(new TextWatcherAdapter() {
				@Override public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					updateSaveEnabled();

					// Runs on every keystroke, so the error appears as soon as the text is invalid
					// and clears once it becomes valid. Saving still waits for focus loss.
					if (!isEmailValid()) {
						emailInputLayout.setError(getString(R.string.profile_settings_email_error));
					} else {
						emailInputLayout.setError(null);
					}
				}
			});
			emailInput.setOnEditorActionListener(editorActionListener);
		}

		genderContainer = view.findViewById(R.id.profile_gender_container);
		genderHint = view.findViewById(R.id.profile_gender_hint);
		genderInput = view.findViewById(R.id.profile_gender_setting);
		if (genderInput != null) {
			genderInput.addTextChangedListener(new TextWatcherAdapter() {
				@Override public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					// The hint colour tracks whether the read-only field is empty: teal when
					// empty, dark3 once a value is shown.
					updateHintColor(genderHint, TextUtils.isEmpty(s));
					updateSaveEnabled();
				}
			});
		}
		birthdayContainer = view.findViewById(R.id.profile_birthday_container);
		birthdayHint = view.findViewById(R.id.profile_birthday_hint);
		birthdayInput = view.findViewById(R.id.profile_birthday_setting);
		if (birthdayInput != null) {
			birthdayInput.addTextChangedListener(new TextWatcherAdapter() {
				@Override public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					updateHintColor(birthdayHint, TextUtils.isEmpty(s));
					updateSaveEnabled();
				}
			});
		}
		heightContainer = view.findViewById(R.id.profile_height_container);
		heightHint = view.findViewById(R.id.profile_height_hint);
		heightInput = view.findViewById(R.id.profile_height_setting);
		if (heightInput != null) {
			heightInput.addTextChangedListener(new TextWatcherAdapter() {
				@Override public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					updateHintColor(heightHint, TextUtils.isEmpty(s));
					updateSaveEnabled();
				}
			});
		}
		weightContainer = view.findViewById(R.id.profile_weight_container);
		weightHint = view.findViewById(R.id.profile_weight_hint);
		weightInput = view.findViewById(R.id.profile_weight_setting);
		if (weightInput != null) {
			weightInput.addTextChangedListener(new TextWatcherAdapter() {
				@Override public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					updateHintColor(weightHint, TextUtils.isEmpty(s));
					updateSaveEnabled();
				}
			});
		}

		// Picker dialogs may still be in the fragment manager under their tags, for example after
		// this fragment's view is recreated. They need this instance's listeners again, otherwise
		// a choice made in them would go nowhere.
		attachPickerListeners();

		// Binds all fields from the shared User; with no user nothing is bound and the fields keep
		// their layout defaults.
		reloadData();
	}

	/**
	 * `cleared` means the field is empty. Example: genderInput set to "" gives teal, and any text
	 * gives dark3. A null hint view is ignored.
	 */
	protected void updateHintColor(TextView hint, boolean cleared) {
		if (hint != null) {
			@ColorRes final int color = cleared ? R.color.teal : R.color.dark3;
			hint.setTextColor(ContextCompat.getColor(getContext(), color));
		}
	}

	/**
	 * Binds every field from the current shared User, but only while the fragment is added and not
	 * detached, because the binders use getString and getActivity. A null user binds nothing.
	 */
	protected void populateFields() {
		final User user = ApplicationState.getInstance().getUser();
		if (user != null && isAdded() && !isDetached()) {
			bindNameField(user);
			bindEmailField(user);
			bindGenderField(user);
			bindBirthdayField(user);
			bindHeightField(user);
			bindWeightField(user);
		}
	}

	protected void attachPickerListeners() {
		// These tag strings must match the ones passed to show() in showDatePicker,
		// showGenderPicker, showHeightPicker and showWeightPicker, or the lookup finds nothing.
		final DatePickerFragment datePicker = (DatePickerFragment) getFragmentManager().findFragmentByTag("TAG_DATE_PICKER");
		if (datePicker != null) {
			datePicker.setOnDateSetListener(datePickerListener);
		}
		final GenderPickerDialog genderPicker = (GenderPickerDialog) getFragmentManager().findFragmentByTag("TAG_GENDER_PICKER");
		if (genderPicker != null) {
			genderPicker.setListener(genderPickerListener);
		}
		final HeightPickerFragment heightPicker = (HeightPickerFragment) getFragmentManager().findFragmentByTag("TAG_HEIGHT_PICKER");
		if (heightPicker != null) {
			heightPicker.setListener(heightPickerListener);
		}
		final WeightPickerFragment weightPicker = (WeightPickerFragment) getFragmentManager().findFragmentByTag("TAG_WEIGHT_PICKER");
		if (weightPicker != null) {
			weightPicker.setListener(weightPickerListener);
		}
	}

	/**
	 * Sets the stored name and installs a focus listener that captures this user object. On focus
	 * loss, a blank or whitespace-only name shows an error and is not saved; anything else goes to
	 * saveName.
	 */
	protected void bindNameField(final User user) {
		if (nameInput != null) {
			nameInput.setText(user.getName());
			nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
							nameInputLayout.setError(getString(R.string.profile_settings_name_error));
						} else {
							saveName(user);
							nameInputLayout.setError(null);
						}
					}
				}
			});
		}
	}

	/**
	 * Trims the input and compares it with the captured user's name. Example: stored "Ann" and
	 * typed " Ann " only rewrite the field as "Ann" and start no task. Otherwise it saves through
	 * UpdateUserInfoTask with the NAME property.
	 */
	private void saveName(final User user) {
		if (user != null) {

			final String name = nameInput.getText().toString().trim();

			if (Objects.equals(user.getName(), name)) {
				nameInput.setText(name);
				return;
			}

			getTasks().execute(new UpdateUserInfoTask(User.Property.NAME, name), new TaskListener<Void>() {
				@Override
				protected void onStart() {
					// Shows the trimmed name and blocks editing while the request runs, so the
					// user cannot change the field mid-save.
					super.onStart();
					nameInput.setText(name);
					nameInput.setEnabled(false);
				}

				@Override
				protected void onSuccess(Void result) {
					super.onSuccess(result);
					nameInput.setEnabled(true);
					// The shared User is fetched again rather than using the captured one, since
					// reloadData may have bound a newer object by the time the task finishes.
					final User user = ApplicationState.getInstance().getUser();
					if (user != null) {
						user.setName(name);
					}
				}

				@Override protected void onFailure(Exception e) {
					super.onFailure(e);
					// An UnauthorizedException skips this block, so the field is neither
					// re-enabled nor reset and no error dialog is shown here. Any other failure
					// puts back the stored name, or "" with no user.
					if (!(e instanceof UnauthorizedException)) {
						nameInput.setEnabled(true);
						final User user = ApplicationState.getInstance().getUser();
						nameInput.setText(user != null ? user.getName() : "");
						showError(e);
					}
				}
			});
		}
	}

	/**
	 * Sets the stored email and saves it on focus loss, but only when EmailValidator accepts the
	 * trimmed text. An invalid address is kept in the field with its error and is never sent.
	 */
	protected void bindEmailField(final User user) {
		if (emailInput != null) {
			emailInput.setText(user.getEmail());
			emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus && isEmailValid()) {
						saveEmail(user);
					}
				}
			});
		}
	}

	/**
	 * Trims before validating, so surrounding spaces never make an address invalid.
	 */
	private boolean isEmailValid() {
		final String email = emailInput.getText().toString().trim();
		return EmailValidator.isValidEmail(email);
	}

	/**
	 * Works like saveName: an unchanged trimmed address only rewrites the field, and otherwise an
	 * EMAIL update runs, disabling the field until it finishes. A null stored email always counts
	 * as a change.
	 */
	private void saveEmail(final User user) {
		final String email = emailInput.getText().toString().trim();

		if (user.getEmail() != null && user.getEmail().equals(email)) {
			emailInput.setText(email);
			return;
		}

		getTasks().execute(new UpdateUserInfoTask(User.Property.EMAIL, email), new TaskListener<Void>() {
			@Override
			protected void onStart() {
				super.onStart();
				emailInput.setText(email);
				emailInput.setEnabled(false);
			}

			@Override
			protected void onSuccess(Void result) {
				super.onSuccess(result);
				emailInput.setEnabled(true);
				final User user = ApplicationState.getInstance().getUser();
				if (user != null) {
					user.setEmail(email);
				}
			}

			@Override
			protected void onFailure(Exception e) {
				super.onFailure(e);
				// As with the name, an UnauthorizedException leaves the field as it is. Other
				// failures restore the stored email, or "", and show the error.
				if (!(e instanceof UnauthorizedException)) {
					emailInput.setEnabled(true);
					final User user = ApplicationState.getInstance().getUser();
					emailInput.setText(user != null ? user.getEmail() : "");
					showError(e);
				}
			}
		});

	}

	/**
	 * The stored gender is shown only when it is non-null; otherwise the field keeps its current
	 * text. Touching either the field or its container opens the gender picker.
	 */
	protected void bindGenderField(final User user) {
		if (user != null && user.getGender() != null) {
			genderInput.setText(user.getGenderOrDefault().getDisplayName(getActivity()));
		}
		// TYPE_NULL stops the soft keyboard from opening, so the value can only change through the
		// picker.
		genderInput.setInputType(InputType.TYPE_NULL);
		genderInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The picker opens on finger-up only, so one tap opens one dialog. Returning false
				// lets the view still handle the touch normally.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showGenderPicker(v);
				}
				return false;
			}
		});
		if (genderContainer != null) {
			genderContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showGenderPicker(v);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Clears focus from name and email first, which saves any pending text edit through their
	 * focus listeners, then hides the keyboard before showing a fresh picker under
	 * TAG_GENDER_PICKER.
	 */
	private void showGenderPicker(View v) {
		clearFieldFocus();
		ViewFocusHelper.hideKeyboard(getActivity(), v);
		final GenderPickerDialog genderPicker = new GenderPickerDialog();
		genderPicker.setListener(genderPickerListener);
		genderPicker.show(getFragmentManager(), "TAG_GENDER_PICKER");
	}

	protected void bindBirthdayField(final User user) {
		if (user != null && user.getBirthDate() != null) {
			birthdayInput.setText(dateFormat.format(user.getBirthDate()));
		}
		birthdayInput.setInputType(InputType.TYPE_NULL);
		birthdayInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showDatePicker(v);
				}
				return false;
			}
		});
		if (birthdayContainer != null) {
			birthdayContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showDatePicker(v);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Opens the date picker preset to the stored birthday; with no user or no birthday the
	 * builder's own defaults are used.
	 */
	private void showDatePicker(View v) {
		clearFieldFocus();
		ViewFocusHelper.hideKeyboard(getActivity(), v);
		final DatePickerFragment.DatePickerBuilder builder = new DatePickerFragment.DatePickerBuilder();
		final User user = ApplicationState.getInstance().getUser();
		final Date date = user != null ? user.getBirthDate() : null;
		if (date != null) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar.MONTH is zero-based, and onDateSet receives the month in that same form.
			// Example: 14 March 1990 is passed as day 14, month 2, year 1990.
			builder.setDay(calendar.get(Calendar.DAY_OF_MONTH));
			builder.setMonth(calendar.get(Calendar.MONTH));
			builder.setYear(calendar.get(Calendar.YEAR));
		}
		builder.setListener(datePickerListener);
		builder.build().show(getFragmentManager(), "TAG_DATE_PICKER");
	}

	/**
	 * Height.fromUser gives null when no height is stored; the field then stays unchanged but
	 * still opens the picker on touch.
	 */
	protected void bindHeightField(final User user) {

		Height height = Height.fromUser(user);
		if (height != null) {
			heightInput.setText(height.format(getActivity()));
		}
		heightInput.setInputType(InputType.TYPE_NULL);
		heightInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showHeightPicker(v);
				}
				return false;
			}
		});
		if (heightContainer != null) {
			heightContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showHeightPicker(v);
					}
					return false;
				}
			});
		}
	}

	/**
	 * The picker starts at the stored height, or at a default height in a chosen unit system when
	 * none is stored (see getHeightOrDefault).
	 */
	private void showHeightPicker(View v) {
		clearFieldFocus();
		ViewFocusHelper.hideKeyboard(getActivity(), v);
		final HeightPickerFragment heightPicker = new HeightPickerFragment.HeightPickerBuilder()
				.setHeight(getHeightOrDefault())
				.setListener(heightPickerListener)
				.build();
		heightPicker.show(getFragmentManager(), "TAG_HEIGHT_PICKER");
	}

	/**
	 * With a stored height, returns a new Height built from it. Otherwise returns
	 * Height.defaultHeight() converted to a unit system. Example: a user with a weight but no
	 * height gets the default in the user's own unit system, while a user with neither gets
	 * UnitSystem.detectDefault().
	 */
	protected Height getHeightOrDefault() {

		Height userHeight = Height.fromUser(ApplicationState.getInstance().getUser());
		if (userHeight != null) {
			return new Height(userHeight);
		} else {
			// No stored height: take the unit system from the user, or the detected default
			// when there is no user or the user has neither height nor weight.

			User user = ApplicationState.getInstance().getUser();
			UnitSystem unitSystem = null;

			if (user == null) {
				unitSystem = UnitSystem.detectDefault();
			} else {
				Height height = Height.fromUser(user);
				Weight weight = Weight.fromUser(user);
				if (height == null && weight == null) {
					unitSystem = UnitSystem.detectDefault();
				} else {
					unitSystem = user.getUnitSystemOrDefault();
				}
			}

			return Height.defaultHeight().convertTo(unitSystem);
		}
	}

	/**
	 * Same pattern as bindHeightField: the formatted weight is shown only when one is stored, and
	 * touching the field or its container opens the weight picker.
	 */
	protected void bindWeightField(final User user) {
		Weight weight = Weight.fromUser(user);
		if (weight != null) {

			weightInput.setText(weight.format(getActivity()));
		}
		weightInput.setInputType(InputType.TYPE_NULL);
		weightInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showWeightPicker(v);
				}
				return false;
			}
		});
		if (weightContainer != null) {
			weightContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showWeightPicker(v);
					}
					return false;
				}
			});
		}
	}

	/**
	 * The picker starts at the stored weight or at the default chosen by getWeightOrDefault.
	 */
	private void showWeightPicker(View v) {
		clearFieldFocus();
		ViewFocusHelper.hideKeyboard(getActivity(), v);
		final WeightPickerFragment weightPicker = new WeightPickerFragment.Builder()
				.setWeight(getWeightOrDefault())
				.setListener(weightPickerListener)
				.build();
		weightPicker.show(getFragmentManager(), "TAG_WEIGHT_PICKER");
	}

	/**
	 * Mirrors getHeightOrDefault. Example: no user gives Weight.defaultWeight() in
	 * UnitSystem.detectDefault(), and a user with only a height gives the default in the user's
	 * unit system.
	 */
	protected Weight getWeightOrDefault() {

		Weight userWeight = Weight.fromUser(ApplicationState.getInstance().getUser());
		if (userWeight != null) {
			return new Weight(userWeight);
		} else {
			// No stored weight: take the unit system from the user, or the detected default
			// when there is no user or the user has neither height nor weight.

			User user = ApplicationState.getInstance().getUser();
			UnitSystem unitSystem = null;

			if (user == null) {
				unitSystem = UnitSystem.detectDefault();
			} else {
				Height height = Height.fromUser(user);
				Weight weight = Weight.fromUser(user);
				if (height == null && weight == null) {
					unitSystem = UnitSystem.detectDefault();
				} else {
					unitSystem = user.getUnitSystemOrDefault();
				}
			}

			return Weight.defaultWeight().convertTo(unitSystem);
		}
	}

	// Measurements saving and refreshing

	private void saveHeight(final Height height) {
		// The stored height is read before the request, so a value equal to it only updates the
		// display.
		final Height oldHeight = Height.fromUser(ApplicationState.getInstance().getUser());

		// Only start the async job if we need to - otherwise, just set the display properly and
		// don't do any saving at all
		if (!height.equals(oldHeight)) {
			getTasks().execute(new UpdateUserInfoTask(User.Property.HEIGHT,
												height.getServerValue()), new TaskListener<Void>() {
				@Override
				protected void onStart() {
					super.onStart();

					heightInput.setText(height.format(getActivity()));
					heightInput.setEnabled(false);
					// The pending value is stored in the server's format, via HEIGHT.format of the
					// server value, not in the display format.
					pendingValues.put("height", User.Property.HEIGHT.format(height.getServerValue()));
				}

				@Override
				protected void onSuccess(Void result) {
					super.onSuccess(result);
					heightInput.setEnabled(true);
					User user = ApplicationState.getInstance().getUser();
					if (user != null) {
						user.setHeight(height.getServerValue());
					}
				}

				@Override
				protected void onFailure(Exception e) {
					super.onFailure(e);
					heightInput.setEnabled(true);
					// Rolls back to whatever the shared User holds now. With nothing stored, the
					// field is cleared and the pending entry removed. Unlike the name and email
					// saves, every failure type reaches this block.
					final Height oldHeight = Height.fromUser(ApplicationState.getInstance().getUser());
					heightInput.setText(oldHeight != null ? oldHeight.format(getActivity()) : "");
					if (oldHeight != null) {
						pendingValues.put("height", User.Property.HEIGHT.format(oldHeight.getServerValue()));
					} else {
						pendingValues.remove("height");
					}
					showError(e);
				}
			});
		} else {
			// Reached only when the new height equals the stored one; this re-renders it, for
			// example after a unit conversion that kept the same value.
			this.heightInput.setText(oldHeight.format(getActivity()));
		}
	}

	/**
	 * Same flow as saveHeight, for weight: a change sends WEIGHT with the server value, and an
	 * equal value only re-renders the stored weight.
	 */
	private void saveWeight(final Weight weight) {
		Weight oldWeight = Weight.fromUser(ApplicationState.getInstance().getUser());
		// Only start the async job if we need to - otherwise, just set the display properly and
		// don't do any saving at all
		if (!weight.equals(oldWeight)) {
			getTasks().execute(new UpdateUserInfoTask(User.Property.WEIGHT,
												weight.getServerValue()), new TaskListener<Void>() {
				@Override
				protected void onStart() {
					super.onStart();
					weightInput.setText(weight.format(getActivity()));
					weightInput.setEnabled(false);
					pendingValues.put("weight", User.Property.WEIGHT.format(weight.getServerValue()));
				}

				@Override
				protected void onSuccess(Void result) {
					super.onSuccess(result);
					weightInput.setEnabled(true);
					User user = ApplicationState.getInstance().getUser();
					if (user != null) {
						user.setWeight(weight.getServerValue());
					}
				}

				@Override
				protected void onFailure(Exception e) {
					super.onFailure(e);
					final Weight oldWeight = Weight.fromUser(ApplicationState.getInstance().getUser());
					weightInput.setText(oldWeight != null ? oldWeight.format(getActivity()) : "");
					weightInput.setEnabled(true);
					if (oldWeight != null) {
						pendingValues.put("weight", User.Property.WEIGHT.format(oldWeight.getServerValue()));
					} else {
						pendingValues.remove("weight");
					}
					showError(e);
				}
			});
		} else {
			weightInput.setText(oldWeight.format(getActivity()));
		}
	}

	/**
	 * Handles unit-system changes announced by other senders: the stored height and weight are
	 * converted to the user's current unit system and passed to saveHeight and saveWeight. A
	 * missing measurement is skipped, and a conversion that saveHeight or saveWeight finds equal
	 * to the stored value only redraws the field.
	 */
	private void refreshMeasurementsForUnits() {
		final User user = ApplicationState.getInstance().getUser();

		if (user != null) {
			UnitSystem unitSystem = user.getUnitSystemOrDefault();

			Height height = Height.fromUser(user);
			if (height != null) {
				saveHeight(height.convertTo(unitSystem));
			}

			Weight weight = Weight.fromUser(user);
			if (weight != null) {
				saveWeight(weight.convertTo(unitSystem));
			}
		}
	}

	/**
	 * Saves the unit system and then re-saves height and weight in it. The height and weight
	 * arguments may be null, and a null one is skipped. Callers also call saveHeight or saveWeight
	 * themselves for the picked value, so the converted save here can find the value already
	 * stored.
	 */
	protected void saveUnitSystem(final UnitSystem unitSystem, final Height height, final Weight weight) {
		// Only fields that currently show a value are disabled at the start, since an empty field
		// has nothing to convert.
		getTasks().execute(new UpdateUserInfoTask(User.Property.UNIT_SYSTEM, unitSystem), new TaskListener<Void>() {
			@Override
			protected void onStart() {
				super.onStart();
				// Disable height and/or weight as necessary, since we're about to save them
				if (heightInput != null && !TextUtils.isEmpty(heightInput.getText())) {
					heightInput.setEnabled(false);
				}
				if (weightInput != null && !TextUtils.isEmpty(weightInput.getText())) {
					weightInput.setEnabled(false);
				}
			}

			@Override
			protected void onSuccess(Void result) {
				super.onSuccess(result);
				User user = ApplicationState.getInstance().getUser();
				if (user != null) {
					user.setUnitSystem(unitSystem);
					// Tells other listeners about the new unit system. The SENDER extra lets this
					// class's own receiver ignore it, because the conversions just below already
					// do that work.
					Intent intent = new Intent("ApplicationState.ACTION_CONFIG_SYSTEM_UNIT_CHANGED");
					intent.putExtra("ApplicationState.SENDER", ProfileInfoSettingsFragment.class.getSimpleName());
					BroadcastHelper.sendLocalBroadcast(intent);

					// Converts the given measurements to the saved unit system; each save starts
					// its own request, and both fields are re-enabled afterwards.
					if (height != null) {
						saveHeight(height.convertTo(unitSystem));
					}
					if (weight != null) {
						saveWeight(weight.convertTo(unitSystem));
					}
				}
				if (heightInput != null) {
					heightInput.setEnabled(true);
				}
				if (weightInput != null) {
					weightInput.setEnabled(true);
				}
			}

			@Override
			protected void onFailure(Exception e) {
				super.onFailure(e);
				User user = ApplicationState.getInstance().getUser();
				if (user != null) {
					Height userHeight = Height.fromUser(user);
					if (userHeight != null) {
						// On failure, the stored measurements are still converted to the requested
						// unit system and saved before the error is shown.
						saveHeight(userHeight.convertTo(unitSystem));
					}
					Weight userWeight = Weight.fromUser(user);
					if (userWeight != null) {
						saveWeight(userWeight.convertTo(unitSystem));
					}
				}
				if (heightInput != null) {
					heightInput.setEnabled(true);
				}
				if (weightInput != null) {
					weightInput.setEnabled(true);
				}
				showError(e);
			}
		});
	}

	// Picker listeners for the setting pickers

	protected DatePickerFragment.OnDateSetListener datePickerListener =
			new DatePickerFragment.OnDateSetListener() {
				// `month` is zero-based. The date is built in the default time zone and its time
				// part cut by DateUtils.truncateTime, so it can be compared with the stored
				// birthday by day.
				@Override public void onDateSet(final int day, final int month, final int year) {
					final Calendar calendar = Calendar.getInstance();
					// Date is set as Jan=0 ... dec=11
					calendar.set(year, month, day);
					DateUtils.truncateTime(calendar);

					final User user = ApplicationState.getInstance().getUser();
					final Date oldDate = user != null ? user.getBirthDate() : null;
					final Date date = calendar.getTime();

					// Both checks must agree that the date changed: a plain equals miss alone does
					// not start a save when DateUtils.isSameDay still sees the same day.
					if (!date.equals(oldDate) && !DateUtils.isSameDay(date, oldDate)) {
						getTasks().execute(new UpdateUserInfoTask(User.Property.BIRTH_DATE,
															date), new TaskListener<Void>() {
							@Override
							protected void onStart() {
								super.onStart();
								birthdayInput.setText(dateFormat.format(date));
								birthdayInput.setEnabled(false);
								// The pending entry holds the age computed from the picked date,
								// not the date itself.
								pendingValues.put("age", String.valueOf(DateUtils.getAge(year, month, day)));
							}

							@Override
							protected void onSuccess(Void result) {
								super.onSuccess(result);
								birthdayInput.setEnabled(true);
								final User user = ApplicationState.getInstance().getUser();
								if (user != null) {
									user.setBirthDate(date);
								}
							}

							@Override
							protected void onFailure(Exception e) {
								super.onFailure(e);
								if (!(e instanceof UnauthorizedException)) {
									birthdayInput.setEnabled(true);
									// With a previous birthday the field shows it again; with none
									// the field is cleared and the pending age removed.
									// UnauthorizedException skips this block, as in the name save.
									if (oldDate != null) {
										birthdayInput.setText(dateFormat.format(oldDate));
										pendingValues.put("age", User.Property.BIRTH_DATE.format(date));
									} else {
										birthdayInput.setText(null);
										pendingValues.remove("age");
									}
									showError(e);
								}
							}
						});
					}
				}
			};

	/**
	 * Saves a newly picked gender only when it differs from the stored one; a null stored gender,
	 * or no user, always counts as a change.
	 */
	protected GenderPickerDialog.OnGenderSelectedListener genderPickerListener = new GenderPickerDialog.OnGenderSelectedListener() {
		@Override
		public void onGenderSelected(final Gender gender) {
			final User user = ApplicationState.getInstance().getUser();
			final Gender oldGender = user != null ? user.getGender() : null;

			if (!gender.equals(oldGender)) {
				getTasks().execute(new UpdateUserInfoTask(User.Property.GENDER, gender), new TaskListener<Void>() {
					@Override
					protected void onStart() {
						super.onStart();
						genderInput.setText(gender.getDisplayName(getActivity()));
						genderInput.setEnabled(false);
						pendingValues.put("gender", User.Property.GENDER.format(gender));
					}

					@Override
					protected void onSuccess(Void result) {
						super.onSuccess(result);
						genderInput.setEnabled(true);
						final User user = ApplicationState.getInstance().getUser();
						if (user != null) {
							user.setGender(gender);
						}
					}

					@Override
					protected void onFailure(Exception e) {
						super.onFailure(e);
						if (!(e instanceof UnauthorizedException)) {
							genderInput.setEnabled(true);
							final User user = ApplicationState.getInstance().getUser();
							// Restores the stored gender, or DECLINE_TO_STATE when there is no
							// user, and stores that value as pending.
							final Gender newGender = user != null ? user.getGenderOrDefault() : Gender.DECLINE_TO_STATE;
							genderInput.setText(newGender.getDisplayName(getActivity()));
							pendingValues.put("gender", User.Property.GENDER.format(newGender));
							showError(e);
						}
					}
				});
			}
		}
	};

	/**
	 * Runs when the height picker returns a value. If the picked value's unit system differs from
	 * the user's (US when there is no user), the unit system is saved first, along with this
	 * height and the stored weight. The height itself is then saved straight away in its own
	 * units.
	 */
	protected HeightPickerFragment.OnHeightSelectedListener heightPickerListener = new HeightPickerFragment.OnHeightSelectedListener() {
		@Override
		public void onHeightSelected(final Height height) {
			User user = ApplicationState.getInstance().getUser();
			UnitSystem unitSystem = user != null ? user.getUnitSystemOrDefault() : UnitSystem.US;
			if (height.getUnitSystem() != unitSystem) {
				saveUnitSystem(height.getUnitSystem(), height, Weight.fromUser(ApplicationState.getInstance().getUser()));
			}
			saveHeight(height);
		}
	};

	/**
	 * Same as the height listener, for weight: a unit-system mismatch first saves the new system
	 * with the stored height and this weight, then the weight is saved directly.
	 */
	protected WeightPickerFragment.OnWeightChangedListener weightPickerListener = new WeightPickerFragment.OnWeightChangedListener() {
		@Override
		public void onWeightChanged(final Weight weight) {
			User user = ApplicationState.getInstance().getUser();
			UnitSystem unitSystem = user != null ? user.getUnitSystemOrDefault() : UnitSystem.US;
			if (weight.getUnitSystem() != unitSystem) {
				saveUnitSystem(weight.getUnitSystem(), Height.fromUser(user), weight);
			}
			saveWeight(weight);
		}
	};

	/**
	 * Turns the exception into a readable message through ErrorMessages and shows it in an alert
	 * added under TAG_ERROR_DIALOG.
	 */
	protected void showError(Exception e) {
		final AlertDialogFragment.AlertBuilder builder = new AlertDialogFragment.AlertBuilder();
		builder.setMessage(ErrorMessages.getErrorMessage((Context) getActivity(), e));
		FragmentUtils.add(getFragmentManager(), TAG_ERROR_DIALOG, builder.build());
	}

	/**
	 * Validity is true only when every field that exists is non-empty; name and email are trimmed
	 * first. Example: a name of "  " gives false even when every other field has a value. Missing
	 * views are ignored, so an empty layout reports true.
	 */
	protected void updateSaveEnabled() {

		boolean canEnable = true;

		if (nameInput != null) {
			canEnable = canEnable && !TextUtils.isEmpty(nameInput.getText().toString().trim());
		}
		if (emailInput != null) {
			canEnable = canEnable && !TextUtils.isEmpty(emailInput.getText().toString().trim());
		}
		if (birthdayInput != null) {
			canEnable = canEnable && !TextUtils.isEmpty(birthdayInput.getText());
		}
		if (genderInput != null) {
			canEnable = canEnable && !TextUtils.isEmpty(genderInput.getText());
		}
		if (heightInput != null) {
			canEnable = canEnable && !TextUtils.isEmpty(heightInput.getText());
		}
		if (weightInput != null) {
			canEnable = canEnable && !TextUtils.isEmpty(weightInput.getText());
		}

		if (validityListener != null) {
			validityListener.onValidityChanged(canEnable);
		}

	}

	/**
	 * Called from onViewCreated and on user-update broadcasts, so every rebind goes through
	 * populateFields.
	 */
	@Override
	public void reloadData() {
		super.reloadData();
		populateFields();
	}

	/**
	 * Only the two typed fields can hold focus. Clearing it before a picker opens fires their
	 * focus listeners and so saves any edited name or valid email.
	 */
	protected void clearFieldFocus() {
		if (nameInput != null) {
			nameInput.clearFocus();
		}
		if (emailInput != null) {
			emailInput.clearFocus();
		}
	}
}
