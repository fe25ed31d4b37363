/*
 * An AppCompatImageView subclass that only passes each of the three standard view constructors
 * through to its superclass, so it can be built from code or inflated from XML, with or without a
 * default style attribute.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The app's image view; an {@link AppCompatImageView}, so tints and vector drawables work on all
 * supported versions.
 */
public class NorlaToImageView extends AppCompatImageView
{
	public NorlaToImageView(Context context)
	{
		super(context);
	}

	public NorlaToImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NorlaToImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
}
