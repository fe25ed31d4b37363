/*
 * Keeps a ViewGroup's bottom edge on the top of a RecyclerView and sizes the Toolbar to match the
 * title text container inside that ViewGroup. Each layout of the child measures the text
 * container. When its height differs from the cached value, the Toolbar is resized and a re-run of
 * onDependentViewChanged is posted for every dependency.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;

import java.util.List;

public final class DashboardDescriptionBehavior extends NorlaToBehavior<ViewGroup>
{

    private View textContainer;
    private Toolbar toolbar;
    /**
     * The text container height last applied to the Toolbar. It starts at -1, so the first layout
     * triggers a resize.
     */
    private int textViewHeight = -1;

    public DashboardDescriptionBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency)
    {
        // Positioned relative to the RecyclerView
        return dependency instanceof RecyclerView;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, ViewGroup child, View directTargetChild, View target, int nestedScrollAxes, int type)
    {
        // Allow nested scrolling
        return true;
    }

    @Override
    public boolean onLayoutChild(final CoordinatorLayout parent, final ViewGroup child, int layoutDirection)
    {
        boolean layout = super.onLayoutChild(parent, child, layoutDirection);

        // The text container is looked up inside the child and the toolbar inside the parent, and
        // each is cached after the first layout.
        if (textContainer == null) textContainer = child.findViewById(R.id.dashbaord_title_text_container);
        if (toolbar == null) toolbar = parent.findViewById(R.id.toolbar);

        // Adjust the Toolbar height to account for the title and subtitle height
        int newHeight = calculateTextViewsHeight();
        if (textViewHeight != newHeight)
        {
            textViewHeight = newHeight;
            adjustToolbarHeight();

            // Delay the dependency check until the layout is finished
            parent.post(new Runnable()
            {
                @Override
                public void run()
                {
                    List<View> dependencies = parent.getDependencies(child);
                    for (View dependency : dependencies)
                    {
                        onDependentViewChanged(parent, child, dependency);
                    }
                }
            });
        }

        return layout;
    }

    private int calculateTextViewsHeight()
    {
        return textContainer.getHeight();
    }

    private void adjustToolbarHeight()
    {
        int newHeight = textViewHeight;
        // Below Lollipop the Toolbar also covers the status bar, so a 120 px text height with a 24
        // px status bar gives 144.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Add the status bar height before Lollipop
            newHeight += WindowUtils.getStatusBarHeight();
        }
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        params.height = newHeight;
        toolbar.setLayoutParams(params);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency)
    {
        // Subtracting the child's height puts its bottom edge at the RecyclerView's current y,
        // which includes translation.
        child.setY(dependency.getY() - child.getHeight());
        return true;
    }

}
