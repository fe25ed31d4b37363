/*
 * Draws a divider after each child of a RecyclerView and reserves the same amount of space below
 * each item (vertical) or to its right (horizontal). getItemOffsets and the drawing pass both use
 * shouldDraw and calculateDividerHeight, so the reserved gap and the drawn divider stay the same
 * size and skip the same items. Subclasses can override shouldDraw to leave out dividers for
 * chosen items.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A ItemDecoration that works similar to ListView#divider attribute.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{

	/**
	 * The theme's list divider, used only when the constructor receives no drawable.
	 */
	private static final int[] ATTRS = new int[] {android.R.attr.listDivider};

	private Drawable dividerDrawable;
	private int dividerHeight;
	private int orientation;

	public DividerItemDecoration(Context context, @RecyclerView.Orientation int orientation, @Nullable Drawable dividerDrawable, int dividerHeight)
	{

		if (dividerDrawable == null)
		{
			TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
			dividerDrawable = styledAttributes.getDrawable(0);
			styledAttributes.recycle();
		}

		this.setDividerDrawable(dividerDrawable);
		this.setDividerHeight(dividerHeight);
		this.setOrientation(orientation);

	}

	public void setDividerDrawable(Drawable dividerDrawable)
	{
		// A null argument leaves the current drawable in place.
		if (dividerDrawable != null)
			this.dividerDrawable = dividerDrawable;
	}

	public void setDividerHeight(int dividerHeight)
	{
		this.dividerHeight = dividerHeight;
	}

	public void setOrientation(@RecyclerView.Orientation int orientation)
	{
		// Any value other than the two RecyclerView orientation constants is rejected, so the draw
		// and offset code only has to handle these two cases.
		if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");

		this.orientation = orientation;
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		// Drawing in onDrawOver puts the dividers on top of the children.
		super.onDrawOver(c, parent, state);
		if (orientation == RecyclerView.VERTICAL)
			drawVertical(c, parent);
		else
			drawHorizontal(c, parent);
	}

	/**
	 * Whether the (@param view) should draw dividers for this (@param parent).
	 */
	protected boolean shouldDraw(View view, RecyclerView parent)
	{
		return true;
	}

	private void drawVertical(Canvas c, RecyclerView parent)
	{

		// Vertical dividers span the parent's width inside its padding.
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			final View child = parent.getChildAt(i);

			if (!shouldDraw(child, parent))
				continue;

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts just below the child's bottom margin, inside the gap that
			// getItemOffsets reserved.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + calculateDividerHeight();

			dividerDrawable.setBounds(left, top, right, bottom);
			dividerDrawable.draw(c);
		}
	}

	private void drawHorizontal(Canvas c, RecyclerView parent)
	{
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			final View child = parent.getChildAt(i);

			if (!shouldDraw(child, parent))
				continue;

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Horizontal dividers start just right of the child's right margin and span the
			// parent's padded height.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + calculateDividerHeight();

			dividerDrawable.setBounds(left, top, right, bottom);
			dividerDrawable.draw(c);
		}
	}

	private int calculateDividerHeight()
	{
		// An explicit positive height wins. Otherwise the drawable's intrinsic height (vertical)
		// or width (horizontal) is used. A drawable with no intrinsic size reports -1, which is
		// clamped to 0.
		return dividerHeight > 0
				? dividerHeight
				: Math.max(orientation == RecyclerView.VERTICAL
						? dividerDrawable.getIntrinsicHeight()
						: dividerDrawable.getIntrinsicWidth(), 0);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		super.getItemOffsets(outRect, view, parent, state);

		// Items that skip their divider also get no reserved space.
		if (!shouldDraw(view, parent))
			outRect.setEmpty();
		else if (orientation == RecyclerView.VERTICAL)
			outRect.set(0, 0, 0, calculateDividerHeight());
		else
			outRect.set(0, 0, calculateDividerHeight(), 0);
	}

}
