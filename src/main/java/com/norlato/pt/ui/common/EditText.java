package com.norlato.pt.ui.common;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.autofill.AutofillValue;

/**
 * A custom {@link android.widget.EditText} that also allow you to listen for autofill event.
 * <p>
 * Use {@link #setAutofillListener(AutofillListener)} for that.
 *
 */
public class EditText extends AppCompatEditText
{
	/**
	 * Interface definition for a callback to be invoked when this view has been autofilled.
	 *
	 * @see EditText#setAutofillListener(AutofillListener)
	 */
	public interface AutofillListener
	{
		/**
		 * Called when this view has been autofilled.
		 */
		void onAutofill();
	}

	private AutofillListener autofillListener;

	public EditText(Context context)
	{
		super(context);
	}

	public EditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Both autofill overrides notify only after super has applied the value, so the listener sees
	 * the filled text.
	 */
	@Override
	public void autofill(AutofillValue value)
	{
		super.autofill(value);

		if (autofillListener != null)
		{
			autofillListener.onAutofill();
		}
	}

	@Override
	public void autofill(SparseArray<AutofillValue> values)
	{
		super.autofill(values);

		if (autofillListener != null)
		{
			autofillListener.onAutofill();
		}
	}

	/**
	 * Register a callback to be invoked when this view has been autofilled.
	 *
	 * @param autofillListener The callback that will run
	 *
	 * @see AutofillListener
	 */
	public void setAutofillListener(AutofillListener autofillListener)
	{
		// Only one listener is held. A new one replaces the old, and null stops notifications.
		this.autofillListener = autofillListener;
	}
}
