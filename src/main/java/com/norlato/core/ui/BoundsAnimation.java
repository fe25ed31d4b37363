/*
 * Animates a view's bounds frame by frame, from where it sits when constructed to a target Rect,
 * by rewriting its layout params.
 */
package com.norlato.core.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Each frame rewrites the view's MarginLayoutParams width, height and left and top margins, so the
 * parent must use margin layout params. Each edge is interpolated linearly: left going from 0 to
 * 100 at interpolatedTime 0.5 gives 50.
 */
class BoundsAnimation extends Animation {

    private final View view;

    private final Rect startBounds;
    private final Rect targetBounds;


    BoundsAnimation(View v, Rect target) {
        super();

        view = v;

        targetBounds = target;
        // The start bounds are read once here, so the animation should be constructed after the
        // view has been laid out.
        startBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int left = (int) (startBounds.left +
            (targetBounds.left - startBounds.left) * interpolatedTime);
        int top = (int) (startBounds.top +
            (targetBounds.top - startBounds.top) * interpolatedTime);
        int right = (int) (startBounds.right +
            (targetBounds.right - startBounds.right) * interpolatedTime);
        int bottom = (int) (startBounds.bottom +
            (targetBounds.bottom - startBounds.bottom) * interpolatedTime);

        int width = right - left;
        int height = bottom - top;

        ViewGroup.MarginLayoutParams lp =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if ((lp.width != width) || (lp.height != height) ||
            (lp.leftMargin != left) || (lp.topMargin != top)) {
            lp.width = width;
            lp.height = height;
            lp.leftMargin = left;
            lp.topMargin = top;

            // Layout is requested only when a value changed, which skips frames that truncate to
            // the same pixels.
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
