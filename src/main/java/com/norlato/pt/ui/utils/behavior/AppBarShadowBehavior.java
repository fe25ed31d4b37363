/*
 * Keeps a view's top edge on the bottom edge of any AppBarLayout in the CoordinatorLayout, so the
 * view follows the app bar as it moves. It overrides layoutDependsOn without calling super, so the
 * base class's dependentViewId attribute plays no part. It also accepts every nested scroll.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public final class AppBarShadowBehavior extends NorlaToBehavior<View>
{

    public AppBarShadowBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type)
    {
        // Allow nested scrolling
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        // We only care about AppBarLayout dependencies
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        // getBottom is the layout bottom, which does not include any translation applied to the
        // app bar.
        child.setY(dependency.getBottom());
        return true;
    }
}
