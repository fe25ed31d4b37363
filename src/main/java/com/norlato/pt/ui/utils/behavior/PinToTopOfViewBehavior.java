/*
 * Centres the child on the top edge of the view named by dependentViewId. For example, a 56 px
 * child with the dependency at y 300 is placed at 272.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class PinToTopOfViewBehavior extends NorlaToBehavior<View>
{
    public PinToTopOfViewBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        child.setY(dependency.getY() - child.getHeight() / 2);
        return true;
    }
}
