/*
 * Places the programs subtitle just under the title and fades it out as the app bar collapses.
 * layoutDependsOn stores the app bar and chat head as CoordinatorLayout asks about each sibling,
 * and it also accepts the title without storing it. When the title changes, onDependentViewChanged
 * repositions the subtitle and may shrink both texts. When anything else changes, and both stored
 * views are known, it sets the subtitle's width and alpha from the app bar's bottom edge.
 */
package com.norlato.pt.ui.programs.selection;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.common.video.NorlaToVideoView;

public final class ProgramsSubTitleBehavior extends CoordinatorLayout.Behavior<TextView> {
    /**
     * The fade happens over the bottom 10% of the open toolbar height.
     */
    public static final float VISIBLE_OFFSET_PERCENT = 0.1f;

    private NorlaToVideoView chatHead;
    private AppBarLayout appBar;

    public ProgramsSubTitleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean layoutDependsOn(CoordinatorLayout parent, TextView title, View dependency) {
        // Defaults to true so the title, app bar and chat head are all accepted; any other view is
        // rejected.
        boolean layoutDependsOn = true;
        if (dependency instanceof AppBarLayout) {
            // App bar dependency
            if (appBar == null) {
                appBar = (AppBarLayout) dependency;
            }
        } else  if (R.id.programs_title != dependency.getId()) {
            // chat head dependency
            if (R.id.programs_chat_head == dependency.getId()) {
                if (chatHead == null) {
                    chatHead = (NorlaToVideoView) dependency;
                }
            } else {
                layoutDependsOn = false;
            }
        }
        return layoutDependsOn;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TextView subtitle, View dependency) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) subtitle.getLayoutParams();
        if (R.id.programs_title == dependency.getId()) {
            CoordinatorLayout.LayoutParams dependencyLayoutParams = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();

            subtitle.setX(dependency.getX());
            // The Y coordinate just below the title's box, including both of its margins.
            int y = dependencyLayoutParams.topMargin + dependency.getMeasuredHeight() + dependencyLayoutParams.bottomMargin + (int) dependency.getY();
            subtitle.setY(y + layoutParams.topMargin);

            // Shrink the title and subtitle text when the subtitle reaches past the open toolbar.
            float openToolbarHeight = parent.getResources().getDimensionPixelSize(R.dimen.programs_open_toolbar_height);
            if (y + layoutParams.topMargin + subtitle.getHeight() > openToolbarHeight) {
                // Texts shrink only while the subtitle is fully opaque, and they are set to fixed
                // sizes of 8sp and 14sp.
                if (subtitle.getAlpha() == 1) {
                    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                    ((TextView) dependency).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

            }

        } else if (appBar != null && chatHead != null) {
            int appBarBottom = appBar.getBottom();
            float openToolbarHeight = parent.getResources().getDimensionPixelSize(R.dimen.programs_open_toolbar_height);
            float dimenX1 = openToolbarHeight * (1 - VISIBLE_OFFSET_PERCENT);
            // The width is recomputed only when the app bar's bottom equals the open height
            // exactly.
            if (appBarBottom == openToolbarHeight) {
                CoordinatorLayout.LayoutParams chatHeadLayoutParams = (CoordinatorLayout.LayoutParams) chatHead.getLayoutParams();

                // The horizontal space the chat head takes: its width plus its start and end
                // margins.
                int chatHeadMargins = chatHeadLayoutParams.getMarginStart() + chatHeadLayoutParams.width + chatHeadLayoutParams.getMarginEnd();
                int totalMargins = chatHeadMargins + layoutParams.getMarginStart() + layoutParams.getMarginEnd();
                subtitle.setWidth(appBar.getWidth() - totalMargins);
            }
            // Example: open height 200 gives a band start of 180; a bottom of 190 gives alpha
            // 10/20 = 0.5, a bottom at or below 180 gives 0, and a bottom at or above 200 gives 1.
            subtitle.setAlpha( Math.min(openToolbarHeight - dimenX1, Math.max(0, appBarBottom - dimenX1)) / (openToolbarHeight - dimenX1));
        }
        return true;
    }
}
