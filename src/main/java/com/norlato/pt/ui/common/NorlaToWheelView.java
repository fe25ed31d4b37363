/*
 * Keeps an ItemWheelAdapter's idea of the selected item in step with the wheel's centred item.
 * setAdapter and setSelectedItem mark the current item directly. The overridden change
 * notification unmarks the old item and marks the new one before the superclass tells the
 * listeners. markSelected also refreshes the adapter's accessibility description of this view.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import kankan.wheel.widget.WheelView;

/**
 * The app's wheel picker: a {@link WheelView} fed by an {@link ItemWheelAdapter}. The adapter is
 * kept told which item is centred, so it can style the selected item and describe it for
 * accessibility.
 */
public class NorlaToWheelView extends WheelView
{
	/**
	 * Typed copy of the adapter handed to setViewAdapter; it is the one told about selection, and
	 * markSelected does nothing while it is null.
	 */
	private ItemWheelAdapter<?> adapter;

	public NorlaToWheelView(Context context)
	{
		super(context);
	}

	public NorlaToWheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NorlaToWheelView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setAdapter(ItemWheelAdapter<?> adapter)
	{
		this.adapter = adapter;
		setViewAdapter(adapter);
		// The item that was already centred before the adapter arrived is marked at once, so a new
		// adapter starts with a selection.
		markSelected(getCurrentItem());
	}

	public ItemWheelAdapter<?> getAdapter()
	{
		return adapter;
	}

	/**
	 * Centres the item at the position without animation and marks it as the selected one.
	 */
	public void setSelectedItem(int position)
	{
		setCurrentItem(position, false);
		markSelected(getCurrentItem());
	}

	@Override
	protected void notifyChangingListeners(int oldValue, int newValue)
	{
		// The adapter learns of the new selection before the listeners, which may read it.
		if (adapter != null)
		{
			// Unmarked first, so a wheel moving from item 3 to item 4 ends with only item 4
			// marked.
			adapter.setItemSelected(oldValue, false);
		}
		markSelected(newValue);
		super.notifyChangingListeners(oldValue, newValue);
	}

	private void markSelected(int position)
	{
		if (adapter != null)
		{
			adapter.setItemSelected(position, true);
			adapter.applySelectedDescription(this);
		}
	}
}
