/*
 * A support toolbar whose touch handling can be switched off by a styled attribute, read once at
 * construction and defaulting to true when absent.
 */
package com.norlato.utils.ui;

import android.content.Context;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;

public class Toolbar extends android.support.v7.widget.Toolbar
{
	private boolean interceptTouchEvents;

	public Toolbar(Context container)
	{
		this(container, null);
	}

	public Toolbar(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.toolbarStyle);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(
				getContext(),
				attrs,
				AppStyleables.NotificationSettingViewAttrs.Toolbar,
				defStyleAttr,
				0);
		// Index of the interceptTouchEvents attribute in the Toolbar styleable
		interceptTouchEvents = attributes.getBoolean(
				11,
				true);
		attributes.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Short-circuiting means a false flag skips the superclass handler entirely, so the touch
		// is reported unhandled and left to parent views.
		return interceptTouchEvents && super.onTouchEvent(e);
	}
}
