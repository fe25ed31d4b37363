/*
 * A CoordinatorLayout behavior that keeps a title and subtitle group pinned just above a
 * RecyclerView and grows the toolbar to fit the text. On layout it caches the title, subtitle and
 * toolbar views. Whenever their combined text height changes, it resizes the toolbar and posts a
 * pass over the group's dependencies. onDependentViewChanged runs both when CoordinatorLayout
 * reports that the list moved and from that posted pass. It sizes the group from its second child
 * and moves it so the group's bottom edge sits at the list's top.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.pt.R;

public final class DashboardDescriptionBehavior
        extends CoordinatorLayout.Behavior<ViewGroup> {

    private TextView title;
    private TextView subtitle;
    private Toolbar toolbar;
    /**
     * -1 means not measured yet, so the first layout always differs from it and always resizes the
     * toolbar.
     */
    private int textViewHeight = -1;
    private final float spacing16;
    private final int actionBarMinHeight;
    private final int extendedActionBarHeight;

    public DashboardDescriptionBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing16 = context.getResources().getDimension(R.dimen.spacing_16);
        actionBarMinHeight = context.getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
        extendedActionBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.dashboard_extended_toolbar_height);
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // Makes CoordinatorLayout call onDependentViewChanged whenever any RecyclerView sibling
        // moves or resizes.
        return dependency instanceof RecyclerView;
    }

    @Override
    public boolean onLayoutChild(final CoordinatorLayout layout, final ViewGroup group, int layoutDirection) {
        boolean result = super.onLayoutChild(layout, group, layoutDirection);

        // The views are looked up once and then cached; if an id is absent from the layout, the
        // height sum below throws a NullPointerException.
        if (title == null) {
            title = (TextView) group.findViewById(R.id.dashboard_title);
        }
        if (subtitle == null) {
            subtitle = (TextView) group.findViewById(R.id.dashboard_subtitle);
        }
        if (toolbar == null) {
            toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        }
        int newTextViewHeight = title.getHeight() + subtitle.getHeight();
        if (textViewHeight != newTextViewHeight) {
            textViewHeight = newTextViewHeight;
            adjustToolbarHeight();
            // The dependency pass is deferred with post so it runs after the current layout pass
            // instead of inside it.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    for (View dependent : layout.getDependencies(group)) {
                        onDependentViewChanged(layout, group, dependent);
                    }
                }
            });
        }
        return result;
    }

    private void adjustToolbarHeight() {
        // The toolbar gets the larger of the text-based height and the extended height; for
        // example, 100 px of text plus a 56 px action bar plus 2 × 16 gives 188, so an extended
        // height of 200 wins.
        int height = (int) (textViewHeight + actionBarMinHeight + 2 * spacing16);
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        if (height > extendedActionBarHeight) {
            layoutParams.height = height;
        } else {
            layoutParams.height = extendedActionBarHeight;
        }
        toolbar.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        textViewHeight = title.getHeight() + subtitle.getHeight();
        int childHeight = child.getHeight();
        int marginHeight = 0;
        // The second child plus one spacing16 sets the group's height; with no second child, the
        // group collapses to height 0.
        View view = child.getChildAt(1);
        if (view != null) {
            marginHeight = view.getHeight() + (int) spacing16;
        }
        // The params are changed only when the height differs, so scrolling does not request a new
        // layout on every call.
        if (childHeight != marginHeight) {
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            layoutParams.height = marginHeight;
            child.requestLayout();
        }

        // Moves the group up by its own height from the list's top, so the two stay flush as the
        // list scrolls.
        child.setY(dependency.getY() - marginHeight);
        // Returning true tells CoordinatorLayout that the child's position or size changed.
        return true;
    }

}
