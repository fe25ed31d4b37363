/*
 * Builds a row of a primary number wheel, a secondary number wheel and a unit spinner from the
 * subclass's options table. initPicker labels each option row, wires the spinner to the abstract
 * setPosition, and selects row 0. The subclass's setPosition must then call setValues, which
 * bounds both wheels, resets them to 0 and hides the secondary wheel for a one-unit option. The
 * position field is shared between initPicker and the spinner listener, so each selection reaches
 * setPosition once.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;

/**
 * Picker for a measure given in a choice of units, e.g. a weight in pounds, stone and pounds, or
 * kilograms. Each unit option is a row of {@link #getOptions()}: a primary unit and an optional
 * secondary unit (null for none). The picker shows a unit selector, a wheel for the primary value
 * and, for two-unit options, a wheel for the secondary value.
 * <p>
 * Subclasses assign {@link #slot} and call {@link #initPicker()} from their constructor.
 */
public abstract class MeasurablePicker extends LinearLayout
{
	/** Holds the value being picked; assigned by the subclass before {@link #initPicker()}. */
	protected PickerItemBase<?, ?> slot;

	private Spinner unitSelector;
	private NumberPicker primaryPicker;
	private NumberPicker secondaryPicker;

	private Object primaryValue;
	private Object secondaryValue;

	/** Index of the selected row of {@link #getOptions()}. */
	private int position;

	public MeasurablePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Builds the unit selector and the value wheels, and selects the first unit option.
	 */
	protected void initPicker()
	{
		// Clearing first lets initPicker run again without stacking a second set of wheels and
		// spinner.
		removeAllViews();
		Context context = getContext();

		primaryPicker = new NumberPicker(context);
		secondaryPicker = new NumberPicker(context);
		unitSelector = new Spinner(context);

		// Width 0 with weight 1 splits the row into equal thirds. The other two views get copies
		// of these params rather than sharing one object.
		LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		addView(primaryPicker, params);
		addView(secondaryPicker, new LayoutParams(params));
		addView(unitSelector, new LayoutParams(params));

		Enum[][] options = getOptions();
		String[] labels = new String[options.length];
		for (int i = 0; i < options.length; i++)
		{
			labels[i] = formatOption(options[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitSelector.setAdapter(adapter);
		unitSelector.setContentDescription(getPickerName());
		unitSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// The Spinner reports its initial selection of row 0 once laid out. Since
				// initPicker has already applied row 0 and set position to 0, this check keeps
				// setPosition from running twice.
				if (pos != position)
				{
					// Updated before setPosition so the subclass sees the new index through
					// getPosition.
					position = pos;
					setPosition(pos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		if (slot != null)
		{
			slot.setRefreshListener(new PickerItemBase.RefreshListener()
			{
				@Override
				public void onRefresh(PickerItemBase<?, ?> item)
				{
					setContentDescription(getPickerName());
				}
			});
		}

		position = 0;
		// With no options, setPosition is never called here, so setValues is never reached and the
		// wheels keep their defaults.
		if (options.length > 0)
		{
			setPosition(0);
		}
	}

	/**
	 * "LBS", or "STONE / LBS" for an option with a secondary unit.
	 */
	private static String formatOption(Enum[] option)
	{
		// Null units are skipped, so {LBS, null} yields "LBS" and an all-null row yields an empty
		// label.
		StringBuilder label = new StringBuilder();
		for (Enum unit : option)
		{
			if (unit != null)
			{
				if (label.length() > 0)
				{
					label.append(" / ");
				}
				label.append(unit.name());
			}
		}
		return label.toString();
	}

	/**
	 * Sets the values shown for the selected unit option and the largest value each wheel offers.
	 * A null secondary value hides the secondary wheel.
	 */
	protected void setValues(Object primary, Object secondary, float maxPrimary, float maxSecondary)
	{
		this.primaryValue = primary;
		this.secondaryValue = secondary;

		primaryPicker.setMinValue(0);
		// The float bound is truncated toward zero and clamped at 0, so 14.9 gives 14 and -3 gives
		// 0; NumberPicker rejects a negative maximum.
		primaryPicker.setMaxValue(Math.max(0, (int) maxPrimary));
		// Every unit change restarts the wheel at 0 rather than converting the earlier pick.
		primaryPicker.setValue(0);

		if (secondary != null)
		{
			secondaryPicker.setMinValue(0);
			secondaryPicker.setMaxValue(Math.max(0, (int) maxSecondary));
			secondaryPicker.setValue(0);
			secondaryPicker.setVisibility(VISIBLE);
		}
		else
		{
			// The hidden wheel keeps its old range and value, but getSecondaryNumber reports 0 for
			// it.
			secondaryPicker.setVisibility(GONE);
		}
	}

	public Object getPrimaryValue()
	{
		return primaryValue;
	}

	public Object getSecondaryValue()
	{
		return secondaryValue;
	}

	/**
	 * @return the number picked on the primary wheel
	 */
	public int getPrimaryNumber()
	{
		return primaryPicker.getValue();
	}

	/**
	 * @return the number picked on the secondary wheel, 0 when it is hidden
	 */
	public int getSecondaryNumber()
	{
		return secondaryPicker.getVisibility() == VISIBLE ? secondaryPicker.getValue() : 0;
	}

	/**
	 * @return the index of the selected row of {@link #getOptions()}
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * The unit options, one row each: a primary unit and a secondary unit or null.
	 */
	protected abstract Enum[][] getOptions();

	/**
	 * The name of what is picked, e.g. "Weight units"; read out for accessibility.
	 */
	protected abstract String getPickerName();

	/**
	 * Called when unit option item is selected; sets the values for it with
	 * {@link #setValues(Object, Object, float, float)}.
	 */
	protected abstract void setPosition(int item);
}
