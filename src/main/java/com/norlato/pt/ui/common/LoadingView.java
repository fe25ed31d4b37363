/*
 * Lays out an indeterminate ProgressBar above a TextView label that stays hidden while its text is
 * null or empty. show and hide either delegate to ViewAnimations fades or, with animate off,
 * cancel any running property animation and set visibility directly. reset restores the visible,
 * zero-progress, indeterminate state regardless of that flag, and isLoading reads only the current
 * visibility.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.core.ui.ViewAnimations;

/**
 * A progress spinner with a label under it, shown while content loads. The spinner is
 * indeterminate until a progress value is set. Showing and hiding fade the view unless animation
 * is turned off.
 */
public class LoadingView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView textView;

    /**
     * Defaults to true: show and hide fade the view in and out.
     */
    private boolean animate = true;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // The view's own AttributeSet is passed on, so attributes given to the LoadingView in a
        // layout also reach the bar, which is styled by the platform progressBarStyle.
        progressBar = new ProgressBar(context, attrs, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // The label is hidden until a text is set.
        textView.setVisibility(GONE);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(@StringRes int resId) {
        // getText keeps any styling of the resource string, unlike getString.
        setText(getContext().getText(resId));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Shows the view when loading, hides it otherwise.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            show();
        } else {
            hide();
        }
    }

    public void startLoading() {
        setLoading(true);
    }

    public void stopLoading() {
        setLoading(false);
    }

    public void show() {
        if (animate) {
            ViewAnimations.fadeIn(this);
        } else {
            // Cancelling first stops a running fade from changing alpha or visibility after this
            // call. Alpha is forced to 1 in case a fade left it lower.
            animate().cancel();
            setAlpha(1f);
            setVisibility(VISIBLE);
        }
    }

    public void hide() {
        if (animate) {
            ViewAnimations.fadeOut(this);
        } else {
            animate().cancel();
            // Alpha is left as it is; show and reset restore it to 1.
            setVisibility(GONE);
        }
    }

    /**
     * Back to the first state: visible, no progress, spinner indeterminate.
     */
    public void reset() {
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Sets a determinate progress from 0 to 100.
     */
    public void setProgress(int progress, boolean animated) {
        // The bar is switched to determinate first, since an indeterminate bar does not display
        // the value. The animated overload of setProgress needs API level 24.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress, animated);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    /**
     * @return true while the view is shown
     */
    public boolean isLoading() {
        // INVISIBLE and GONE both count as not loading.
        return getVisibility() == View.VISIBLE;
    }
}
