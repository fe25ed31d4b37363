package com.norlato.core.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation for changing either the width or the height of a view from its
 * current size to a new size.
 */
class UpdateSizeAnimation extends Animation {

	/**
	 * The dimension to change
	 */
	enum Dimension {
		HEIGHT, WIDTH
	}

	private final Dimension dimension;
	private final int startSize, endSize;
	private final View view;

	/**
	 * Create a new UpdateSizeAnimation, for changing a view's width or height.
	 *
	 * @param view      the view to animate
	 * @param dimension the dimension of the view to change
	 * @param newSize   the final size of the height or width
	 */
	UpdateSizeAnimation(View view, Dimension dimension, int newSize) {
		this.view = view;
		this.dimension = dimension;
		this.endSize = newSize;
		// The start size is read once, here, from the view's current laid-out size. A view that
		// has not been laid out yet starts from 0.
		this.startSize = (dimension == Dimension.WIDTH) ? view.getWidth()
				: view.getHeight();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// Linear step between the two sizes, truncated toward zero. For example, going from 100 to
		// 300 at time 0.5 gives 200, and at 0.333 gives 166.
		int newSize = (int) (startSize + (endSize - startSize) * interpolatedTime);

		if (dimension == Dimension.WIDTH) {
			view.getLayoutParams().width = newSize;
		} else {
			view.getLayoutParams().height = newSize;
		}
		// Changing the layout params has no effect until a new layout pass runs, so one is
		// requested on every frame.
		view.requestLayout();
	}

	/**
	 * Tells the animation framework that this animation changes the view's bounds, not just how it
	 * is drawn.
	 */
	@Override
	public boolean willChangeBounds() {
		return true;
	}

}
