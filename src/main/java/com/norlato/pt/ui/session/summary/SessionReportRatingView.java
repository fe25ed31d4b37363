/*
 * A frame holding the session rating layout, with the RatingView inside it looked up in
 * onFinishInflate. create calls onFinishInflate by hand because the view is built in code. The
 * setters do nothing if that lookup found no view.
 */
package com.norlato.pt.ui.session.summary;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.norlato.pt.R;
import com.norlato.pt.ui.common.RatingView;

public class SessionReportRatingView extends FrameLayout {
    private RatingView ratingView;

    public SessionReportRatingView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        // With this frame as the root, the layout is attached as its child.
        inflate(getContext(), R.layout.v_session_report_summary_rating, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ratingView = findViewById(R.id.session_report_rating);
    }


    /**
     * The rating is written as an int, so a half-star value cannot be set through here.
     */
    public void setRating(int rating) {
        if (ratingView != null) {
            ratingView.setRating(rating);
        }
    }

    /**
     * The listener is passed straight to the inner view; it is not kept here, so a listener set
     * before onFinishInflate is lost.
     */
    public void setOnRatingChangeListener(RatingBar.OnRatingBarChangeListener onRatingChangeListener) {
        if (ratingView != null) {
            ratingView.setOnRatingBarChangeListener(onRatingChangeListener);
        }
    }

    public static SessionReportRatingView create(Context context) {
        SessionReportRatingView view = new SessionReportRatingView(context);
        view.onFinishInflate();
        return view;
    }
}
