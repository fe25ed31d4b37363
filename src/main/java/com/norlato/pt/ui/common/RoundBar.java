/*
 * Draws a circular progress ring as its background through a ProgressRingDrawable and animates
 * changes to its progress. The constructors create the drawable first, then read styled attributes
 * and push them to it through the setters, then install it as the background. Each setter stores
 * its value and forwards it to the drawable.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.norlato.pt.AppStyleables;

public class RoundBar extends FrameLayout
{
	protected ProgressRingDrawable drawable;
	
	private int innerColor;
	private float progress;
	private int ringColor;
	private float innerRadius;
	private float arcWidth;
	private float ringWidth;
	private int arcColor;
	
	public RoundBar(Context context)
	{
		super(context);
		createDrawable();
		applyDrawable();
	}

	public RoundBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		createDrawable();
		loadAttributes(context, attrs, 0);
		applyDrawable();
	}

	public RoundBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		createDrawable();
		loadAttributes(context, attrs, defStyle);
		applyDrawable();
	}
	
	/**
	 * Runs before loadAttributes because the setters that loadAttributes calls write to drawable;
	 * an override must assign drawable.
	 */
	protected void createDrawable()
	{
		drawable = new ProgressRingDrawable();
	}
	
	protected void loadAttributes(Context context, AttributeSet attrs, int style)
	{		
		TypedArray a;
		// A zero style uses the two-argument lookup; any other value is passed as the default
		// style attribute.
		if(style == 0)
			a = context.obtainStyledAttributes(attrs, AppStyleables.NotificationSettingViewAttrs.RoundBar);
		else
			a = context.obtainStyledAttributes(attrs, AppStyleables.NotificationSettingViewAttrs.RoundBar, style,0);
		
		// indices below are positions within the RoundBar styleable
		try
		{
			innerColor = a.getColor(2, 0);
			setInnerColor(innerColor);

			// Without the attribute the inner radius is Float.MAX_VALUE; the colours and widths
			// default to 0.
			innerRadius = a.getDimension(3, Float.MAX_VALUE);
			setInnerRadius(innerRadius);

			ringColor = a.getColor(5, 0);
			setRingColor(ringColor);

			ringWidth = a.getDimension(6, 0);
			setRingWidth(ringWidth);

			arcColor = a.getColor(0, 0);
			setArcColor(arcColor);			
			
			arcWidth = a.getDimension(1, 0);
			setArcWidth(arcWidth);			

			progress = a.getFloat(4, 0);
		}
		finally
		{
			// The TypedArray is recycled even if a read throws.
			a.recycle();
		}
	}
	
	private void applyDrawable()
	{
		setBackground(drawable);
	}	
	
	/**
	 * Behaves like the float overload; both send the radius to the drawable's setRingWidth.
	 */
	public void setInnerRadius(int innerRadius)
	{
		this.innerRadius = innerRadius;
		drawable.setRingWidth(innerRadius);
	}

	public void setRingWidth(float width)
	{
		ringWidth = width;
		drawable.setBackgroundWidth(width);
	}

	public void setRingColor(int color)
	{
		ringColor = color;
		drawable.setTrackColor(color);
	}

	public void setArcColor(int color)
	{
		arcColor = color;
		drawable.setProgressColor(color);
	}
	
	public float getProgress()
	{
		return progress;
	}	
	
	public void setProgress(float progress)
	{
		// Progress is stored at once, so getProgress returns the target while the animation is
		// still running; setting the same value again starts nothing.
		if(progress != this.progress)
		{
			this.progress = progress;
			ProgressAnimation animation = new ProgressAnimation(progress);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(1000);
			startAnimation(animation);
		}
	}
	
	public void setArcWidth(float width)
	{
		arcWidth = width;
		drawable.setProgressWidth(width);
	}
	
	public void setInnerRadius(float radius)
	{
		innerRadius = radius;
		drawable.setRingWidth(radius);
	}
	
	public void setInnerColor(int color)
	{
		innerColor = color;
		drawable.setFillColor(color);
	}
	
	public ProgressRingDrawable getRoundBarDrawable()
	{
		return drawable;
	}
	
	private class ProgressAnimation extends Animation
	{
		private float start;
		private float endParam;

		public ProgressAnimation(float end)
		{
			start = drawable.getProgress();
			endParam = end;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation)
		{

			// Blends linearly from the drawable's progress at the time the animation was built:
			// going from 0.2 to 0.8, an interpolated time of 0.5 gives 0.5.
			float progress = start + (endParam - start) * interpolatedTime;

			drawable.setProgress(progress);
			requestLayout();
		}
	}
}
