/*
 * Sets spacing and size for each workouts grid item by asking the adapter for its view type. The
 * call-out gets space below it, and the favorites row gets a top offset. Room tiles are forced
 * square at a size derived from the RecyclerView width, with side spacing spread across columns
 * and top spacing chosen by whether the tile is in the first tile row.
 */
package com.norlato.pt.ui.session.workouts;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class WorkoutsItemDecoration extends RecyclerView.ItemDecoration {
    private final int padding;
    private final int paddingBetweenSections;
    private final int favoriteButtonMargin;

    WorkoutsItemDecoration(int padding, int paddingBetweenSections, int favoriteButtonMargin) {
        // Negative padding is clamped to zero; the other two values are used as given.
        this.padding = (padding <= 0) ? 0 : padding;
        this.paddingBetweenSections = paddingBetweenSections;
        this.favoriteButtonMargin = favoriteButtonMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        if (position != RecyclerView.NO_POSITION) {
            WorkoutsAdapter adapter = (WorkoutsAdapter) parent.getAdapter();
            GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
            // Integer division, so an odd padding of 9 gives 4.
            int halfPadding = padding / 2;

            int itemViewType = adapter.getItemViewType(position);
            int tileSize = getTileSize(parent, gridLayoutManager.getSpanCount());

            switch (itemViewType) {
                case WorkoutsAdapter.CALL_OUT_TYPE:
                    outRect.set(0, 0, 0, paddingBetweenSections);
                    break;
                case WorkoutsAdapter.WORKOUT_TYPE:
                    // Overwrites the tile's layout params so every tile is square at the computed
                    // size.
                    view.getLayoutParams().height = tileSize;
                    view.getLayoutParams().width = tileSize;

                    // The column is taken from the room index, so the call-out row does not shift
                    // tiles between columns.
                    int columnPosition = getColumn(position - (adapter.withCallOut() ? 1 : 0), gridLayoutManager);
                    // Example with 3 columns and paddingBetweenSections 16: column 0 gets left 16
                    // and right 8, column 1 gets 8 and 16, column 2 gets 0 and 24.
                    int leftSpacing = paddingBetweenSections - (paddingBetweenSections * columnPosition) / (gridLayoutManager.getSpanCount() - 1);
                    int rightSpacing = (paddingBetweenSections * (columnPosition + 1)) / (gridLayoutManager.getSpanCount() - 1);

                    int topSpacing = 0;
                    // Tiles past the first row get half padding on top. A first-row tile gets
                    // twice the section padding without a call-out, and zero with one, since the
                    // call-out already adds space below itself.
                    if (isTopHalfPadding(gridLayoutManager, position, adapter.withCallOut())) {
                        topSpacing = halfPadding;
                    } else {
                        if (!adapter.withCallOut()) {
                            topSpacing = paddingBetweenSections*2;
                        }
                    }

                    outRect.set(leftSpacing, topSpacing, rightSpacing, halfPadding);
                    break;
                case WorkoutsAdapter.FAVORITES_TYPE:
                    // The favorites row is pulled up or pushed down by the section padding minus
                    // half padding and the button margin.
                    outRect.set(0, paddingBetweenSections - halfPadding - favoriteButtonMargin, 0, 0);
                    break;
            }
        }
    }

    /**
     * Example with 3 columns: with a call-out, positions 1 to 3 form the first tile row and return
     * false while position 4 returns true; without one, positions 0 to 2 return false.
     */
    private boolean isTopHalfPadding(GridLayoutManager gridLayoutManager, int position, boolean withCallOut) {
        boolean topHalfPadding = true;

        if (withCallOut) {
            if (position < gridLayoutManager.getSpanCount() + 1) {
                topHalfPadding = false;
            }
        } else if (position < gridLayoutManager.getSpanCount()) {
            topHalfPadding = false;
        }

        return topHalfPadding;
    }

    private int getColumn(int position, GridLayoutManager gridLayoutManager) {
        return position % gridLayoutManager.getSpanCount();
    }

    private int getTileSize(RecyclerView recyclerView, int spanCount) {
        // Example: width 1080, paddingBetweenSections 32, padding 16 and 3 columns give 1080 - 64
        // - 32 = 984, so each tile is 328 pixels.
        int availableWidth = recyclerView.getWidth() - 2 * paddingBetweenSections - padding * (spanCount - 1);
        return availableWidth / spanCount;
    }
}
