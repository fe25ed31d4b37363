/*
 * Moves a floating button with the collapsing app bar. A change in a non-app-bar dependency
 * records expandedY, the button position that puts its centre a margin above that view's top. It
 * does this only while the bar is fully expanded. App bar changes then place the button between
 * expandedY and a point just above the collapsed bar's bottom edge, in proportion to how far the
 * bar has scrolled. App bar changes move nothing until expandedY has been recorded as positive.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.pt.ui.utils.behavior.NorlaToBehavior;

public final class FreestyleActionButtonBehavior extends NorlaToBehavior<View> {
    private static final float APP_BAR_EXPANDED_RATIO = 0;
    private float expandedY;
    private float currentRatio = APP_BAR_EXPANDED_RATIO;

    @SuppressWarnings("unused")
    public FreestyleActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, final View child, View dependency) {
        return dependency instanceof AppBarLayout || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        float fabHeight = child.getHeight();
        float margin = ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin;
        if (dependency instanceof AppBarLayout) {
            if (expandedY > 0) {
                AppBarLayout appBar = (AppBarLayout) dependency;
                int maxScrollValue = appBar.getTotalScrollRange();
                final float yPosAppBarStart = appBar.getHeight() - maxScrollValue;
                // The ratio runs from 0 when expanded to 1 when fully scrolled; for example, a bar
                // at y -100 with a scroll range of 200 gives 0.5.
                currentRatio = -appBar.getY() / maxScrollValue;
                // Button y when the bar is fully collapsed: the visible bar height (height minus
                // scroll range) less the margin and half the button.
                final float yPosScrolledBarStart = yPosAppBarStart - margin - fabHeight / 2;
                // Linear interpolation: with expandedY 400, a collapsed position of 100 and a
                // ratio of 0.5, the button goes to 100 + 300 × 0.5 = 250.
                final float targetFloatingButtonPos = yPosScrolledBarStart + (expandedY - yPosScrolledBarStart) * (1 - currentRatio);
                child.setY(targetFloatingButtonPos);
                return true;
            }
        } else if (currentRatio == APP_BAR_EXPANDED_RATIO) {
            //Store value for Y pos while the AppBar is fully expanded.
            expandedY = dependency.getY() - margin - fabHeight / 2;
            child.setY(expandedY);
        }
        return false;
    }

}
