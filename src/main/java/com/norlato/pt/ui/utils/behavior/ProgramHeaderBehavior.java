/*
 * Shrinks and moves a header's video container, subtitle and title as a RecyclerView beside it in
 * a CoordinatorLayout moves. On each change of the RecyclerView, onDependentViewChanged caches the
 * child views and records the largest RecyclerView top seen as the expanded height. It divides the
 * current top by that height to get a ratio of at most 1. That ratio then drives, in order, the
 * container's size, the subtitle's position and width, and the title's alpha. The first measured
 * sizes are kept as the baseline for all later scaling.
 */
package com.norlato.pt.ui.utils.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.pt.R;

public class ProgramHeaderBehavior extends NorlaToBehavior<RelativeLayout> {

    private static final float TEXT_INVISIBLE_THRESHOLD = 0.85f;
    private final float minActionBarHeight;
    private final float textviewMargin;
    /**
     * Starts at 0 and only ever grows to the largest dependency top seen.
     */
    private float maxHeaderHeight;

    private ImageView chatHead;
    private View videoContainer;
    private TextView programsTitle;
    private TextView programsSubtitle;
    /**
     * The value -1 marks a size not yet captured, here and in the two fields below.
     */
    private int maxSubtitleWidth = -1;

    private int origChatHeadHeight = -1;
    private int origChatHeadWidth = -1;

    public ProgramHeaderBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        minActionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.onboarding_programs_collapsed_height);
        textviewMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing_16);
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final RelativeLayout child, final View dependency) {
        // Only a RecyclerView sibling triggers onDependentViewChanged.
        return (dependency instanceof RecyclerView);
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View directTargetChild,
                                       final View target, final int nestedScrollAxes, int type) {
        // Accepts every nested scroll on either axis and of either type.
        return true;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final RelativeLayout child, final View dependency) {

        // The lookups run once each and are cached for later calls.
        if (chatHead == null) {
            chatHead = child.findViewById(R.id.placeholder);
        }
        if (programsTitle == null) {
            programsTitle = child.findViewById(R.id.programs_title);
        }
        if (programsSubtitle == null) {
            programsSubtitle = child.findViewById(R.id.programs_subtitle);
        }
        if (videoContainer == null) {
            videoContainer = child.findViewById(R.id.programs_video_container);
        }

        // This runs before the division, so the ratio is at most 1 once a larger top has been
        // seen.
        setMaxHeaderHeight(dependency.getTop());
        final float dependencyTop = dependency.getTop();
        final float ratio = dependencyTop / maxHeaderHeight;

        updateVideoContainer(ratio, dependencyTop);
        updateProgramSubtitle(ratio);
        updateProgramTitle(ratio);

        return true;
    }

    private void setMaxHeaderHeight(float dependencyTop) {
        if (maxHeaderHeight < dependencyTop) {
            maxHeaderHeight = dependencyTop;
        }
    }

    /**
     * Only the first call stores values, so later scaling starts from the unshrunk size rather
     * than an already scaled one.
     */
    private void setOrigChatHeadSize(int height, int width) {
        if (origChatHeadHeight == -1) {
            origChatHeadHeight = height;
        }
        if (origChatHeadWidth == -1) {
            origChatHeadWidth = width;
        }
    }

    private void setOrigSubtitleWidth(int width) {
        if (maxSubtitleWidth == -1) {
            maxSubtitleWidth = width;
        }
    }

    private void updateVideoContainer(final float ratio, final float dependencyTop) {
        if (chatHead != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            setOrigChatHeadSize(videoContainer.getHeight(), videoContainer.getWidth());
            // Shrinking stops near the collapsed height. For example, with an original height of
            // 400 px, a 112 px minimum and a ratio of 0.25, the scaled height is 100, so the last
            // larger size is kept.
            if ((int) (origChatHeadHeight * ratio) > minActionBarHeight) {
                layoutParams.height = (int) (origChatHeadHeight * ratio);
                layoutParams.width = (int) (origChatHeadWidth * ratio);
            }
            videoContainer.setLayoutParams(layoutParams);

            // When collapsed, the container is centred in the space above the RecyclerView. For
            // example, a top of 100 and a height of 120 give y = 50 - 60 = -10.
            if (dependencyTop <= minActionBarHeight) {
                final float y = (dependencyTop / 2) - (layoutParams.height / 2);
                videoContainer.setY(y);
            }
        }
    }

    private void updateProgramSubtitle(float ratio) {
        if (programsSubtitle != null) {
            setOrigSubtitleWidth(programsSubtitle.getWidth());
            float y = ((chatHead.getHeight() + 4 * textviewMargin + programsTitle.getHeight()) * ratio) - (2 * textviewMargin);
            // The x position is 2 margins at ratio 1 and at ratio 0, and larger in between. With a
            // 16 px margin, a 400 px width and a ratio of 0.5, x = 32 + 296 * 0.5 = 180.
            float x = (2 * textviewMargin) + (ratio * origChatHeadWidth + 6 * textviewMargin) * (1 - ratio);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) programsSubtitle.getLayoutParams();
            // Subtracting x keeps the right edge at the original width.
            params.width = maxSubtitleWidth - (int) x;
            programsSubtitle.setLayoutParams(params);
            programsSubtitle.setY(y);
            programsSubtitle.setX(x);
            // The subtitle is centred only while the header is fully expanded.
            if (ratio < 1) {
                programsSubtitle.setGravity(Gravity.START);
            } else {
                programsSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    private void updateProgramTitle(float ratio) {
        if (programsTitle != null) {
            // The alpha is 0 at ratio 0.85 and 1 at ratio 1. For example, a ratio of 0.925 gives
            // 0.5.
            final float titleAlpha = (ratio - TEXT_INVISIBLE_THRESHOLD) / (1 - TEXT_INVISIBLE_THRESHOLD);
            programsTitle.setAlpha(titleAlpha);
            if (programsSubtitle.getAlpha() == 0) {
                programsTitle.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                programsTitle.setY(chatHead.getHeight() + textviewMargin);
            }
        }
    }
}
