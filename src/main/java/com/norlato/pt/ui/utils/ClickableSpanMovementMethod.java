/*
 * Turns touches on a TextView into press and click handling for ColorToggleSpan spans. A down on a
 * span marks it pressed and selects its text, moving off that span cancels the press, and
 * releasing while it is still pressed clicks it. The pressed span is kept between events, so each
 * gesture must start with a down.
 */
package com.norlato.pt.ui.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableSpanMovementMethod extends LinkMovementMethod {
	/**
	 * Span pressed by the current gesture; null when the touch did not start on a span or the
	 * press was cancelled.
	 */
	private ColorToggleSpan pressedSpan;
	private int touchSlop = 0;

	public void setTouchSlop(int touchSlop) {
		this.touchSlop = touchSlop;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
	                            MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_DOWN){
			pressedSpan = findSpan(widget, buffer, event, touchSlop);
			if (pressedSpan != null) {
				pressedSpan.setPressed(true);
				Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
			}


		} else if(event.getAction() == MotionEvent.ACTION_MOVE){
			ColorToggleSpan span = findSpan(widget, buffer, event, touchSlop);

			// Moving onto a different span, or off all spans, cancels the press for the rest of
			// the gesture; moving onto a span never starts a new press.
			if (pressedSpan != null && span != pressedSpan) {
				pressedSpan.setPressed(false);
				pressedSpan = null;
				Selection.removeSelection(buffer);
			}

		} else{
			// Any action other than down or move ends the press, and a span that is still pressed
			// receives onClick when the touch is released.
			if (pressedSpan != null) {
				pressedSpan.setPressed(false);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					pressedSpan.onClick(widget);
				}
			}
			pressedSpan = null;
			Selection.removeSelection(buffer);

		}

		// Every event is consumed, so the superclass link handling never runs.
		return true;
	}

	/* Finds the span under the touch point, widened by touchSlop on each side. */
	private ColorToggleSpan findSpan(TextView widget, Spannable buffer, MotionEvent event, int touchSlop) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);

		int off1 = layout.getOffsetForHorizontal(line, x-touchSlop);
		int off2 = layout.getOffsetForHorizontal(line, x+touchSlop);

		ColorToggleSpan[] link = null;
		if(off1 != off2){
			link =  buffer.getSpans(off1, off2, ColorToggleSpan.class);
		}

		ColorToggleSpan first = null;
		if(link != null && link.length>0){
			first = link[0];
		}

		return first;
	}
}
