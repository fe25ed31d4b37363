/*
 * Builds a vertical radio group with one generated button per Gender. It maps between the checked
 * button id and a Gender through the buttons array, whose indexes follow Gender ordinals. The
 * checked-change listener forwards only user selections, because setSelectedGender raises the
 * updating flag while it checks or clears a button.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norlato.api.domain.user.Gender;

/**
 * A radio group with one button per {@link Gender}, in the order of {@link Gender#values()}.
 */
public class GenderPicker extends RadioGroup
{
	/**
	 * Listens for changes of the selected gender.
	 */
	public interface GenderChangeListener
	{
		/**
		 * Called when the user selects another gender.
		 *
		 * @param view the picker; its {@link #getSelectedGender()} is the new choice.
		 */
		void onGenderChanged(GenderPicker view);
	}

	private final RadioButton[] buttons = new RadioButton[Gender.values().length];

	private GenderChangeListener listener;

	/**
	 * Set while the selection is changed from code, so the listener hears only user changes.
	 */
	private boolean updating;

	public GenderPicker(Context context)
	{
		this(context, null);
	}

	public GenderPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		setOrientation(VERTICAL);
		Gender[] genders = Gender.values();
		for (int i = 0; i < genders.length; i++)
		{
			RadioButton button = new RadioButton(context);
			// generateViewId gives each button a unique id. RadioGroup needs these ids to keep
			// exactly one button checked, and check() and getCheckedRadioButtonId() rely on them.
			button.setId(generateViewId());
			button.setText(genders[i].getDisplayName(context));
			buttons[i] = button;
			addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (!updating && listener != null)
				{
					listener.onGenderChanged(GenderPicker.this);
				}
			}
		});
	}

	/**
	 * @return the selected gender, or null when none is selected.
	 */
	public Gender getSelectedGender()
	{
		// This is -1 when nothing is checked; generated ids are positive, so no button matches and
		// null is returned.
		int checkedId = getCheckedRadioButtonId();
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i].getId() == checkedId)
			{
				return Gender.values()[i];
			}
		}
		return null;
	}

	/**
	 * Selects gender; null clears the selection. The listener is not told.
	 */
	public void setSelectedGender(Gender gender)
	{
		updating = true;
		try
		{
			if (gender == null)
			{
				clearCheck();
			}
			else
			{
				// Works because init added the buttons in values() order, so an ordinal indexes
				// the matching button.
				check(buttons[gender.ordinal()].getId());
			}
		}
		finally
		{
			// Cleared in finally, so an exception from check() cannot leave the listener silenced
			// for later user taps.
			updating = false;
		}
	}

	public void setOnGenderChangeListener(GenderChangeListener listener)
	{
		this.listener = listener;
	}
}
