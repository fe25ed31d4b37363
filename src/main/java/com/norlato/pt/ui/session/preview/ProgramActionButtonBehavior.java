/*
 * Keeps a button riding just above the bottom edge of the app bar as it scrolls, and pins it once
 * it would rise past the toolbar. minY is worked out on the first dependency change from the
 * height of the view with id toolbar less half the button. It is then cached, with -1 meaning not
 * yet set.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.pt.R;

public final class ProgramActionButtonBehavior extends CoordinatorLayout.Behavior<View> {
    private float minY = -1;

    public ProgramActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        float fabHeight = child.getHeight();
        if (minY == -1) {
            minY = parent.findViewById(R.id.toolbar).getHeight() - fabHeight / 2;
        }
        float y = dependency.getY();
        float h = dependency.getHeight();
        float m = ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin;
        float buttonY;
        //+ dependency.getY() as it's a negative value.
        buttonY = (h + y - m - fabHeight);
        //If exceeds max value, then pin button to the start of toolbar.
        child.setY(Math.max(minY, buttonY));
        return true;
    }
}
