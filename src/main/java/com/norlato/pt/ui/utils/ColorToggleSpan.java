/*
 * Clickable text span whose color switches between a normal and a pressed value, with an underline
 * fixed at construction.
 */
package com.norlato.pt.ui.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class ColorToggleSpan extends ClickableSpan {
	private final int normalColor;
	private final int pressedColor;
	private final boolean underlined;

	private boolean pressed;

	public ColorToggleSpan(int normalColor, int pressedColor){
		this(normalColor, pressedColor, false);
	}

	public ColorToggleSpan(int normalColor, int pressedColor, boolean underlined){
		this.normalColor = normalColor;
		this.pressedColor = pressedColor;
		this.underlined = underlined;
	}

	public void setPressed(boolean pressed){
		this.pressed = pressed;
	}

	@Override
	public void updateDrawState(TextPaint draw){
		super.updateDrawState(draw);
		// Overrides the link color and underline that the superclass sets; setPressed alone does
		// not redraw, and the new color appears on the next draw-state update.
		draw.setColor(pressed?pressedColor:normalColor);
		draw.setUnderlineText(underlined);
	}
}
