package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.pt.R;

public final class DashboardFloatingActionButtonBehavior extends NorlaToBehavior<View>
{

    private Toolbar toolbar;

    private float minY = -1;
    /**
     * -1 until the first dependency change, when the toolbar's top offset is read once and cached.
     */
    private float statusBarHeight = -1;

    public DashboardFloatingActionButtonBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        // Depends on the background below it
        return dependency instanceof FrameLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        int childHeight = child.getHeight();
        if (statusBarHeight == -1)
        {
            // Offset of the toolbar's top edge
            toolbar = parent.findViewById(R.id.toolbar);
            statusBarHeight = toolbar.getBottom() - toolbar.getHeight();
        }

        // Set the minimum Y so the view's center stays at the bottom of the toolbar
        minY = statusBarHeight + toolbar.getHeight() - childHeight / 2f;

        // This centers the child on the dependency's top edge. For example, toolbar top 24, height
        // 56 and child 40 give minY 60. A dependency at y 300 places the child at 280, and at y 50
        // it clamps to 60.
        float centerY = dependency.getY() - childHeight / 2f;

        // Pin the FAB at the border of the toolbar if it's not scrolled into view already
        child.setY(Math.max(minY, centerY));

        return true;
    }
}
