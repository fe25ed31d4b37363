/*
 * An image button that plays an expand or collapse animation on each click and reports the new
 * state to an optional listener. The constructor loads two frame animations, shows the first
 * expand frame, and installs its own click handler. Each click plays the animation chosen from the
 * current state, then flips the shared expanded flag and notifies the listener.
 */
package com.norlato.utils.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.norlato.pt.R;

public class ExpandCollapseButton extends ImageButton
{
	private final AnimationDrawable expandDrawable;
	private final AnimationDrawable collapseDrawable;

	private boolean expanded;
	private OnStateChangeListener stateChangeListener;

	public ExpandCollapseButton(Context context)
	{
		this(context, null);
	}

	public ExpandCollapseButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ExpandCollapseButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		// The casts require both drawable resources to be animation drawables; any other drawable
		// type throws ClassCastException here.
		expandDrawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.expand);
		collapseDrawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.collapse);

		AnimationDrawable initialDrawable = expandDrawable;
		setImageDrawable(initialDrawable.getFrame(0));

		// Make sure this button implements its own click listener
		super.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The animation follows the state before the toggle: starting from expanded false,
				// the expand animation plays and toggleExpanded then sets expanded to true.
				if (expanded)
				{
					setImageDrawable(collapseDrawable);
					collapseDrawable.start();
				}
				else
				{
					setImageDrawable(expandDrawable);
					expandDrawable.start();
				}

				toggleExpanded();
			}
		});
	}

	/**
	 * Set state change listener
	 *
	 * @param listener Callback listener
	 */
	public void setOnStateChangeListener(OnStateChangeListener listener)
	{
		stateChangeListener = listener;
	}

	private void toggleExpanded()
	{
		// The listener receives the state after the flip, and it is skipped when no listener has
		// been set.
		expanded = !expanded;

		if (stateChangeListener != null)
		{
			stateChangeListener.onStateChanged(this, expanded);
		}
	}

	/**
	 * Interface for state change callbacks
	 */
	public interface OnStateChangeListener
	{
		/**
		 * Callback for when state has changed
		 *
		 * @param button ExpandCollapseButton instance
		 * @param expanded Whether it's expanded or not
		 */
		void onStateChanged(ExpandCollapseButton button, boolean expanded);
	}
}
