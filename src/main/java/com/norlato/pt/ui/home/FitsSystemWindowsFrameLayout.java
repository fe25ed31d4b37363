/*
 * Records the latest system window insets passed to fitSystemWindows and copies them as padding
 * onto each direct child that has fitsSystemWindows set. This happens both when new insets arrive
 * and when a child is added later, so late children still get the last known insets. Children are
 * padded before the framework's own handling runs.
 */
package com.norlato.pt.ui.home;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FitsSystemWindowsFrameLayout extends FrameLayout {

    /**
     * Starts as an empty Rect, so children added before any insets arrive get zero padding.
     */
    private Rect insets = new Rect();

    public FitsSystemWindowsFrameLayout(Context context) {
        super(context);
    }

    public FitsSystemWindowsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitsSystemWindowsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets.set(insets);
        int numberOfChildren = getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            applyInsetsPadding(getChildAt(i));
        }
        return super.fitSystemWindows(insets);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyInsetsPadding(child);
    }

    private void applyInsetsPadding(View view) {
        if (view.getFitsSystemWindows()) {
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
    }

}
