/*
 * Below API 21, clips the card's children to a rounded rectangle that matches its corner radius
 * and is inset by the shadow area. On newer APIs, or with no radius, children are drawn without
 * this clip.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * Clips the children of this {@link android.support.v7.widget.CardView} to its rounded corners below
 * API21.
 */
public class NorlaToCardView extends CardView
{
	/**
	 * Reused on every draw to avoid per-frame allocation. The path is reset before each use.
	 */
	private final Path path = new Path();
	private final RectF bounds = new RectF();

	/**
	 * See {@link #dispatchDraw(Canvas)}
	 */
	private static final float SHADOW_MULTIPLIER = 1.5f;

	public NorlaToCardView(Context context)
	{
		super(context, null);
	}

	public NorlaToCardView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NorlaToCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		float radius = getRadius();
		if (radius <= 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			super.dispatchDraw(canvas);
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		float maxCardElevation = getMaxCardElevation();
		// The vertical inset is 1.5 times the maximum elevation and the horizontal inset is 1
		// times it. An elevation of 4 insets the clip by 4 at the sides and 6 at the top and
		// bottom.
		float vOffset = getMaxCardElevation() * SHADOW_MULTIPLIER;
		bounds.set(maxCardElevation, vOffset, width - maxCardElevation, height - vOffset);

		// Draw round rect path
		path.reset();
		// Traces the rectangle clockwise. Each corner is a quadratic curve whose control point is
		// the square corner itself.
		path.moveTo(bounds.left + radius, bounds.top);

		// top
		path.lineTo(bounds.right - radius, bounds.top);
		path.quadTo(bounds.right, bounds.top, bounds.right, bounds.top + radius);

		// right
		path.lineTo(bounds.right, bounds.bottom - radius);
		path.quadTo(bounds.right, bounds.bottom, bounds.right - radius, bounds.bottom);

		// bottom
		path.lineTo(bounds.left + radius, bounds.bottom);
		path.quadTo(bounds.left, bounds.bottom, bounds.left, bounds.bottom - radius);

		// left
		path.lineTo(bounds.left, bounds.top + radius);
		path.quadTo(bounds.left, bounds.top, bounds.left + radius, bounds.top);

		// The clip must be set before the children are drawn.
		canvas.clipPath(path);

		super.dispatchDraw(canvas);
	}
}
