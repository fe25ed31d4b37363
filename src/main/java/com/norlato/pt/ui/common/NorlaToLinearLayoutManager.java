/*
 * Linear layout manager for RecyclerView that asks for extra layout space equal to the screen
 * height in pixels, so roughly one more screen of items is laid out beyond the visible area.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView.State;
import android.util.AttributeSet;

import com.norlato.core.utils.DeviceInfo;

public class NorlaToLinearLayoutManager extends LinearLayoutManager
{

	private final int screenHeight;

	public NorlaToLinearLayoutManager(Context context)
	{
		super(context);

		// Height times density, truncated by the int cast; for example, 640 × 3.0 gives 1920.
		this.screenHeight = (int) (DeviceInfo.getScreenHeight() * DeviceInfo.getDensity());
	}

	public NorlaToLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
	{
		super(context, orientation, reverseLayout);
		this.screenHeight = (int) (DeviceInfo.getScreenHeight() * DeviceInfo.getDensity());
	}

	public NorlaToLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		this.screenHeight = (int) (DeviceInfo.getScreenHeight() * DeviceInfo.getDensity());
	}

	@Override
	protected int getExtraLayoutSpace(State state)
	{
		// The default extra space is used only if the computed height is zero or negative.
		return (this.screenHeight > 0) ? this.screenHeight : super.getExtraLayoutSpace(state);
	}
}
