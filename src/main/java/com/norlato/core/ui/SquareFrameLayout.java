/*
 * Keeps a FrameLayout square by rewriting its measure specs before the normal FrameLayout
 * measurement runs. If the width is bounded and the height is free or only capped, the width size
 * becomes the exact height. Otherwise, if the height is bounded and the width is free or capped,
 * the height size becomes the exact width.
 */
package com.norlato.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A square frame layout
 */
public class SquareFrameLayout extends FrameLayout {
	
	public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // When both modes are AT_MOST, both flags are true and the width wins because it is
        // checked first; for example, width AT_MOST 300 with height AT_MOST 500 yields an exact
        // 300 height.
        boolean makeHeightEqualWidth = (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
                && (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST);

        boolean makeWidthEqualHeight = (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
                && (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST);

        if (makeHeightEqualWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        } else if (makeWidthEqualHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        }

        // If both sides are EXACTLY or both are UNSPECIFIED, neither flag is set and the specs
        // pass through unchanged, so the view may not be square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
