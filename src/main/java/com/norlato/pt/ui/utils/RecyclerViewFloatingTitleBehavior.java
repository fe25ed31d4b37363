/*
 * Keeps a LinearLayout in a CoordinatorLayout pinned directly above a RecyclerView. Whenever the
 * RecyclerView moves, the layout's y is reset to the RecyclerView's top minus the layout's own
 * height.
 */
package com.norlato.pt.ui.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/*****************************
 * Position LinearLayout directly above RecyclerView
 *
 */
public final class RecyclerViewFloatingTitleBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

	public RecyclerViewFloatingTitleBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
		return dependency instanceof RecyclerView;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
		// A 48-tall child over a list at y 300 lands at y 252, so its bottom edge meets the list's
		// top.
		float y = dependency.getY() - child.getHeight();
		child.setY(y);
		return true;
	}
}
