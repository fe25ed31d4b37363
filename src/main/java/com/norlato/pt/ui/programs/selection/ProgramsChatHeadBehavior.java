/*
 * Pins a video chat head to its top margin and keeps it square, sized from the bottom edge of the
 * app bar it depends on. The side length is recomputed on every app-bar change and written back
 * through the layout params.
 */
package com.norlato.pt.ui.programs.selection;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.pt.ui.common.video.NorlaToVideoView;

public final class ProgramsChatHeadBehavior extends CoordinatorLayout.Behavior<NorlaToVideoView> {

    public ProgramsChatHeadBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean layoutDependsOn(CoordinatorLayout parent, NorlaToVideoView chatHead, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, NorlaToVideoView chatHead, View dependency) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) chatHead.getLayoutParams();
        int bottom = dependency.getBottom();
        int height = bottom - layoutParams.topMargin;

        chatHead.setY(layoutParams.topMargin);

        // Subtracts the top margin twice: an app bar bottom of 200 with a 16px margin gives a
        // height of 184 and a side of 168.
        layoutParams.width = layoutParams.height = height - layoutParams.topMargin;
        chatHead.setLayoutParams(layoutParams);
        return true;
    }

}
