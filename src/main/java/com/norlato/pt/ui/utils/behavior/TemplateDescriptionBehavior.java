/*
 * Sizes and positions a ViewGroup inside a CoordinatorLayout so that its first TextView shrinks
 * and fades while the AppBarLayout above it collapses. onLayoutChild measures the height that the
 * TextView's line limit allows. When that height changes, it reposts onDependentViewChanged for
 * each dependency. onDependentViewChanged then clamps the group's height to the remaining collapse
 * distance, that line height and a dimension cap, and keeps the group's bottom edge on the app
 * bar's moving bottom.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.pt.R;

import java.util.List;

public final class TemplateDescriptionBehavior extends NorlaToBehavior<ViewGroup> {

    private float appBarHeightExpanded;
    private final float maxAvailableForCollapse;
    private float sessionInfoHeight;

    /**
     * Pixel height of the description's allowed lines plus its vertical padding. It is -1 when the
     * TextView reports Integer.MAX_VALUE lines, which turns off resizing, and it stays 0 until the
     * first layout.
     */
    private float descriptionLinesSize;
    private float spacing16;

    /**
     * Default constructor for instantiating TemplateDescriptionBehavior
     * in layout
     *
     * @param context The {@link Context}.
     * @param attrs   The {@link AttributeSet}.
     */
    public TemplateDescriptionBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        sessionInfoHeight = context.getResources().getDimension(R.dimen.session_info_height);
        // Caps the description height at the maximum collapsing header height minus the session
        // info strip.
        maxAvailableForCollapse = context.getResources().getDimension(R.dimen.header_section_maximum_collapsing_height) - sessionInfoHeight;
        spacing16 = context.getResources().getDimension(R.dimen.spacing_16);
        // The expanded app bar height is the header height plus the session info height.
        appBarHeightExpanded = context.getResources().getDimension(R.dimen.header_section_height) + sessionInfoHeight;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // Only AppBarLayout siblings drive this behavior, and onDependentViewChanged casts the
        // dependency to AppBarLayout on the strength of this filter.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, ViewGroup child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Accepts every nested scroll, whatever its axis or type.
        return true;
    }

    @Override
    public boolean onLayoutChild(final CoordinatorLayout layout, final ViewGroup group, int layoutDirection) {
        boolean layoutDependsOn = super.onLayoutChild(layout, group, layoutDirection);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                int maxLines = tv.getMaxLines();
                float previousHeight = descriptionLinesSize;
                if (maxLines == Integer.MAX_VALUE) {
                    descriptionLinesSize = -1;
                } else {
                    descriptionLinesSize = maxLines * tv.getLineHeight() + tv.getPaddingTop() + tv.getPaddingBottom();
                }
                // A new positive size is applied after the current layout pass by posting a rerun
                // of onDependentViewChanged for every dependency, so the group is resized without
                // waiting for the app bar to move.
                if (previousHeight != descriptionLinesSize && descriptionLinesSize > 0) {
                    layout.post(new Runnable() {
                        @Override
                        public void run() {
                            List<View> dependencies = layout.getDependencies(group);
                            for (View dependency : dependencies) {
                                onDependentViewChanged(layout, group, dependency);
                            }
                        }
                    });
                }
                // Only the first TextView child is measured.
                break;
            }
        }
        return layoutDependsOn;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // initShift is the expanded height minus the app bar's scroll range, and globalShift is
        // the expanded height plus the app bar's Y, which is zero or negative while scrolled.
        // Their difference is the scroll distance left before full collapse. For example, expanded
        // 300, scroll range 200 and Y -50 give initShift 100, globalShift 250 and startCollapse
        // 150.
        float initShift = appBarHeightExpanded - ((AppBarLayout) dependency).getTotalScrollRange();
        float globalShift = appBarHeightExpanded + dependency.getY();
        int measuredHeight = child.getHeight();
        int buttonHeight = 0;
        // The second child, when present and not GONE, adds its own height plus 16dp of spacing
        // below the description.
        View otherChild = child.getChildAt(1);
        if (otherChild != null && otherChild.getVisibility() != View.GONE) {
            buttonHeight = otherChild.getHeight() + (int) spacing16;
        }

        int height = measuredHeight;
        if (descriptionLinesSize > -1) {
            int startCollapse = (int) (globalShift - initShift);
            // Takes the smallest of the remaining collapse distance, the description's line height
            // and the cap. Continuing the example, lines of 120 and a cap of 100 give 100.
            height = (int) Math.min(startCollapse, Math.min(descriptionLinesSize, maxAvailableForCollapse));
            if (measuredHeight > height || measuredHeight < height) {
                child.getLayoutParams().height = height + buttonHeight;
                child.requestLayout();
                View firstChild = child.getChildAt(0);
                if (firstChild != null && firstChild instanceof TextView) {
                    // Opacity follows the shrink ratio, so 60 of 120 gives an alpha of 0.5.
                    float alpha = (float) height / descriptionLinesSize;
                    firstChild.setAlpha(alpha);
                }
            } else {
                height = measuredHeight;
            }
        }
        // Setting the top to globalShift minus the total height keeps the group's bottom edge on
        // the app bar's current bottom.
        child.setY(globalShift - (height + buttonHeight));
        return true;
    }
}
