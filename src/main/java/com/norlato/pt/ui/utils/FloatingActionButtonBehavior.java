/*
 * Makes a view in a CoordinatorLayout follow the bottom edge of any AppBarLayout as it moves,
 * sitting above that edge by its own bottom margin. It is never allowed to rise past a floor
 * computed once from the toolbar's bottom.
 */
package com.norlato.pt.ui.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.pt.R;

public final class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior<View> {

	/**
	 * -1 means the floor is not yet computed; the first dependency change caches it.
	 */
	private float minY = -1;

	public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return dependency instanceof AppBarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		float fabHeight = child.getHeight();

		// Lowest y value the child can have
		if (minY == -1) {
			minY = parent.findViewById(R.id.toolbar).getBottom() - fabHeight / 2;
		}

		// Align child view with the bottom of the dependency view
		float y = dependency.getY();
		// With dependency y 0, height 200, bottom margin 16 and child height 56, newY is 128; the
		// floor is used instead when it is larger.
		float newY = y + dependency.getHeight()
				- ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin
				- fabHeight;
		child.setY(Math.max(minY, newY));

		return true;
	}
}
