/*
 * Adapts items for a wheel, tracks one selected position and caches each view returned by getView
 * under its position. Subclasses create views in createItemView. getView then records the view,
 * reports its selection state through onItemSelectionChanged and sets its accessibility text. For
 * the selected item it also sets the parent's description.
 */
package com.norlato.pt.ui.common;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.pt.R;

import java.util.HashMap;
import java.util.Map;

import widget.adapter.ObservableAdapter;

public abstract class ItemWheelAdapter<T extends Object> extends ObservableAdapter
{
	/**
	 * -1 means no selection; setItemSelected with false never clears it.
	 */
	private int selectedPosition = -1;

	public abstract T getItem(int position);

	public void refresh()
	{
		notifyDataSetChanged();
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	void setItemSelected(int position, boolean selected)
	{
		View item = this.viewCache.get(position);
		if(item != null)
			onItemSelectionChanged(item, selected);
		
		if(selected == true)
			selectedPosition = position;
	}

	/**
	 * Override the accessibility description for an item, if necessary for localization needs
	 */
	protected CharSequence getItemDescription(int position)
	{
		// Only TextView items get a default description; any other view returns null and is left
		// without one.
		View item = this.viewCache.get(position);
		if(item != null)
		{
			if (item instanceof TextView)
				return ((TextView)item).getText();
		}
		return null;
	}
	
	protected void applySelectedDescription(View wheel)
	{
		if(wheel != null)
		{
			// With nothing selected the lookup is for -1, finds no view, and the wheel keeps its
			// current description.
			View selected = this.viewCache.get(selectedPosition);
			if(selected != null)
			{
				CharSequence description = selected.getContentDescription();
				if(!TextUtils.isEmpty(description))
					wheel.setContentDescription(
						wheel.getResources().getString(R.string.accessibility_wheel_selected_item, description));
			}
		}
	}

	private Map<Integer, View> viewCache = new HashMap<>();
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View retView = createItemView(position, convertView, parent);
		this.viewCache.put(position, retView);//store off the view

		// Check if this item should be the selected item by default
		setItemSelected(position, position == selectedPosition);

		// Set the accessibility description for the item
		retView.setContentDescription(getItemDescription(position));

		// The item's description is set just before this, because applySelectedDescription reads
		// it back from the cached view.
		if (position == selectedPosition) {
			applySelectedDescription(parent);
		}
		return retView;
	}
	
	protected abstract View createItemView(int position, View convertView, ViewGroup parent);
	
	protected void onItemSelectionChanged(View itemView,  boolean selected) { }
}
