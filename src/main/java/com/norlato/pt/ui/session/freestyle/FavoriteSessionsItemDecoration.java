/*
 * Spaces the favorites grid, whose first row is made of ordinary tiles, so every index in that row
 * gets full top padding.
 */
package com.norlato.pt.ui.session.freestyle;

import android.support.v7.widget.GridLayoutManager;

public class FavoriteSessionsItemDecoration extends FreestyleItemDecoration {


    public FavoriteSessionsItemDecoration(int padding) {
        super(padding);
    }

    @Override
    protected boolean isTopHalfPadding(int index, GridLayoutManager layoutManager) {
        return index >= layoutManager.getSpanCount();
    }
}
