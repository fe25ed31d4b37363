/*
 * Keeps a LinearLayout in a CoordinatorLayout glued above a ViewPager. Each time the pager moves,
 * the layout is placed so that its bottom edge lines up with the pager's top.
 */
package com.norlato.pt.ui.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/*****************************
 * Position LinearLayout directly above ViewPager
 *
 */
public final class ViewPagerFloatingTitleBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

	public ViewPagerFloatingTitleBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
		return dependency instanceof ViewPager;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
		// For a pager at y 500 and a child 60 tall, y becomes 440; the child's height is read on
		// every change.
		float y = dependency.getY() - child.getHeight();
		child.setY(y);
		return true;
	}
}
