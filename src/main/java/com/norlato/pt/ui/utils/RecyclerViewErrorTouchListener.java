package com.norlato.pt.ui.utils;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Intercepts every touch on the RecyclerView and consumes it, so that no item receives touches.
 */
public class RecyclerViewErrorTouchListener implements RecyclerView.OnItemTouchListener {

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		// Returning true sends the rest of the gesture to onTouchEvent, which drops it.
		return true;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

}
