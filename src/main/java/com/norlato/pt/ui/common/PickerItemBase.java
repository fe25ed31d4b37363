/*
 * A value holder shown by a picker, with a package-private hook for a RefreshListener; refresh
 * forwards to that listener so the picker shows the slot again. setValue notifies no one, so a
 * caller that changes the value must also call refresh, and a refresh before any listener is set
 * is dropped.
 */
package com.norlato.pt.ui.common;

/**
 * The value slot of a {@link MeasurablePicker}: holds the value being picked, a measure in one of
 * the units K.
 *
 * @param <K> the units the value can be given in
 * @param <V> the value type
 */
public abstract class PickerItemBase<K extends Enum<K>, V>
{
	/**
	 * Told when the slot is refreshed.
	 */
	interface RefreshListener
	{
		void onRefresh(PickerItemBase<?, ?> item);
	}

	private V value;
	private RefreshListener refreshListener;

	protected PickerItemBase()
	{
	}

	public V getValue()
	{
		return value;
	}

	public void setValue(V value)
	{
		this.value = value;
	}

	void setRefreshListener(RefreshListener refreshListener)
	{
		this.refreshListener = refreshListener;
	}

	/**
	 * Tells the picker that shows this slot to show it again, e.g. after the units changed.
	 */
	public void refresh()
	{
		if (refreshListener != null)
		{
			refreshListener.onRefresh(this);
		}
	}
}
