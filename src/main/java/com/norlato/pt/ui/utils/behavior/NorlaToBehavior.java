/*
 * Reads the dependentViewId attribute from the layout XML once, at construction, and makes the
 * behavior depend on the sibling with that id. Subclasses that override layoutDependsOn without
 * calling super ignore the attribute.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.pt.R;

/**
 * Base CoordinatorLayout Behavior which handles finding the dependent view id using the "dependentViewId"
 * XML attribute.
 */
public class NorlaToBehavior<T extends View> extends CoordinatorLayout.Behavior<T>
{

    private final int dependentViewId;

    public NorlaToBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{R.attr.dependentViewId});
        // The fallback is -1 when the attribute is absent, and layoutDependsOn then matches no
        // view.
        dependentViewId = styledAttributes.getResourceId(0, -1);
        styledAttributes.recycle();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, T child, View dependency)
    {
        return dependentViewId != -1 && dependency.getId() == dependentViewId;
    }
}
