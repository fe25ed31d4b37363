/*
 * Extends WebView to report, once per instance, that the user tried to scroll past the bottom of
 * the page. The listener set through setOnBottomReachedListener receives the callback from
 * onOverScrolled.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.webkit.WebView;

public class BottomReachedWebView extends WebView {
	/**
	 * Once true it is never reset, so later over-scrolls stay silent.
	 */
	private boolean bottomReached = false;
	private OnBottomReachedListener bottomReachedListener;
	public void setOnBottomReachedListener(OnBottomReachedListener listener)
	{
		this.bottomReachedListener = listener;
	}
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
	{
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

		// attempted content scrolling beyond web content? 
		if(scrollY > 0 && clampedY && bottomReached == false)
		{
			bottomReached = true;
			this.bottomReachedListener.onBottomReached();
		}

		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	public BottomReachedWebView(Context context) {
		super(context);
	}

	public interface OnBottomReachedListener
	{
		void onBottomReached();
	}

}
