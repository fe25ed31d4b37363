/*
 * A CoordinatorLayout behavior that keeps a LinearLayout just above the list container. It moves
 * the layout again whenever the container changes.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norlato.pt.R;

/**
 * Positions the floating title directly above the session preview list container by its vertical position.
 */
public class SessionPreviewFloatingTitleBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    public SessionPreviewFloatingTitleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency.getId() == R.id.session_preview_list_container;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        float dy = dependency.getY();
        // The child's bottom edge is aligned to the container's top edge. For example, a container
        // at y 600 and a child 120 high puts the child at y 480.
        child.setY(dy - child.getHeight());
        // Returning true tells CoordinatorLayout that the child's position has changed.
        return true;
    }
}
