/*
 * Displays a five-star rating from the v_rating layout and lets the user change it by tapping a
 * star. onFinishInflate gathers the star views, gives each star and the whole view an
 * accessibility description, and attaches click handlers that call setRating and then notify the
 * listener. setRating repaints the stars and refreshes the overall description, but it does not
 * call the listener itself.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.norlato.pt.R;

import java.text.NumberFormat;

public class RatingView extends LinearLayout {
    private int rating = 0;
    private RatingBar.OnRatingBarChangeListener ratingBarChangeListener;

    /**
     * Stays null until onFinishInflate runs; the null checks in setRating, setEnabled and
     * setRatingContentDescription cover that case.
     */
    private ImageView[] stars;

    public RatingView(Context context) {
        super(context);
        inflateLayout();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.v_rating, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stars = new ImageView[]{
                (ImageView) findViewById(R.id.rating_star_1),
                (ImageView) findViewById(R.id.rating_star_2),
                (ImageView) findViewById(R.id.rating_star_3),
                (ImageView) findViewById(R.id.rating_star_4),
                (ImageView) findViewById(R.id.rating_star_5)
        };
        for (int i = 0; i < stars.length; i++) {
            if(stars[i] != null)
            {
                String starString = getContext().getResources().getQuantityString(R.plurals.accessibility_stars, i + 1);
                NumberFormat n = NumberFormat.getInstance();
                // Each star reads as its own 1-based number with the matching plural, so the third
                // star gets the formatted 3 and the plural form for three.
                String content = getContext().getString(R.string.accessibility_session_details_rating_star, n.format(i + 1), starString);
                stars[i].setContentDescription(content);
            }
        }
        setRatingContentDescription(rating);

        for (ImageView button : stars) {
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked star is found by id, so tapping the third star gives 3.
                        // Tapping the star equal to the current rating does nothing, so a rating
                        // cannot be cleared by tapping.
                        int newRating = 0;
                        for (int i = 0; i < stars.length; i++) {
                            if (stars[i] != null && stars[i].getId() == v.getId()) {
                                newRating = i + 1;
                            }
                        }
                        if (newRating != rating) {
                            setRating(newRating);
                            if (ratingBarChangeListener != null) {
                                // No RatingBar exists here, so the listener gets null for it, the
                                // new rating as a float, and true for fromUser.
                                ratingBarChangeListener.onRatingChanged(null, newRating, true);
                            }
                        }
                    }
                });
            }
        }
    }

    public void setRating(int r) {
        rating = r;
        // Every rating repaints the stars. A rating of 0 leaves all of them outlined.
        if (stars != null) {
            for (int i = 0; i < stars.length; i++) {
                if (stars[i] != null) {
                    // Stars with an index below r are filled: r = 3 fills indices 0 to 2 and
                    // outlines 3 and 4.
                    stars[i].setImageResource(i < r ? R.drawable.ic_rating_bar_filled : R.drawable.ic_rating_bar_outline);
                }
            }
        }
        setRatingContentDescription(r);
    }

    private void setRatingContentDescription(int r) {
        if(r != 0) {
            String starString = getContext().getResources().getQuantityString(R.plurals.accessibility_stars, r);
            NumberFormat n = NumberFormat.getInstance();
            // The total passed is the star count, or 5 before the stars are found; a rating of 3
            // passes the formatted 3, its plural and 5.
            setContentDescription(getContext().getString(R.string.accessibility_session_details_rating, n.format(r),starString, stars != null ? stars.length : 5));
        } else {
            setContentDescription(getContext().getString(R.string.accessibility_session_details_no_rating));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (stars != null) {
            for (ImageView button : stars) {
                if (button != null) {
                    button.setEnabled(enabled);
                    // Clickability follows the enabled state, so a disabled view ignores taps on
                    // its stars.
                    button.setClickable(enabled);
                }
            }
        }
    }

    public void setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {
        ratingBarChangeListener = listener;
    }
}
