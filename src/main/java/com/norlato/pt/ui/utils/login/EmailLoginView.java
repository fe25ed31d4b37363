/*
 * Custom LinearLayout that inflates the email login form and acts as the LoginView for a
 * LoginPresenter. Text changes in either field report both credentials to the presenter, and both
 * the login button and the keyboard's done action submit them. Attaching to a window registers
 * this view with the presenter, so setPresenter has to come first for that to happen. Progress and
 * error display go through the hosting NorlaToActivity.
 */
package com.norlato.pt.ui.utils.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewFocusHelper;
import com.norlato.core.utils.ContextUtils;
import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.SelectionActionModeCallback;
import com.norlato.pt.ui.utils.TextWatcherAdapter;
import com.norlato.pt.ui.utils.login.LoginContract.LoginPresenter;
import com.norlato.pt.ui.utils.login.LoginContract.LoginView;
import com.norlato.state.AppStatePrefs;

public class EmailLoginView extends LinearLayout implements LoginView {

    private Button loginButton;
    private EditText emailField;
    private com.norlato.pt.ui.common.EditText passwordField;
    private TextInputLayout passwordLayout;

    private LoginPresenter presenter;

    /**
     * One watcher serves both fields, so each keystroke sends the full current email and password
     * for validation.
     */
    private TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (presenter != null) {
                presenter.onCredentialsChanged(emailField.getText().toString(), passwordField.getText().toString());
            }
        }
    };

    public EmailLoginView(Context context) {
        this(context, null);
    }

    public EmailLoginView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmailLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public EmailLoginView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            // Detaching calls presenter.showProgress(), which in LoginPresenterImpl clears its
            // view reference and the model's credential listener, so later callbacks do not reach
            // this detached view.
            presenter.showProgress();
        }
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The layout must be inflated before the findViewById calls below can find anything.
        inflate(getContext(), R.layout.v_email_login, this);

        // The unwrapped Activity is captured for hiding the keyboard in the click and editor
        // listeners.
        final Activity activity = ContextUtils.unwrapActivity(context);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.EmailLoginView, defStyleAttr, defStyleRes);
        loginButton = findViewById(R.id.email_login_button);
        // Index 0 of the styleable array supplies the button text, with the default string
        // resource used when the attribute is absent.
        loginButton.setText(attributes.getResourceId(0, R.string.login_with_fitbit));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewFocusHelper.hideKeyboard(activity, v);
                submitLogin();
            }
        });
        emailField = findViewById(R.id.login_email_address);
        emailField.addTextChangedListener(textWatcher);
        emailField.setCustomSelectionActionModeCallback(new SelectionActionModeCallback());
        passwordField = (com.norlato.pt.ui.common.EditText) findViewById(R.id.login_password);
        passwordField.setContentDescription(" ");
        passwordField.addTextChangedListener(textWatcher);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only while the button is enabled, so the keyboard passes the same
                // validation gate as the button. Returning false leaves the default editor
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
                    ViewFocusHelper.hideKeyboard(activity, v);
                    submitLogin();
                }
                return false;
            }
        });
        passwordField.setCustomSelectionActionModeCallback(new SelectionActionModeCallback());
        passwordField.setAutofillListener(new com.norlato.pt.ui.common.EditText.AutofillListener() {
            @Override
            public void onAutofill() {
                // Autofill turns off the password show/hide toggle.
                // LoginPresenterImpl.onCredentialsChanged turns it back on once the field is
                // emptied.
                setPasswordVisibilityToggleEnabled(false);
            }
        });
        passwordLayout = findViewById(R.id.password_input_layout);
        TextView forgotPasswordButton = findViewById(R.id.forgot_password_text_view);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls presenter.hideProgress(), which in LoginPresenterImpl opens the
                // forgot-password flow through the navigator. There is no null check here, so the
                // presenter must be set before the link is tapped.
                presenter.hideProgress();
            }
        });

        // Recycled only after the button text has been read from it.
        attributes.recycle();
    }

    /**
     * Focus is cleared, the tap is logged and "norlato" is stored as the last auth service even
     * when no presenter is set.
     */
    private void submitLogin() {
        // Field values are read before focus is cleared and are passed on untrimmed.
        String emailAddress = emailField.getText().toString();
        String password = passwordField.getText().toString();
        passwordField.clearFocus();
        new ViewActionEvent("Login - Email - Tapped").send();
        AppStatePrefs.setLastAuthService("norlato");

        if (presenter != null) {
            presenter.onLoginClicked(emailAddress, password);
        }
    }

    @Override
    public void setEmail(String email) {
        // Each setter ignores the call when its widget was not found.
        if (emailField != null) {
            emailField.setText(email);
        }
    }

    @Override
    public void setPassword(String password) {
        if (passwordField != null) {
            passwordField.setText(password);
        }
    }

    @Override
    public void setLoginEnabled(boolean enabled) {
        if (loginButton != null) {
            loginButton.setEnabled(enabled);
        }
    }

    @Override
    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        if (passwordLayout != null) {
            passwordLayout.setPasswordVisibilityToggleEnabled(enabled);
        }
    }

    @Override
    public void showProgress() {
        // The context must unwrap to a NorlaToActivity, otherwise the cast throws
        // ClassCastException.
        NorlaToActivity activity = (NorlaToActivity) ContextUtils.unwrapActivity(getContext());
        ProgressDialogFragment.showProgress(activity);
    }

    @Override
    public void hideProgress() {
        // The same NorlaToActivity cast as in showProgress applies here and in showError.
        NorlaToActivity activity = (NorlaToActivity) ContextUtils.unwrapActivity(getContext());
        ProgressDialogFragment.hideProgress(activity);
    }

    @Override
    public void showError(Exception error) {
        ErrorMessages.showError((NorlaToActivity) ContextUtils.unwrapActivity(getContext()), error);
    }
}
