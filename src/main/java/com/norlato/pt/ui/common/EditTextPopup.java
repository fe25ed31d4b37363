package com.norlato.pt.ui.common;

import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A PopupWindow showing a text tip for a {@link FitbitEditText}. Its background
 * depends on whether the popup is shown above or below its anchor, and it is
 * hidden while the editor is scrolled out of view.
 */
public class EditTextPopup extends PopupWindow
{
	/**
	 * Notified only when the popup flips between above and below its anchor.
	 */
	interface PopupAnchorListener
	{
		void onAnchorChanged();
	}

	// controls popup above anchor flag
	private boolean aboveAnchor = false;
	// anchor-attached popup listener
	private PopupAnchorListener listener;

	// backgrounds for the above-anchor and below-anchor states
	private final int focusedBackgroundRes, unfocusedBackgroundRes;

	// tmp rect for determining whether its anchor is visible
	private Rect visibleRect = new Rect();
	private final TextView textView;
	private final FitbitEditText editText;

	EditTextPopup(FitbitEditText editText, TextView popupTextView,
				  int width, int height,
				  int focusedBackground, int unfocusedBackground,
				  PopupAnchorListener listener)
	{
		super(popupTextView, width, height);
		//set content view
		this.textView = popupTextView;
		this.editText = editText;

		//store bg res
		this.focusedBackgroundRes = focusedBackground;
		this.unfocusedBackgroundRes = unfocusedBackground;

		this.listener = listener;
	}

	void setAboveAnchor(boolean aboveAnchor)
	{
		this.aboveAnchor = aboveAnchor;

		// Above the anchor the focused resource is used, below it the unfocused one.
		if (this.aboveAnchor)
			textView.setBackgroundResource(this.focusedBackgroundRes);
		else
			textView.setBackgroundResource(this.unfocusedBackgroundRes);

		if (this.listener != null)
			this.listener.onAnchorChanged();
	}

	@Override
	public void update(int x, int y, int width, int height, boolean force)
	{
		// if the editor is no longer in view, hide the tip, otherwise show it again
		if (visibleRect.top < 0 || visibleRect.top > (visibleRect.height() / 2))
			textView.setVisibility(View.GONE);
		else
			textView.setVisibility(View.VISIBLE);

		// Placement is recomputed first, so isAboveAnchor below reflects this update.
		super.update(x, y, width, height, force);

		// collect data for editors to ensure correct popup placement
		boolean isPopupAboveAnchor = isAboveAnchor();

		// Only a change triggers setAboveAnchor, so the background and listener are not refreshed
		// on every update.
		if (isPopupAboveAnchor != this.aboveAnchor)
			setAboveAnchor(isPopupAboveAnchor);

		editText.getLocalVisibleRect(visibleRect);
	}
}
