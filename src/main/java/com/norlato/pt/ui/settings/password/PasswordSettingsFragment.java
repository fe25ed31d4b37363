/*
 * Runs a settings screen where the user enters a new password twice and submits it. onCreateView
 * builds a shared scroll listener that onViewCreated registers on both fields, and onDestroyView
 * removes it, so onCreateView must run first. Each edit re-runs validateInput, which updates the
 * status text and enables or disables the save button. Tapping save or pressing Done on the
 * confirmation field calls submitPassword, which runs UpdateUserPasswordTask through the
 * application's task manager behind a progress dialog. On success the fields are cleared; on
 * failure server field errors are shown on the matching fields, or else a toast or a generic error
 * is shown.
 */
package com.norlato.pt.ui.settings.password;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.core.ui.ViewFocusHelper;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.TextWatcherAdapter;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.UpdateUserPasswordTask;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class PasswordSettingsFragment extends BaseFragment {

    View rootLayout;
    EditText newPassword;
    EditText confirmPassword;
    private TextView statusText;
    Button saveButton;

    /**
     * Created in onCreateView and shared by both fields' view tree observers, so a single instance
     * can be removed in onDestroyView.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_settings_password, container, false);

        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // A field keeps focus only while it has no error set; any scroll takes focus away
                // from whichever field is showing an error.
                if (newPassword.getError() != null) {
                    newPassword.clearFocus();
                }

                if (confirmPassword.getError() != null) {
                    confirmPassword.clearFocus();
                }
            }
        };

        return v;
    }

    @Override
    public void onDestroyView() {
        // Both registrations made in onViewCreated are undone here, so the listener does not
        // outlive the destroyed view hierarchy.
        newPassword.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        confirmPassword.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One watcher serves both fields. Any edit clears errors set by applyServerErrors on both
        // fields, since they may be stale, and recomputes whether saving is allowed.
        TextWatcherAdapter passwordChangedListener = new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                getActivity().supportInvalidateOptionsMenu();
                newPassword.setError(null);
                confirmPassword.setError(null);
                saveButton.setEnabled(validateInput());
            }
        };

        this.newPassword = view.findViewById(R.id.settings_password_new_password);
        this.newPassword.setHint(R.string.password_settings_new_password_hint);
        this.newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.newPassword.addTextChangedListener(passwordChangedListener);
        this.newPassword.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        this.confirmPassword = view.findViewById(R.id.settings_password_confirm_password);
        this.confirmPassword.setHint(R.string.password_settings_new_password_confirm_hint);
        this.confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.confirmPassword.addTextChangedListener(passwordChangedListener);
        this.confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done submits only under the same validation gate as the save button. Returning
                // false leaves the action unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && saveButton.isEnabled()) {
                    submitPassword();
                }

                return false;
            }
        });
        this.confirmPassword.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        this.statusText = view.findViewById(R.id.settings_password_status);

        this.saveButton = view.findViewById(R.id.save_password_button);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        // With both fields empty at creation, validateInput returns false and the button starts
        // disabled.
        this.saveButton.setEnabled(this.validateInput());

        this.rootLayout = view.findViewById(R.id.rootLayout);
    }

    /**
     * Returns true only for a length of 6 to 30 inclusive that also passes the match check, and
     * sets the status text as a side effect. If both fields are empty, the status is cleared and
     * it returns false. Example: "secret1" against "secret" with hasPassword true shows the
     * must-match message; "abc" shows too-short; "abcdef" with a matching repeat returns true.
     */
    final boolean validateInput() {

        String password = this.newPassword.getText().toString();
        String repeat = this.confirmPassword.getText().toString();

        if (password.length() <= 0 && repeat.length() <= 0) {
            this.statusText.setText("");

        } else {
            User user = ApplicationState.getInstance().getUser();
            // A null user or a null flag counts as false, and then the confirmation is not
            // compared at all.
            boolean hasPassword = user != null ? user.getHasPassword() != null ? user.getHasPassword().booleanValue() : false : false;
            boolean passwordMatchFail = hasPassword && !Objects.equals(repeat, password);

            // A mismatch is reported before either length error, so a short mismatched entry shows
            // the must-match message.
            if (passwordMatchFail) {
                this.statusText.setText(R.string.password_settings_passwords_must_match);
            } else if (password.length() < 6) {
                this.statusText.setText(R.string.password_settings_too_short);
            } else if (password.length() > 30) {
                this.statusText.setText(R.string.password_settings_too_long);
            } else {
                this.statusText.setText("");

                return true;
            }
        }

        return false;
    }

    final void submitPassword() {
        // Focus moves to the root first so neither field keeps the cursor while the keyboard is
        // hidden and the dialog is shown.
        this.rootLayout.requestFocus();
        ViewFocusHelper.hideKeyboard(this.getActivity(), this.getView());
        ProgressDialogFragment.showProgress(getActivity());

        String password = this.newPassword.getText().toString();
        String confirmation = this.confirmPassword.getText().toString();

        // Both strings are sent, even when the local check skipped comparing them; the server may
        // reject either one through the field errors handled below.
        NorlaToApplication.getInstance().getTaskManager().execute(new UpdateUserPasswordTask(password, confirmation), new TaskListener<Void>() {
            @Override
            protected void onSuccess(Void result) {
                super.onSuccess(result);

                // Callbacks can arrive after the fragment has left its activity, so the UI is
                // touched only while it is still attached.
                if (isAdded() && !isDetached()) {

                    ProgressDialogFragment.hideProgress(getActivity());

                    // Clearing the text fires the watcher, which leaves both fields empty, clears
                    // the status and disables the button again.
                    if (isResumed()) {
                        newPassword.setText("");
                        confirmPassword.setText("");
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }

                // Tracked on every success, whether or not the fragment is still attached.
                AnalyticsManager.getInstance().track("Settings - Change Password");
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);

                if (isAdded() && !isDetached()) {

                    ProgressDialogFragment.hideProgress(getActivity());

                    // Field-level server errors take precedence. Only when none apply is a network
                    // failure given its own toast and any other failure passed to the generic
                    // handler.
                    if (!applyServerErrors(e)) {
                        if (ErrorMessages.isNetworkError(e)) {
                            // Specific error message for having no network connection
                            Toast.makeText(getActivity(), R.string.norlato_api_no_network_title, Toast.LENGTH_SHORT).show();
                        } else {
                            ErrorMessages.showError(getActivity(), e);
                        }
                    }
                }
            }

            // Returns true if a "password" or "password_confirmation" key was found and its
            // message placed on the matching field. Non-API exceptions, a null error info and null
            // field errors all fall back to an empty map and return false.
            private boolean applyServerErrors(Exception e) {
                boolean errorsConsumed = false;
                if (e instanceof NorlaToApiException) {
                    ApiError errorInfo = ((NorlaToApiException) e).getErrorInfo();
                    Map<String, String> errors = errorInfo != null && errorInfo.getFieldErrors() != null
                            ? errorInfo.getFieldErrors() : Collections.<String, String>emptyMap();

                    // Map the field names to UI elements, and show any errors next to the right fields
                    if (errors.containsKey("password")) {
                        errorsConsumed = true;
                        newPassword.setError(errors.get("password"));
                    }

                    if (errors.containsKey("password_confirmation")) {
                        errorsConsumed = true;
                        confirmPassword.setError(errors.get("password_confirmation"));
                    }
                }

                return errorsConsumed;
            }
        });
    }
}
