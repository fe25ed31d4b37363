/*
 * Full-screen error view that sets its title and description to either an offline or an
 * unexpected-error text, chosen by whether the exception is a network error, and fades itself in
 * and out through ViewUtils. A Reloadable target set through setTarget decides what the retry
 * button does. With a target, the button is shown and the message hidden. Without one, the message
 * is shown and the button hidden. Pressing retry swaps the button for a progress bar until the
 * next showError call restores them. showError and the hide methods each cancel any running view
 * animation before starting their own, so a late-finishing fade cannot undo the newer call.
 */
package com.norlato.pt.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.core.exception.Exception;
import com.norlato.core.ui.UiHelper;
import com.norlato.core.ui.ViewUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.Reloadable;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.onboarding.ErrorActivity;
import com.norlato.pt.ui.utils.ErrorMessages;

public class ErrorPlaceholder extends FrameLayout
{
    private TextView titleView;
    private TextView descriptionView;
    private TextView messageView;
    ProgressBar progressBar;
    Button tryAgainButton;
    /**
     * Null until setTarget is called; the retry click handler and the visibility rules both check
     * it on each use.
     */
    Reloadable target;

    public ErrorPlaceholder(Context context)
    {
        super(context);
        initViews();
    }

    public ErrorPlaceholder(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    @SuppressWarnings("unused")
    public ErrorPlaceholder(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // getLayoutId runs during construction, before any subclass fields are initialised, so an
        // override must return a constant and must not read subclass state.
        inflate(this.getContext(), getLayoutId(), this);
        // Being clickable makes the placeholder take touches itself, so taps do not fall through
        // to the content underneath it.
        setClickable(true);

        View background = findViewById(R.id.error_background);
        if (background != null)
        {
            UiHelper.setupBackground(background);
        }

        // Each lookup may return null when a layout omits that view, which is why later code
        // checks these fields before using them.
        titleView = findViewById(R.id.error_view_title);
        descriptionView = findViewById(R.id.error_view_description);
        tryAgainButton = findViewById(R.id.error_try_again_button);
        messageView = findViewById(R.id.error_message);
        progressBar = findViewById(R.id.error_progress);

        if (tryAgainButton != null)
        {
            tryAgainButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (target == null)
                    {
                        return;
                    }

                    // An ErrorActivity target is not reloaded. It is replaced by the home path in
                    // a fresh task, or the placeholder is just cleared if the activity is already
                    // destroyed.
                    if (target instanceof ErrorActivity)
                    {
                        ErrorActivity activity = (ErrorActivity) target;
                        if (activity.isDestroyed())
                        {
                            clear();
                        }
                        else
                        {
                            AppPathNavigator.openPathWithFlags(activity, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    }
                    else
                    {
                        // The progress bar stays visible until showError runs again and resets it,
                        // which normally happens after the reload fails.
                        progressBar.setVisibility(View.VISIBLE);
                        tryAgainButton.setVisibility(View.INVISIBLE);

                        target.reloadData();
                    }

                }
            });

        }

    }

    protected int getLayoutId()
    {
        return R.layout.v_error;
    }

    public void setTarget(Reloadable target)
    {
        this.target = target;

        if (messageView != null)
        {
            // The message and the retry button are kept mutually exclusive: a null target shows
            // only the message, and a non-null target shows only the button.
            messageView.setVisibility((target == null) ? View.VISIBLE : View.INVISIBLE);
        }

        if (tryAgainButton != null)
        {
            tryAgainButton.setVisibility((target != null) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void clear()
    {
        setTarget(null);
    }

    public void showError(Exception exception)
    {
        // A duration of -1 is passed straight on to ViewUtils.show or postDelayed.
        showError(exception, -1, null);
    }

    public void showError(Exception exception, long animationDuration)
    {
        showError(exception, animationDuration, null);
    }

    public void showError(Exception exception, long animationDuration, AnimatorListenerAdapter animationListener)
    {
        // This cancels any fade still running from hideAnimated, so that fade does not end after
        // this call and leave the error hidden.
        this.animate().cancel();

        updateTitle(exception);
        updateDescription(exception);

        // This path runs when the view is hidden or only partly faded in. It animates the view
        // into place and resets the progress bar and button at the start of the animation. The
        // caller's listener is forwarded both the start and end events.
        if (getAlpha() < 1 || getVisibility() != View.VISIBLE)
        {
            ViewUtils.show(this, animationDuration, -1, -1, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);

                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    if (tryAgainButton != null)
                    {
                        tryAgainButton.setVisibility((target != null) ? View.VISIBLE : View.INVISIBLE);
                    }

                    if (animationListener != null)
                    {
                        animationListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);

                    if (animationListener != null)
                    {
                        animationListener.onAnimationEnd(animation);
                    }
                }
            });
        }
        else
        {
            // This path runs when the view is already fully shown, so no animation runs and the
            // caller's listener is never called. The progress and button reset is delayed by the
            // same duration the animation would have taken.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    if (tryAgainButton != null)
                    {
                        tryAgainButton.setVisibility((target != null) ? View.VISIBLE : View.INVISIBLE);
                    }
                }

            }, animationDuration);
        }

    }

    /**
     * This only updates the texts and leaves visibility, the progress bar and the button as they
     * are.
     */
    public void setError(Exception exception)
    {
        updateTitle(exception);
        updateDescription(exception);
    }

    private void updateDescription(Exception exception)
    {
        if (descriptionView != null)
        {
            // The same isNetworkError check drives updateTitle, so the title and description
            // always come from the same offline or unexpected pair.
            boolean offline = ErrorMessages.isNetworkError(exception);
            descriptionView.setText((offline ? R.string.offline_description : R.string.error_view_description_unexpected));

        }
    }

    private void updateTitle(Exception exception)
    {
        if (titleView != null)
        {
            boolean offline = ErrorMessages.isNetworkError(exception);
            titleView.setText((offline ? R.string.offline_title : R.string.error_view_title_unexpected));

        }
    }

    public void hide()
    {
        // The -1 hide delay is passed unchanged to ViewUtils.hide.
        hideAnimated(-1, null);
    }

    @SuppressWarnings("unused")
    public void hide(long hideDelay)
    {
        hideAnimated(hideDelay, null);
    }

    public void hideAnimated(long hideDelay, Animator.AnimatorListener hideAnimationListener)
    {
        this.animate().cancel();

        ViewUtils.hide(this, hideDelay, hideAnimationListener);

    }

}
