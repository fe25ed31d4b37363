/*
 * Sets the child's bottom margin so the child sits vertically centred in the parent height that is
 * left once the dependency's height is taken out. The margin is recomputed when layoutDependsOn
 * first matches the dependency by its dependentViewId, and again whenever the dependency changes.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Centers a View between its bottom parent and its dependent view.
 */
public class CenterBelowDependentBehavior extends NorlaToBehavior<View>
{

    public CenterBelowDependentBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        return updateBottomMargin(parent, child, dependency);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        boolean isDependent = super.layoutDependsOn(parent, child, dependency);

        if (isDependent)
            updateBottomMargin(parent, child, dependency);

        return isDependent;
    }

    private boolean updateBottomMargin(CoordinatorLayout parent, View child, View dependency)
    {
        final int dependencyHeight = dependency.getHeight();
        final int childHeight = child.getMeasuredHeight();

        // Example: a parent of 1000, a dependency of 200 and a child of 100 give (1000 - 200 -
        // 100) / 2 = 350. Integer division drops an odd remainder, and a child taller than the
        // space gives a negative margin.
        int bottomMargin = (parent.getHeight() - dependencyHeight - childHeight) / 2;
        CoordinatorLayout.LayoutParams childParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        // Returns true only when the margin changed, and onDependentViewChanged passes that result
        // on to CoordinatorLayout.
        boolean values = false;
        if (childParams.bottomMargin != bottomMargin)
        {
            childParams.bottomMargin = bottomMargin;
            values |= true;
        }

        return values;
    }
}
