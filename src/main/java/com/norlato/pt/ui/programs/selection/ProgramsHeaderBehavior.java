/*
 * Shrinks and fades a header as a RecyclerView below it in a CoordinatorLayout scrolls up. Each
 * time the list moves, its top edge is divided by the largest top seen so far. That ratio runs
 * from 1 when fully expanded toward 0. It scales the chat head's size and margins and sets the
 * subtitle's alpha, and the title is then placed relative to those two. The child views are looked
 * up on the first change and cached. The chat head's original size and margin are captured once,
 * so every later scaling starts from the unscaled values.
 */
package com.norlato.pt.ui.programs.selection;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.common.video.NorlaToVideoView;

public class ProgramsHeaderBehavior extends CoordinatorLayout.Behavior<RelativeLayout> {

    /**
     * -1 means not yet captured. The setOrig methods record only the first measured value, so
     * repeated scaling never compounds on an already shrunken size.
     */
    private int origChatHeadHeight = -1;
    private int origChatHeadWidth = -1;
    private int origMargin = -1;
    private final float minActionBarHeight;
    /**
     * Largest list top seen so far, taken as the fully expanded header height. It only grows.
     */
    private float maxHeaderHeight;
    private TextView programsSubtitle;
    private NorlaToVideoView chatHead;
    private TextView programsTitle;

    public ProgramsHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        minActionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        // Any RecyclerView sibling is a dependency, so CoordinatorLayout calls
        // onDependentViewChanged whenever such a list moves.
        return dependency instanceof RecyclerView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        if(chatHead == null) {
            // Each view is looked up once and cached. A missing id leaves the field null, and the
            // null checks in the update methods then skip that view.
            chatHead = child.findViewById(R.id.programs_chat_head);
        }
        if (programsTitle == null) {
            programsTitle = child.findViewById(R.id.programs_title);
        }
        if (programsSubtitle == null) {
            programsSubtitle = child.findViewById(R.id.programs_subtitle);
        }

        setMaxHeaderHeight(dependency.getTop());

        float yPos = dependency.getTop();
        // Example: a maximum top of 600 and a current top of 300 give 0.5, so the chat head is
        // drawn at half its original size and margins.
        float startToEndRatio = yPos / maxHeaderHeight;

        updateChatHead(startToEndRatio, yPos);
        updateProgramSubtitleVisibility(startToEndRatio);
        updateProgramTitlePosition();
        return true;
    }

    private void setMaxHeaderHeight(float height) {
        if(maxHeaderHeight < height) {
            maxHeaderHeight = height;
        }
    }

    private void setOrigChatHeadSize(int height, int width) {
        if (origChatHeadHeight == -1) {
            origChatHeadHeight = height;
        }
        if (origChatHeadWidth == -1) {
            origChatHeadWidth = width;
        }
    }

    private void setOrigMargin(int margin) {
        if (origMargin == -1) {
            origMargin = margin;
        }
    }

    private void updateChatHead(float startToEndRatio, float yPos) {
        if (chatHead != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatHead.getLayoutParams();
            setOrigChatHeadSize(chatHead.getHeight(), chatHead.getWidth());
            setOrigMargin(layoutParams.topMargin);
            layoutParams.topMargin =
                    layoutParams.bottomMargin = (int) (origMargin * startToEndRatio);
            layoutParams.height = (int) (origChatHeadHeight * startToEndRatio);
            layoutParams.width = (int) (origChatHeadWidth * startToEndRatio);
            chatHead.setLayoutParams(layoutParams);
            // The chat head is repositioned vertically only once the header has collapsed to the
            // action bar height or less.
            if(yPos <= minActionBarHeight) {
                // Centers the chat head in the strip of height yPos. For example, yPos 100 and
                // height 40 give 50 - 20 = 30. The height halving is integer division.
                float newY = (yPos / 2) - (layoutParams.height/2);
                chatHead.setY(newY);
            }
        }
    }

    private void updateProgramSubtitleVisibility(float startToEndRatio) {
        if (programsSubtitle != null) {
            // Maps ratios 0.85 to 1 onto alpha 0 to 1, so the subtitle fades out during the first
            // 15% of the collapse. A ratio of 0.925 gives 0.5.
            programsSubtitle.setAlpha((startToEndRatio - 0.85f) / (1 - 0.85f));
        }
    }

    private void updateProgramTitlePosition() {
        if (programsTitle != null) {
            // Reads the alpha set by updateProgramSubtitleVisibility and the Y set by
            // updateChatHead, so this must run after both.
            if (programsSubtitle.getAlpha() == 0) {
                programsTitle.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                programsTitle.setY(chatHead.getY());
            }
        }
    }
}
