package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.pt.R;

/**
 * Positions a view just above the bottom edge of an AppBarLayout, never higher than half its height
 * above the bottom of the Toolbar.
 */
public final class FloatingActionButtonBehavior extends NorlaToBehavior<View>
{

    private float minY = -1;

    public FloatingActionButtonBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        return dependency instanceof AppBarLayout;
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
        if (minY == -1)
        {
            // The FAB can't go higher than half its height past the bottom border of the Toolbar
            View toolbar = parent.findViewById(R.id.toolbar);
            // Computed on the first change only, so later changes in toolbar position or child
            // height are not reflected.
            minY = toolbar.getBottom() - childHeight / 2f;
        }

        float dependentHeight = dependency.getHeight();
        float dependencyY = dependency.getY();
        int childMargin = ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin;

        // Position y just above the bottom of the AppBarLayout, subtracting the FAB height so it can actually be seen
        float childY = (dependencyY + dependentHeight) - childMargin - childHeight;
        // Keep the view from going above the minimum position
        childY = Math.max(minY, childY);

        child.setY(childY);

        return true;
    }
}
