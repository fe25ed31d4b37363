package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public final class FreestyleActionButtonBehavior extends NorlaToBehavior<View>
{

    /**
     * This is the ratio while the app bar is fully expanded. The expanded position is only
     * recorded while the ratio stays at this value.
     */
    private static final float APP_BAR_EXPANDED_RATIO = 0f;

    private float currentRatio;
    private float expandedY;

    public FreestyleActionButtonBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        // Dependent view attribute, or AppBarLayout dependency
        return dependency instanceof AppBarLayout || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, View child, View directTargetChild, View target, int nestedScrollAxes, int type)
    {
        // Allow nested scrolling
        return true;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        float childHeight = child.getHeight();
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        int childMargin = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
        if (dependency instanceof AppBarLayout)
        {
            // App bar changes do nothing until expandedY has been recorded from the attribute
            // dependency. An expandedY of exactly 0 is treated as unrecorded.
            if (expandedY > 0)
            {
                AppBarLayout appBar = ((AppBarLayout) dependency);

                // The maximum amount the AppBarLayout can scroll before hiding
                float range = appBar.getTotalScrollRange();
                // This is the app bar height still visible when fully collapsed.
                float collapseOffset = dependency.getHeight() - range;

                // Ratio of 0 is FULL height, and 1 is minimum height
                currentRatio = -dependency.getY() / range;

                // The y of the child when the AppBarLayout is fully collapsed
                float collapsedY = collapseOffset - childMargin - (childHeight / 2f);
                // The interpolation starts at the expanded position, up to the collapsed position
                float y = collapsedY + (expandedY - collapsedY) * (1 - currentRatio);

                child.setY(y);

                return true;
            }
        }
        else if (currentRatio == APP_BAR_EXPANDED_RATIO)
        {
            // If we haven't started collapsing yet, cache this location
            expandedY = dependency.getY() - childMargin - (childHeight / 2f);
            child.setY(expandedY);
        }

        return false;
    }
}
