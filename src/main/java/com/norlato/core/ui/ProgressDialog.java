/*
 * Shows a progress bar and a message inside an AlertDialog, using an inflated layout. Every setter
 * either forwards to the ProgressBar or, while the bar does not exist yet, stores the value in a
 * field. onCreate inflates the layout, replays the stored values onto the new bar and only then
 * calls through to AlertDialog. Getters read from the bar once it exists and from the stored
 * fields before that.
 */
package com.norlato.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlato.core.R;

/**
 * A {@link android.support.v7.app.AlertDialog} used to show progress, either a percentage or indeterminate.
 */
public class ProgressDialog extends AlertDialog
{
	/**
	 * True between onStart and onStop.
	 */
	private boolean hasStarted;
	private int max;
	private int progress;
	private int secondaryProgress;
	/**
	 * Holds increments requested before the bar exists. Calls add together, and the total is
	 * applied as one increment in onCreate.
	 */
	private int incrementProgressBy;
	private int incrementSecondaryProgressBy;
	private boolean isIndeterminate;
	private Drawable progressDrawable;
	private Drawable indeterminateProgressDrawable;
	private CharSequence message;

	/**
	 * Null until onCreate runs. Every setter and getter branches on this to choose between the bar
	 * and the stored field.
	 */
	private ProgressBar progressBar;
	private TextView messageView;

	public ProgressDialog(Context context)
	{
		super(context);
	}

	public ProgressDialog(Context context, int theme)
	{
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// inflate the content
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fs_core_progress_dialog, null, false);
		progressBar = contentView.findViewById(android.R.id.progress);
		messageView = contentView.findViewById(R.id.message);
		setView(contentView);

		// init anything set before view was created
		if (max > 0)
			setMax(max);
		// Each stored value is replayed through its own setter, and since progressBar is now
		// non-null each call reaches the bar. Only positive values are replayed. Max goes first so
		// that the bar does not clamp the stored progress against its default max of 100: a max of
		// 500 then a progress of 250 keeps 250.
		if (progress > 0)
			setProgress(progress);
		if (secondaryProgress > 0)
			setSecondaryProgress(secondaryProgress);
		// Pending increments are added after the progress is set, so setProgress(10) followed by
		// incrementProgressBy(5) before creation ends at 15.
		if (incrementProgressBy > 0)
			incrementProgressBy(incrementProgressBy);
		if (incrementSecondaryProgressBy > 0)
			incrementSecondaryProgressBy(incrementSecondaryProgressBy);
		// Null drawables and a null message are skipped, so passing null before creation leaves
		// the layout's defaults.
		if (progressDrawable != null)
			setProgressDrawable(progressDrawable);
		if (indeterminateProgressDrawable != null)
			setIndeterminateDrawable(indeterminateProgressDrawable);
		if (message != null)
			setMessage(message);

		// Indeterminate mode is always replayed, even when false, because a boolean has no unset
		// value to test.
		setIndeterminate(isIndeterminate);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		hasStarted = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		hasStarted = false;
	}

	/**
	 * Set the current progress.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called the progress will be applied in onCreate. It is advised to wait for onStart
	 * to be called before calling this method to prevent potential issues.
	 *
	 * @param progress the new progress, between 0 and max
	 *
	 * @see android.widget.ProgressBar#setProgress(int)
	 */
	public void setProgress(int progress)
	{
		if (progressBar != null)
			progressBar.setProgress(progress);
		else
			this.progress = progress;
	}

	/**
	 * Sets the secondary progress.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called the progress will be applied in onCreate. It is advised to wait for onStart
	 * to be called before calling this method to prevent potential issues.
	 *
	 * @param secondaryProgress the new secondary progress, between 0 and max
	 *
	 * @see android.widget.ProgressBar#setSecondaryProgress(int)
	 */
	public void setSecondaryProgress(int secondaryProgress)
	{
		if (progressBar != null)
			progressBar.setSecondaryProgress(secondaryProgress);
		else
			this.secondaryProgress = secondaryProgress;
	}

	/**
	 * Gets the current progress.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called it will return the value given while building the dialog.
	 *
	 * @return The current progress, between 0 and max.
	 *
	 * @see android.widget.ProgressBar#getProgress()
	 */
	public int getProgress()
	{
		// Before creation this returns the stored field. That value is 0 if never set, and it does
		// not include pending increments.
		return progressBar != null
				? progressBar.getProgress()
				: progress;
	}

	/**
	 * Gets the maximum allowed progress.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called it will return the value given while building the dialog.
	 *
	 * @return The maximum allowed progress.
	 */
	public int getMax()
	{
		// Same fallback as getProgress: before creation it returns the stored max, which is 0
		// until setMax is called.
		return progressBar != null
				? progressBar.getMax()
				: max;
	}

	/**
	 * Sets the maximum allowed progress.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called, the max will be applied in onCreate.
	 *
	 * @param max The maximum allowed progress value.
	 * @see android.widget.ProgressBar#setMax(int)
	 */
	public void setMax(int max)
	{
		if (progressBar != null)
			progressBar.setMax(max);
		else
			this.max = max;
	}

	/**
	 * Increments the current progress by a specified amount.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called, the progress will be incremented in onCreate.
	 *
	 * @param amount The amount to increment by.
	 * @see android.widget.ProgressBar#incrementProgressBy(int)
	 */
	public void incrementProgressBy(int amount)
	{
		// Pending increments add up rather than replace: two calls of 5 before creation store 10.
		if (progressBar != null)
			progressBar.incrementProgressBy(amount);
		else
			incrementProgressBy += amount;
	}

	/**
	 * Increments the current secondary progress by a specified amount.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called, the secondary progress will be incremented in onCreate.
	 *
	 * @param amount The amount to increment by.
	 * @see android.widget.ProgressBar#incrementSecondaryProgressBy(int)
	 */
	public void incrementSecondaryProgressBy(int amount)
	{
		if (progressBar != null)
			progressBar.incrementSecondaryProgressBy(amount);
		else
			incrementSecondaryProgressBy += amount;
	}

	/**
	 * Sets the progress drawable.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called, the progress drawable will be set in onCreate.
	 *
	 * @param drawable The new progress drawable.
	 * @see android.widget.ProgressBar#setProgressDrawable(Drawable)
	 */
	public void setProgressDrawable(Drawable drawable)
	{
		if (progressBar != null)
			progressBar.setProgressDrawable(drawable);
		else
			progressDrawable = drawable;
	}

	/**
	 * Sets the indeterminate progress drawable.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called, the indeterminate progress drawable will be set in onCreate.
	 *
	 * @param drawable The new indeterminate progress drawable.
	 * @see android.widget.ProgressBar#setIndeterminateDrawable(Drawable)
	 */
	public void setIndeterminateDrawable(Drawable drawable)
	{
		if (progressBar != null)
			progressBar.setIndeterminateDrawable(drawable);
		else
			indeterminateProgressDrawable = drawable;
	}

	/**
	 * Specifies whether the progress bar is in indeterminate mode.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called, the indeterminate mode will be set in onCreate.
	 *
	 * @param indeterminate {@code true} to enable indeterminate mode, {@code false} otherwise
	 * @see android.widget.ProgressBar#setIndeterminate(boolean)
	 */
	public void setIndeterminate(boolean indeterminate)
	{
		if (progressBar != null)
			progressBar.setIndeterminate(indeterminate);
		else
			isIndeterminate = indeterminate;
	}

	/**
	 * Gets whether the progress bar is in indeterminate mode.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called it will return the value given while building the dialog.
	 *
	 * @return {@code true} if the progress bar is in indeterminate mode, {@code false} otherwise
	 * @see android.widget.ProgressBar#isIndeterminate()
	 */
	public boolean isIndeterminate()
	{
		// Before creation this reports the stored flag, which is false by default.
		return progressBar != null
				? progressBar.isIndeterminate()
				: isIndeterminate;
	}

	/**
	 * Sets the dialog message.
	 * <br>
	 * <strong>Note:</strong> If this is called before onStart is called, the message will be set in onCreate.
	 *
	 * @param message The new dialog message.
	 * @see android.support.v7.app.AlertDialog#setMessage(CharSequence)
	 */
	@Override
	public void setMessage(CharSequence message)
	{
		// The branch tests progressBar, which onCreate sets together with messageView. The message
		// therefore goes to the layout's own text view, and before creation it is stored for
		// onCreate.
		if (progressBar != null)
		{
			messageView.setText(message);
		}
		else
		{
			this.message = message;
		}
	}
}
