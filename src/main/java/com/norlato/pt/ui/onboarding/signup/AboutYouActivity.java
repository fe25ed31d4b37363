/*
 * Collects a profile on one screen, builds RegistrationParams from it and creates a Fitbit account
 * with one of two tasks, chosen by whether ApplicationState reports a login. Email, password,
 * newsletter and EU privacy choices come as intent extras from startMe and are read once in
 * onCreate. After creation, CreateAccountListener either affirms the consent with
 * AffirmConsentTask or goes straight to navigateAfterSignUp, which hands control to
 * PostLoginNavigator. Each task shows a progress dialog while it runs, and a failure after the
 * account exists opens a retry dialog that repeats only the step that failed.
 */
package com.norlato.pt.ui.onboarding.signup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.Weight;
import com.norlato.api.a.RegistrationParams;
import com.norlato.api.domain.Length;
import com.norlato.api.domain.user.FitbitUnitSystem;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.Gender;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.onboarding.login.ErrorDialogs;
import com.norlato.pt.ui.onboarding.login.LoginCallbackBase;
import com.norlato.pt.ui.onboarding.login.PostLoginNavigator;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.CreateAndConnectFitbitAccountTask;
import com.norlato.tasks.auth.CreateFitbitAccountTask;
import com.norlato.tasks.user.AffirmConsentTask;

import java.util.Calendar;
import java.util.Date;

/**
 * Profile step of Fitbit sign-up, after CreateFitbitAccountFragment has validated the email and
 * password. It collects name, gender, birthday, height and weight and creates the Fitbit account.
 * A new user is logged in with the account; a signed-in user gets it connected instead. Then the
 * EU privacy consent given on the way here is affirmed, and the post-login navigation takes over.
 */
public class AboutYouActivity extends NorlaToActivity {

    /**
     * Intent extra keys shared by startMe and onCreate, prefixed with the class name to keep them
     * apart from other extras.
     */
    private static final String EXTRA_EMAIL = "AboutYouActivity.EXTRA_EMAIL";
    private static final String EXTRA_PASSWORD = "AboutYouActivity.EXTRA_PASSWORD";
    private static final String EXTRA_NEWSLETTER = "AboutYouActivity.EXTRA_NEWSLETTER";
    private static final String EXTRA_EU_PRIVACY_ACCEPTED = "AboutYouActivity.EXTRA_EU_PRIVACY_ACCEPTED";

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private RadioGroup genderGroup;
    private DatePicker birthdayPicker;
    private EditText heightEditText;
    private EditText weightEditText;

    /**
     * Copies of the extras for the life of the activity; newsletterSubscription goes into
     * RegistrationParams and euPrivacyAccepted decides whether consent is affirmed after creation.
     */
    private String email;
    private String password;
    private boolean newsletterSubscription;
    private boolean euPrivacyAccepted;

    @Override
    protected boolean requiresAuthSession() {
        // A new user has no session yet
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_about_you);

        Intent intent = getIntent();
        // A missing email or password extra reads as null and is passed on unchecked to the
        // account task; missing flags read as false.
        email = intent.getStringExtra(EXTRA_EMAIL);
        password = intent.getStringExtra(EXTRA_PASSWORD);
        newsletterSubscription = intent.getBooleanExtra(EXTRA_NEWSLETTER, false);
        euPrivacyAccepted = intent.getBooleanExtra(EXTRA_EU_PRIVACY_ACCEPTED, false);

        firstNameEditText = findViewById(R.id.about_you_first_name);
        lastNameEditText = findViewById(R.id.about_you_last_name);
        genderGroup = findViewById(R.id.about_you_gender);
        birthdayPicker = findViewById(R.id.about_you_birthday);
        heightEditText = findViewById(R.id.about_you_height);
        weightEditText = findViewById(R.id.about_you_weight);

        // Birthdays can't be in the future.
        birthdayPicker.setMaxDate(System.currentTimeMillis());

        Button createButton = findViewById(R.id.about_you_create_account_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsManager.ViewActionEvent("Fitbit Registration - About You - Create - Tapped").send();
                // Invalid input keeps the field error marks and also shows a general dialog; no
                // task is started.
                if (validateInput()) {
                    createAccount(buildRegistrationParams());
                } else {
                    showErrorDialog(R.string.err_incorrect_fields);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        new AnalyticsManager.ViewActionEvent("Fitbit Registration - About You - Presented").send();
    }

    /**
     * Marks every invalid field in one pass and returns true only when none failed. The first name,
     * a gender, and a positive height and weight are required; the last name is optional.
     */
    private boolean validateInput() {
        int errors = 0;
        if (TextUtils.isEmpty(firstNameEditText.getText().toString().trim())) {
            firstNameEditText.setError(getString(R.string.about_you_error_first_name));
            errors++;
        } else {
            firstNameEditText.setError(null);
        }
        // The gender group gets no field error mark; a missing choice only counts towards the
        // dialog shown by the click handler.
        if (getSelectedGender() == null) {
            errors++;
        }
        // A blank, non-numeric, zero or negative entry fails, since parsePositive maps the first
        // two to 0; "170" passes, "-5" and "abc" fail.
        if (parsePositive(heightEditText) <= 0) {
            heightEditText.setError(getString(R.string.about_you_error_height));
            errors++;
        } else {
            heightEditText.setError(null);
        }
        if (parsePositive(weightEditText) <= 0) {
            weightEditText.setError(getString(R.string.about_you_error_weight));
            errors++;
        } else {
            weightEditText.setError(null);
        }
        return errors == 0;
    }

    private Gender getSelectedGender() {
        int checkedId = genderGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.about_you_gender_female) {
            return Gender.FEMALE;
        } else if (checkedId == R.id.about_you_gender_male) {
            return Gender.MALE;
        }
        return null;
    }

    /**
     * The field's number, or 0 when it is empty or not a number.
     */
    private static double parsePositive(EditText editText) {
        try {
            // Negative input is returned as it is; the <= 0 checks in validateInput are what
            // reject it.
            return Double.parseDouble(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Height is entered in centimetres and weight in kilograms, so both unit systems are metric.
     * The terms were accepted on the previous step, which can't be left without them.
     */
    private RegistrationParams buildRegistrationParams() {
        Calendar birthday = Calendar.getInstance();
        // clear() drops the current time of day, so the date is midnight of the picked day in the
        // default time zone.
        birthday.clear();
        // DatePicker months are 0-based like Calendar's, so they pass across unchanged.
        birthday.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
        Date birthdayDate = birthday.getTime();

        // Both measures read their fields again through parsePositive, which validateInput has
        // already found positive.
        return new RegistrationParams(
                firstNameEditText.getText().toString().trim(),
                lastNameEditText.getText().toString().trim(),
                newsletterSubscription,
                birthdayDate,
                getSelectedGender(),
                new Weight(parsePositive(weightEditText), Weight.WeightUnits.KG),
                new Length(parsePositive(heightEditText), Length.LengthUnits.CM),
                FitbitUnitSystem.fromWeightUnits(Weight.WeightUnits.KG),
                FitbitUnitSystem.fromLengthUnits(Length.LengthUnits.CM),
                true);
    }

    /**
     * A signed-in user (coming from the Fitbit connection step) gets the new account connected; a
     * new user is logged in with it.
     */
    @SuppressWarnings("unchecked")
    private void createAccount(RegistrationParams params) {
        // Checked at tap time, not in onCreate, so the current session state picks the task; the
        // two tasks differ in result type, hence the two listener type arguments.
        if (ApplicationState.getInstance().isLoggedIn()) {
            getTaskManager().execute(new CreateAndConnectFitbitAccountTask(email, password, params),
                    new CreateAccountListener<Void>());
        } else {
            // The task hands its first three arguments on as the email, password and name of the
            // registration request.
            String name = (firstNameEditText.getText().toString().trim() + " "
                    + lastNameEditText.getText().toString().trim()).trim();
            getTaskManager().execute(new CreateFitbitAccountTask(email, password, name, params),
                    new CreateAccountListener<Object>());
        }
    }

    /**
     * One listener for both account tasks, typed by each task's result, which it never reads.
     */
    private class CreateAccountListener<T> extends TaskListener<T> {
        @Override
        protected void onStart() {
            ProgressDialogFragment.showProgress(AboutYouActivity.this);
        }

        @Override
        protected void onSuccess(T result) {
            // Hidden before the next step, which shows its own progress dialog if it runs a task.
            ProgressDialogFragment.hideProgress(AboutYouActivity.this);
            new AnalyticsManager.ViewActionEvent("Fitbit Registration - Account Created").send();
            if (euPrivacyAccepted) {
                affirmEuPrivacyConsent();
            } else {
                navigateAfterSignUp();
            }
        }

        @Override
        protected void onFailure(Exception e) {
            ProgressDialogFragment.hideProgress(AboutYouActivity.this);
            // No retry dialog here: the create button stays active, so the user can correct the
            // fields and tap again.
            ErrorMessages.showError(AboutYouActivity.this, e);
        }
    }

    /**
     * The privacy policy agreed to during sign-up is sent as the account-software-features
     * consent. A failure offers a retry, since the account already exists.
     */
    private void affirmEuPrivacyConsent() {
        getTaskManager().execute(new AffirmConsentTask(GdprCategory.ACCOUNT_SOFTWARE_FEATURES), new TaskListener<Void>() {
            @Override
            protected void onStart() {
                ProgressDialogFragment.showProgress(AboutYouActivity.this);
            }

            @Override
            protected void onSuccess(Void result) {
                ProgressDialogFragment.hideProgress(AboutYouActivity.this);
                navigateAfterSignUp();
            }

            @Override
            protected void onFailure(Exception e) {
                ProgressDialogFragment.hideProgress(AboutYouActivity.this);
                // Retry reruns only this method; the account is not created again.
                ErrorDialogs.createRetryDialog(ErrorMessages.getErrorMessage((Context) AboutYouActivity.this, e), new ErrorDialogs.RetryListener() {
                    @Override
                    public void onRetry() {
                        affirmEuPrivacyConsent();
                    }
                }).showInManager(getSupportFragmentManager());
            }
        });
    }

    private void navigateAfterSignUp() {
        // The retry dialog calls retry on this same instance, which is why it is final for the
        // anonymous classes.
        final PostLoginNavigator navigator = new PostLoginNavigator(this);
        // Only onLoginError is overridden; the other LoginCallbackBase callbacks keep their base
        // behaviour.
        navigator.setCallback(new LoginCallbackBase() {
            @Override
            public void onLoginError(final Exception e) {
                ErrorDialogs.createRetryDialog(ErrorMessages.getErrorMessage((Context) AboutYouActivity.this, e), new ErrorDialogs.RetryListener() {
                    @Override
                    public void onRetry() {
                        navigator.retry();
                    }
                }).showInManager(getSupportFragmentManager());
            }
        });
        // Started after the callback is set, so even an early error reaches the retry dialog.
        navigator.start();
    }

    private void showErrorDialog(int messageId) {
        // Plain OK dialog for the validation message; dismissing it leaves the form as it was.
        new AlertDialogFragment.AlertBuilder()
                .setMessageId(messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .showInManager(getSupportFragmentManager());
    }

    /**
     * @param euPrivacyAccepted whether the EU privacy policy was agreed to on the way here
     */
    public static void startMe(Activity activity, String email, String password,
                               boolean newsletterSubscription, boolean euPrivacyAccepted) {
        Intent intent = new Intent(activity, AboutYouActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_NEWSLETTER, newsletterSubscription);
        intent.putExtra(EXTRA_EU_PRIVACY_ACCEPTED, euPrivacyAccepted);
        // Started without flags, so it joins the caller's task above it.
        activity.startActivity(intent);
    }
}
