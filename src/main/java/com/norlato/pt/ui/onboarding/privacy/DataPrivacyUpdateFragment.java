/*
 * Shows the EU reaffirmation consent text in a web view and lets the user accept it. The base URL
 * from the arguments drives a GetGdprContentTask. Its reaffirmation entry supplies the toolbar
 * title and an HTML body wrapped with a stylesheet link. The accept button is enabled once the web
 * view reports that its bottom was reached. Accepting runs AffirmConsentTask and, on success,
 * hands control to PostLoginNavigator. If the WebView cannot be created or its version is
 * unsupported, an update dialog appears, and dismissing it finishes the activity.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.UserConsents;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.common.BottomReachedWebView;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.onboarding.login.ErrorDialogs;
import com.norlato.pt.ui.onboarding.login.LoginCallbackBase;
import com.norlato.pt.ui.onboarding.login.PostLoginNavigator;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.WebViewUtils;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.AffirmConsentTask;
import com.norlato.tasks.user.GetGdprContentTask;

/**
 * Displays the DataPrivacy screen with DataPrivacy urls
 */
public class DataPrivacyUpdateFragment extends BaseFragment {

    private static final String ARG_BASE_URL = "ARG_BASE_URL";

    private ProgressBar progressBar;
    private BottomReachedWebView webView;
    private Toolbar toolbar;
    private ErrorView errorView;
    /**
     * Stays null until readArguments finds a value; while it is null, loadContent and reloadData
     * fetch nothing.
     */
    private String baseUrl = null;
    /**
     * Shared by both WebView failure paths: dismissing the update dialog closes the hosting
     * activity, skipped when the fragment is already detached.
     */
    private AlertDialogFragment.DismissListener finishListener = new AlertDialogFragment.DismissListener() {
        @Override
        public void onDismissed() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Tracked on every resume, so returning to the screen counts as another presentation.
        AnalyticsManager.getInstance().track("GDPR Consent - Reaffirm Existing Eu User - Presented");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_data_privacy_update, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before loadContent further down, which needs baseUrl.
        readArguments();
        final Button gotItButton = view.findViewById(R.id.got_it_button);

        progressBar = view.findViewById(R.id.progress);
        toolbar = view.findViewById(R.id.toolbar);
        errorView = view.findViewById(R.id.data_privacy_error);
        errorView.setTarget(this);
        ViewGroup webViewContent = view.findViewById(R.id.web_view_content);

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().track("GDPR Consent - Reaffirm Existing Eu User - Next - Tapped");
                // Skips the task when the fragment is detached. The listener from
                // createConsentTask drives the progress dialog and the post-login navigation.
                if (getActivity() != null) {
                    getTasks().execute(
                            new AffirmConsentTask(GdprCategory.CONSENT_REAFFIRMATION),
                            createConsentTask()
                    );
                }
            }
        });

        // Only a supported WebView version builds the view and loads content; otherwise no content
        // request is made.
        if (WebViewUtils.isWebViewVersionSupported(getContext())) {
            try {
                // Any Resources.NotFoundException thrown while building or configuring the web
                // view aborts the rest of the setup.
                webView = new BottomReachedWebView(getContext());
                // Passing true also clears disk-cached files, so each visit fetches resources
                // again.
                webView.clearCache(true);
                webView.requestFocus(View.FOCUS_DOWN);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Progress hides and the page fades in only when a page finishes loading;
                        // a failed task hides progress in onFailure instead.
                        hideLoading();
                        ViewAnimations.fadeIn(view);
                    }
                });
                webView.setOnBottomReachedListener(new BottomReachedWebView.OnBottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        // This listener is the only place that enables the accept button.
                        gotItButton.setEnabled(true);
                    }
                });

            } catch (Resources.NotFoundException e) {
                //Webview failed to initialize
                WebViewUtils.showWebViewUpdateDialog(getActivity(), getChildFragmentManager(), finishListener);
                // Returns before the view is added and before loadContent, so no GDPR request is
                // made.
                return;
            }
            if (webView != null) {
                // Index 0 places the web view beneath any other children of web_view_content.
                webViewContent.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Starts the first fetch; reloadData calls the same method again.
            loadContent();
        } else {
            //Unsupported webview version
            WebViewUtils.showWebViewUpdateDialog(getActivity(), getChildFragmentManager(), finishListener);
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();
        loadContent();
    }

    private void loadContent() {
        // With a null base URL the method does nothing: no progress and no error view.
        if (baseUrl != null) {
            getTasks().execute(new GetGdprContentTask(baseUrl), new TaskListener<UserConsents>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    showLoading();
                    // Hides any earlier error view using the reveal-duration delay, so a retry
                    // shows the loading state in its place.
                    errorView.hideDelayed(getResources().getInteger(R.integer.fs_core_reveal_duration));
                }

                @Override
                protected void onSuccess(UserConsents consentsInfo) {
                    super.onSuccess(consentsInfo);

                    // All three levels must be present; otherwise the response is ignored and
                    // nothing is loaded into the web view. The progress bar is hidden only by
                    // onPageFinished or onFailure.
                    if (consentsInfo != null
                            && consentsInfo.getConsents() != null
                            && consentsInfo.getConsents().getReaffirmExistingEuUserConsent() != null) {
                        setToolbarTitle(consentsInfo.getConsents().getReaffirmExistingEuUserConsent().getTitle());
                        // Passing null as the WebView base URL gives relative links nothing to
                        // resolve against, so buildHtml writes an absolute stylesheet link.
                        webView.loadDataWithBaseURL(null, buildHtml(baseUrl, consentsInfo), "text/html; charset=utf-8", "UTF-8", null);
                    }
                }

                @Override
                protected void onFailure(Exception e) {
                    super.onFailure(e);
                    hideLoading();
                    // Uses the same reveal-duration delay as the hide in onStart.
                    ErrorMessages.showErrorViewWithDelay(errorView, e, getResources().getInteger(R.integer.fs_core_reveal_duration));
                }
            });
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Without arguments, baseUrl keeps its null default.
        if (args != null) {
            baseUrl = args.getString(ARG_BASE_URL);
        }
    }

    /**
     * Builds the listener for AffirmConsentTask: a progress dialog while the task runs, post-login
     * navigation on success, and an error message on failure.
     */
    private TaskListener<Void> createConsentTask() {
        return new TaskListener<Void>() {

            @Override
            protected void onStart() {
                super.onStart();
                ProgressDialogFragment.showProgress(getChildFragmentManager());
            }

            @Override
            protected void onSuccess(Void result) {
                super.onSuccess(result);
                // Declared final so the retry dialog can call retry on this same navigator
                // instance.
                final PostLoginNavigator postLoginNavigator = new PostLoginNavigator(getContext());
                postLoginNavigator.setCallback(new LoginCallbackBase() {
                    @Override
                    public void onLoginError(Exception e) {
                        // Each navigation error opens a retry dialog in the fragment manager;
                        // retrying resumes the same navigator.
                        ErrorDialogs.createRetryDialog(ErrorMessages.getErrorMessage(getContext(), e), new ErrorDialogs.RetryListener() {
                            @Override
                            public void onRetry() {
                                postLoginNavigator.retry();
                            }
                        }).showInManager(getFragmentManager());
                    }
                });
                postLoginNavigator.start();
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                // On failure the progress dialog is removed before the error shows, leaving the
                // user on this screen to tap again.
                ProgressDialogFragment.hideProgress(getChildFragmentManager());
                ErrorMessages.showError(getActivity(), e);
            }
        };
    }

    private void showLoading() {
        ViewAnimations.fadeIn(progressBar);
    }

    private void hideLoading() {
        ViewAnimations.fadeOut(progressBar);
    }

    private void setToolbarTitle(final String payload) {
        if (toolbar != null) {
            // Installs the toolbar as the support action bar on every call, before setting the
            // title.
            getNorlaToActivity().setSupportActionBar(toolbar);
            // A null or empty payload falls back to the data_privacy_title string.
            if (!TextUtils.isEmpty(payload)) {
                toolbar.setTitle(payload);
            } else {
                toolbar.setTitle(R.string.data_privacy_title);
            }
        }
    }

    //adding base url to access styles.css
    private String buildHtml(String baseUrl, UserConsents consentsInfo) {
        // Removes every occurrence of /gdpr/. A base ending in content/gdpr/ becomes content, and
        // the stylesheet is requested from content/styles.css. A base without that segment is used
        // unchanged.
        String base = baseUrl.replace("/gdpr/", "");
        // Base and body are format arguments, so any % signs inside them are not read as format
        // specifiers; the body is inserted as raw HTML.
        return String.format("<html><head>" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s/styles.css\"></head><body>%s</body></html>",
                base,
                consentsInfo.getConsents().getReaffirmExistingEuUserConsent().getBody());
    }

    /**
     * Stores the base URL in the arguments bundle, where readArguments finds it when the view is
     * created.
     */
    public static DataPrivacyUpdateFragment newInstance(String baseUrl) {
        DataPrivacyUpdateFragment fragment = new DataPrivacyUpdateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, baseUrl);
        fragment.setArguments(args);
        return fragment;
    }

}
