/*
 * Sets item spacing for the session grids: in a grid layout, tiles at the screen edge get no
 * horizontal inset, inner edges get half the padding, and only the leading tiles get full top
 * padding. Subclasses decide which indexes count as leading through isTopHalfPadding.
 */
package com.norlato.pt.ui.session.freestyle;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FreestyleItemDecoration extends RecyclerView.ItemDecoration {

    private final int padding;


    public FreestyleItemDecoration(int padding) {
        this.padding = padding > 0 ? padding : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int index = parent.getChildAdapterPosition(view);
        if (index == RecyclerView.NO_POSITION) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            outRect.set(padding, padding, padding, padding);

        } else {

            // With padding 16, half is 8, so two neighbouring tiles sit 16 apart and rows sit 8 +
            // 8 apart; an odd padding such as 15 gives gaps of 14.
            int half = padding / 2;

            int topPadding = isTopHalfPadding(index, (GridLayoutManager) layoutManager) ? half : padding;

            int viewType = parent.getAdapter().getItemViewType(index);
            switch (viewType) {
                case FreestyleSessionsAdapter.TYPE_FULL_SPAN:
                    outRect.set(0, topPadding, 0, half);
                    break;
                case FreestyleSessionsAdapter.TYPE_LEFT_SPAN:
                    outRect.set(0, topPadding, half, half);
                    break;
                case FreestyleSessionsAdapter.TYPE_RIGHT_SPAN:
                    outRect.set(half, topPadding, 0, half);
                    break;
                default:
                    outRect.set(half, topPadding, half, half);
                    break;
            }
        }
    }

    protected boolean isTopHalfPadding(int index, GridLayoutManager layoutManager) {
        // Index 0 is the full-width first tile of the base adapter, so only it gets full top
        // padding.
        return index >= 1;
    }
}
