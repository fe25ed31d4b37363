/*
 * Base for dashboard cards. The constructor inflates the shared v_dashboard_card frame into this
 * view. onFinishInflate then wires the frame's root to this view's click and touch handlers, asks
 * the subclass for its content view, adds it to the content container and calls bindViews.
 * Dismissal is reported to an optional DismissListener.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.norlato.pt.R;

/**
 * Frame layout that hosts the content of an individual dashboard card.
 */
public abstract class DashboardCardView extends FrameLayout implements View.OnClickListener, View.OnTouchListener{

	public DashboardCardView(Context context) {
		super(context);
		inflateLayout();
	}

	private void inflateLayout() {
		inflate(getContext(), R.layout.v_dashboard_card, this);
	}

	private DismissListener dismissListener;
	public void setOnDismissClickListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The root gets both listeners, and because the default onTouch returns false, clicks
		// still reach onClick.
		View root = DashboardCardView.this.findViewById(R.id.dashboard_card);
		if (root != null) {
			root.setOnClickListener(DashboardCardView.this);
			root.setOnTouchListener(this);
		}

		ViewGroup rootGroup = findViewById(R.id.dashboard_entry_content);
		if(rootGroup != null) {
			View view = createContentView(LayoutInflater.from(getContext()), rootGroup);
			// With the default null content view, nothing is added and bindViews is not called.
			if(view != null) {
				rootGroup.addView(view);
				bindViews(view);
			}
		}
	}

	/** Method that creates a content view for the card */
	protected View createContentView(LayoutInflater inflater, ViewGroup root) {
		return null;
	}

	protected void bindViews(View content){
		// By default a dismiss button dismisses at once, and subclasses that call super can
		// replace this listener afterwards.
		Button dismissButton = content.findViewById(R.id.dismiss);
		if (dismissButton != null) {
			dismissButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DashboardCardView.this.dismiss();
				}
			});
		}
	}

	protected FragmentManager getFragmentManager() {
		// Any other context gives null, so callers check before use.
		if(getContext() instanceof FragmentActivity) {
			return ((FragmentActivity) getContext()).getSupportFragmentManager();
		}

		return null;
	}

	protected void dismiss() {
		// With no listener set, dismissing has no effect.
		if(dismissListener != null){
			dismissListener.onDismiss(this);
		}
	}

	/**
	 * No-op by default; subclasses override these to react to interaction with the card.
	 */
	@Override
	public void onClick(View v) {}

	public void onCardTapped(int rawX, int rawY) {}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Returns the type of this card.
	 */
	public abstract DashboardCardAdapter.DashboardCard getCardType();

	/**
	 * Notified when this card is dismissed.
	 */
	public interface DismissListener {
		void onDismiss(DashboardCardView card);
	}
}
