/*
 * Shows the privacy policy in a WebView using the MVP classes. It builds
 * PrivacyPolicyPresenterImpl over PrivacyPolicyDataSourceImpl and attaches itself as the view once
 * the WebView exists. It renders the body the presenter passes in, wrapped in inline styles. The
 * agree button becomes visible after a page finishes loading, and agreeing sets RESULT_OK and
 * finishes the activity. If the WebView cannot be created or is unsupported, an update dialog
 * appears, and dismissing it finishes the activity.
 */
package com.norlato.pt.ui.onboarding.privacy;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.WebViewUtils;

/**
 * Displays the PrivacyPolicy screen with privacyPolicy url
 */
public class PrivacyPolicyFragment extends BaseFragment implements PrivacyPolicyContract.PrivacyPolicyView {

    private static final String ARG_BASE_URL = "ARG_BASE_URL";

    /**
     * Becomes an empty string when the key is missing; it stays null only when there are no
     * arguments at all.
     */
    private String baseUrl;
    private WebView webView;
    private Button agreeButton;
    private TextView titleText;

    private ViewGroup webViewContainer;
    /**
     * Closes the host activity when the WebView update dialog is dismissed; shared by both failure
     * paths.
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readArguments();

        // The presenter is a local captured by the click listener and the WebViewClient; no field
        // holds it.
        final PrivacyPolicyContract.PrivacyPolicyPresenter presenter = new PrivacyPolicyPresenterImpl(
                new PrivacyPolicyDataSourceImpl(getTasks(), baseUrl),
                new PrivacyPolicyContract.AgreeListener() {
                    @Override
                    public void onAgreed() {
                        // Skipped when the fragment is no longer attached.
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                }
        );

        agreeButton = view.findViewById(R.id.i_agree_button);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAgreeClicked();
            }
        });

        webViewContainer = view.findViewById(R.id.web_view_content);
        titleText = view.findViewById(R.id.title);

        // Only this branch attaches the presenter, so with an unsupported WebView the policy is
        // never requested.
        if (WebViewUtils.isWebViewVersionSupported(getContext())) {
            try {
                webView = new WebView(getContext());
                // Passing true also removes disk-cached files.
                webView.clearCache(true);
                webView.requestFocus(View.FOCUS_DOWN);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                //making the webview background transparent
                webView.setBackgroundColor(0);
            } catch (Resources.NotFoundException e) {
                //Webview failed to initialize
                WebViewUtils.showWebViewUpdateDialog(getActivity(), getChildFragmentManager(), finishListener);
                // Returns before attachView, so nothing is loaded after a failed WebView setup.
                return;
            }

            if (webView != null) {
                // Index 0 keeps the web view below any other children of the container.
                webViewContainer.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Starts loading at once: attachView calls loadPolicy, which shows the progress
            // dialog.
            presenter.attachView(this);

            if (webView != null) {
                // onPageFinished forwards to the presenter, which reveals the agree button.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        presenter.onPageLoaded();
                    }
                });
            }
        } else {
            //Unsupported webview version
            WebViewUtils.showWebViewUpdateDialog(getActivity(), getChildFragmentManager(), finishListener);
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            baseUrl = args.getString(ARG_BASE_URL, "");
        }

    }

    @Override
    public void showProgress() {
        // Progress is a dialog in the child fragment manager, used both while loading and while
        // submitting.
        ProgressDialogFragment.showProgress(getChildFragmentManager());
    }

    @Override
    public void hideProgress() {
        ProgressDialogFragment.hideProgress(getChildFragmentManager());
    }

    @Override
    public void showContent(String content) {
        // The content is inserted as a raw HTML body after the generated style block, with no base
        // URL for relative links.
        webView.loadDataWithBaseURL(null, buildHtml(content), "text/html", "UTF-8", null);
    }

    private String buildStyles() {
        // Six %s slots hold six rule strings, joined in order inside one style element. Text is
        // white, links use a light colour with no underline, and text selection and the touch
        // callout are disabled.
        return String.format("<style>%s%s%s%s%s%s</style>",
                "@font-face {font-family: 'ProximaNova-Regular'; }\n",
                "@font-face {font-family: 'ProximaNova-Light'; }\n",
                "@font-face {font-family: 'ProximaNova-SemiBold'}\n",
                "body {font-family: 'ProximaNova-Regular'; color: white; font-size: 16px; -webkit-touch-callout: none; -webkit-user-select: none;}\n",
                "p.lastParagraph {font-family: 'ProximaNova-Light';font-size: 13px; padding-top: 16px;}",
                "a {font-family: 'ProximaNova-SemiBold'; color: #C1FFFE;text-decoration: none;}\n");

    }

    private String buildHtml(String payload) {
        return String.format("<html><head>%s</head><body>%s</body></html>", buildStyles(), payload);
    }

    @Override
    public void setTitle3(String title) {
        // These setters are skipped when the view is not bound.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    public void setAgreeButtonText(String buttonText) {
        if (agreeButton != null) {
            agreeButton.setText(buttonText);
        }
    }

    @Override
    public void showAgreeButton() {
        if (agreeButton != null) {
            agreeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showError(Exception e) {
        // The error is reported through the activity rather than inside the fragment's layout.
        ErrorMessages.showError(getActivity(), e);
    }

    public static PrivacyPolicyFragment newInstance(String baseUrl) {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, baseUrl);
        fragment.setArguments(args);
        return fragment;
    }
}
