/*
 * Header for a fit-test session preview. Each constructor inflates the header layout into this
 * LinearLayout, and onFinishInflate then looks up the title, subtitle and message text views.
 * setSession fills the title and the subtitle and animates all three views' alpha toward 1,
 * skipping any view that was not found.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.R;

public class FitTestInfoHeaderView extends LinearLayout {
    private TextView titleView;
    private TextView subtitleView;
    private TextView messageView;

    public FitTestInfoHeaderView(Context context) {
        super(context);
        inflateLayout();
    }

    public FitTestInfoHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public FitTestInfoHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    /**
     * Passing this as the root attaches the layout's children directly to this view, so the later
     * findViewById calls search among them.
     */
    private void inflateLayout() {
        inflate(getContext(), R.layout.v_fit_test_header, this);
    }

    /**
     * The three fields stay null until this runs, which is why every bind method checks its view
     * before using it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleView = findViewById(R.id.fit_test_header_title);
        this.subtitleView = findViewById(R.id.fit_test_header_subtitle);
        this.messageView = findViewById(R.id.fit_test_header_message);
    }

    public void setSession(Session session) {
        bindTitle();
        bindSubtitle(session);
        animateMessage();
    }

    private void bindTitle() {
        if (titleView != null) {
            titleView.setText(R.string.session_preview_fit_test_title);
            titleView.animate().alpha(1);
        }
    }
	
	/**
	 * The minutes value is getDuration() divided by 60 with integer division. For example, 1830
	 * with 250 calories gives 30 minutes and the combined format, and 59 with 0 calories gives 0
	 * and 0, so no branch sets text and the previous text stays.
	 */
	private void bindSubtitle(Session session) {
		if (subtitleView == null) {
			return;
		}
		if (session != null) {
            Context context = subtitleView.getContext();
			int minutes = session.getDuration() / 60;
			int calories = session.getCaloriesBurned();
			
			if (minutes > 0 && calories > 0) {
				subtitleView.setText(context.getString(R.string.dashboard_duration_and_calories_format, minutes, calories));
			} else if (minutes > 0) {
				subtitleView.setText(context.getString(R.string.dashboard_duration_format, minutes));
			} else if (calories > 0) {
				subtitleView.setText(context.getString(R.string.dashboard_calories_format, calories));
			}
		} else {
			// A null session clears the text, but the alpha animation below still runs.
			subtitleView.setText("");
		}
		subtitleView.animate().alpha(1);
	}
	
	private void animateMessage() {
		if (messageView != null) {
			messageView.animate().alpha(1);
		}
	}

}
