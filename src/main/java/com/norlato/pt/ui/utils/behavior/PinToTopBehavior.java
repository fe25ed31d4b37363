/*
 * Moves the child so its bottom edge sits on the top edge of the view named by dependentViewId,
 * and follows that view on every change.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class PinToTopBehavior extends NorlaToBehavior<View>
{
    public PinToTopBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        child.setY(dependency.getY() - child.getHeight());
        return true;
    }
}
