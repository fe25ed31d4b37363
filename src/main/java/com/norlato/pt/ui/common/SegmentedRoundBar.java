/*
 * Extends RoundBar with a segmented painter and animates its filled portion. Changing the filled
 * count starts a one-second eased animation that grows the painter's sweep from 0 to
 * filledSegments * 360 / segmentCount degrees.
 */
package com.norlato.pt.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SegmentedRoundBar extends RoundBar {
    private int segmentCount;
    private int filledSegments;

    public SegmentedRoundBar(Context context) {
        super(context);
    }

    public SegmentedRoundBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedRoundBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void createDrawable() {
        drawable = new SegmentedRoundBarPainter();
    }

    /**
     * Must be positive before setFilledSegmentCount animates, since the sweep divides by it.
     */
    public void setSegmentCount(int count) {
        this.segmentCount = count;

        ((SegmentedRoundBarPainter) drawable).setSegmentCount(count);

        requestLayout();
    }

    /**
     * Unchanged counts are ignored; each change restarts from an empty sweep, e.g. 3 of 12
     * animates 0 to 90 degrees.
     */
    public void setFilledSegmentCount(int count) {
        if (count != this.filledSegments) {
            this.filledSegments = count;

            FillAnimation animation = new FillAnimation();
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(1000);

            startAnimation(animation);
        }
    }

    private class FillAnimation extends Animation {
        public FillAnimation() {
            super();
        }

        /**
         * Integer division comes first: 7 of 16 gives 2520 / 16 = 157 degrees, truncated.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ((SegmentedRoundBarPainter) drawable).setSweepAngle((filledSegments * 360 / segmentCount * interpolatedTime));
            requestLayout();
        }
    }
}
