/*
 * Places the programs title to the right of the chat head and slides it vertically as the app bar
 * collapses. layoutDependsOn stores the chat head and app bar when CoordinatorLayout offers them.
 * onDependentViewChanged does nothing until both are stored. After that it maps the app bar's
 * bottom edge between the closed and open toolbar heights to a fraction. That fraction moves the
 * title from the chat head's top (open) to centered on the chat head (closed).
 */
package com.norlato.pt.ui.programs.selection;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.common.video.NorlaToVideoView;

public final class ProgramsTitleBehavior extends CoordinatorLayout.Behavior<TextView> {

    private NorlaToVideoView chatHead;
    private AppBarLayout appBar;

    /**
     * Pixel heights read once at construction; moveHeight is the closed toolbar height.
     */
    private final float openHeight;
    private final float moveHeight;

    public ProgramsTitleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        openHeight = context.getResources().getDimensionPixelSize(R.dimen.programs_open_toolbar_height);
        moveHeight = context.getResources().getDimensionPixelSize(R.dimen.programs_close_toolbar_height);
    }

    @Override public boolean layoutDependsOn(CoordinatorLayout parent, TextView title, View dependency) {
        boolean layoutDependsOn = true;
        if (R.id.programs_chat_head == dependency.getId()) {
            if (chatHead == null) {
                chatHead = (NorlaToVideoView) dependency;
            }
        } else if (dependency instanceof AppBarLayout) {
            if (appBar == null) {
                appBar = (AppBarLayout)dependency;
            }
        } else {
            layoutDependsOn = false;
        }
        return layoutDependsOn;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TextView title, View dependency) {
        if (chatHead != null && appBar != null) {
            CoordinatorLayout.LayoutParams chatHeadLayoutParams = (CoordinatorLayout.LayoutParams) chatHead.getLayoutParams();
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) title.getLayoutParams();

            // Prefers an explicit layout size, as set by ProgramsChatHeadBehavior, over the
            // measured one.
            int width = chatHeadLayoutParams.width > 0 ? chatHeadLayoutParams.width : chatHead.getMeasuredWidth();
            int height = chatHeadLayoutParams.height > 0 ? chatHeadLayoutParams.height : chatHead.getMeasuredHeight();
            // Integer division truncates: a 100px chat head and a 40px title with a 10px margin
            // give 50 - 25 = 25.
            float ySelectOffset = (height / 2) - ((title.getMeasuredHeight() + layoutParams.topMargin) / 2);

            //This ensures that the title Y coordinate move between its open and close point determined by the app bar.
            float percentMoved = Math.max(0, Math.min((appBar.getY() + appBar.getMeasuredHeight() - moveHeight) / (openHeight - moveHeight), 1f));
            float hideFactor = 1 - percentMoved;

            float y = chatHead.getY() + (ySelectOffset * hideFactor);

            //This ensures that the title X coordinate moves parallel with the chat head on the X axis
            float x = chatHeadLayoutParams.getMarginStart() + width + chatHeadLayoutParams.getMarginEnd();

            title.setX(x);
            // The width is written into the layout params without calling setLayoutParams.
            layoutParams.width = appBar.getMeasuredWidth() - (int)x;
            title.setY(y);
        }
        return true;
    }

}
