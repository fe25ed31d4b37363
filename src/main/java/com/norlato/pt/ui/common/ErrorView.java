package com.norlato.pt.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;
import com.norlato.pt.ui.Reloadable;
import com.norlato.pt.ui.onboarding.ErrorActivity;

public class ErrorView extends FrameLayout
{
	public enum Mode
	{
		/** Used when the device has no internet access. */
		OFFLINE,
		/** Used when there is an internet access but the target screen failed to load it's data for some reason. */
		NETWORK_ERROR
	}

	private View errorBackground;
	private TextView titleView;
	private TextView descriptionView;
	private Button tryAgainButton;
	private ProgressBar progressBar;

	private Reloadable target;

	/**
	 * Without attributes, the status-bar margin is never applied.
	 */
	public ErrorView(Context context)
	{
		super(context);
		initViews();
	}

	public ErrorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
		readAttributes(context, attrs, 0);
	}

	public ErrorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.NotificationSettingViewAttrs.ErrorView, defStyle, 0);

		try
		{
			// Index 0 defaults to true. The margin is skipped in the layout editor preview.
			boolean adjustPadding = typedArray.getBoolean(0, true);

			if (!isInEditMode() && adjustPadding)
			{
				WindowUtils.setStatusBarTopMargin(errorBackground);
			}
		}
		finally
		{
			typedArray.recycle();
		}
	}

	private void initViews()
	{
		ErrorView.this.inflate(getContext(), R.layout.v_error, ErrorView.this);
		// Clickable so touches stop here instead of reaching the views underneath.
		setClickable(true);
		setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark3));

		errorBackground = findViewById(R.id.error_background);
		titleView = findViewById(R.id.error_view_title);
		descriptionView = findViewById(R.id.error_view_description);
		tryAgainButton = findViewById(R.id.error_try_again_button);
		progressBar = findViewById(R.id.error_progress);

		// Each child is null-checked, since findViewById returns null when the inflated layout
		// lacks the id.
		if (tryAgainButton != null)
		{
			tryAgainButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With no target, the click does nothing.
					if (target != null)
					{
						// An ErrorActivity target is closed rather than reloaded. Once destroyed,
						// it is only dropped.
						if (target instanceof ErrorActivity)
						{
							ErrorActivity errorActivity = (ErrorActivity) target;
							if (errorActivity.isDestroyed())
							{
								// Activity is destroyed, clear the reference to it.
								setTarget(null);
							}
							else
							{
								// Close the error activity.
								errorActivity.finish();
							}
						}
						else
						{
							// Display loading on the ErrorView instead, let the target reloads its data.
							progressBar.setVisibility(VISIBLE);
							tryAgainButton.setVisibility(INVISIBLE);
							target.reloadData();
						}
					}
				}
			});
		}
	}

	/**
	 * Register target that will be called to reload its own data.
	 */
	public void setTarget(Reloadable target)
	{
		// With no target, the retry button is hidden, since a click would have nothing to reload.
		this.target = target;
		if (tryAgainButton != null)
			tryAgainButton.setVisibility(target == null ? View.INVISIBLE : VISIBLE);
	}

	/**
	 * Clear the registered target.
	 */
	public void clearTarget()
	{
		setTarget(null);
	}

	/**
	 * Sets a circular reveal animation on the error view.
	 */
	public void showDelayed(long delay)
	{
		// Cancelling first keeps a running fade-out from finishing after the reveal starts.
		animate().cancel();

		//Only reveal if we're not fully visible yet, otherwise just perform the progress indicator hiding.
		if (getAlpha() < 1.0f || getVisibility() != View.VISIBLE)
		{
			ViewAnimations.revealCircular(this, delay, -1, -1, new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);

					if (progressBar != null)
						progressBar.setVisibility(INVISIBLE);

					if (tryAgainButton != null)
					{
						tryAgainButton.setVisibility(VISIBLE);
					}
				}
			});
		}
		else
		{
			// When already fully shown, there is no second reveal, only the swap from progress
			// indicator to retry button after the delay.
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (progressBar != null)
					{
						progressBar.setVisibility(INVISIBLE);
					}

					if (tryAgainButton != null)
					{
						tryAgainButton.setVisibility(VISIBLE);
					}
				}
			}, delay);
		}
	}

	/**
	 * Change displayed text depending on the mode.
	 *
	 * @param mode may be either {@link Mode#OFFLINE} or {@link Mode#NETWORK_ERROR}.
	 */
	public void setMode(Mode mode)
	{
		// Any mode other than OFFLINE, null included, shows the unexpected-error texts.
		if (titleView != null)
			titleView.setText(mode == Mode.OFFLINE ? R.string.offline_title : R.string.error_view_title_unexpected);
		if (descriptionView != null)
			descriptionView.setText(mode == Mode.OFFLINE ? R.string.offline_description : R.string.error_view_description_unexpected);
	}

	public void setTitle(@StringRes int stringResId)
	{
		if (titleView != null)
			titleView.setText(stringResId);
	}

	public void setDescription(@StringRes int stringResId)
	{
		if (descriptionView != null)
			descriptionView.setText(stringResId);
	}

	/**
	 * Hides the ErrorView with a fade out animation using the default duration.
	 */
	public void hide()
	{
		fadeOut(-1, null);
	}

	/**
	 * Hides the ErrorView with a fade out animation.
	 */
	public void hideDelayed(long delay)
	{
		fadeOut(delay, null);
	}

	/**
	 * Fades out the ErrorView with the given animation duration and set the animation listener.
	 *
	 * @param duration the duration for the fade out animation.
	 * @param listener the animation listener.
	 */
	public void fadeOut(long duration, Animator.AnimatorListener listener)
	{
		// Cancels a pending reveal so it does not run after the fade-out starts.
		animate().cancel();
		ViewAnimations.fadeOutWithDurationAndListener(this, duration, 0, listener);
	}
}
