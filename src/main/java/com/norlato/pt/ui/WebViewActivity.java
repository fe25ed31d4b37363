/*
 * Shows a URL in an in-app WebView, or hands it to an external viewer when no usable WebView is
 * available. startMe picks the route; onCreate builds the WebView in code, clears its cache and
 * all cookies, installs WebClient, and loads the URL either at once or after a reveal animation.
 * WebClient shows and hides the progress bar, sends app-scheme links to AppPathNavigator instead
 * of loading them, and on an SSL error opens a dialog whose buttons retry through loadUri or close
 * the screen. The webView and url fields are shared by all these paths; methods that use webView
 * do nothing while it is null.
 */
package com.norlato.pt.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.AlertDialogFragment.DismissListener;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.utils.WebViewUtils;

public class WebViewActivity extends NorlaToActivity {

    private static final String ERROR_DIALOG_TAG = "ERROR_DIALOG_TAG";

    /**
     * Intent extra keys written by startMe and read in onCreate and initToolbar;
     * EXTRA_ANIMATION_POINT is also read from fragment arguments by BaseFragment.
     */
    protected static final String EXTRA_URL = "EXTRA_URL";
    protected static final String EXTRA_ANIMATION_POINT = "EXTRA_ANIMATION_POINT";
    protected static final String EXTRA_TITLE = "EXTRA_TITLE";

    private ViewGroup content;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Taken from the intent in onCreate; it is reused by retry and by the open-in-browser menu
     * item, and it stays null when there is no usable WebView.
     */
    private String url;

    /**
     * Closes the activity once the WebView update dialog is dismissed, because nothing can be
     * shown without a WebView.
     */
    private DismissListener dismissListener = new AlertDialogFragment.DismissListener() {
        @Override
        public void onDismissed() {
            finish();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_web_view);
        initToolbar();

        content = findViewById(R.id.web_view_content);
        progressBar = findViewById(R.id.progress);

        // On an unsupported WebView version only the update dialog is shown; webView stays null,
        // so loadUri and setWebViewClient do nothing later.
        if (WebViewUtils.isWebViewVersionSupported(this)) {
            // Building the WebView can throw Resources.NotFoundException; the handler shows the
            // update dialog and returns before any view is added or any URL is loaded.
            try {
                webView = new WebView(this);
                webView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Passing true also deletes the cache files on disk, so each opening of this
                // screen starts with an empty cache.
                webView.clearCache(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.requestFocus(View.FOCUS_DOWN);
            } catch (Resources.NotFoundException e) {
                // Failed to create the WebView
                WebViewUtils.showWebViewUpdateDialog(this, getSupportFragmentManager(), dismissListener);
                return;
            }

            // Removes every WebView cookie the app holds, so each page opened here starts with no
            // cookies.
            CookieManager.getInstance().removeAllCookie();

            WebClient webClient = new WebClient();
            // The client is installed before the first load so the progress bar, link routing and
            // SSL handling apply from the first page on.
            setWebViewClient(webClient);
            url = getIntent().getStringExtra(EXTRA_URL);

            // Index 0 puts the WebView first among the container's children, so the other children
            // are drawn above it.
            content.addView(webView, 0);
            int[] animationPoint = getIntent().getIntArrayExtra(EXTRA_ANIMATION_POINT);
            final View target = findViewById(android.R.id.content);

            // The load waits for the reveal animation only when the root content view exists and
            // at least two animation values were passed; otherwise it starts at once.
            if (target != null && animationPoint != null && animationPoint.length > 1) {
                ViewAnimations.showWhenLaidOut(target, animationPoint[0], animationPoint[1], new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        loadUri();
                    }
                });
            } else {
                loadUri();
            }
        } else {
            WebViewUtils.showWebViewUpdateDialog(this, getSupportFragmentManager(), dismissListener);
        }
    }

    @Override
    protected boolean requiresAuthSession() {
        // Returning false lets this screen open without the base activity's auth session check.
        return false;
    }

    @Override
    protected boolean requiresConsentsAffirmation() {
        return false;
    }

    /**
     * Also called by the error dialog's retry button, which reloads the URL taken from the intent.
     */
    private void loadUri() {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Does nothing until onCreate has built the WebView.
     */
    protected void setWebViewClient(WebViewClient webViewClient) {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
    }

    protected void initToolbar() {
        Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // -1 marks a missing title; startMe always puts a title extra, so any other value it
            // passes is used as a string resource for the toolbar title.
            int titleRes = intent.getIntExtra(EXTRA_TITLE, -1);
            if (titleRes != -1) {
                actionBar.setTitle(titleRes);
            }
        }
    }

    /**
     * Hides the progress bar and shows a dialog whose positive button reloads the same URL and
     * whose negative button closes the activity.
     */
    private void onReceivedError(String error) {
        ViewAnimations.fadeOut(progressBar);
        new AlertDialogFragment.AlertBuilder()
                .setMessage(error)
                .setTitleId(R.string.error_dialog_title)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        loadUri();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                })
                .build()
                .show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
    }

    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar fades in at every page start and fades out in onPageFinished, so
            // redirects show it again.
            ViewAnimations.fadeIn(progressBar);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ViewAnimations.fadeOut(progressBar);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overrideUrlLoading = false;

            // App-scheme links are passed to AppPathNavigator and the WebView load is cancelled by
            // returning true; every other URL returns false and loads in the WebView.
            if (url != null && AppPaths.isAppUri(Uri.parse(url))) {
                AppPathNavigator.openPath(WebViewActivity.this, url);
                overrideUrlLoading = true;
            }

            return overrideUrlLoading;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the request; the error is then shown to the user.
            super.onReceivedSslError(view, handler, error);
            WebViewActivity.this.onReceivedError(getString(R.string.error_ssl_error));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is taken out of its parent and its client cleared before destroy so no later
        // callback reaches this activity; the field is then nulled so loadUri does nothing.
        if (webView != null) {
            content.removeView(webView);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.a_web_view, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemOpenInBrowser = menu.findItem(R.id.menu_open_in_browser);

        if (menuItemOpenInBrowser != null) {
            // The open-in-browser item is shown only when there is a non-empty URL to open.
            menuItemOpenInBrowser.setVisible(!TextUtils.isEmpty(url));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_open_in_browser) {
            if (!TextUtils.isEmpty(url)) {
                // The URL goes through AppPathNavigator, which wraps it in an ACTION_VIEW intent
                // for another app to handle.
                AppPathNavigator.openPath(WebViewActivity.this, url);
                handled = true;
            }
        }

        // Items this activity doesn't handle, such as the up button, go to the base activity.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Same as the four-argument form with no reveal animation.
     */
    public static void startMe(final Context context, final String url, @StringRes int titleRes) {
        startMe(context, url, null, titleRes);
    }

    public static void startMe(final Context context, final String url, final int[] animationPoint, @StringRes int titleRes) {
        // The in-app screen is used only when the WebView is enabled and its version is supported;
        // otherwise the URL is sent to any app that handles ACTION_VIEW.
        if (WebViewUtils.isGoogleWebViewEnabled(context) && WebViewUtils.isWebViewVersionSupported(context)) {
            final Intent intent = new Intent(context, WebViewActivity.class);

            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_ANIMATION_POINT, animationPoint);
            intent.putExtra(EXTRA_TITLE, titleRes);

            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }
}
