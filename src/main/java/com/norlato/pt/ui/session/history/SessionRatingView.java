/*
 * Shows a session's rating read-only: the inner RatingView is disabled once found, and setRating
 * copies its content description to this layout for accessibility.
 */
package com.norlato.pt.ui.session.history;

import android.content.Context;
import android.widget.LinearLayout;

import com.norlato.pt.R;
import com.norlato.pt.ui.common.RatingView;

public class SessionRatingView extends LinearLayout {

    private RatingView ratingView;

    public SessionRatingView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.v_session_rating, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ratingView = findViewById(R.id.session_rating);
        ratingView.setEnabled(false);
    }

    public void setRating(int rating) {
        if (ratingView != null) {
            ratingView.setRating(rating);
            // Copies the description after setting the rating, so it describes the new value.
            setContentDescription(ratingView.getContentDescription());
        }
    }

    public static SessionRatingView create(Context context) {
        SessionRatingView view = new SessionRatingView(context);
        // Called by hand because a view built in code gets no onFinishInflate call, so ratingView
        // would stay null.
        view.onFinishInflate();
        return view;
    }
}
