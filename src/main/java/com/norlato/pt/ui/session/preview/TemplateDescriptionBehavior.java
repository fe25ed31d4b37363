/*
 * Places a container so its bottom sits on the app bar's current bottom edge, and shrinks and
 * fades the description inside it as the bar collapses. onLayoutChild measures the height allowed
 * by the maxLines of the container's first TextView. When that measure changes, it posts a re-run
 * of onDependentViewChanged for every dependency. onDependentViewChanged sets the container height
 * to the smallest of the remaining scroll room, the measured description height and a
 * dimension-derived cap. It fades child 0 by the same proportion and adds the height of child 1 as
 * spacing when that child is visible.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlato.pt.R;

import java.util.List;

public final class TemplateDescriptionBehavior extends CoordinatorLayout.Behavior<ViewGroup> {
    /**
     * Upper bound on the description height: the header's maximum collapsing height minus the
     * session info height.
     */
    private final float maxAvailableForCollapse;
    /**
     * Measured height of the description's allowed lines; -1 means unlimited, and 0 is its value
     * before the first layout.
     */
    private float descriptionLinesSize;
    private float spacing16;
    private float appBarHeightExpanded;

    public TemplateDescriptionBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxAvailableForCollapse = context.getResources().getDimension(R.dimen.header_section_maximum_collapsing_height)
            - context.getResources().getDimension(R.dimen.session_info_height);
        spacing16 = context.getResources().getDimension(R.dimen.spacing_16);
        appBarHeightExpanded = context.getResources().getDimension(R.dimen.header_section_height);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onLayoutChild(final CoordinatorLayout parent, final ViewGroup group, int layoutDirection) {
        final boolean superLayout = super.onLayoutChild(parent, group, layoutDirection);
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                final int maxLines = textView.getMaxLines();
                float oldValue = descriptionLinesSize;
                if (maxLines == Integer.MAX_VALUE) {
                    descriptionLinesSize = -1;
                } else {
                    // Example: 3 lines of 20 px with 8 px padding at top and bottom gives 76.
                    descriptionLinesSize = maxLines * textView.getLineHeight() + textView.getPaddingTop() + textView.getPaddingBottom();
                }
                //We don't need to re-layout children if the description size is unchanged.
                if (oldValue != descriptionLinesSize && descriptionLinesSize > 0) {
                    // Posting runs the repositioning after this layout pass completes, because
                    // onDependentViewChanged itself changes the container height and requests
                    // layout.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            List<View> dependencyViews = parent.getDependencies(group);
                            for (View dependency : dependencyViews) {
                                onDependentViewChanged(parent, group, dependency);
                            }
                        }
                    });
                }
                // Only the first TextView child is measured.
                break;
            }
        }
        return superLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        int offset = 0;

        // dependencyLowY is the bar's bottom when fully collapsed. It is based on the
        // expanded-height dimension rather than the bar's measured height, and absoluteY is the
        // bar's current bottom.
        float dependencyLowY = appBarHeightExpanded - ((AppBarLayout) dependency).getTotalScrollRange();
        float dependencyY = dependency.getY();
        float absoluteY = appBarHeightExpanded + dependencyY;

        int child1H = child.getHeight();

        View spacingView = child.getChildAt(1);
        if (spacingView != null && spacingView.getVisibility() != View.GONE) {
            offset += spacingView.getHeight() + (int) spacing16;
        }

        if (descriptionLinesSize > -1) {
            // Example: expanded 300 and scroll range 200 give lowY 100. At y -150, absoluteY is
            // 150 and the room left is 50. With a description of 76 and a cap of 120, minValue is
            // 50 and the alpha is 50/76, about 0.66.
            int minValue = (int) Math.min(absoluteY - dependencyLowY, Math.min(descriptionLinesSize, maxAvailableForCollapse));
            // The height is only reassigned when it differs, which avoids requesting layout on
            // every scroll step.
            if (child1H > minValue || child1H < minValue) {
                child.getLayoutParams().height = (minValue + offset);
                child.requestLayout();
                View zero = child.getChildAt(0);
                if (zero != null && zero instanceof TextView) {
                    zero.setAlpha((minValue) / descriptionLinesSize);
                }
            }
            // Positioning uses the target height at once rather than the height measured before
            // the pending relayout.
            child1H = minValue;
        }
        // Subtracting the full height (spacing plus description) puts the container's bottom edge
        // on the bar's bottom.
        child.setY(absoluteY - (offset + child1H));
        return true;
    }
}
