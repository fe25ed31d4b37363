/*
 * Adds setErrorById to the EditText of this package, turning a string resource id into the field's
 * error text.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text field of the Fitbit account forms. Errors are given as string resource ids.
 */
public class FitbitEditText extends EditText
{
	public FitbitEditText(Context context)
	{
		this(context, null);
	}

	public FitbitEditText(Context context, AttributeSet attrs)
	{
		// Passing editTextStyle as the default style keeps the theme's text-field look when no
		// other style is given.
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public FitbitEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the error text with the given string resource id next to the field; 0 clears the
	 * error.
	 */
	public void setErrorById(int errorResId)
	{
		if (errorResId == 0)
		{
			setError(null);
		}
		else
		{
			setError(getContext().getString(errorResId));
		}
	}
}
