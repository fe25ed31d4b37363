/*
 * Animates a program header as the RecyclerView below it moves inside a CoordinatorLayout. Each
 * time the list moves, its top edge is taken as the header height and divided by the largest top
 * seen so far, giving a progress of 1 when fully expanded that falls as the header collapses. That
 * progress then drives, in order, the size and position of the video container, the position and
 * width of the subtitle, and the fade of the title. Child views are looked up once and cached, and
 * original sizes are captured on the first pass.
 */
package com.norlato.pt.ui.programs.selection;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.common.NorlaToStreamingVideoView;

public class ProgramHeaderBehavior extends CoordinatorLayout.Behavior<RelativeLayout> {

    private final float textInvisibleThreshold = .85f; // The title fades out below 85% of the expanded height.

    /**
     * Collapsed height in pixels: the floor for the chat head height and the point at or below
     * which the video container is centered.
     */
    private final float minActionBarHeight;
    /**
     * Spacing in pixels, used as the unit for all the subtitle's offsets.
     */
    private final float textviewMargin;
    private TextView programsTitle;
    private TextView programsSubtitle;
    private PercentRelativeLayout videoContainer;
    private NorlaToStreamingVideoView chatHead;

    /**
     * Starts at 0 and only grows, so it ends up holding the expanded header height.
     */
    private float maxHeaderHeight;
    /**
     * -1 marks a size not yet captured; the first measured value is kept as the expanded size.
     */
    private int maxSubtitleWidth = -1;
    private int origChatHeadHeight = -1;
    private int origChatHeadWidth = -1;

    public ProgramHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        minActionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.onboarding_programs_collapsed_height);
        textviewMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing_16);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        return dependency instanceof RecyclerView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        if (chatHead == null) {
            chatHead = (NorlaToStreamingVideoView) child.findViewById(R.id.programs_chat_head);
        }

        if (programsTitle == null) {
            programsTitle = (TextView) child.findViewById(R.id.programs_title);
        }

        if (programsSubtitle == null) {
            programsSubtitle = (TextView) child.findViewById(R.id.programs_subtitle);
        }

        if (videoContainer == null) {
            videoContainer = (PercentRelativeLayout) child.findViewById(R.id.programs_video_container);
        }

        // Updated before dividing so the current top counts toward the maximum, which keeps
        // progress at most 1; a largest top of 600 and a current top of 300 give 0.5.
        setMaxHeaderHeight(dependency.getTop());

        float headerHeight = dependency.getTop();
        float progress = headerHeight / maxHeaderHeight;

        updateVideoContainer(progress, headerHeight);
        updateProgramSubtitle(progress);
        updateProgramTitle(progress);

        return true;
    }

    private void setMaxHeaderHeight(float headerHeight){
        if (maxHeaderHeight < headerHeight) {
            maxHeaderHeight = headerHeight;
        }
    }

    private void setOrigChatHeadSize(int videoContainerHeight, int videoContainerWidth){
        if (origChatHeadHeight == -1) {
            origChatHeadHeight = videoContainerHeight;
        }

        if (origChatHeadWidth == -1) {
            origChatHeadWidth = videoContainerWidth;
        }
    }

    private void setOrigSubtitleWidth(int subtitleWidth){
        if (maxSubtitleWidth == -1) {
            maxSubtitleWidth = subtitleWidth;
        }
    }

    private void updateVideoContainer(float progress, float headerHeight) {
        if (chatHead != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            setOrigChatHeadSize(videoContainer.getHeight(), videoContainer.getWidth());

            // Chat head shrinks with the header, but not below the collapsed action bar height
            if ((int) (origChatHeadHeight * progress) > minActionBarHeight) {
                // With an original size of 400 by 300 and progress 0.5 the container becomes 200
                // by 150; once the scaled height would no longer exceed minActionBarHeight, the
                // last size set is left in place.
                layoutParams.height = (int) (origChatHeadHeight * progress);
                layoutParams.width = (int) (origChatHeadWidth * progress);
            }

            videoContainer.setLayoutParams(layoutParams);

            // Center the video container vertically once the header is collapsed
            if (headerHeight <= minActionBarHeight) {
                // layoutParams.height / 2 is integer division; a 150 px header and a 161 px
                // container give 75 - 80 = -5.
                float y = (headerHeight / 2) - (layoutParams.height / 2);
                videoContainer.setY(y);
            }

            // Controls show only while progress is at least 0.85, the same threshold at which the
            // title becomes fully transparent.
            chatHead.setShowPlaybackControls(progress >= textInvisibleThreshold);
        }
    }

    private void updateProgramSubtitle(float progress) {
        if (programsSubtitle != null) {
            setOrigSubtitleWidth(programsSubtitle.getWidth());
            // At progress 1 this puts the subtitle below the chat head and title plus two margins;
            // at progress 0 it sits two margins above the header's top.
            float y = ((progress * (chatHead.getHeight()
                    + (4 * textviewMargin) + programsTitle.getHeight())) - (2 * textviewMargin));
            // x runs from two margins at progress 1 to eight margins at progress 0; with a 48 px
            // margin, progress 0.5 and an original chat head width of 400, x = 96 + 0.5 * (288 +
            // 200) = 340.
            float x = (2 * textviewMargin) + (1 - progress) * ((6 * textviewMargin) + (progress * origChatHeadWidth));

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) programsSubtitle.getLayoutParams();

            // Shrinking the width by x keeps the subtitle's right edge where the captured original
            // width ended.
            layoutParams.width = (maxSubtitleWidth - (int) x);
            programsSubtitle.setLayoutParams(layoutParams);

            programsSubtitle.setY(y);
            programsSubtitle.setX(x);

            // Centered only at full expansion; any collapse switches it to start alignment.
            if (progress < 1) {
                programsSubtitle.setGravity(Gravity.START);
            } else {
                programsSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    private void updateProgramTitle(float progress) {
        if (programsTitle != null) {
            // Maps progress 0.85 to 1 onto alpha 0 to 1, so 0.925 gives 0.5; below 0.85 the result
            // is negative.
            float alpha = (progress - textInvisibleThreshold) / (1 - textInvisibleThreshold);
            programsTitle.setAlpha(alpha);

            // Only the subtitle's alpha picks between the two placements, and this class never
            // changes that alpha.
            if (programsSubtitle.getAlpha() == 0) {
                programsTitle.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                programsTitle.setY(chatHead.getHeight() + textviewMargin);
            }
        }
    }
}
